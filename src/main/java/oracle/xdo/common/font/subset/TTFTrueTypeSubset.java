package oracle.xdo.common.font.subset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import oracle.xdo.common.font.TrueTypeFont;

/**
 * Builds a subset of a TrueType font that holds only the glyphs of the characters added (and
 * the glyphs their composite glyphs are made of). Glyph indexes stay as in the font: the glyphs
 * not used are left empty, so the 'hmtx', 'cmap' and 'post' tables carry over unchanged and a
 * text encoded with glyph indexes (Identity CIDToGIDMap) shows the same in the subset.
 * When no character was added, the subset holds every glyph.
 */
public class TTFTrueTypeSubset
{
  /** Tables kept in the subset, in the tag order the table directory needs. */
  private static final String[] TABLES = {
    "OS/2", "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "name",
    "post", "prep"
  };

  /**
   * Flags of a composite glyph's component record.
   */
  private static final int ARG_1_AND_2_ARE_WORDS = 0x0001;
  private static final int WE_HAVE_A_SCALE = 0x0008;
  private static final int MORE_COMPONENTS = 0x0020;
  private static final int WE_HAVE_AN_X_AND_Y_SCALE = 0x0040;
  private static final int WE_HAVE_A_TWO_BY_TWO = 0x0080;

  private TrueTypeFont mFont;
  /** Glyph index -> the character it was added for (-1 for none). */
  private TreeMap<Integer, Integer> mGlyphs = new TreeMap<Integer, Integer>();

  public TTFTrueTypeSubset(TrueTypeFont font)
  {
    mFont = font;
  }

  public TrueTypeFont getFont()
  {
    return mFont;
  }

  /**
   * Add a character (Unicode code point) to the subset.
   *
   * @return its glyph index, 0 if the font has no glyph for it
   */
  public int addChar(int codepoint)
    throws IOException
  {
    int glyph = mFont.charToIndex(codepoint);
    Integer old = mGlyphs.get(glyph);
    // The first character added for a glyph is kept, and an entry of -1 is replaced. Glyph 0 keeps
    // -1, so it never gets a character.
    if (old == null || old.intValue() < 0) {
      mGlyphs.put(glyph, glyph == 0 ? -1 : codepoint);
    }
    return glyph;
  }

  /** The glyphs added so far, each with the character it stands for (-1 for none). */
  public SortedMap<Integer, Integer> getGlyphs()
  {
    return mGlyphs;
  }

  /** Whether no character was added, so that the subset is the whole font. */
  public boolean isEmpty()
  {
    return mGlyphs.isEmpty();
  }

  /** The glyph indexes the subset holds: .notdef, the glyphs added and their components. */
  public boolean[] getUsedGlyphs()
    throws IOException
  {
    int numGlyphs = mFont.getNumGlyphs();
    boolean[] used = new boolean[numGlyphs];
    if (mGlyphs.isEmpty()) {
      Arrays.fill(used, true);
      return used;
    }
    // A work stack of glyphs to visit. The used array stops repeats, so a component referenced
    // twice or in a loop is visited once. Glyph 0 is always kept.
    List<Integer> todo = new ArrayList<Integer>(mGlyphs.keySet());
    todo.add(0);
    while (!todo.isEmpty()) {
      int g = todo.remove(todo.size() - 1);
      if (g < 0 || g >= numGlyphs || used[g]) {
        continue;
      }
      used[g] = true;
      byte[] data = mFont.getGlyphData(g);
      // The header takes ten bytes (contour count and bounding box); a negative contour count
      // marks a composite glyph.
      if (data == null || data.length < 10 || TrueTypeFont.readSHORT(data, 0) >= 0) {
        continue;
      }
      // composite glyph: add its components
      int pos = 10;
      int flags;
      do {
        if (pos + 4 > data.length) {
          break;
        }
        flags = TrueTypeFont.readUSHORT(data, pos);
        todo.add(TrueTypeFont.readUSHORT(data, pos + 2));
        // Skip the flags and glyph index (4 bytes), the two arguments (2 or 4), then the optional
        // scale or matrix.
        pos += 4 + (((flags & ARG_1_AND_2_ARE_WORDS) != 0) ? 4 : 2);
        if ((flags & WE_HAVE_A_SCALE) != 0) {
          pos += 2;
        } else if ((flags & WE_HAVE_AN_X_AND_Y_SCALE) != 0) {
          pos += 4;
        } else if ((flags & WE_HAVE_A_TWO_BY_TWO) != 0) {
          pos += 8;
        }
      } while ((flags & MORE_COMPONENTS) != 0);
    }
    return used;
  }

