package oracle.xdo.pdf2x.common.fonts;

import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Vector;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

import org.junit.Test;

/**
 * Converts CFF font data into Type 1 fonts and compares them with the Type 1 font the CFF came
 * from, using AWT to load the results and measure glyph outlines and advances. makeCFF runs
 * fontforge to turn a system Type 1 font into OpenType, then cuts the CFF table out of it; other
 * tests load small CFF resources instead. The glyph-indexed conversion splits the glyphs into
 * fonts of 256, while the encoding-based conversion yields one font.
 */
public class CFFFToType1Test
{
  /**
   * These tests need this font file and the fontforge program installed.
   */
  public static final String PFB = "/usr/share/fonts/X11/Type1/NimbusSans-Regular.pfb";

  /** Makes an OpenType/CFF copy of a Type 1 font with fontforge and returns its CFF table. */
  public static byte[] makeCFF(String src) throws Exception
  {
    File otf = File.createTempFile("cff", ".otf");
    // $1 and $2 in the fontforge script are the source font and the output path passed after it.
    Process p = new ProcessBuilder("fontforge", "-lang=ff", "-c", "Open($1); Generate($2)", src,
                                   otf.getPath()).redirectErrorStream(true).start();
    // The merged output is drained before waitFor so the process cannot stall on a full pipe.
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    ByteBuffer d = ByteBuffer.wrap(Files.readAllBytes(otf.toPath()));
    otf.delete();
    // The sfnt header stores the table count at byte 4 and the 16-byte table records from byte 12
    // onwards.
    for (int i = 0; i < d.getShort(4); i++)
    {
      int rec = 12 + 16 * i;
      if (d.getInt(rec) == 0x43464620) // "CFF "
      {
        // Each record holds the tag, checksum, offset and length, so the offset is at +8 and the
        // length at +12.
        byte[] cff = new byte[d.getInt(rec + 12)];
        System.arraycopy(d.array(), d.getInt(rec + 8), cff, 0, cff.length);
        return cff;
      }
    }
    throw new AssertionError("no CFF table");
  }

  @Test
  public void cffGlyphsBecomeType1FontsOf256WithTheSameOutlines() throws Exception
  {
    CFFFToType1 cff = new CFFFToType1(new PDFStream(new PDFDictionary(), makeCFF(PFB)));
    Vector<byte[]> fonts = cff.convertToType1();
    Font sub0 = Font.createFont(Font.TYPE1_FONT, new ByteArrayInputStream(fonts.get(0)));
    Font last = Font.createFont(Font.TYPE1_FONT, new ByteArrayInputStream(fonts.lastElement()));
    Font orig = Font.createFont(Font.TYPE1_FONT, new FileInputStream(PFB));
    // Every font but the last is full. For example, a source of 600 glyphs would give three fonts
    // of 256, 256 and 88 glyphs.
    assertEquals(orig.getNumGlyphs(), 256 * (fonts.size() - 1) + last.getNumGlyphs());
    assertEquals(256, sub0.getNumGlyphs());

    // glyph 34 of the CFF is "A"; code 34 of the first font draws it
    Rectangle a = new AwtFontToShape(orig).getShape('A', 100, 72).getBounds();
    Rectangle c = new AwtFontToShape(sub0).getShape(34, 100, 72).getBounds();
    assertEquals(a, c);
    // The advance widths at 100 points must agree within 0.01.
    assertEquals(orig.deriveFont(100f).getStringBounds("A", new java.awt.font.FontRenderContext(null, true, true)).getWidth(),
                 sub0.deriveFont(100f).getStringBounds(String.valueOf((char)34), new java.awt.font.FontRenderContext(null, true, true)).getWidth(), 0.01);
  }

  @Test
  public void nameKeyedCFFDrawsEachCodeThroughItsOwnEncoding() throws Exception
  {
    // The encoding-based conversion yields a single font keyed by the original character codes, so
    // each character must draw exactly as it does in the source.
    byte[] t1 = new CFFFToType1(new PDFStream(new PDFDictionary(), makeCFF(PFB))).convertToType1ByEncoding();
    AwtFontToShape conv = new AwtFontToShape(Font.createFont(Font.TYPE1_FONT, new ByteArrayInputStream(t1)));
    AwtFontToShape orig = new AwtFontToShape(Font.createFont(Font.TYPE1_FONT, new FileInputStream(PFB)));
    for (char c : "AWgz~".toCharArray())
      assertEquals(orig.getShape(c, 100, 72).getBounds(), conv.getShape(c, 100, 72).getBounds());
  }

  /** A CID-keyed CFF (FDArray, FDSelect) as a PDF writer embeds it: .notdef, space, Cyrillic A. */
  @Test
  public void cidKeyedCFFTakesOutlinesAndWidthsFromEachGlyphsFontDict() throws Exception
  {
    byte[] cff = getClass().getResourceAsStream("cid-keyed.cff").readAllBytes();
    Vector<byte[]> fonts = new CFFFToType1(new PDFStream(new PDFDictionary(), cff)).convertToType1();
    assertEquals(1, fonts.size());
    Font sub0 = Font.createFont(Font.TYPE1_FONT, new ByteArrayInputStream(fonts.get(0)));
    // The three glyphs are .notdef, space and Cyrillic A, in glyph order 0 to 2.
    assertEquals(3, sub0.getNumGlyphs());
    AwtFontToShape orig = new AwtFontToShape(Font.createFont(Font.TYPE1_FONT, new FileInputStream(PFB)));
    assertEquals(orig.getShape('A', 100, 72).getBounds(), new AwtFontToShape(sub0).getShape(2, 100, 72).getBounds());
    java.awt.font.FontRenderContext frc = new java.awt.font.FontRenderContext(null, true, true);
    // Codes 1 and 2 are the space and the Cyrillic A. Their advances at 100 points are expected to
    // be 27.8 and 66.7, taken from each glyph's own font dictionary.
    java.awt.font.GlyphVector gv = sub0.deriveFont(100f).createGlyphVector(frc, new char[] {1, 2});
    assertEquals(27.8, gv.getGlyphMetrics(0).getAdvance(), 0.01);
    assertEquals(66.7, gv.getGlyphMetrics(1).getAdvance(), 0.01);
  }

  /** Nimbus Sans' .notdef, A, acute and Aacute, the last as endchar 182 199 65 194 (seac: A, acute moved). */
  @Test
  public void accentedGlyphOfFourArgumentEndcharDrawsBaseAndAccent() throws Exception
  {
    byte[] cff = getClass().getResourceAsStream("seac.cff").readAllBytes();
    Font sub0 = Font.createFont(Font.TYPE1_FONT, new ByteArrayInputStream(
        new CFFFToType1(new PDFStream(new PDFDictionary(), cff)).convertToType1().get(0)));
    AwtFontToShape orig = new AwtFontToShape(Font.createFont(Font.TYPE1_FONT, new FileInputStream(PFB)));
    // Code 3 is the accented glyph. It must cover the same box as Á in the source font, with the
    // base letter and the moved accent together.
    assertEquals(orig.getShape('\u00c1', 100, 72).getBounds(), new AwtFontToShape(sub0).getShape(3, 100, 72).getBounds());
  }

  @Test(expected = java.io.IOException.class)
  public void dataThatIsNotCFFIsRefused() throws Exception
  {
    // PostScript text has no CFF header, so the constructor itself is expected to throw.
    new CFFFToType1(new PDFStream(new PDFDictionary(), "%!PS-Adobe-3.0 Resource-FontSet".getBytes()));
  }
}
