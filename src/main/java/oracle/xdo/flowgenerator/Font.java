/*
 * A value object for a text font: family, a style bit mask, a size and foreground and background
 * colours. Two fonts are equal when all five fields match. The same five fields are saved as a
 * binary record.
 */
package oracle.xdo.flowgenerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;

/**
 * Font of flow text: family, style bits, size in points and RGB colours (-1 = not set).
 */
public class Font {

  public static final int NORMAL = 0;
  public static final int BOLD = 1;
  public static final int ITALIC = 2;
  /**
   * BOLD | ITALIC is 1 | 2 = 3. The style values are single bits, so they can be combined with OR
   * and tested with AND.
   */
  public static final int BOLD_ITALIC = BOLD | ITALIC;
  public static final int UNDERLINE = 4;
  public static final int STRIKETHROUGH = 8;

  private String mFamily;
  private int mStyle;
  private float mSize;
  /**
   * -1 marks a colour that is not set.
   */
  private int mColor = -1;
  private int mBgColor = -1;

  public Font() {
  }

  public Font(String family, int style, float size, int color) {
    // Passes -1 as the background, so a font built this way reports no background colour.
    this(family, style, size, color, -1);
  }

  public Font(String family, int style, float size, int color, int bgcolor) {
    mFamily = family;
    mStyle = style;
    mSize = size;
    mColor = color;
    mBgColor = bgcolor;
  }

  public String getFamily() {
    return mFamily;
  }

  /**
   * @return NORMAL or an OR of BOLD, ITALIC, UNDERLINE and STRIKETHROUGH
   */
  public int getStyle() {
    return mStyle;
  }

  public float getSize() {
    return mSize;
  }

  public int getColor() {
    return mColor;
  }

  public int getBackgroundColor() {
    return mBgColor;
  }

  public boolean equals(Object o) {
    if (!(o instanceof Font))
      return false;
    Font f = (Font) o;
    // The family is compared null-safely, so two fonts with a null family can be equal.
    return mStyle == f.mStyle && mSize == f.mSize && mColor == f.mColor &&
      mBgColor == f.mBgColor &&
      (mFamily == null ? f.mFamily == null : mFamily.equals(f.mFamily));
  }

  public int hashCode() {
    // Multiplication binds before XOR, so only the foreground colour is scaled by 31 before all
    // the parts are XORed together.
    return (mFamily == null ? 0 : mFamily.hashCode()) ^ mStyle ^ Float.floatToIntBits(mSize) ^
      mColor * 31 ^ mBgColor;
  }

  /**
   * The family string is read through LeafNode, then style, size and the two colours, in the same
   * order as writeData.
   */
  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    mFamily = LeafNode.readString(in, ldFac);
    mStyle = in.readInt();
    mSize = in.readFloat();
    mColor = in.readInt();
    mBgColor = in.readInt();
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    LeafNode.writeString(mFamily, out, ldFac);
    out.writeInt(mStyle);
    out.writeFloat(mSize);
    out.writeInt(mColor);
    out.writeInt(mBgColor);
  }
}
