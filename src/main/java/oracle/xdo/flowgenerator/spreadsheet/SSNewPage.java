package oracle.xdo.flowgenerator.spreadsheet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;
import oracle.xdo.excel.xlsx.XLSXWriter;
import oracle.xdo.flowgenerator.PageInfo;

/**
 * A page break in the body: the content after it goes on a new sheet, with the footer below the
 * content before it and the header above the content after it.
 */
public class SSNewPage extends CellInfo {

  private PageInfo mPageInfo;
  private int mBreakType;
  private String mSheetName;
  /**
   * Normal unless setSheetMode marks the new sheet as the last one.
   */
  private short mSheetMode = SpreadsheetGenerator.SHEETMODE_NORMAL;

  /**
   * Used to restore a node through readData.
   */
  private SSNewPage() {
  }

  /**
   * @param pinfo layout of the new page, or null for the current one
   * @param breakType kind of the break (1: page break)
   */
  public SSNewPage(PageInfo pinfo, int breakType) {
    mPageInfo = pinfo;
    mBreakType = breakType;
  }

  public int getDataType() {
    return SpreadsheetGenerator.DATATYPE_NEWPAGE;
  }

  public String getSheetName() {
    return mSheetName;
  }

  public void setSheetName(String sheetName) {
    mSheetName = sheetName;
    changed();
  }

  /**
   * @param sheetMode SpreadsheetGenerator.SHEETMODE_LAST when the new sheet is the last one
   */
  public void setSheetMode(short sheetMode) {
    mSheetMode = sheetMode;
    changed();
  }

  public boolean render1(SpreadsheetGenerator gen, SSCell cell, SSTable table, XLSXWriter out) {
    // the content after this node starts right below the new sheet's header
    gen.renderNewSheet(getNode(), mSheetName, -getRow(),
                       mSheetMode == SpreadsheetGenerator.SHEETMODE_LAST);
    // True, so the tree walk does not render this node's children.
    return true;
  }

  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    super.readData(in, ldFac);
    // The flag tells whether a PageInfo follows; a null PageInfo is stored as the flag alone.
    if (in.readBoolean()) {
      mPageInfo = new PageInfo();
      mPageInfo.readData(in, ldFac);
    }
    mBreakType = in.readInt();
    mSheetName = LeafNode.readString(in, ldFac);
    // The fields are read in the order writeData writes them: page info, break type, sheet name,
    // sheet mode.
    mSheetMode = in.readShort();
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    super.writeData(out, ldFac);
    // A flag comes before the optional PageInfo so readData knows whether to read one.
    out.writeBoolean(mPageInfo != null);
    if (mPageInfo != null)
      mPageInfo.writeData(out, ldFac);
    out.writeInt(mBreakType);
    LeafNode.writeString(mSheetName, out, ldFac);
    out.writeShort(mSheetMode);
  }
}
