package oracle.xdo.common.font;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** The 14 standard Type1 fonts, and a custom Type1 font from PFB+PFM files. */
public class Type1FontTest {
  private static final String[] NAMES = {
    "Courier", "Courier-Bold", "Courier-BoldOblique", "Courier-Oblique",
    "Helvetica", "Helvetica-Bold", "Helvetica-BoldOblique", "Helvetica-Oblique",
    "Times-Roman", "Times-Bold", "Times-BoldItalic", "Times-Italic", "Symbol", "ZapfDingbats"
  };
  private static final String[] FULL_NAMES = {
    "Courier", "Courier Bold", "Courier Bold Oblique", "Courier Oblique",
    "Helvetica", "Helvetica Bold", "Helvetica Bold Oblique", "Helvetica Oblique",
    "Times Roman", "Times Bold", "Times Bold Italic", "Times Italic", "Symbol", "ITC Zapf Dingbats"
  };

  /** The job: metrics of each of the 14 standard fonts by its PDF name (AFM values in 1/1000 em). */
  @Test
  public void standardFonts() {
    for (int i = 0; i < NAMES.length; i++) {
      Type1Font f = new Type1Font(NAMES[i]);
      assertEquals(NAMES[i], FULL_NAMES[i], f.getFullName());
      assertEquals(0, f.getFontType());
      assertTrue(NAMES[i], f.getAscent(10f) > 0 && f.getDescent(10f) > 0);
      // The twelve Latin fonts use WinAnsiEncoding. Symbol and ZapfDingbats (i 12 and 13) report
      // no PDF encoding.
      assertEquals(i >= 12 ? null : "WinAnsiEncoding", f.getPDFEncoding());
    }
    Type1Font helv = new Type1Font("Helvetica");
    // H 722, e 556, l 222, l 222, o 556
    assertEquals(22.78f, helv.getWidth("Hello", 10f), 1e-4f);
    // The AFM ascender is 718 and the descender -207. Both come back positive, scaled by 10 /
    // 1000.
    assertEquals(7.18f, helv.getAscent(10f), 1e-4f);
    assertEquals(2.07f, helv.getDescent(10f), 1e-4f);
    // An underline offset of 100 and a thickness of 50 in 1/1000 em give 1.0 and 0.5 at 10 pt.
    assertEquals(1.0f, helv.getUnderlineOffset(10f), 1e-4f);
    assertEquals(0.5f, helv.getUnderlineThickness(10f), 1e-4f);
    // WinAnsi codes 0x80-0x9F are reached by their Unicode characters: euro 556, em dash 1000
    assertEquals(1.556f, helv.getWidth("\u20ac\u2014", 1f), 1e-4f);
    // a character WinAnsiEncoding lacks has no width
    assertEquals(0f, helv.getWidth(0x03a9, 10f), 0f);
    assertEquals(7.22f, new Type1Font("Times-Roman").getWidth('A', 10f), 1e-4f);
    // Courier is monospaced at 600: 10 digits * 600 / 1000 * 10 = 60.
    assertEquals(60f, new Type1Font("Courier-Bold").getWidth("0123456789", 10f), 1e-4f);
    // Symbol and ZapfDingbats measure codes of their own encoding: 'a' is alpha (631), a1 is 974
    assertEquals(6.31f, new Type1Font("Symbol").getWidth('a', 10f), 1e-4f);
    assertEquals(9.74f, new Type1Font("ZapfDingbats").getWidth(0x21, 10f), 1e-4f);
    // Font joins a base font to a size
    FontMetrics fm = new Font("sans-serif", 0, 10f, new Helvetica()).getMetrics("Hello");
    assertEquals(22.78f, fm.mWidth, 1e-4f);
    assertEquals(fm.mAscent + fm.mDescent + helv.getLineGap(10f), fm.mHeight, 1e-4f);
  }

