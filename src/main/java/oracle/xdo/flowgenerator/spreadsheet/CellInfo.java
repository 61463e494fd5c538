package oracle.xdo.flowgenerator.spreadsheet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafData;
import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;
import oracle.xdo.excel.xlsx.XLSXWriter;

/**
 * Base of the nodes of the spreadsheet layout tree: the content's place on the page (x, y,
 * width, height in points) and in the sheet (first row relative to its region, first column,
 * numbers of rows and columns, spans), and its index in the column positions. Changes mark the
 * tree node dirty so that they are saved when the node leaves the tree's memory.
 */
public abstract class CellInfo implements LeafData, SSRenderable {

  /**
   * Not saved by writeData; readData leaves it as is.
   */
  private transient LeafNode mLNode;
  private float mX;
  private float mY;
  private float mWidth;
  private float mHeight;
  private int mRow;
  private int mCol;
  private int mRowCount;
  private int mColCount;
  private int mRowSpan = 1;
  private int mColSpan = 1;
  /**
   * -1 until an index in the column positions is set.
   */
  private int mCPIndex = -1;

  /**
   * Without a node there is nothing to mark, e.g. before the content is put in the tree.
   */
  protected void changed() {
    if (mLNode != null)
      mLNode.setDirty();
  }

  public LeafNode getNode() {
    return mLNode;
  }

  public void setNode(LeafNode node) {
    mLNode = node;
  }

  public float getX() {
    return mX;
  }

  public void setX(float x) {
    mX = x;
    changed();
  }

  public float getY() {
    return mY;
  }

  public void setY(float y) {
    mY = y;
    changed();
  }

  public float getWidth() {
    return mWidth;
  }

  public void setWidth(float width) {
    mWidth = width;
    changed();
  }

  public float getHeight() {
    return mHeight;
  }

  public void setHeight(float height) {
    mHeight = height;
    changed();
  }

  public int getRow() {
    return mRow;
  }

  public void setRow(int row) {
    mRow = row;
    changed();
  }

  public int getCol() {
    return mCol;
  }

  public void setCol(int col) {
    mCol = col;
    changed();
  }

  public int getRowCount() {
    return mRowCount;
  }

  public void setRowCount(int rowCount) {
    mRowCount = rowCount;
    changed();
  }

  public void addRowCount(int rows) {
    // Goes through the setter so the node is marked dirty too.
    setRowCount(mRowCount + rows);
  }

  public int getColCount() {
    return mColCount;
  }

  public void setColCount(int colCount) {
    mColCount = colCount;
    changed();
  }

  public int getRowSpan() {
    return mRowSpan;
  }

  public void setRowSpan(int rowSpan) {
    mRowSpan = rowSpan;
    changed();
  }

  public int getColSpan() {
    return mColSpan;
  }

  public void setColSpan(int colSpan) {
    mColSpan = colSpan;
    changed();
  }

  public int getCPIndex() {
    return mCPIndex;
  }

  public void setCPIndex(int cpIndex) {
    mCPIndex = cpIndex;
    changed();
  }

  /**
   * The first row of the next sibling: below this content.
   */
  public int calcNextSiblingRow() {
    // E.g. row 4 with 3 rows: the next sibling starts at row 7.
    return mRow + mRowCount;
  }

  /**
   * Takes over what this content inherits from its parent before it is placed.
   */
  public void transferFromParent(CellInfo parent) {
  }

  /**
   * Called once the content's row and columns are known.
   */
  public void updateInfo() {
  }

  /**
   * The base renders nothing and returns false.
   */
  public boolean render1(SpreadsheetGenerator gen, SSCell cell, SSTable table, XLSXWriter out) {
    return false;
  }

  public boolean render2(SpreadsheetGenerator gen, SSCell cell, SSTable table, XLSXWriter out) {
    return false;
  }

  /**
   * Field order must match writeData exactly; reading does not mark the node dirty.
   */
  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    mX = in.readFloat();
    mY = in.readFloat();
    mWidth = in.readFloat();
    mHeight = in.readFloat();
    mRow = in.readInt();
    mCol = in.readInt();
    mRowCount = in.readInt();
    mColCount = in.readInt();
    mRowSpan = in.readInt();
    mColSpan = in.readInt();
    mCPIndex = in.readInt();
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    // Four floats then seven ints: 44 bytes per node, in the order readData expects.
    out.writeFloat(mX);
    out.writeFloat(mY);
    out.writeFloat(mWidth);
    out.writeFloat(mHeight);
    out.writeInt(mRow);
    out.writeInt(mCol);
    out.writeInt(mRowCount);
    out.writeInt(mColCount);
    out.writeInt(mRowSpan);
    out.writeInt(mColSpan);
    out.writeInt(mCPIndex);
  }
}
