package oracle.xdo.flowgenerator.spreadsheet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.XLSXWriter;
import oracle.xdo.flowgenerator.Paragraph;

/**
 * A paragraph: written over the columns it covers, one sheet row per line. The last paragraph
 * of a table cell also covers the cell's remaining rows.
 */
public class SSParagraph extends CellInfo {

  private Paragraph mPara;

  private SSParagraph() {
    // Empty paragraph, filled by readData.
    mPara = new Paragraph();
  }

  public SSParagraph(Paragraph para) {
    mPara = para;
    // A paragraph takes at least one sheet row.
    setRowCount(1);
  }

  public int getDataType() {
    return SpreadsheetGenerator.DATATYPE_PARAGRAPH;
  }

  public Paragraph getParagraph() {
    return mPara;
  }

  /**
   * @return the height of the paragraph's rows, also set as its height
   */
  public float calcHeight(SpreadsheetGenerator gen) {
    // A row count of 0 still counts as one row. For example, 3 rows at a default height of 15 give
    // 45.
    setHeight(Math.max(1, getRowCount()) * gen.getDefaultRowHeight());
    return getHeight();
  }

  public boolean render1(SpreadsheetGenerator gen, SSCell cell, SSTable table, XLSXWriter out) {
    CellStyle style = null;
    int rowSpan = 1;
    if (cell != null) {
      style = cell.getCellStyle();
      // When the paragraph ends at or past the cell's content, it is the cell's last one and
      // stretches over the cell's remaining sheet rows. For example, a cell at row 10 covering 4
      // rows with a paragraph at row 12 gives rowSpan 10 + 4 - 12 = 2.
      if (getRow() + getRowCount() >= cell.getRow() + cell.getRowCount())
        rowSpan = Math.max(1, cell.getRow() + cell.getRowRowCount() - getRow());
    }
    // Node rows are relative, so the generator's first row is added to reach the sheet row.
    gen.getParagraphRender().render(mPara, getCol(), getRow() + gen.getFirstRow(), style,
                                    Math.max(1, getColCount()), rowSpan, false, getX(),
                                    getWidth());
    return true;
  }

  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    super.readData(in, ldFac);
    mPara.readData(in, ldFac);
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    super.writeData(out, ldFac);
    mPara.writeData(out, ldFac);
  }
}