  /** Names are exact: any other spelling gets Courier metrics. */
  @Test
  public void unknownNameFallsBackToCourier() {
    // Lowercase misses the exact name. The logical name keeps the given spelling, and Courier's
    // 'i' is 600, so 6 at 10 pt.
    Type1Font f = new Type1Font("helvetica");
    assertEquals("Courier", f.getFullName());
    assertEquals("helvetica", f.getLogicalName());
    assertNull(f.getPDFEncoding());
    assertEquals(6f, f.getWidth('i', 10f), 1e-4f);
  }

  /**
   * The job: a custom Type1 font from a PFB (fonts-urw-base35) and its PFM, which FontForge
   * (fontforge-nox) makes from it; widths checked against the font's AFM.
   */
  @Test
  public void customType1Font() throws Exception {
    String pfb = "/usr/share/fonts/X11/Type1/NimbusSans-Regular.pfb";
    Path dir = Files.createTempDirectory("pfm");
    String pfm = dir.resolve("NimbusSans-Regular.pfm").toString();
    // FontForge opens the PFB and generates a copy into the temporary directory. The flag 0x2
    // writes the PFM beside it, and only that PFM is used below.
    Process p = new ProcessBuilder("fontforge", "-lang=ff", "-c", "Open($1); Generate($2, \"\", 0x2)",
                                   pfb, dir.resolve("NimbusSans-Regular.pfb").toString())
      .redirectErrorStream(true).redirectOutput(dir.resolve("ff.log").toFile()).start();
    // A nonzero exit fails here; FontForge's output goes to ff.log.
    assertEquals(0, p.waitFor());

    Type1CustomFont f = new Type1CustomFont(pfb, pfm);
    assertEquals("NimbusSans-Regular", f.getFullName());
    assertEquals(3, f.getFontType());
    assertEquals(pfb, f.getPFBPath());
    // AFM: H 722, e 556, l 222, o 556; CapHeight 729, UnderlineThickness 50
    assertEquals(22.78f, f.getWidth("Hello", 10f), 1e-4f);
    assertEquals(729, f.getCapHeight());
    assertEquals(0.5f, f.getUnderlineThickness(10f), 1e-4f);
    // Without a size, ascent and descent come in 1/1000 em.
    assertTrue(f.getAscent() > 700 && f.getDescent() > 150);
    assertEquals(32, f.getFirstChar());
    assertEquals(0f, f.getWidth(0x4e2d, 10f), 0f);
    // The mask 0x27 selects FixedPitch (1), Serif (2), Symbolic (4) and Nonsymbolic (0x20).
    assertEquals(0x20, f.getFlags() & 0x27);  // proportional, sans serif, nonsymbolic

    // the PFB in the three sections a PDF font file holds
    PFBFontParser parser = new PFBFontParser();
    parser.parse(new File(pfb));
    PFBFontParser.FontData data = parser.getFontData();
    byte[] all = data.getAllSections();
    // The sections are cleartext, then the eexec-encrypted part, then the trailer. The three
    // lengths add up to the whole data.
    assertEquals(all.length, data.getLength1() + data.getLength2() + data.getLength3());
    String clear = new String(all, 0, data.getLength1(), StandardCharsets.ISO_8859_1);
    assertTrue(clear.startsWith("%!PS-AdobeFont-1.0: NimbusSans-Regular"));
    assertTrue(clear.trim().endsWith("eexec"));
    assertTrue(data.getLength2() > 50000);
    String trailer = new String(all, all.length - data.getLength3(), data.getLength3(), StandardCharsets.ISO_8859_1);
    assertTrue(trailer.trim().endsWith("cleartomark"));
  }

  /** A file that is no PFB leaves empty font data; a missing PFM fails the font. */
  @Test
  public void badType1Files() throws Exception {
    PFBFontParser parser = new PFBFontParser();
    parser.parse(new File(TrueTypeFontTest.DEJAVU));
    // Data that is not a PFB gives empty sections, not an exception.
    assertEquals(0, parser.getFontData().getAllSections().length);
    try {
      new Type1CustomFont("x.pfb", "/nonexistent/x.pfm");
      fail();
    } catch (java.io.IOException expected) {
    }
  }
}
