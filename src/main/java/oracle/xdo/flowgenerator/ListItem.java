package oracle.xdo.flowgenerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.tree.LeafDataFactory;

/**
 * One list item: its body paragraphs, its nesting level (0 = top), the list ID whose style
 * numbers it (see ListStyleManager; -1 = none), the start indent of its body and the
 * offset of its label from that indent, in points (negative: the label hangs to the left).
 */
public class ListItem {

  private Vector mListBody = new Vector();
  private int mLevel;
  /**
   * -1 means the item is numbered by no list style.
   */
  private int mListStyle = -1;
  private float mIndent;
  private float mLabelOffset;

  public ListItem() {
  }

  public ListItem(int level, int listStyle, float indent, float labelOffset) {
    mLevel = level;
    mListStyle = listStyle;
    mIndent = indent;
    mLabelOffset = labelOffset;
  }

  /**
   * Body paragraphs are kept in the order they are added.
   */
  public void addParagraph(Paragraph para) {
    mListBody.addElement(para);
  }

  /**
   * @return the live Vector of Paragraph objects
   */
  public Vector getListBody() {
    return mListBody;
  }

  public int getLevel() {
    return mLevel;
  }

  public int getListStyle() {
    return mListStyle;
  }

  public float getIndent() {
    return mIndent;
  }

  public float getLabelOffset() {
    return mLabelOffset;
  }

  /**
   * Reads the item's own settings; the body is not part of the record.
   */
  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    // The record is two ints and two floats (16 bytes). The body is stored apart from it, so
    // mListBody is left untouched here.
    mLevel = in.readInt();
    mListStyle = in.readInt();
    mIndent = in.readFloat();
    mLabelOffset = in.readFloat();
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    out.writeInt(mLevel);
    out.writeInt(mListStyle);
    out.writeFloat(mIndent);
    out.writeFloat(mLabelOffset);
  }
}
