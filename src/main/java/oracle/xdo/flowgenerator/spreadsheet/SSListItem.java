/*
 * Wraps a ListItem as a spreadsheet layout node (DATATYPE_LISTITEM), serialized as CellInfo base
 * data followed by the item's data.
 */
package oracle.xdo.flowgenerator.spreadsheet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.flowgenerator.ListItem;

/**
 * A list item: its body paragraphs are its children.
 */
public class SSListItem extends CellInfo {

  private ListItem mItem;

  private SSListItem() {
    // Starts with an empty ListItem so readData has an object to fill.
    mItem = new ListItem();
  }

  public SSListItem(ListItem item) {
    mItem = item;
  }

  public int getDataType() {
    return SpreadsheetGenerator.DATATYPE_LISTITEM;
  }

  public ListItem getListItem() {
    return mItem;
  }

  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    super.readData(in, ldFac);
    // Must read in the order writeData writes: base data, then the item.
    mItem.readData(in, ldFac);
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    super.writeData(out, ldFac);
    mItem.writeData(out, ldFac);
  }
}
