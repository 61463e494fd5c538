/*
 * Represents one paragraph as an ordered list of content chunks plus its layout settings, and
 * converts it to and from a binary record. writeData puts the eight settings, then the chunk
 * count, then each chunk's type code followed by its own data. readData mirrors this, using
 * newChunk to build an empty chunk of the right class from the type code before letting that chunk
 * read itself. A chunk class without a case in newChunk can be written, but a record holding it
 * cannot be read back.
 */
package oracle.xdo.flowgenerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.flowgenerator.chunks.CheckBoxField;
import oracle.xdo.flowgenerator.chunks.Chunk;
import oracle.xdo.flowgenerator.chunks.Comment;
import oracle.xdo.flowgenerator.chunks.DropDownField;
import oracle.xdo.flowgenerator.chunks.EmbedObject;
import oracle.xdo.flowgenerator.chunks.FlashObject;
import oracle.xdo.flowgenerator.chunks.Image;
import oracle.xdo.flowgenerator.chunks.Leader;
import oracle.xdo.flowgenerator.chunks.LineBreak;
import oracle.xdo.flowgenerator.chunks.LinkDest;
import oracle.xdo.flowgenerator.chunks.LinkSrc;
import oracle.xdo.flowgenerator.chunks.LinkURI;
import oracle.xdo.flowgenerator.chunks.PageNumber;
import oracle.xdo.flowgenerator.chunks.Tab;
import oracle.xdo.flowgenerator.chunks.Text;
import oracle.xdo.flowgenerator.chunks.TotalNumberOfPages;

/**
 * A paragraph of flow content: its chunks (text, images, links, fields...) in order, plus
 * alignment, direction, margins and spacing in points and a background colour (-1 = none).
 */
public class Paragraph {

  public static final int ALIGN_START = 0;
  public static final int ALIGN_END = 1;
  public static final int ALIGN_CENTER = 2;
  public static final int ALIGN_RIGHT = 3;
  public static final int ALIGN_JUSTIFY = 4;

  public static final int DIRECTION_LTR = 0;
  public static final int DIRECTION_RTL = 1;
  public static final int DIRECTION_AUTO = 2;

  /**
   * Chunks are kept in insertion order. getContents exposes this same Vector, so callers can
   * change the paragraph's content through it.
   */
  private Vector mContents = new Vector();
  private int mAlignment = ALIGN_START;
  private int mDirection = DIRECTION_AUTO;
  private float mStartMargin = 0;
  private float mEndMargin = 0;
  private float mTextIndent = 0;
  private float mSpaceBefore = 0;
  private float mSpaceAfter = 0;
  /**
   * -1 means no background colour.
   */
  private int mBackgroundColor = -1;

  public Paragraph() {
  }

  public void addChunk(Chunk c) {
    mContents.addElement(c);
  }

  /**
   * @return the live Vector of Chunk objects
   */
  public Vector getContents() {
    return mContents;
  }

  public void setAlignment(int align) {
    mAlignment = align;
  }

  public int getAlignment() {
    return mAlignment;
  }

  public void setDirection(int direction) {
    mDirection = direction;
  }

  public int getDirection() {
    return mDirection;
  }

  public void setStartMargin(float margin) {
    mStartMargin = margin;
  }

  public float getStartMargin() {
    return mStartMargin;
  }

  public void setEndMargin(float margin) {
    mEndMargin = margin;
  }

  public float getEndMargin() {
    return mEndMargin;
  }

  /**
   * Indent of the first line relative to the start margin (negative: hanging).
   */
  public void setTextIndent(float indent) {
    mTextIndent = indent;
  }

  public float getTextIndent() {
    return mTextIndent;
  }

  public void setSpaceBefore(float space) {
    mSpaceBefore = space;
  }

  public float getSpaceBefore() {
    return mSpaceBefore;
  }

  public void setSpaceAfter(float space) {
    mSpaceAfter = space;
  }

  public float getSpaceAfter() {
    return mSpaceAfter;
  }

  public void setBackgroundColor(int color) {
    mBackgroundColor = color;
  }

  public int getBackgroundColor() {
    return mBackgroundColor;
  }

  /**
   * Reads what writeData wrote: the settings, then each chunk as its type and its data.
   */
  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    // The settings are two ints, five floats and one int (32 bytes), read in the order writeData
    // wrote them.
    mAlignment = in.readInt();
    mDirection = in.readInt();
    mStartMargin = in.readFloat();
    mEndMargin = in.readFloat();
    mTextIndent = in.readFloat();
    mSpaceBefore = in.readFloat();
    mSpaceAfter = in.readFloat();
    mBackgroundColor = in.readInt();
    // Clearing first means that reading into a reused paragraph replaces its chunks instead of
    // adding to them.
    mContents.clear();
    // A count of 0 or less runs the loop zero times and leaves the paragraph empty. An empty
    // paragraph's record is therefore 36 bytes: the 32 bytes of settings plus the 4-byte count.
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      // The type code decides the class before any chunk data can be read. On an unknown code,
      // newChunk throws, and the paragraph keeps the new settings plus only the chunks read so
      // far.
      Chunk c = newChunk(in.readInt());
      c.readData(in, ldFac);
      mContents.addElement(c);
    }
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    out.writeInt(mAlignment);
    out.writeInt(mDirection);
    out.writeFloat(mStartMargin);
    out.writeFloat(mEndMargin);
    out.writeFloat(mTextIndent);
    out.writeFloat(mSpaceBefore);
    out.writeFloat(mSpaceAfter);
    out.writeInt(mBackgroundColor);
    // The count is written ahead of the chunks so that readData knows how many type-and-data pairs
    // follow.
    out.writeInt(mContents.size());
    for (int i = 0; i < mContents.size(); i++) {
      Chunk c = (Chunk) mContents.elementAt(i);
      // Each type code comes before that chunk's own data because readData must pick the class
      // first. For example, LinkSrc sets its type to LINKSRC in its constructor, and that is the
      // code written here.
      out.writeInt(c.getType());
      c.writeData(out, ldFac);
    }
  }

  /**
   * Maps each of the 15 chunk type codes to a new empty instance that the caller then fills with
   * readData. For example, LINKSRC gives new LinkSrc(), whose readData then reads its link ID and
   * link type.
   */
  private static Chunk newChunk(int type) throws IOException {
    switch (type) {
    case Chunk.TEXT:
      return new Text();
    case Chunk.PAGENUMBER:
      return new PageNumber();
    case Chunk.LEADER:
      return new Leader();
    case Chunk.LINKSRC:
      return new LinkSrc();
    case Chunk.LINKDEST:
      return new LinkDest();
    case Chunk.LINKURI:
      return new LinkURI();
    case Chunk.IMAGE:
      return new Image();
    case Chunk.TOTALNUMPAGES:
      return new TotalNumberOfPages();
    case Chunk.LINEBREAK:
      return new LineBreak();
    case Chunk.COMMENT:
      return new Comment();
    case Chunk.TAB:
      return new Tab();
    case Chunk.EMBEDOBJECT:
      return new EmbedObject();
    case Chunk.DROPDOWN:
      return new DropDownField();
    case Chunk.CHECKBOX:
      return new CheckBoxField();
    case Chunk.FLASH:
      return new FlashObject();
    default:
      // Throwing here stops readData: a chunk of unknown type cannot be skipped, because its
      // length is not stored.
      throw new IOException("Unknown chunk type " + type);
    }
  }
}
