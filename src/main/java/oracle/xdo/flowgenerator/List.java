package oracle.xdo.flowgenerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.tree.LeafDataFactory;

/**
 * A list: its items in order, its direction and the space around it in points.
 */
public class List {

  private Vector mListItems = new Vector();
  /**
   * The direction defaults to automatic.
   */
  private int mDirection = Paragraph.DIRECTION_AUTO;
  private float mSpaceBefore;
  private float mSpaceAfter;
  private float mStartMargin;
  private float mEndMargin;

  public List() {
  }

  public List(int direction, float spaceBefore, float spaceAfter, float startMargin,
              float endMargin) {
    mDirection = direction;
    mSpaceBefore = spaceBefore;
    mSpaceAfter = spaceAfter;
    mStartMargin = startMargin;
    mEndMargin = endMargin;
  }

  /**
   * Items are kept in the order they are added.
   */
  public void addListItem(ListItem item) {
    mListItems.addElement(item);
  }

  /**
   * @return the live Vector of ListItem objects
   */
  public Vector getListItems() {
    return mListItems;
  }

  public int getDirection() {
    return mDirection;
  }

  public float getSpaceBefore() {
    return mSpaceBefore;
  }

  public float getSpaceAfter() {
    return mSpaceAfter;
  }

  public float getStartMargin() {
    return mStartMargin;
  }

  public float getEndMargin() {
    return mEndMargin;
  }

  /**
   * Reads the list's own settings; the items are not part of the record.
   */
  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    // The record is one int and four floats (20 bytes). The items are stored apart from it, so
    // mListItems is left untouched here.
    mDirection = in.readInt();
    mSpaceBefore = in.readFloat();
    mSpaceAfter = in.readFloat();
    mStartMargin = in.readFloat();
    mEndMargin = in.readFloat();
  }

  /**
   * Must stay in step with readData.
   */
  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    out.writeInt(mDirection);
    out.writeFloat(mSpaceBefore);
    out.writeFloat(mSpaceAfter);
    out.writeFloat(mStartMargin);
    out.writeFloat(mEndMargin);
  }
}
