package oracle.xdo.common.font;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The table directory (offset table) of a TrueType font.
 */
public class TTFTableDir
  implements Serializable
{
  public float mVersion;
  public int mNumTables;
  /**
   * Binary-search hints from mNumTables: 16 times the largest power of two not above it, its log2,
   * and the rest.
   */
  public int mSearchRange;
  public int mEntrySelector;
  public int mRangeShift;
  public TTFTableDirEntry[] mEntries;
  /** The entries by table tag. */
  public Hashtable<String, TTFTableDirEntry> mEntriesHash = new Hashtable<String, TTFTableDirEntry>();
}
