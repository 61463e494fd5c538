package oracle.xdo.flowgenerator.spreadsheet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;

/**
 * A region of a page: the body (type 0) or a header (1) or footer (2), each header and footer
 * also in a first-sheet (+4) and a last-sheet (+8) variant.
 */
public class SSRegion extends CellInfo {

  /**
   * Flags added to the base type. For example, 5 is the first-sheet header (1+4) and 10 is the
   * last-sheet footer (2+8).
   */
  private static final int FIRST = 4;
  private static final int LAST = 8;

  private int mType;

  private SSRegion() {
  }

  public SSRegion(int type) {
    mType = type;
  }

  public int getDataType() {
    return SpreadsheetGenerator.DATATYPE_REGION;
  }

  public int getRegionType() {
    return mType;
  }

  /**
   * Whether this region is used on a sheet of the given SpreadsheetGenerator.SHEETMODE_* (an OR
   * of FIRST and LAST for a sheet that is both): a first or last variant only on such a sheet,
   * the others on every sheet.
   */
  public boolean isSheetMode(short sheetMode) {
    // FIRST is tested before LAST, so a type with both bits counts only as a first-sheet variant.
    if ((mType & FIRST) != 0)
      return (sheetMode & SpreadsheetGenerator.SHEETMODE_FIRST) != 0;
    if ((mType & LAST) != 0)
      return (sheetMode & SpreadsheetGenerator.SHEETMODE_LAST) != 0;
    return true;
  }

  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    super.readData(in, ldFac);
    mType = in.readInt();
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    super.writeData(out, ldFac);
    out.writeInt(mType);
  }
}
