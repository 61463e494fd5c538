package oracle.xdo.common.font;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.xdo.common.log.Logger;

/**
 * Reads a Type1 font in Printer Font Binary form (.pfb) and joins its segments into the three
 * sections a PDF font file stream holds: the clear-text part, the encrypted binary part and the
 * trailer (Length1, Length2, Length3).
 */
public class PFBFontParser
{
  /** The sections of a parsed font. */
  public static class FontData
  {
    private byte[] mAll;
    private int mLength1;
    private int mLength2;
    private int mLength3;

    FontData(byte[] all, int length1, int length2, int length3)
    {
      mAll = all;
      mLength1 = length1;
      mLength2 = length2;
      mLength3 = length3;
    }

    /** The three sections one after the other. */
    public byte[] getAllSections() { return mAll; }

    public int getLength1() { return mLength1; }

    public int getLength2() { return mLength2; }

    public int getLength3() { return mLength3; }
  }

  /**
   * Empty until a parse succeeds, so getFontData never returns null.
   */
  private FontData mFontData = new FontData(new byte[0], 0, 0, 0);

  public PFBFontParser()
  {
  }

  /**
   * Parse a PFB file. A file that cannot be read is logged and leaves empty font data.
   */
  public void parse(File file)
  {
    try {
      InputStream in = new FileInputStream(file);
      try {
        // The whole file is read into memory before its segments are split.
        mFontData = parse(in.readAllBytes());
      } finally {
        in.close();
      }
    } catch (IOException e) {
      // Read errors and format errors both end here; data from an earlier parse is dropped.
      Logger.log(e);
      mFontData = new FontData(new byte[0], 0, 0, 0);
    }
  }

  private static FontData parse(byte[] b)
    throws IOException
  {
    ByteArrayOutputStream[] parts = {
      new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()
    };
    int pos = 0;
    // section the segments go to: clear text, binary, then the clear-text trailer
    int section = 0;
    // Fewer than two trailing bytes, or no end segment at all, ends the loop without error.
    while (pos + 2 <= b.length) {
      // Each segment starts with 0x80, a type byte and a 4-byte little-endian length; e.g. 80 02
      // 00 10 00 00 opens a 4096-byte binary segment.
      if ((b[pos] & 0xff) != 0x80) {
        throw new IOException("Invalid PFB segment marker at " + pos);
      }
      int type = b[pos + 1] & 0xff;
      if (type == 3) {
        break;  // end of file
      }
      if (pos + 6 > b.length) {
        throw new IOException("Truncated PFB segment header at " + pos);
      }
      int len = (b[pos + 2] & 0xff) | ((b[pos + 3] & 0xff) << 8) |
                ((b[pos + 4] & 0xff) << 16) | ((b[pos + 5] & 0xff) << 24);
      pos += 6;
      // A length whose top byte is above 0x7F turns negative and is refused.
      if (len < 0 || pos + len > b.length) {
        throw new IOException("Truncated PFB segment at " + pos);
      }
      // Text before any binary segment goes to the first section, binary to the second, and text
      // after it to the trailer; several segments of one section are joined.
      if (type == 2) {
        section = 1;
      } else if (type == 1) {
        if (section == 1) {
          section = 2;
        }
      } else {
        throw new IOException("Unknown PFB segment type " + type);
      }
      parts[section].write(b, pos, len);
      pos += len;
    }
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (int i = 0; i < 3; i++) {
      parts[i].writeTo(all);
    }
    // The lengths are the section sizes a PDF font file stream gives as Length1 to Length3.
    return new FontData(all.toByteArray(), parts[0].size(), parts[1].size(), parts[2].size());
  }

  /** The font data of the last parse. */
  public FontData getFontData()
  {
    return mFontData;
  }
}
