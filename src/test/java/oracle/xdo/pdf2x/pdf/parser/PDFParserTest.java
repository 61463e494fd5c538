package oracle.xdo.pdf2x.pdf.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFBoolean;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFKeyword;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNull;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFRef;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFString;

import org.junit.Test;

public class PDFParserTest
{
  @Test
  public void tokensReferencesAndIndirectStreams() throws Exception
  {
    String pdf = "12 0 obj % comment\r\n<< /Length 99 /Kids [1 0 R 2 0 R] >>\r\nstream\r\nab)(e\r\nendstream\r\nendobj\n"
                 + "3 4 R [1 -2.5 .5] (x(y)\\)\\101) <4A4b5> true null /K 0 0 1 RG";
    PDFParser p = new PDFParser(pdf.getBytes("iso8859-1"), null);

    PDFStream s = (PDFStream)p.nextObject();
    assertEquals(12, s.getObjectNo());
    // a wrong /Length: the data ends before endstream
    assertEquals("ab)(e", new String(s.getDecodedData(), "iso8859-1"));
    assertEquals(new PDFRef(2, 0), ((PDFArray)s.get("/Kids", false)).elemetAt(1, false));

    assertEquals(new PDFRef(3, 4), p.nextObject());
    PDFArray a = (PDFArray)p.nextObject();
    assertEquals(-2.5, ((PDFNumber)a.elemetAt(1, false)).getValue(), 0);
    assertEquals(0.5, ((PDFNumber)a.elemetAt(2, false)).getValue(), 0);
    assertEquals("x(y))A", ((PDFString)p.nextObject()).getValue());
    assertEquals("JK", new String(((PDFString)p.nextObject()).getBinaryString(), 0, 2, "iso8859-1"));
    assertTrue(((PDFBoolean)p.nextObject()).getValue());
    assertTrue(p.nextObject() instanceof PDFNull);
    assertEquals("/K", p.nextObject().toString());
    // "0 0 1 RG" is three numbers and an operator, not a reference
    for (int i = 0; i < 3; i++) assertTrue(p.nextObject() instanceof PDFNumber);
    assertTrue(p.nextObject() instanceof PDFKeyword);
    assertNull(p.nextObject());
  }

  @Test
  public void contentStreamInstructionsAndInlineImages() throws Exception
  {
    String content = "q 1 0 0 1 10 20 cm BI /W 2 /H 1 /BPC 8 /CS /G ID \u00ff\u0045I\u0000 EI Q";
    ContentStreamParser csp = new ContentStreamParser(content.getBytes("iso8859-1"));
    assertEquals("[q]", csp.getNextInstruction().toString());
    Vector cm = csp.getNextInstruction();
    assertEquals(7, cm.size());
    assertEquals("cm", cm.lastElement().toString());
    Vector bi = csp.getNextInstruction();
    PDFStream image = (PDFStream)bi.elementAt(0);
    assertEquals("EI", bi.elementAt(1).toString());
    assertEquals(2, ((PDFNumber)image.get("/W", false)).getIntValue());
    assertEquals("\u00ffEI\u0000", new String(image.getDecodedData(), "iso8859-1"));
    assertEquals("Q", ((PDFObject)csp.getNextInstruction().elementAt(0)).toString());
    assertNull(csp.getNextInstruction());
  }
}
