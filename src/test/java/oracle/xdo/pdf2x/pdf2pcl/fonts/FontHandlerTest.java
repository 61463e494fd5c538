/*
 * Checks how a PDF Type0 font is printed as PCL when its CID descendant embeds CFF data under
 * /FontFile3. The test builds the font dictionaries by hand, gives them to a FontHandler at 12
 * points, prints two glyph IDs and searches the PCL escape sequences in the output.
 */
package oracle.xdo.pdf2x.pdf2pcl.fonts;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.pdf2x.common.fonts.CFFFToType1Test;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

import org.junit.Test;

public class FontHandlerTest
{
  @Test
  public void embeddedCFFCIDFontIsSplitIntoBitmapFontsAndSelectedPerGlyph() throws Exception
  {
    PDFDictionary fd = new PDFDictionary();
    // The CFF program is made by the CFF test helper from its Type 1 sample; the stream's own
    // dictionary is empty.
    fd.put("/FontFile3", new PDFStream(new PDFDictionary(), CFFFToType1Test.makeCFF(CFFFToType1Test.PFB)));
    PDFDictionary cid = new PDFDictionary();
    cid.put("/Subtype", new PDFName("/CIDFontType0"));
    cid.put("/FontDescriptor", fd);
    PDFArray desc = new PDFArray();
    desc.addObject(cid);
    PDFDictionary font = new PDFDictionary();
    font.put("/Subtype", new PDFName("/Type0"));
    font.put("/BaseFont", new PDFName("/NimbusSans"));
    font.put("/Encoding", new PDFName("/Identity-H"));
    font.put("/DescendantFonts", desc);

    // With null properties no font mapping file is configured.
    FontHandler fh = new FontHandler(null);
    fh.setFont(font);
    fh.setFontSize(12f);
    TmpOutputStream out = new TmpOutputStream();
    // Under Identity-H these are glyph IDs. Each one appears in the output as a font select, ESC (
    // id X, followed by one byte: '"' is code 34 and ',' is code 44. Since 300 − 256 = 44, the
    // second font starts at glyph 256.
    fh.printText(out, new int[] {34, 300});
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    out.outputTo(b);
    // ISO-8859-1 turns each byte into one char, so the escape sequences can be compared as text.
    String pcl = new String(b.toByteArray(), "iso8859-1");

    // four sub-fonts are downloaded, IDs counting down from the highest
    assertTrue(pcl.contains("\u001b*c32764D"));
    // Four IDs counted down from 32767 are 32767, 32766, 32765 and 32764, so the next ID must not
    // appear.
    assertFalse(pcl.contains("\u001b*c32763D"));
    // glyph 34 is code 34 of the first font, glyph 300 code 44 of the second
    assertTrue(pcl.endsWith("\u001b(32767X\"\u001b(32766X,"));
  }
}
