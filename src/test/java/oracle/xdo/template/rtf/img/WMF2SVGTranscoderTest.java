package oracle.xdo.template.rtf.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xdo.template.rtf.img.wmf2svg.WMFBuilder;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class WMF2SVGTranscoderTest
{
  /**
   * A placeable metafile of 2000 x 1000 units at 1440 units per inch (100 x 50 pt) drawing a
   * rectangle with a red pen and a green brush and an underlined bold text becomes a well-formed
   * SVG of that size with the rectangle in points and the text in its font.
   */
  @Test
  public void convertsAMetafileToSVG() throws Exception
  {
    // Each record is its function number and 16-bit parameter words; strings go two characters per
    // word, low byte first, and 0xFF38 is -200 as a signed word.
    WMFBuilder b = new WMFBuilder()
      .record(0x020B, 0, 0)                  // SETWINDOWORG y x
      .record(0x020C, 1000, 2000)            // SETWINDOWEXT height width
      .record(0x02FA, 0, 20, 0, 0x00FF, 0)   // CREATEPENINDIRECT solid, width 20, red
      .record(0x012D, 0)                     // SELECTOBJECT
      .record(0x02FC, 0, 0xFF00, 0, 0)       // CREATEBRUSHINDIRECT solid green
      .record(0x012D, 1)
      .record(0x041B, 900, 1900, 100, 100)   // RECTANGLE bottom right top left
      // CREATEFONTINDIRECT height -200, weight 700, underlined, face "Arial"
      .record(0x02FB, 0xFF38, 0, 0, 0, 700, 0x0100, 0, 0, 0, 'A' | 'r' << 8, 'i' | 'a' << 8, 'l')
      .record(0x012D, 2)
      .record(0x0521, 5, 'H' | 'e' << 8, 'l' | 'l' << 8, 'o', 800, 200) // TEXTOUT y x
      .record(0x0000);                       // EOF

    StringWriter svg = new StringWriter();
    // 2000 x 1000 units at 1440 per inch are 100 x 50pt, each unit 1/20pt.
    new WMF2SVGTranscoder(new ByteArrayInputStream(b.toBytes(2000, 1000, 1440, 3)), svg, 360f, 360f).parseWMF();
    String s = svg.toString();
    assertTrue(s, s.startsWith("<svg width=\"100.0pt\" height=\"50.0pt\" viewBox=\"0 0 100.0 50.0\">"));
    assertTrue(s, s.contains("stroke: #FF0000"));
    assertTrue(s, s.contains("fill: #00FF00"));
    // Left and top 100 units are 5pt; right 1900 and bottom 900 leave 1800 x 800 units, 90 x 40pt.
    assertTrue(s, s.contains("<rect x=\"5.0\" y=\"5.0\" width=\"90.0\" height=\"40.0\"/>"));

    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new InputSource(new StringReader(s)));
    Element text = (Element) doc.getElementsByTagName("text").item(0);
    assertEquals("Hello", text.getTextContent());
    // TEXTOUT x 200 and y 800 are 10 and 40pt; the font height of 200 units gives size 10.
    assertEquals("10.0", text.getAttribute("x"));
    assertEquals("40.0", text.getAttribute("y"));
    assertTrue(text.getAttribute("style"), text.getAttribute("style")
      .startsWith("font-family: Arial; font-size: 10.0; font-weight: bold"));
    // the underline is a rectangle a tenth of the font size below the baseline
    assertEquals(2, doc.getElementsByTagName("rect").getLength());
    // A tenth of 10pt below the baseline at 40 gives y 41.
    assertEquals("41.0", ((Element) doc.getElementsByTagName("rect").item(1)).getAttribute("y"));
  }

  /**
   * RESTOREDC -2 goes back two saved levels, and a later RESTOREDC -1 still finds its saved pen.
   */
  @Test
  public void restoresContextsByRelativeLevel() throws Exception
  {
    // 0xFFFE and 0xFFFF are -2 and -1 as signed words; after RESTOREDC -2 red is current with no
    // saved level left, the next SAVEDC saves that red pen, and RESTOREDC -1 brings it back after
    // the blue polyline.
    WMFBuilder b = new WMFBuilder()
      .record(0x02FA, 0, 1, 0, 0x00FF, 0)    // 0: red pen
      .record(0x02FA, 0, 1, 0, 0, 0x00FF)    // 1: blue pen
      .record(0x012D, 0)
      .record(0x001E)                        // SAVEDC
      .record(0x001E)                        // SAVEDC
      .record(0x012D, 1)
      .record(0x0127, 0xFFFE)                // RESTOREDC -2: red
      .record(0x001E)                        // SAVEDC
      .record(0x012D, 1)
      .record(0x0325, 2, 0, 0, 100, 100)     // POLYLINE in blue
      .record(0x0127, 0xFFFF)                // RESTOREDC -1
      .record(0x0325, 2, 0, 0, 100, 200)     // POLYLINE in red
      .record(0x0000);

    StringWriter svg = new StringWriter();
    new WMF2SVGTranscoder(new ByteArrayInputStream(b.toBytes(2000, 1000, 1440, 2)), svg, 360f, 360f).parseWMF();
    String s = svg.toString();
    // The blue path must come before the red one, each right after the element holding its stroke.
    assertTrue(s, s.matches("(?s).*stroke: #0000FF[^>]*><path d=\" M 0.0,0.0 L100.0,100.0\"/>"
                            + ".*stroke: #FF0000[^>]*><path d=\" M 0.0,0.0 L100.0,200.0\"/>.*"));
  }

  /**
   * A TEXTOUT of no characters draws an empty text and the conversion goes on.
   */
  @Test
  public void convertsAnEmptyText() throws Exception
  {
    // The first TEXTOUT has count 0 and no string words, only y and x.
    WMFBuilder b = new WMFBuilder()
      .record(0x0521, 0, 800, 200)           // TEXTOUT ""
      .record(0x0521, 2, 'H' | 'i' << 8, 800, 200)
      .record(0x0000);

    StringWriter svg = new StringWriter();
    new WMF2SVGTranscoder(new ByteArrayInputStream(b.toBytes(2000, 1000, 1440, 1)), svg, 360f, 360f).parseWMF();
    String s = svg.toString();
    // The empty text comes first, then Hi, in record order.
    assertTrue(s, s.matches("(?s).*\"></text>.*\">Hi</text>.*"));
  }
}
