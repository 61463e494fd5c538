package oracle.xdo.template.rtf.img.wmf2svg;

import java.io.ByteArrayOutputStream;

/**
 * Writes a placeable metafile from records given as function and parameter words.
 */
public class WMFBuilder
{
  private final ByteArrayOutputStream mRecords = new ByteArrayOutputStream();
  private int mMaxRecord = 0;

  /**
   * Size in words includes the two size words and the function word. Returns this so records
   * chain.
   */
  public WMFBuilder record(int function, int... params)
  {
    int size = 3 + params.length;
    mMaxRecord = Math.max(mMaxRecord, size);
    word(mRecords, size & 0xffff);
    word(mRecords, size >> 16);
    word(mRecords, function);
    for (int p : params)
      word(mRecords, p);
    return this;
  }

  /**
   * A text string as parameter words, two bytes a word, low byte first.
   */
  public static int[] words(String s)
  {
    // An odd length leaves only the low byte in the last word: "Arial" takes 3 words.
    int[] w = new int[(s.length() + 1) / 2];
    for (int i = 0; i < s.length(); i++)
      w[i / 2] |= (s.charAt(i) & 0xff) << (8 * (i % 2));
    return w;
  }

  /**
   * The metafile: placeable header (width x height units at unitsPerInch), header for
   * numObjects objects, the records.
   */
  public byte[] toBytes(int width, int height, int unitsPerInch, int numObjects)
  {
    ByteArrayOutputStream wmf = new ByteArrayOutputStream();
    int[] placeable = { 0xCDD7, 0x9AC6, 0, 0, 0, width, height, unitsPerInch, 0, 0 };
    int checksum = 0;
    for (int w : placeable)
    {
      word(wmf, w);
      checksum ^= w;
    }
    word(wmf, checksum);
    // The size in words covers the 18-byte header and the records; the placeable header is left
    // out.
    int size = (18 + mRecords.size()) / 2;
    int[] header = { 1, 9, 0x0300, size & 0xffff, size >> 16, numObjects, mMaxRecord, 0, 0 };
    for (int w : header)
      word(wmf, w);
    byte[] records = mRecords.toByteArray();
    wmf.write(records, 0, records.length);
    return wmf.toByteArray();
  }

  /**
   * Words are written low byte first.
   */
  private static void word(ByteArrayOutputStream out, int w)
  {
    out.write(w & 0xff);
    out.write((w >> 8) & 0xff);
  }
}
