package oracle.xdo.common.font;

import static org.junit.Assert.*;

import java.awt.font.FontRenderContext;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Metrics of TrueType fonts from Debian packages (fonts-dejavu-core, fonts-wqy-microhei), checked
 * against the JDK's own font reader.
 */
public class TrueTypeFontTest {
  static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
  static final String WQY = "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc";
  /**
   * Identity transform, no antialiasing, fractional metrics. The JDK widths stay unrounded, so
   * they can be compared within 0.05 of a 1000 pt advance.
   */
  private static final FontRenderContext FRC = new FontRenderContext(null, false, true);

  /** Advance of a text in points at 1000 pt, as the JDK measures it. */
  private static float awtWidth(java.awt.Font f, String s) {
    return (float) f.deriveFont(1000f).getStringBounds(s, FRC).getWidth();
  }

  /** The job: widths, ascent/descent, names and cmap lookup of a TrueType font, from a file and from bytes. */
  @Test
  public void trueTypeMetrics() throws Exception {
    java.awt.Font awt = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File(DEJAVU));
    TrueTypeFont fromFile = new TrueTypeFont(DEJAVU, 0);
    // Both constructors must give the same results, so the loop runs every check on each instance.
    TrueTypeFont fromBytes = new TrueTypeFont(Files.readAllBytes(new File(DEJAVU).toPath()), 0);
    for (TrueTypeFont ttf : new TrueTypeFont[] { fromFile, fromBytes }) {
      assertFalse(ttf.isTTC());
      assertEquals("DejaVu Sans", ttf.getFamilyName());
      assertEquals("DejaVu Sans", ttf.getFullName());
      // TrueType reports 1. Type1FontTest shows 0 for standard Type1 fonts and 3 for custom ones.
      assertEquals(1, ttf.getFontType());
      String text = "Hello, World \u00c5\u0141\u20ac";
      assertEquals(awtWidth(awt, text), ttf.getWidth(text, 1000f), 0.05f);
      assertEquals(awtWidth(awt, "W"), ttf.getWidth('W', 1000f), 0.05f);
      // ascent/descent from 'hhea' in 1/unitsPerEm: DejaVu Sans has 1901/-483 of 2048
      assertEquals(2048, ttf.getUnitsPerEm());
      // For example, 1901 / 2048 * 12 = 11.139 pt.
      assertEquals(1901f / 2048 * 12, ttf.getAscent(12f), 1e-4f);
      // Descent comes back positive although 'hhea' stores -483: 483 / 2048 * 12 = 2.830 pt.
      assertEquals(483f / 2048 * 12, ttf.getDescent(12f), 1e-4f);
      // The line height is the sum of the three parts at the same size.
      assertEquals(ttf.getAscent(12f) + ttf.getDescent(12f) + ttf.getLineGap(12f), ttf.getLineHeight(12f), 1e-4f);
      // cmap: the same glyph as the JDK finds; none for a private-use code
      int[] codes = awt.createGlyphVector(FRC, "A\u03a9\u20ac").getGlyphCodes(0, 3, null);
      assertEquals(codes[0], ttf.charToIndex('A'));
      assertEquals(codes[1], ttf.charToIndex(0x03a9));
      assertEquals(codes[2], ttf.charToIndex(0x20ac));
      assertTrue(ttf.glyphExists('A'));
      assertFalse(ttf.glyphExists(0xE000));
      assertTrue(ttf.getCapHeight() > 0);
      ttf.close();
    }
  }

  /** The style bits of a font just opened, before any other metric is read. */
  @Test
  public void boldAndItalicOfNewFont() throws Exception {
    assertTrue(new TrueTypeFont("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf", 0).isBoldFont());
    assertFalse(new TrueTypeFont(DEJAVU, 0).isItalicFont());
  }

  /** The job on a TrueType collection: each font of the file by its number. */
  @Test
  public void trueTypeCollection() throws Exception {
    java.awt.Font[] awt = java.awt.Font.createFonts(new File(WQY));
    assertTrue(awt.length >= 2);
    for (int i = 0; i < 2; i++) {
      TrueTypeFont ttf = new TrueTypeFont(WQY, i);
      assertTrue(ttf.isTTC());
      // The directory count is the number of fonts in the collection, as the JDK counts them.
      assertEquals(awt.length, ttf.getDirectoryCount());
      assertEquals(awt[i].getFamily(java.util.Locale.US), ttf.getFamilyName());
      String text = "Font \u4e2d\u6587 abc";
      assertEquals(awtWidth(awt[i], text), ttf.getWidth(text, 1000f), 0.05f);
      assertTrue(ttf.glyphExists(0x4e2d));
      ttf.close();
    }
    // the two fonts differ: the second is the monospaced one
    assertNotEquals(new TrueTypeFont(WQY, 0).getWidth("iii", 10f), new TrueTypeFont(WQY, 1).getWidth("iii", 10f), 0.01f);
    // a number out of range falls back to the first font
    assertEquals(new TrueTypeFont(WQY, 0).getFamilyName(), new TrueTypeFont(WQY, 7).getFamilyName());
  }

  /** Damaged font data is refused instead of read past its end. */
  @Test(expected = java.io.IOException.class)
  public void truncatedFontFails() throws Exception {
    byte[] data = Files.readAllBytes(new File(DEJAVU).toPath());
    // 2000 bytes keep the header but cut off the tables. An IOException from either the
    // constructor or the table read satisfies the test.
    TrueTypeFont ttf = new TrueTypeFont(java.util.Arrays.copyOf(data, 2000), 0);
    ttf.getTable("glyf");
  }

  /** One cmap subtable of a font, alone in a new cmap table. */
  private static TTFCmap only(TrueTypeFont ttf, int platform, int encoding) throws Exception {
    byte[] cmap = ttf.getTable("cmap");
    // The cmap header holds the table count at offset 2. From offset 4 come 8-byte records:
    // platform, encoding, then a 32-bit subtable offset.
    for (int i = 0; i < TrueTypeFont.readUSHORT(cmap, 2); i++) {
      int rec = 4 + i * 8;
      if (TrueTypeFont.readUSHORT(cmap, rec) == platform && TrueTypeFont.readUSHORT(cmap, rec + 2) == encoding) {
        int off = (int) TrueTypeFont.readULONG(cmap, rec + 4);
        // The new table is a 4-byte header plus one 8-byte record (12 bytes), then everything from
        // the subtable to the end of the cmap. Copying to the end avoids reading a length whose
        // place differs by format.
        byte[] t = new byte[12 + cmap.length - off];
        TrueTypeFont.writeUSHORT(1, t, 2);
        TrueTypeFont.writeUSHORT(platform, t, 4);
        TrueTypeFont.writeUSHORT(encoding, t, 6);
        TrueTypeFont.writeULONG(12, t, 8);
        System.arraycopy(cmap, off, t, 12, cmap.length - off);
        return new TTFCmap(t);
      }
    }
    throw new AssertionError("no subtable " + platform + "," + encoding);
  }

  /** Each subtable format maps as the JDK does: 12 and 4 (whole BMP and beyond), 6 (Mac Roman), 0 and symbol (made here). */
  @Test
  public void cmapSubtableFormats() throws Exception {
    TrueTypeFont ttf = new TrueTypeFont(DEJAVU, 0);
    java.awt.Font awt = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File(DEJAVU));
    StringBuilder bmp = new StringBuilder();
    // Surrogates 0xD800-0xDFFF are left out. Every char is then a whole character, so glyph code i
    // belongs to char i.
    for (char c = 0x20; c < 0xD800; c++) {
      bmp.append(c);
    }
    // The bound stays below 0xFFFE, so the char never reaches 0xFFFF and wraps.
    for (char c = 0xE000; c < 0xFFFE; c++) {
      bmp.append(c);
    }
    int[] expected = awt.createGlyphVector(FRC, bmp.toString()).getGlyphCodes(0, bmp.length(), null);
    // 3,10 holds the format 12 subtable and 3,1 the format 4 one.
    TTFCmap f12 = only(ttf, 3, 10);
    TTFCmap f4 = only(ttf, 3, 1);
    for (int i = 0; i < bmp.length(); i++) {
      int c = bmp.charAt(i);
      assertEquals(Integer.toHexString(c), expected[i], ttf.charToIndex(c));
      assertEquals(Integer.toHexString(c), expected[i], f12.charToIndex(c));
      assertEquals(Integer.toHexString(c), expected[i], f4.charToIndex(c));
    }
    // outside the BMP only format 12 reaches (U+10300 OLD ITALIC LETTER A)
    java.awt.font.GlyphVector smp = awt.createGlyphVector(FRC, new String(Character.toChars(0x10300)));
    assertNotEquals(0, f12.charToIndex(0x10300));
    assertEquals(smp.getGlyphCode(0), f12.charToIndex(0x10300));
    assertEquals(0, f4.charToIndex(0x10300));
    // Mac Roman (format 6): 'A' is 65, e acute is 0x8E
    TTFCmap f6 = only(ttf, 1, 0);
    assertEquals(ttf.charToIndex('A'), f6.charToIndex(65));
    assertEquals(ttf.charToIndex(0xE9), f6.charToIndex(0x8E));
    // format 0: one glyph byte per code
    byte[] t = new byte[12 + 262];
    TrueTypeFont.writeUSHORT(1, t, 2);
    TrueTypeFont.writeUSHORT(1, t, 4);
    TrueTypeFont.writeULONG(12, t, 8);
    TrueTypeFont.writeUSHORT(262, t, 14);
    // The glyph array starts 6 bytes into the subtable at offset 12.
    t[12 + 6 + 'B'] = 9;
    assertEquals(9, new TTFCmap(t).charToIndex('B'));
    assertEquals(0, new TTFCmap(t).charToIndex('C'));
    // 0x142 lies beyond the 256 codes, so it maps to glyph 0.
    assertEquals(0, new TTFCmap(t).charToIndex(0x142));
    // a symbol font (Windows symbol encoding, 3,0) also maps the codes 0x00-0xFF through 0xF000-0xF0FF
    t = new byte[12 + 14];
    TrueTypeFont.writeUSHORT(1, t, 2);
    TrueTypeFont.writeUSHORT(3, t, 4);
    TrueTypeFont.writeULONG(12, t, 8);
    TrueTypeFont.writeUSHORT(6, t, 12);
    TrueTypeFont.writeUSHORT(0xF041, t, 18);
    TrueTypeFont.writeUSHORT(2, t, 20);
    TrueTypeFont.writeUSHORT(7, t, 22);
    TrueTypeFont.writeUSHORT(8, t, 24);
    TTFCmap symbol = new TTFCmap(t);
    assertEquals(8, symbol.charToIndex(0xF042));
    assertEquals(7, symbol.charToIndex(0x41));
    assertEquals(0, symbol.charToIndex(0x43));
  }
}
