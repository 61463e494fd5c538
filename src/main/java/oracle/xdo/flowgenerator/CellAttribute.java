/*
 * Holds the layout settings of one table cell and writes them to a binary stream in a fixed field
 * order, which readData reads back in the same order. Border settings are kept in a FlowGenBorder
 * that the cell owns. The per-side getters here choose TOP, BOTTOM, START or END and ask that
 * border for the value. The border's record sits between the row span and the background colour,
 * so readData and writeData must change together.
 */
package oracle.xdo.flowgenerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;

/**
 * Attributes of one table cell: its first column (1-based), spans, borders, background,
 * text orientation, vertical alignment and wrapping.
 */
public class CellAttribute {

  public static final int ORIENTATION_NONE = 0;
  public static final int ORIENTATION_180 = 1;
  public static final int ORIENTATION_90 = 2;

  public static final int VALIGN_TOP = 0;
  public static final int VALIGN_CENTER = 1;
  public static final int VALIGN_BOTTOM = 2;

  /**
   * The default column index of 1 is the first column, and spans of 1 mean the cell covers only
   * its own column and row.
   */
  private int mColumnIndex = 1;
  private int mColSpan = 1;
  private int mRowSpan = 1;
  /**
   * Each cell gets its own border object. Java zero-fills the border's arrays, so every side
   * starts with type 0 (BORDER_NONE), width 0 and colour 0 until setBorder is called.
   */
  private FlowGenBorder mBorder = new FlowGenBorder();
  /**
   * -1 is the marker that hasBackGroundColorSet tests for, so passing -1 to setBackGroundColor
   * makes the cell report no background again.
   */
  private int mBackGroundColor = -1;
  private int mTextOrientation = ORIENTATION_NONE;
  private int mVerticalAlignment = VALIGN_TOP;
  private boolean mWrapOption = true;

  public CellAttribute() {
  }

  /**
   * The values are stored as given, with no check that the index or spans are at least 1.
   */
  public CellAttribute(int columnIndex, int colSpan, int rowSpan) {
    mColumnIndex = columnIndex;
    mColSpan = colSpan;
    mRowSpan = rowSpan;
  }

  public int getColumnIndex() {
    return mColumnIndex;
  }

  public int getColSpan() {
    return mColSpan;
  }

  public int getRowSpan() {
    return mRowSpan;
  }

  /**
   * @param side FlowGenBorder.TOP, BOTTOM, START or END
   * @param type one of FlowGenBorder.BORDER_*
   */
  public void setBorder(int side, int type, float width, int color) {
    // The side is used directly as an array index inside the border, so a side outside 0..3 throws
    // ArrayIndexOutOfBoundsException and stores nothing.
    mBorder.setBorder(side, type, width, color);
  }

  public int getTopBorderType() {
    return mBorder.getType(FlowGenBorder.TOP);
  }

  public float getTopBorderWidth() {
    return mBorder.getWidth(FlowGenBorder.TOP);
  }

  public int getTopBorderColor() {
    return mBorder.getColor(FlowGenBorder.TOP);
  }

  public int getBottomBorderType() {
    return mBorder.getType(FlowGenBorder.BOTTOM);
  }

  public float getBottomBorderWidth() {
    return mBorder.getWidth(FlowGenBorder.BOTTOM);
  }

  public int getBottomBorderColor() {
    return mBorder.getColor(FlowGenBorder.BOTTOM);
  }

  public int getStartBorderType() {
    return mBorder.getType(FlowGenBorder.START);
  }

  public float getStartBorderWidth() {
    return mBorder.getWidth(FlowGenBorder.START);
  }

  public int getStartBorderColor() {
    return mBorder.getColor(FlowGenBorder.START);
  }

  public int getEndBorderType() {
    return mBorder.getType(FlowGenBorder.END);
  }

  public float getEndBorderWidth() {
    return mBorder.getWidth(FlowGenBorder.END);
  }

  public int getEndBorderColor() {
    return mBorder.getColor(FlowGenBorder.END);
  }

  public void setBackGroundColor(int color) {
    mBackGroundColor = color;
  }

  public int getBackGroundColor() {
    return mBackGroundColor;
  }

  public boolean hasBackGroundColorSet() {
    // For example, a new cell returns false; after setBackGroundColor(0xFF0000) it returns true;
    // after setBackGroundColor(-1) it returns false again.
    return mBackGroundColor != -1;
  }

  public void setTextOrientation(int orientation) {
    mTextOrientation = orientation;
  }

  /**
   * @return ORIENTATION_NONE, ORIENTATION_180 or ORIENTATION_90
   */
  public int getTextOrientation() {
    return mTextOrientation;
  }

  public void setVerticalAlignment(int vAlign) {
    mVerticalAlignment = vAlign;
  }

  /**
   * @return VALIGN_TOP, VALIGN_CENTER or VALIGN_BOTTOM
   */
  public int getVerticalAlignment() {
    return mVerticalAlignment;
  }

  public void setWrapOption(boolean wrap) {
    mWrapOption = wrap;
  }

  public boolean getWrapOption() {
    return mWrapOption;
  }

  /**
   * The record is 3 ints (12 bytes), the border's 48 bytes, 3 more ints (12 bytes) and one boolean
   * (1 byte), 73 bytes in all. Any field added here must be added at the same position in
   * writeData.
   */
  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    mColumnIndex = in.readInt();
    mColSpan = in.readInt();
    mRowSpan = in.readInt();
    mBorder.readData(in, ldFac);
    mBackGroundColor = in.readInt();
    mTextOrientation = in.readInt();
    mVerticalAlignment = in.readInt();
    mWrapOption = in.readBoolean();
  }

  /**
   * The write order must stay identical to readData, because the record carries no field names or
   * tags to resync on.
   */
  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    out.writeInt(mColumnIndex);
    out.writeInt(mColSpan);
    out.writeInt(mRowSpan);
    mBorder.writeData(out, ldFac);
    out.writeInt(mBackGroundColor);
    out.writeInt(mTextOrientation);
    out.writeInt(mVerticalAlignment);
    out.writeBoolean(mWrapOption);
  }
}
