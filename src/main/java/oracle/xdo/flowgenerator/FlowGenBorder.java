/*
 * Stores a border type, a width and a colour for each of four sides in three parallel arrays, and
 * writes them as one fixed-length record. The side constants TOP, BOTTOM, START and END double as
 * the array indexes. They must therefore stay 0 to 3, and the arrays must keep length 4.
 */
package oracle.xdo.flowgenerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;

/**
 * Borders of the four sides of a box (cell, image): type, width in points and RGB colour each.
 */
public class FlowGenBorder {

  public static final int TOP = 0;
  public static final int BOTTOM = 1;
  public static final int START = 2;
  public static final int END = 3;

  public static final int BORDER_NONE = 0;
  public static final int BORDER_HIDDEN = 1;
  public static final int BORDER_DOTTED = 2;
  public static final int BORDER_DASHED = 3;
  public static final int BORDER_LONG_DASHED = 4;
  public static final int BORDER_DOT_DASH = 5;
  public static final int BORDER_DOT_DOT_DASH = 6;
  public static final int BORDER_SOLID = 7;
  public static final int BORDER_DOUBLE = 8;
  public static final int BORDER_GROOVE = 9;
  public static final int BORDER_RIDGE = 10;
  public static final int BORDER_INSET = 11;
  public static final int BORDER_OUTSET = 12;
  public static final int BORDER_TRIPLE = 13;

  /**
   * The arrays are indexed by side. Java zero-initialises them, so a new border has BORDER_NONE,
   * width 0 and colour 0 on all four sides.
   */
  private int[] mType = new int[4];
  private float[] mWidth = new float[4];
  private int[] mColor = new int[4];

  public FlowGenBorder() {
  }

  /**
   * @param side TOP, BOTTOM, START or END
   */
  public void setBorder(int side, int type, float width, int color) {
    // No range check is made. A side outside 0..3 fails on the first assignment, so the three
    // arrays are never left partly updated.
    mType[side] = type;
    mWidth[side] = width;
    mColor[side] = color;
  }

  public int getType(int side) {
    return mType[side];
  }

  public float getWidth(int side) {
    return mWidth[side];
  }

  public int getColor(int side) {
    return mColor[side];
  }

  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    // Each side is read as type, width and colour, interleaved, in the order TOP, BOTTOM, START,
    // END. That is 12 bytes per side, 48 bytes in all, and it must match writeData.
    for (int i = 0; i < 4; i++) {
      mType[i] = in.readInt();
      mWidth[i] = in.readFloat();
      mColor[i] = in.readInt();
    }
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    for (int i = 0; i < 4; i++) {
      out.writeInt(mType[i]);
      out.writeFloat(mWidth[i]);
      out.writeInt(mColor[i]);
    }
  }
}
