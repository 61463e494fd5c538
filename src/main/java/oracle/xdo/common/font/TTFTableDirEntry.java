package oracle.xdo.common.font;

import java.io.Serializable;

/**
 * One entry of a TrueType table directory.
 */
public class TTFTableDirEntry
  implements Serializable
{
  public String mTag;
  /**
   * Unsigned 32-bit values, held in long so they stay non-negative.
   */
  public long mCheckSum;
  public long mOffset;
  public long mLength;
}
