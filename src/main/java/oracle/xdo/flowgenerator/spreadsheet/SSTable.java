/*
 * Wraps a TableAttribute as a spreadsheet layout node (DATATYPE_TABLE), serialized after the
 * CellInfo base data, and turns column indexes into x positions from the attribute's column
 * widths.
 */
package oracle.xdo.flowgenerator.spreadsheet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.flowgenerator.TableAttribute;

/**
 * A table: its rows are its children.
 */
public class SSTable extends CellInfo {

  private TableAttribute mAttr;

  private SSTable() {
    mAttr = new TableAttribute();
  }

  public SSTable(TableAttribute ta) {
    mAttr = ta;
  }

  public int getDataType() {
    return SpreadsheetGenerator.DATATYPE_TABLE;
  }

  public TableAttribute getAttribute() {
    return mAttr;
  }

  /**
   * @param colIdx 0-based column of the table
   * @return the x of the column's left edge
   */
  public float getCellX(int colIdx) {
    Vector widths = mAttr.getColumnWidths();
    float x = getX();
    // Adds the widths before colIdx to the table's x: with x 10 and widths [50, 80], column 2
    // gives 140 and so does column 5, because the loop stops at the last width.
    for (int i = 0; i < colIdx && i < widths.size(); i++)
      x += ((Float) widths.elementAt(i)).floatValue();
    return x;
  }

  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    super.readData(in, ldFac);
    mAttr.readData(in, ldFac);
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    super.writeData(out, ldFac);
    mAttr.writeData(out, ldFac);
  }
}
