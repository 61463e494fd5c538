/*
 * Checks the XLIFF round trip of an FOTemplate. With extraction on, writeBPXML writes an XLIFF
 * document that has one trans-unit per distinct text and embeds the RTF bytes in Base64 in its
 * header. writeFO then writes the template with the matching blocks or inlines marked by
 * xdofo:xliff-id, and applyXLIFF puts the target texts back in those places.
 */
package oracle.xdo.template.rtf.xliff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.template.rtf.FOTemplate;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XLIFFUtilTest
{
  private static Element block(FOTemplate t, String text)
  {
    // Adds a fo:block to the body, with a text node only when text is not null, and returns it.
    Element b = FOTemplate.createFOBlockElement(t.getDocument());
    if (text != null)
    {
      b.appendChild(t.getDocument().createTextNode(text));
    }
    t.getBodyElement().appendChild(b);
    return b;
  }

  private static XMLDocument parse(String xml) throws Exception
  {
    DOMParser p = new DOMParser();
    p.parse(new StringReader(xml));
    return p.getDocument();
  }

  @Test
  public void extractsTheTextsOfAnFOTemplate() throws Exception
  {
    FOTemplate t = new FOTemplate();
    t.newSection();
    block(t, "Invoice Total");
    // A block of only a number gets no trans-unit and no id.
    block(t, "12.50");
    // The text before the value-of becomes a unit, and its id is put on an fo:inline that holds
    // it.
    Element b = block(t, "Customer: ");
    b.appendChild(FOTemplate.createXSLValueOfElement(t.getDocument(), "NAME"));
    // A repeated text shares the first unit's id, so the two units cover four blocks.
    block(t, "Invoice Total");
    // Extraction is switched on before writeBPXML, which writes the XLIFF.
    t.setExtractXLIFF(true);

    byte[] rtf = "{\\rtf1 Invoice Total}".getBytes(StandardCharsets.US_ASCII);
    ByteArrayOutputStream rtfbs = new ByteArrayOutputStream();
    rtfbs.write(rtf);
    StringWriter sw = new StringWriter();
    t.writeBPXML(new PrintWriter(sw), new Vector(), true, rtfbs);
    XMLDocument xliff = parse(sw.toString());

    Element file = (Element)xliff.getElementsByTagName("file").item(0);
    // The file element names its datatype as "biprtf".
    assertEquals("biprtf", file.getAttribute("datatype"));
    NodeList units = xliff.getElementsByTagName("trans-unit");
    assertEquals(2, units.getLength());
    assertEquals("Invoice Total", ((Element)units.item(0)).getElementsByTagName("source").item(0).getTextContent());
    assertEquals("Customer: ", ((Element)units.item(1)).getElementsByTagName("source").item(0).getTextContent());
    // the template travels in the header for the way back
    String embedded = xliff.getElementsByTagName("internal-file").item(0).getTextContent();
    assertEquals("{\\rtf1 Invoice Total}", new String(Base64Util.decode(embedded), StandardCharsets.US_ASCII));

    // the texts are marked in the template with their unit ids
    String id1 = ((Element)units.item(0)).getAttribute("id");
    String id2 = ((Element)units.item(1)).getAttribute("id");
    StringWriter fo = new StringWriter();
    t.writeFO(new PrintWriter(fo));
    XMLDocument marked = parse(fo.toString());
    NodeList blocks = marked.getElementsByTagName("fo:block");
    // The four test blocks are the last four fo:block elements of the output, so they are indexed
    // from the end.
    int n = blocks.getLength();
    assertEquals(id1, ((Element)blocks.item(n - 4)).getAttribute("xdofo:xliff-id"));
    assertEquals("", ((Element)blocks.item(n - 3)).getAttribute("xdofo:xliff-id"));
    Element inline = (Element)((Element)blocks.item(n - 2)).getElementsByTagName("fo:inline").item(0);
    assertEquals(id2, inline.getAttribute("xdofo:xliff-id"));
    assertEquals(id1, ((Element)blocks.item(n - 1)).getAttribute("xdofo:xliff-id"));

    // and a translated XLIFF puts its texts in their places
    Element target = (Element)((Element)units.item(1)).getElementsByTagName("target").item(0);
    target.setTextContent("Kunde: ");
    // applyXLIFF changes the marked document in place, so the inline taken from it now reads the
    // new target.
    new XLIFFUtil().applyXLIFF(marked, xliff);
    assertEquals("Kunde: ", inline.getTextContent());
    // The first unit's target was left unchanged, so its blocks keep the source text.
    assertTrue(((Element)blocks.item(n - 1)).getTextContent().equals("Invoice Total"));
  }
}
