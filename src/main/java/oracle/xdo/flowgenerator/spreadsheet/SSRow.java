package oracle.xdo.flowgenerator.spreadsheet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.excel.xlsx.XLSXWriter;
import oracle.xdo.flowgenerator.RowAttribute;

/**
 * A table row: its cells are its children. It takes one sheet row unless its cells need more.
 */
public class SSRow extends CellInfo {

  private RowAttribute mAttr;

  private SSRow() {
    mAttr = new RowAttribute();
  }

  public SSRow(RowAttribute ra) {
    mAttr = ra;
    // One sheet row unless TableRowSpanCalc or the cells add more.
    setRowCount(1);
  }

  public int getDataType() {
    return SpreadsheetGenerator.DATATYPE_ROW;
  }

  public RowAttribute getAttribute() {
    return mAttr;
  }

  /**
   * Gives the sheet rows of this row its height, shared evenly, where that is more than the
   * default height.
   */
  public boolean render1(SpreadsheetGenerator gen, SSCell cell, SSTable table, XLSXWriter out) {
    // A row with no sheet rows sets no height, which also avoids dividing by 0.
    if (getRowCount() > 0) {
      // For example, a height of 60 over 2 sheet rows gives 30 each. At or below the default
      // height, the sheet's default row height stays.
      float h = getHeight() / getRowCount();
      if (h > gen.getDefaultRowHeight()) {
        int row = getRow() + gen.getFirstRow();
        for (int i = 0; i < getRowCount(); i++)
          out.setRowHeight(row + i, h);
      }
    }
    return false;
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
