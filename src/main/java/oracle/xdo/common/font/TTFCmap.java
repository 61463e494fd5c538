package oracle.xdo.common.font;

import java.io.Serializable;

/**
 * The character-to-glyph map ('cmap' table) of a TrueType font. Of the subtables the one for
 * Unicode is used (Windows full repertoire, then Unicode platform, then Windows BMP); a symbol font
 * (Windows symbol encoding) maps the codes 0x00-0xFF also through 0xF000-0xF0FF; a Macintosh Roman
 * subtable is the last choice. Subtable formats 0, 4, 6 and 12 are read.
 */
public class TTFCmap
  implements Serializable
{
  private byte[] mData;
  /** Offset of the chosen subtable in mData, -1 if none was found. */
  private int mOffset = -1;
  private int mFormat = -1;
  private boolean mSymbol = false;

  public TTFCmap(byte[] cmapTable)
  {
    mData = cmapTable;
    // A null or too short table leaves mOffset at -1, so every lookup gives glyph 0.
    if (cmapTable == null || cmapTable.length < 4) {
      return;
    }
    int numTables = TrueTypeFont.readUSHORT(cmapTable, 2);
    // preference of (platform, encoding): a lower rank wins
    int bestRank = Integer.MAX_VALUE;
    for (int i = 0; i < numTables; i++) {
      // Encoding records are 8 bytes each after the 4-byte header; records past the end of the
      // table are not read.
      int rec = 4 + i * 8;
      if (rec + 8 > cmapTable.length) {
        break;
      }
      int platform = TrueTypeFont.readUSHORT(cmapTable, rec);
      int encoding = TrueTypeFont.readUSHORT(cmapTable, rec + 2);
      int offset = (int)TrueTypeFont.readULONG(cmapTable, rec + 4);
      // An offset of 2^31 or more turns negative on the cast and is skipped.
      if (offset < 0 || offset + 2 > cmapTable.length) {
        continue;
      }
      int format = TrueTypeFont.readUSHORT(cmapTable, offset);
      // A subtable in an unread format is passed over, so a lower-ranked readable one can still be
      // chosen.
      if (format != 0 && format != 4 && format != 6 && format != 12) {
        continue;
      }
      int rank;
      if (platform == 3 && encoding == 10) {
        rank = 0;
      } else if (platform == 0) {
        rank = (encoding >= 4) ? 1 : 2;
      } else if (platform == 3 && encoding == 1) {
        rank = 3;
      } else if (platform == 3 && encoding == 0) {
        rank = 4;
      } else if (platform == 1 && encoding == 0) {
        rank = 5;
      } else {
        continue;
      }
      // Strictly lower, so of two records with the same rank the first one stays.
      if (rank < bestRank) {
        bestRank = rank;
        mOffset = offset;
        mFormat = format;
        // Only the Windows symbol subtable turns on the 0xF000 fallback.
        mSymbol = (rank == 4);
      }
    }
  }

  /**
   * Return the glyph index of a character code, 0 (the missing glyph) if the font has none.
   */
  public int charToIndex(int charcode)
  {
    int glyph = lookup(charcode);
    // A code 0x00-0xFF without a glyph is looked up again at 0xF000 + code, e.g. 0x41 as 0xF041.
    if (glyph == 0 && mSymbol && charcode >= 0 && charcode <= 0xFF) {
      glyph = lookup(0xF000 + charcode);
    }
    return glyph;
  }

  private int lookup(int c)
  {
    if (mOffset < 0 || c < 0) {
      return 0;
    }
    byte[] b = mData;
    int t = mOffset;
    switch (mFormat) {
    case 0:
      // Format 0 holds 256 one-byte glyph ids after a 6-byte header.
      if (c < 256 && t + 6 + c < b.length) {
        return TrueTypeFont.readBYTE(b, t + 6 + c);
      }
      return 0;
    case 6: {
      // Format 6 holds the first code and a count, then one 16-bit glyph id per code; with first
      // 32, code 65 reads entry 33.
      int first = TrueTypeFont.readUSHORT(b, t + 6);
      int count = TrueTypeFont.readUSHORT(b, t + 8);
      int i = c - first;
      if (i >= 0 && i < count && t + 10 + i * 2 + 2 <= b.length) {
        return TrueTypeFont.readUSHORT(b, t + 10 + i * 2);
      }
      return 0;
    }
    case 4: {
      if (c > 0xFFFF) {
        return 0;
      }
      // The table stores twice the segment count.
      int segCount = TrueTypeFont.readUSHORT(b, t + 6) / 2;
      int endCodes = t + 14;
      // The extra 2 bytes skip the pad word between end codes and start codes.
      int startCodes = endCodes + segCount * 2 + 2;
      int idDeltas = startCodes + segCount * 2;
      int idRangeOffsets = idDeltas + segCount * 2;
      // first segment whose end code is >= c
      int lo = 0, hi = segCount - 1, seg = -1;
      // The binary search relies on end codes ascending, as the format requires.
      while (lo <= hi) {
        int mid = (lo + hi) >>> 1;
        if (TrueTypeFont.readUSHORT(b, endCodes + mid * 2) >= c) {
          seg = mid;
          hi = mid - 1;
        } else {
          lo = mid + 1;
        }
      }
      if (seg < 0) {
        return 0;
      }
      int start = TrueTypeFont.readUSHORT(b, startCodes + seg * 2);
      // c falls in the gap before this segment.
      if (start > c) {
        return 0;
      }
      int delta = TrueTypeFont.readSHORT(b, idDeltas + seg * 2);
      int rangeOffset = TrueTypeFont.readUSHORT(b, idRangeOffsets + seg * 2);
      if (rangeOffset == 0) {
        // Delta arithmetic wraps at 65536: code 0x41 with delta -29 gives glyph 36.
        return (c + delta) & 0xFFFF;
      }
      // The range offset counts from its own entry in the table, so that entry's position is the
      // base.
      int pos = idRangeOffsets + seg * 2 + rangeOffset + (c - start) * 2;
      if (pos + 2 > b.length) {
        return 0;
      }
      int glyph = TrueTypeFont.readUSHORT(b, pos);
      // A zero entry stays the missing glyph; the delta applies only to other entries.
      return glyph == 0 ? 0 : (glyph + delta) & 0xFFFF;
    }
    case 12: {
      long groups = TrueTypeFont.readULONG(b, t + 12);
      // The group count is capped at the groups that fit in the data: 12 bytes each after a
      // 16-byte header.
      int lo = 0, hi = (int)Math.min(groups, (b.length - t - 16) / 12) - 1;
      while (lo <= hi) {
        int mid = (lo + hi) >>> 1;
        int g = t + 16 + mid * 12;
        long start = TrueTypeFont.readULONG(b, g);
        long end = TrueTypeFont.readULONG(b, g + 4);
        if (c < start) {
          hi = mid - 1;
        } else if (c > end) {
          lo = mid + 1;
        } else {
          // A group maps a run of codes to consecutive glyphs from the group's first glyph id.
          return (int)(TrueTypeFont.readULONG(b, g + 8) + (c - start));
        }
      }
      return 0;
    }
    default:
      return 0;
    }
  }
}