  /**
   * Return the subset as a TrueType font file.
   */
  public byte[] getSubsetData()
    throws IOException
  {
    boolean[] used = getUsedGlyphs();
    boolean longLoca = mFont.getIndexToLocFormat() == TrueTypeFont.LOC_FORMAT_LONG;
    int numGlyphs = used.length;

    // glyf and loca
    ByteArrayOutputStream glyf = new ByteArrayOutputStream();
    byte[] loca = new byte[(numGlyphs + 1) * (longLoca ? 4 : 2)];
    // Runs to numGlyphs inclusive because loca holds numGlyphs + 1 offsets, the last one closing
    // the final glyph. An unused glyph gets the same offset as the next, so it has zero length.
    for (int g = 0; g <= numGlyphs; g++) {
      int offset = glyf.size();
      if (longLoca) {
        TrueTypeFont.writeULONG(offset, loca, g * 4);
      } else {
        TrueTypeFont.writeUSHORT(offset / 2, loca, g * 2);
      }
      if (g < numGlyphs && used[g]) {
        byte[] data = mFont.getGlyphData(g);
        if (data != null) {
          glyf.write(data);
          // short offsets count words; long ones are kept on 4 bytes
          while (glyf.size() % (longLoca ? 4 : 2) != 0) {
            glyf.write(0);
          }
        }
      }
    }

    List<String> tags = new ArrayList<String>();
    List<byte[]> tables = new ArrayList<byte[]>();
    for (String tag : TABLES) {
      byte[] data;
      if (tag.equals("glyf")) {
        data = glyf.toByteArray();
      } else if (tag.equals("loca")) {
        data = loca;
      } else {
        data = mFont.getTable(tag);
        if (data == null) {
          continue;
        }
        if (tag.equals("head")) {
          data = data.clone();
          TrueTypeFont.writeULONG(0, data, 8);  // checkSumAdjustment, set below
        }
      }
      tags.add(tag);
      tables.add(data);
    }

    int numTables = tags.size();
    int entrySelector = 0;
    // entrySelector is floor(log2(numTables)): 13 tables give 3, searchRange 128 and rangeShift 13
    // * 16 - 128 = 80.
    while ((1 << (entrySelector + 1)) <= numTables) {
      entrySelector++;
    }
    int searchRange = (1 << entrySelector) * 16;
    int dirLen = 12 + numTables * 16;
    int total = dirLen;
    for (byte[] t : tables) {
      // Each table starts on a 4-byte boundary: a 37-byte table takes 40.
      total += (t.length + 3) & ~3;
    }
    byte[] out = new byte[total];
    TrueTypeFont.writeULONG(0x00010000L, out, 0);
    TrueTypeFont.writeUSHORT(numTables, out, 4);
    TrueTypeFont.writeUSHORT(searchRange, out, 6);
    TrueTypeFont.writeUSHORT(entrySelector, out, 8);
    TrueTypeFont.writeUSHORT(numTables * 16 - searchRange, out, 10);
    int offset = dirLen;
    int headOffset = -1;
    for (int i = 0; i < numTables; i++) {
      byte[] t = tables.get(i);
      int entry = 12 + i * 16;
      TrueTypeFont.writeTAG(tags.get(i), out, entry);
      // The head checksum is taken while checkSumAdjustment is still 0.
      TrueTypeFont.writeULONG(checkSum(t, 0, t.length), out, entry + 4);
      TrueTypeFont.writeULONG(offset, out, entry + 8);
      TrueTypeFont.writeULONG(t.length, out, entry + 12);
      System.arraycopy(t, 0, out, offset, t.length);
      if (tags.get(i).equals("head")) {
        headOffset = offset;
      }
      offset += (t.length + 3) & ~3;
    }
    if (headOffset >= 0) {
      // checkSumAdjustment makes the whole file sum to 0xB1B0AFBA modulo 2^32.
      long adjust = (0xB1B0AFBAL - checkSum(out, 0, out.length)) & 0xFFFFFFFFL;
      TrueTypeFont.writeULONG(adjust, out, headOffset + 8);
    }
    return out;
  }

  private static long checkSum(byte[] b, int off, int len)
  {
    long sum = 0;
    // Big-endian 32-bit words, the tail padded with zeros, summed modulo 2^32.
    for (int i = 0; i < len; i += 4) {
      long v = 0;
      for (int j = 0; j < 4; j++) {
        v = (v << 8) | ((i + j < len) ? (b[off + i + j] & 0xff) : 0);
      }
      sum += v;
    }
    return sum & 0xFFFFFFFFL;
  }
}
