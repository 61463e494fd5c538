package oracle.xdo.excel.user.bimpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import oracle.xdo.common.io.LE;
import oracle.xdo.excel.user.CellRange;
import oracle.xdo.excel.user.Hyperlink;
import oracle.xdo.excel.user.biff.BIFFWriter;

/**
 * The hyperlink of a cell, written as an HLINK record: a URL (with "://" or "mailto:") through a
 * URL moniker, anything else as a place in the workbook. A link read from a file keeps its record
 * as read; only the cell it is on changes.
 */
public class BHyperlink implements Hyperlink
{
  /**
   * Both ids share the 12 bytes after their first 4, which guid fills in.
   */
  private static final byte[] CLSID_STDLINK = guid(0x79EAC9D0);
  private static final byte[] CLSID_URLMONIKER = guid(0x79EAC9E0);

  private String mURL;
  private String mDescription;
  private CellRange mSrc;
  private byte[] mRaw;
  private ByteArrayOutputStream mTooltips = new ByteArrayOutputStream();

  public BHyperlink()
  {
  }

  /** The HLINK record data at pos (size bytes). */
  public BHyperlink(byte[] data, int pos, int size)
  {
    // The whole record data is kept. At write time its first 8 bytes (the cell range) are replaced
    // from mSrc.
    mRaw = new byte[size];
    System.arraycopy(data, pos, mRaw, 0, size);
  }

  /** Keeps an HLINKTOOLTIP record (whole, from start to end exclusive) that belongs to this link. */
  public void addTooltip(byte[] data, int start, int end)
  {
    // Tooltip records are whole records, headers included, and are written as they are right after
    // the HLINK record.
    mTooltips.write(data, start, end - start);
  }

  public void setURL(String url)
  {
    mURL = url;
    // A new URL drops the record that was read, so the link is built again from the URL and the
    // description.
    mRaw = null;
  }

  public void setLinkSrc(CellRange range)
  {
    mSrc = range;
  }

  public void setDescription(String description)
  {
    mDescription = description;
  }

  private static byte[] guid(int first)
  {
    byte[] g = { 0, 0, 0, 0, (byte)0xF9, (byte)0xBA, (byte)0xCE, 0x11, (byte)0x8C, (byte)0x82,
                 0x00, (byte)0xAA, 0x00, 0x4B, (byte)0xA9, 0x0B };
    LE.writeInt32(first, g, 0);
    return g;
  }

  private static void putString(ByteArrayOutputStream b, String s, boolean countChars)
  {
    byte[] n = new byte[4];
    // The length counts characters including the closing zero, or bytes at 2 per character: "ab"
    // gives 3 or 6. The text is written as UTF-16LE followed by two zero bytes.
    LE.writeInt32(countChars ? s.length() + 1 : 2 * (s.length() + 1), n, 0);
    b.write(n, 0, 4);
    for (int i = 0; i < s.length(); i++)
    {
      b.write(s.charAt(i) & 0xFF);
      b.write(s.charAt(i) >> 8);
    }
    b.write(0);
    b.write(0);
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] ref = new byte[8];
    // mSrc must be set before writing, for links read from a file as well.
    LE.writeUInt16(mSrc.getFirstRowNo(), ref, 0);
    LE.writeUInt16(mSrc.getLastRowNo(), ref, 2);
    LE.writeUInt16(mSrc.getFirstColNo(), ref, 4);
    LE.writeUInt16(mSrc.getLastColNo(), ref, 6);
    b.write(ref, 0, 8);
    if (mRaw != null)
    {
      b.write(mRaw, 8, mRaw.length - 8);
    }
    else
    {
      String url = mURL == null ? "" : mURL;
      // "://" must come after at least one character. Anything that is neither that nor "mailto:"
      // is treated as a place in the workbook, with a leading '#' dropped.
      boolean isURL = url.indexOf("://") > 0 || url.startsWith("mailto:");
      b.write(CLSID_STDLINK, 0, 16);
      byte[] n = new byte[8];
      LE.writeInt32(2, n, 0);
      int flags = isURL ? 0x03 : 0x08;
      // With a description, the description is written before the target.
      if (mDescription != null)
        flags |= 0x14;
      LE.writeInt32(flags, n, 4);
      b.write(n, 0, 8);
      if (mDescription != null)
        putString(b, mDescription, true);
      if (isURL)
      {
        b.write(CLSID_URLMONIKER, 0, 16);
        putString(b, url, false);
      }
      else
      {
        putString(b, url.startsWith("#") ? url.substring(1) : url, true);
      }
    }
    out.writeRecord(0x01B8, b.toByteArray());
    out.write(mTooltips.toByteArray());
  }
}
