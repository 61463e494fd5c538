/*
 * Wraps a List as a spreadsheet layout node (DATATYPE_LIST), serialized as CellInfo base data
 * followed by the list's data.
 */
package oracle.xdo.flowgenerator.spreadsheet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.flowgenerator.List;

/**
 * A list: its items are its children.
 */
public class SSList extends CellInfo {

  private List mList;

  /**
   * Starts with an empty List so readData has an object to fill.
   */
  private SSList() {
    mList = new List();
  }

  public SSList(List list) {
    mList = list;
  }

  public int getDataType() {
    return SpreadsheetGenerator.DATATYPE_LIST;
  }

  public List getList() {
    return mList;
  }

  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    super.readData(in, ldFac);
    // Reads the list after the base data, the same order writeData uses.
    mList.readData(in, ldFac);
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    super.writeData(out, ldFac);
    mList.writeData(out, ldFac);
  }
}
