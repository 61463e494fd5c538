/*
 * Parses an SVG font element and checks how it is turned into Type 3 font data: glyph paths become
 * PDF path operators, and a Type3Font built from the result assigns two-hex-digit codes as text is
 * added.
 */
package oracle.xdo.svg;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xdo.common.font.Type3Font;

import org.junit.Test;
import org.w3c.dom.Element;

public class PDFType3SVGFontTest
{
  private static Element font(String svg) throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(svg.getBytes("UTF-8"))).getDocumentElement();
  }

  /** An SVG font becomes a Type 3 font: glyph codes, widths in text space, glyph paths. */
  @Test
  public void svgFontToType3() throws Exception
  {
    // There are four glyph sources: the missing-glyph, A with its own width, B with the font
    // default of 500, and a glyph for the two characters "ff".
    Element f = font("<font id='f' horiz-adv-x='500'>"
      + "<font-face font-family='Box Font' units-per-em='1000' ascent='800' descent='-200'/>"
      + "<missing-glyph horiz-adv-x='300' d='M0 0h300v300h-300z'/>"
      + "<glyph unicode='A' horiz-adv-x='600' d='M10,20 L110 20 l0 100 z'/>"
      + "<glyph unicode='B' d='M0 0 Q50 100 100 0 T200 0'/>"
      + "<glyph unicode='ff' d='M0 0'/></font>");
    PDFType3SVGFont m = new PDFType3SVGFont(f);
    // Only A and B are counted; the two-character glyph is not.
    assertEquals(2, m.getUnicodes().length);
    assertEquals("10 20 m\n110 20 l\n110 120 l\nh\n", m.getGlyphCommands()[0]);
    // Q becomes a cubic with controls 0 + ⅔·50 = 33.333 and ⅔·100 = 66.667 in y. T reflects the
    // control point (50,100) about (100,0) to (150,-100), giving 100 + ⅔·50 = 133.333 and y
    // -66.667.
    assertEquals("0 0 m\n33.333 66.667 66.667 66.667 100 0 c\n"
      + "133.333 -66.667 166.667 -66.667 200 0 c\n", m.getGlyphCommands()[1]);
    assertEquals("0 0 m\n300 0 l\n300 300 l\n0 300 l\nh\n", m.getMissingGlyphCommand());

    Type3Font t3 = new Type3Font(m);
    // The space in the family name appears as '#'.
    assertEquals("Box#Font", t3.getFontName());
    // code 0 is the missing glyph, A and B follow
    assertEquals("0102", t3.addString("AB"));
    // Z has no glyph, so it gets the missing glyph's code.
    assertEquals("00", t3.addString("Z"));
  }
}
