package oracle.xdo.template.rtf.img.wmf2svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
  /**
   * Records are buffered on their own because the header needs their total size and the largest
   * record first.
   */
  private final ByteArrayOutputStream mRecords = new ByteArrayOutputStream();
  private int mMaxRecord = 0;

  /**
   * The record handlers draw a metafile: text in the selected font and text color, a polyline
   * with the selected pen, and a brush made after a deleted object takes its handle.
   */
  @Test
  public void convertsAMetafileWithTheRecordHandlers() throws Exception
  {
    record(0x020C, 1000, 2000);                       // SETWINDOWEXT height width
    // Width 20 units gives stroke-width 1.0; the color words 0, 0x00FF put 0xFF in the blue byte.
    record(0x02FA, 0, 20, 0, 0, 0x00FF);              // CREATEPENINDIRECT blue -> handle 0
    record(0x012D, 0);                                // SELECTOBJECT
    // Height 200 units gives font-size 10.0 and weight 700 gives bold; the face name is packed two
    // characters a word, low byte first.
    record(0x02FB, 200, 0, 0, 0, 700, 0, 0, 0, 0, 'A' | 'r' << 8, 'i' | 'a' << 8, 'l');  // bold Arial -> 1
    record(0x012D, 1);
    // 0x0080 sits in the low byte, which is red, so the text color is #800000.
    record(0x0209, 0x0080, 0);                        // SETTEXTCOLOR red 0x80
    record(0x0521, 2, 'H' | 'i' << 8, 500, 100);      // TEXTOUT "Hi" at x 100, y 500
    record(0x01F0, 0);                                // DELETEOBJECT the pen
    record(0x02FC, 1, 0, 0, 0);                       // CREATEBRUSHINDIRECT hollow -> handle 0
    record(0x012D, 0);
    // At 0.05 pt a unit the points map to 5,5, 50,45 and 95,5.
    record(0x0325, 3, 100, 100, 1000, 900, 1900, 100); // POLYLINE
    record(0x0000);

    ByteArrayOutputStream wmf = new ByteArrayOutputStream();
    // The placeable key as two words, handle, box 0,0 to 2000,1000, 1440 units per inch, reserved
    // words. 2000 units at 1440 per inch are 100 pt, so one unit is 0.05 pt.
    int[] placeable = { 0xCDD7, 0x9AC6, 0, 0, 0, 2000, 1000, 1440, 0, 0 };
    // The checksum is the XOR of the ten words before it.
    int checksum = 0;
    for (int w : placeable)
    {
      word(wmf, w);
      checksum ^= w;
    }
    word(wmf, checksum);
    // The size is in words and covers the 18-byte standard header plus the records, not the
    // placeable header.
    int size = (18 + mRecords.size()) / 2;
    // Type, 9-word header, version 0x0300, size as low and high word, two objects, largest record,
    // no parameters.
    for (int w : new int[] { 1, 9, 0x0300, size & 0xffff, size >> 16, 2, mMaxRecord, 0, 0 })
      word(wmf, w);
    mRecords.writeTo(wmf);

    StringWriter svg = new StringWriter();
    WMF2SVGConverter c = new WMF2SVGConverter(new ByteArrayInputStream(wmf.toByteArray()), svg, 360f, 360f);
    c.process();
    String s = svg.toString();
    // TEXTOUT gives y before x, so y 500 and x 100 become 25.0 and 5.0.
    assertTrue(s, s.startsWith("<svg width=\"100.0pt\" height=\"50.0pt\""));
    assertTrue(s, s.contains("<text style=\"font-family: Arial; font-size: 10.0; font-weight: bold; fill: #800000\""
                             + " x=\"5.0\" y=\"25.0\">Hi</text>"));
    // the pen stays selected after it is deleted; the new brush is hollow
    assertTrue(s, s.contains("<g style=\"stroke: #0000FF; stroke-width: 1.0; fill: none; stroke-linecap: round\">"
                             + "<path d=\" M 5.0,5.0 L50.0,45.0 L95.0,5.0\"/></g>"));
    assertTrue(s, s.trim().endsWith("</svg>"));
  }

  /**
   * The size in words counts the two size words and the function word as well as the parameters.
   */
  private void record(int function, int... params)
  {
    int size = 3 + params.length;
    mMaxRecord = Math.max(mMaxRecord, size);
    word(mRecords, size & 0xffff);
    word(mRecords, size >> 16);
    word(mRecords, function);
    for (int p : params)
      word(mRecords, p);
  }

  private static void word(ByteArrayOutputStream out, int w)
  {
    out.write(w & 0xff);
    out.write((w >> 8) & 0xff);
  }

  /**
   * Writes the metafile as hex text, 32 bytes a line with CRLF, and reads it back through
   * HexInputStream.
   */
  private static Document convert(WMFBuilder b, int numObjects) throws Exception
  {
    // as in an RTF picture: the metafile as hex text in lines
    StringBuilder hex = new StringBuilder();
    // 2000 x 1000 units at 1440 per inch gives 100 x 50 pt, 0.05 pt a unit.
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
   * an SVG document of the placeable size, with the text escaped, its font and underline.
   */
  @Test
  public void convertsShapesAndText() throws Exception
  {
    // The pen color words 0x00FF, 0 give red and the brush words 0xFF00, 0 give green. The font
    // height 0xFF38 is -200, and its 0x0100 word sets the underline byte.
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
      .record(0x02FB, 0xFF38, 0, 0, 0, 400, 0x0100, 0, 0, 0, 'A' | 'r' << 8, 'i' | 'a' << 8, 'l') // underlined
      .record(0x012D, 2)
      .record(0x0521, 5, 'a' | '<' << 8, 'b' | '&' << 8, 'c', 800, 200) // TEXTOUT "a<b&c"
      .record(0x0000), 3);

    Element svg = doc.getDocumentElement();
    assertEquals("100.0pt", svg.getAttribute("width"));
    assertEquals("50.0pt", svg.getAttribute("height"));
    Element rect = (Element) doc.getElementsByTagName("rect").item(0);
    // RECTANGLE takes bottom, right, top, left: 100..1900 by 100..900 units gives x 5, y 5, 90
    // wide, 40 high.
    assertEquals("5.0 5.0 90.0 40.0", rect.getAttribute("x") + " " + rect.getAttribute("y") + " "
                 + rect.getAttribute("width") + " " + rect.getAttribute("height"));
    Element g = (Element) rect.getParentNode();
    assertTrue(g.getAttribute("style"), g.getAttribute("style").startsWith("stroke: #FF0000; stroke-width: 1.0; fill: #00FF00"));
    Element ellipse = (Element) doc.getElementsByTagName("ellipse").item(0);
    // Ellipse box 1000..1900 by 500..900 gives center 1450,700 and radii 450,200 units, times 0.05
    // pt.
    assertEquals("72.5 35.0 22.5 10.0", ellipse.getAttribute("cx") + " " + ellipse.getAttribute("cy") + " "
                 + ellipse.getAttribute("rx") + " " + ellipse.getAttribute("ry"));
    Element path = (Element) doc.getElementsByTagName("path").item(1);
    // The polygon is the second path of the document and is closed back to its first point.
    assertEquals(" M 5.0,5.0 L25.0,5.0 L15.0,20.0 L5.0,5.0", path.getAttribute("d"));
    Element text = (Element) doc.getElementsByTagName("text").item(0);
    assertEquals("a<b&c", text.getTextContent());
    // TEXTOUT y 800 and x 200 give 40.0 and 10.0.
    assertEquals("10.0 40.0", text.getAttribute("x") + " " + text.getAttribute("y"));
    assertTrue(text.getAttribute("style"), text.getAttribute("style").startsWith("font-family: Arial; font-size: 10.0; font-weight: normal"));
    // the underline a tenth of the font size below the baseline
    assertEquals("41.0", ((Element) doc.getElementsByTagName("rect").item(1)).getAttribute("y"));
  }

  /**
   * RESTOREDC goes back to the pen saved by SAVEDC.
   */
  @Test
  public void restoresTheSavedContext() throws Exception
  {
    // The pen color words 0x00FF, 0 give red; 0, 0x00FF give blue. Both pens are 1 unit wide.
    Document doc = convert(new WMFBuilder()
      .record(0x02FA, 0, 1, 0, 0x00FF, 0)    // 0: red pen
      .record(0x012D, 0)
      .record(0x001E)                        // SAVEDC
      .record(0x02FA, 0, 1, 0, 0, 0x00FF)    // 1: blue pen
      .record(0x012D, 1)
      .record(0x0325, 2, 0, 0, 100, 100)     // POLYLINE in blue
      .record(0x0127, 0xFFFF)                // RESTOREDC -1
      .record(0x0325, 2, 0, 0, 100, 200)     // POLYLINE in red again
      .record(0x0000), 2);

    NodeList paths = doc.getElementsByTagName("path");
    String[] strokes = { "#0000FF", "#FF0000" };
    for (int i = 0; i < strokes.length; i++)
    {
      // The drawn paths follow one path that comes first in the document, hence i + 1.
      Element g = (Element) paths.item(i + 1).getParentNode();
      assertTrue(g.getAttribute("style"), g.getAttribute("style").startsWith("stroke: " + strokes[i] + ";"));
    }
  }

  /**
   * Text of a font with an escapement turns as a whole about its origin, as its underline does.
   */
  @Test
  public void rotatesTextWithItsUnderline() throws Exception
  {
    // Escapement 900 is in tenths of a degree, so 90 degrees.
    Document doc = convert(new WMFBuilder()
      .record(0x02FB, 0xFF38, 0, 900, 0, 400, 0x0100, 0, 0, 0, 'A' | 'r' << 8, 'i' | 'a' << 8, 'l') // escapement 90, underlined
      .record(0x012D, 0)
      .record(0x0521, 2, 'H' | 'i' << 8, 800, 200)
      .record(0x0000), 1);
    Element text = (Element) doc.getElementsByTagName("text").item(0);
    Element underline = (Element) doc.getElementsByTagName("rect").item(0);
    // Text is turned by a transform, not by the per-glyph rotate attribute.
    assertEquals("", text.getAttribute("rotate"));
    // The same transform keeps the underline turning with the text.
    assertEquals(underline.getAttribute("transform"), text.getAttribute("transform"));
  }

  /**
   * PATBLT PatCopy maps its x with the horizontal and its y with the vertical window transform.
   */
  @Test
  public void placesAPatBltRectangle() throws Exception
  {
    Document doc = convert(new WMFBuilder()
      .record(0x020B, 0, 1000)               // SETWINDOWORG y 0, x 1000
      .record(0x020C, 1000, 2000)            // SETWINDOWEXT
      .record(0x061D, 0x0021, 0x00F0, 200, 400, 100, 1300) // PATBLT PatCopy h w y x
      .record(0x0000), 1);
    Element rect = (Element) doc.getElementsByTagName("rect").item(0);
    // x 1300 less origin 1000 is 300 units, 15 pt; y 100 is 5 pt; 400 x 200 units is 20 x 10 pt.
    assertEquals("15.0 5.0 20.0 10.0", rect.getAttribute("x") + " " + rect.getAttribute("y") + " "
                 + rect.getAttribute("width") + " " + rect.getAttribute("height"));
  }

  /**
   * ROUNDRECT takes its corner ellipse height, then width: the width gives rx, the height ry.
   */
  @Test
  public void roundsCornersByTheEllipseSize() throws Exception
  {
    Document doc = convert(new WMFBuilder()
      .record(0x020C, 1000, 2000)            // SETWINDOWEXT
      .record(0x061C, 200, 600, 900, 1900, 100, 100) // ROUNDRECT ellipse h w, bottom right top left
      .record(0x0000), 1);
    Element rect = (Element) doc.getElementsByTagName("rect").item(0);
    // Ellipse width 600 units gives rx = 300 x 0.05 = 15; height 200 gives ry = 5.
    assertEquals("15.0 5.0", rect.getAttribute("rx") + " " + rect.getAttribute("ry"));
  }

  /**
   * A TEXTOUT of no characters draws an empty text and the conversion goes on.
   */
  @Test
  public void convertsAnEmptyText() throws Exception
  {
    Document doc = convert(new WMFBuilder()
      .record(0x0521, 0, 800, 200)           // TEXTOUT ""
      .record(0x0521, 2, 'H' | 'i' << 8, 800, 200)
      .record(0x0000), 1);
    NodeList texts = doc.getElementsByTagName("text");
    // The empty text still makes an element, and the following text comes out too.
    assertEquals("|Hi", texts.item(0).getTextContent() + "|" + texts.item(1).getTextContent());
  }
}
