/*
 * Abstract base for records that keep a byte array with start and end positions for subclasses to
 * fill.
 */
package oracle.xdo.excel.biff;

public abstract class BIFFBlock {


  protected byte[] mData;
  protected int    mStart;
  protected int    mEnd;

  public BIFFBlock() {
  }

  public int getStart() {
    return this.mStart;
  }

  public int getEnd() {
    return this.mEnd;
  }
}
