/*
 * Tests the PCL handlers for simple PDF fonts. An embedded Type 1 program is downloaded as bitmap
 * glyphs. A non-embedded Type 1 font goes to a printer font, either through an XML mapping file or
 * through the built-in fallback. A Type 3 font has its glyph procedures drawn as bitmaps. Each
 * test builds its dictionary with the shared helper, lets the handler write to a TmpOutputStream,
 * and reads that back as ISO-8859-1 text to look for escape sequences.
 */
package oracle.xdo.pdf2x.pdf2pcl.fonts;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

import org.junit.Test;

public class Type1Type3FontHandlerTest
{
  /**
   * The first test reads this absolute path, so it needs this font file installed on the machine.
   */
  static final String T1 = "/usr/share/fonts/X11/Type1/NimbusSans-Regular.pfb";

  static String text(TmpOutputStream out) throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    out.outputTo(b);
    return new String(b.toByteArray(), "iso8859-1");
  }

  /**
   * Builds a minimal simple-font dictionary: FirstChar 65 with one width, 500, so only 'A' has a
   * width. baseFont is null for the Type 3 case, which then has no /BaseFont.
   */
  static PDFDictionary font(String subtype, String baseFont)
  {
    PDFDictionary f = new PDFDictionary();
    f.put("/Type", new PDFName("/Font"));
    f.put("/Subtype", new PDFName(subtype));
    if (baseFont != null) f.put("/BaseFont", new PDFName(baseFont));
    f.put("/FirstChar", new PDFNumber("65"));
    PDFArray w = new PDFArray();
    w.addObject(new PDFNumber("500"));
    f.put("/Widths", w);
    return f;
  }

  @Test
  public void embeddedType1IsDownloadedAsBitmapGlyphs() throws Exception
  {
    PDFDictionary f = font("/Type1", "/NimbusSans-Regular");
    PDFDictionary fd = new PDFDictionary();
    // The raw PFB bytes go under /FontFile, the key for an embedded Type 1 program.
    fd.put("/FontFile", new PDFStream(new PDFDictionary(), Files.readAllBytes(Paths.get(T1))));
    fd.put("/Ascent", new PDFNumber("700"));
    f.put("/FontDescriptor", fd);
    TmpOutputStream out = new TmpOutputStream();
    // The list already holds one entry, so the new font takes the next ID down, 32766 rather than
    // 32767, and the list grows to two.
    Vector list = new Vector();
    list.add("earlier font");
    Type1FontHandler h = new Type1FontHandler(out, f, 12f, 300, list, null);
    String pcl = text(out);
    assertEquals(32766, h.getFontID('A'));
    assertEquals(2, list.size());
    assertTrue(pcl.contains("\u001b*c32766D"));
    assertTrue(pcl.contains("\u001b*c65E"));   // glyph A downloaded
    assertFalse(h.isScalable());
    // Width 500 in 1000ths of the size, at 12 points, gives 500 / 1000 × 12 = 6.
    assertEquals(6f, h.getAdvanceWidth('A', 12f), 0.001f);
  }

  @Test
  public void notEmbeddedType1UsesMappedOrCourierBuiltIn() throws Exception
  {
    // The mapping sends /Arial to typeface 16602 with spacing 1 and symbol set 9N.
    File map = File.createTempFile("pclfontmap", ".xml");
    Files.write(map.toPath(), ("<pclfontmappings><font PDFFontName=\"/Arial\" typeface=\"16602\""
        + " spacing=\"1\" symbolSet=\"9N\"/></pclfontmappings>").getBytes("UTF-8"));
    Properties props = new Properties();
    props.setProperty("pcl-fontmap-config-file", map.getPath());
    FontHandler fh = new FontHandler(props);
    // The file is deleted before the font is set, so the mapping has to be read when the
    // FontHandler is constructed.
    map.delete();
    fh.setFont(font("/Type1", "/Arial"));
    fh.setFontSize(10f);
    TmpOutputStream out = new TmpOutputStream();
    // printText returns the advance of the text: 500 / 1000 × 10 = 5.
    assertEquals(5f, fh.printText(out, "A"), 0.001f);
    String pcl = text(out);
    // The mapped font is first selected by its attributes from the mapping (symbol set 9N, spacing
    // 1, typeface 16602) at a 12-point height, and then given an ID with the *c…F control.
    assertTrue(pcl, pcl.contains("\u001b(9N\u001b(s1p12v0s0b16602T\u001b*c6F"));
    // selected by ID, symbol set and point size, since the printer scales it
    assertTrue(pcl, pcl.endsWith("\u001b(32767X\u001b(9N\u001b(s10.0VA"));

    out = new TmpOutputStream();
    // The name is not mapped and no properties are passed, so the handler falls back to typeface 3
    // in symbol set 19U, fixed pitch 10 (0p, 10h).
    Type1FontHandler h = new Type1FontHandler(out, font("/Type1", "/Unmapped"), 10f, 600, new Vector(), null);
    assertTrue(text(out).contains("\u001b(19U\u001b(s0p10h0s0b3T"));
    assertTrue(h.isFixedPitch());
  }

  @Test
  public void type3GlyphProceduresBecomeBitmaps() throws Exception
  {
    PDFDictionary f = font("/Type3", null);
    PDFArray m = new PDFArray();
    // A FontMatrix of 0.001 makes 1000 glyph units one text-space unit.
    m.addObjects("0.001 0 0 0.001 0 0");
    f.put("/FontMatrix", m);
    PDFDictionary enc = new PDFDictionary();
    PDFArray diffs = new PDFArray();
    diffs.addObject(new PDFNumber("65"));
    diffs.addObject(new PDFName("/square"));
    // Differences give code 65 the name /square, the only name with a procedure.
    enc.put("/Differences", diffs);
    f.put("/Encoding", enc);
    PDFDictionary procs = new PDFDictionary();
    // d1 sets the width to 500 and the glyph box to 0 0 400 400; the procedure then fills a
    // rectangle covering that box.
    procs.put("/square", new PDFStream(new PDFDictionary(),
        "500 0 0 0 400 400 d1 0 0 400 400 re f".getBytes("iso8859-1")));
    f.put("/CharProcs", procs);
    TmpOutputStream out = new TmpOutputStream();
    Type3FontHandler h = new Type3FontHandler(out, f, 72f, 100, new Vector());
    String pcl = text(out);
    assertTrue(pcl.contains("\u001b*c65E"));
    // Only code 65 has a procedure, so no glyph is downloaded for code 66.
    assertFalse(pcl.contains("\u001b*c66E"));
    // 500 glyph units × 0.001 × 72 points = 36.
    assertEquals(36f, h.getAdvanceWidth('A', 72f), 0.001f);
    // The list starts empty, so this font takes the highest ID.
    assertEquals(32767, h.getFontID('A'));
  }
}
