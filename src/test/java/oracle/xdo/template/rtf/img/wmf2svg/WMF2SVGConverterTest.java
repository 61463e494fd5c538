package oracle.xdo.template.rtf.img.wmf2svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xdo.template.rtf.io.HexInputStream;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WMF2SVGConverterTest
{
  private static Document convert(WMFBuilder b, int numObjects) throws Exception
  {
    // as in an RTF picture: the metafile as hex text in lines
    StringBuilder hex = new StringBuilder();
    byte[] wmf = b.toBytes(2000, 1000, 1440, numObjects);
    for (int i = 0; i < wmf.length; i++)
      hex.append(String.format("%02x", wmf[i] & 0xff)).append(i % 32 == 31 ? "\r\n" : "");
    StringWriter svg = new StringWriter();
    WMF2SVGConverter conv = new WMF2SVGConverter(
      new HexInputStream(new ByteArrayInputStream(hex.toString().getBytes("ISO-8859-1"))), svg, 360f, 360f);
    conv.process();
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new InputSource(new StringReader(svg.toString())));
  }

  /**
   * The converter behind RTF pictures: shapes and text of a metafile read from hex text become
   * an SVG document of the placeable size, with the text escaped and its font.
   */
  @Test
  public void convertsShapesAndText() throws Exception
  {
    Document doc = convert(new WMFBuilder()
      .record(0x020B, 0, 0)                  // SETWINDOWORG
      .record(0x020C, 1000, 2000)            // SETWINDOWEXT
      .record(0x02FA, 0, 20, 0, 0x00FF, 0)   // CREATEPENINDIRECT red
      .record(0x012D, 0)
      .record(0x02FC, 0, 0xFF00, 0, 0)       // CREATEBRUSHINDIRECT green
      .record(0x012D, 1)
      .record(0x041B, 900, 1900, 100, 100)   // RECTANGLE
      .record(0x0418, 900, 1900, 500, 1000)  // ELLIPSE
      .record(0x0324, 3, 100, 100, 500, 100, 300, 400) // POLYGON
      .record(0x02FB, 0xFF38, 0, 0, 0, 400, 0, 0, 0, 0, 'A' | 'r' << 8, 'i' | 'a' << 8, 'l')
      .record(0x012D, 2)
      .record(0x0521, 5, 'a' | '<' << 8, 'b' | '&' << 8, 'c', 800, 200) // TEXTOUT "a<b&c"
      .record(0x0000), 3);

    Element svg = doc.getDocumentElement();
    assertEquals("http://www.w3.org/2000/svg", svg.getNamespaceURI());
    assertEquals("100.0pt", svg.getAttribute("width"));
    assertEquals("50.0pt", svg.getAttribute("height"));
    Element rect = (Element) doc.getElementsByTagName("rect").item(0);
    assertEquals("5.0 5.0 90.0 40.0", rect.getAttribute("x") + " " + rect.getAttribute("y") + " "
                 + rect.getAttribute("width") + " " + rect.getAttribute("height"));
    Element g = (Element) rect.getParentNode();
    assertTrue(g.getAttribute("style"), g.getAttribute("style").startsWith("stroke: #FF0000; stroke-width: 1.0; fill: #00FF00"));
    Element ellipse = (Element) doc.getElementsByTagName("ellipse").item(0);
    assertEquals("72.5 35.0 22.5 10.0", ellipse.getAttribute("cx") + " " + ellipse.getAttribute("cy") + " "
                 + ellipse.getAttribute("rx") + " " + ellipse.getAttribute("ry"));
    Element path = (Element) doc.getElementsByTagName("path").item(1);
    assertEquals(" M 5.0,5.0 L25.0,5.0 L15.0,20.0 L5.0,5.0", path.getAttribute("d"));
    Element text = (Element) doc.getElementsByTagName("text").item(0);
    assertEquals("a<b&c", text.getTextContent());
    assertEquals("10.0 40.0", text.getAttribute("x") + " " + text.getAttribute("y"));
    assertTrue(text.getAttribute("style"), text.getAttribute("style").startsWith("font-family: Arial; font-size: 10.0; font-weight: normal"));
  }

  /**
   * RESTOREDC goes back to the pen saved by SAVEDC, and a deleted object's slot is taken by the
   * next object created, so selecting that index selects the new object.
   */
  @Test
  public void restoresSavedContextAndReusesFreedSlots() throws Exception
  {
    Document doc = convert(new WMFBuilder()
      .record(0x02FA, 0, 1, 0, 0x00FF, 0)    // 0: red pen
      .record(0x012D, 0)
      .record(0x001E)                        // SAVEDC
      .record(0x02FA, 0, 1, 0, 0, 0x00FF)    // 1: blue pen
      .record(0x012D, 1)
      .record(0x0325, 2, 0, 0, 100, 100)     // POLYLINE in blue
      .record(0x0127, 0xFFFF)                // RESTOREDC -1
      .record(0x0325, 2, 0, 0, 100, 200)     // POLYLINE in red again
      .record(0x01F0, 1)                     // DELETEOBJECT the blue pen
      .record(0x02FA, 0, 1, 0, 0xFF00, 0)    // takes slot 1: green pen
      .record(0x012D, 1)
      .record(0x0325, 2, 0, 0, 100, 300)     // POLYLINE in green
      .record(0x0000), 2);

    NodeList paths = doc.getElementsByTagName("path");
    String[] strokes = { "#0000FF", "#FF0000", "#00FF00" };
    for (int i = 0; i < strokes.length; i++)
    {
      Element g = (Element) paths.item(i + 1).getParentNode();
      assertTrue(g.getAttribute("style"), g.getAttribute("style").startsWith("stroke: " + strokes[i] + ";"));
    }
  }
}
