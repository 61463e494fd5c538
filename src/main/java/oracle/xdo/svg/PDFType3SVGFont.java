package oracle.xdo.svg;

import java.util.ArrayList;

import oracle.xdo.svg.obj.SVGPath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Metrics and glyph outlines of an SVG &lt;font&gt; element, in the form a PDF Type 3 font
 * (common.font.Type3Font) takes: glyph outlines become PDF path operators in glyph space,
 * and the font matrix maps glyph space (units-per-em) to text space.
 */
public class PDFType3SVGFont
{
  private String mFontName;
  private double mAscent;
  private double mDescent;
  private double mHorizAdvX;
  private double[] mWidths;
  private char[] mUnicodes;
  private String[] mCommands;
  private double[] mFontMatrix;
  private String mMissingGlyphCommand;
  private double mMissingGlyphWidth;

  /**
   * @param font an SVG font element with its font-face, missing-glyph and glyph children
   */
  public PDFType3SVGFont(Element font)
  {
    // Without a font-face element the em is 1000 units, the glyph matrix scale is 0.001, and
    // ascent and descent stay 0.
    double upm = 1000;
    mHorizAdvX = number(font.getAttribute("horiz-adv-x"), 0);
    mFontName = font.getAttribute("id");
    Element face = child(font, "font-face");
    if (face != null) {
      upm = number(face.getAttribute("units-per-em"), 1000);
      if (face.getAttribute("font-family").length() > 0)
        mFontName = face.getAttribute("font-family");
      // Type3Font reads ascent and descent in thousandths of the em
      mAscent = number(face.getAttribute("ascent"), upm * 0.8) * 1000 / upm;
      // Example: with units-per-em 2048 and ascent 1638, the ascent is 1638 * 1000 / 2048 ≈ 799.8.
      // Without the attributes the defaults are 800 and -200.
      mDescent = number(face.getAttribute("descent"), -upm * 0.2) * 1000 / upm;
    }
    if (mFontName == null || mFontName.length() == 0)
      mFontName = "SVGFont";
    // Glyph units to text space: with upm 2048, a glyph advance of 1024 units is 0.5 text units.
    mFontMatrix = new double[] {1 / upm, 0, 0, 1 / upm, 0, 0};

    Element missing = child(font, "missing-glyph");
    if (missing != null) {
      // Without a missing-glyph element the command stays null and the width stays 0.
      mMissingGlyphCommand = pathToPDF(missing.getAttribute("d"));
      // The missing-glyph width falls back to the font's horiz-adv-x.
      mMissingGlyphWidth = number(missing.getAttribute("horiz-adv-x"), mHorizAdvX);
    }

    ArrayList<Element> glyphs = new ArrayList<Element>();
    NodeList nl = font.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      if (n instanceof Element && "glyph".equals(localName(n))) {
        String u = ((Element) n).getAttribute("unicode");
        // only single characters; ligatures have no place in a one-byte Type 3 encoding
        if (u.length() == 1)
          glyphs.add((Element) n);
      }
    }
    // The three arrays are parallel: index i is the same glyph, in document order. Duplicate
    // unicode values are all kept.
    int n = glyphs.size();
    mWidths = new double[n];
    mUnicodes = new char[n];
    mCommands = new String[n];
    for (int i = 0; i < n; i++) {
      Element g = glyphs.get(i);
      mUnicodes[i] = g.getAttribute("unicode").charAt(0);
      // Widths stay in glyph units; only ascent and descent are rescaled to thousandths.
      mWidths[i] = number(g.getAttribute("horiz-adv-x"), mHorizAdvX);
      mCommands[i] = pathToPDF(g.getAttribute("d"));
    }
  }

  public String getFontName() { return mFontName; }
  public double getAscent() { return mAscent; }
  public double getDescent() { return mDescent; }
  public double getHorizAdvX() { return mHorizAdvX; }
  public double[] getWidths() { return mWidths; }
  public char[] getUnicodes() { return mUnicodes; }
  public String[] getGlyphCommands() { return mCommands; }
  public double[] getFontMatrix() { return mFontMatrix; }
  public String getMissingGlyphCommand() { return mMissingGlyphCommand; }
  public double getMissingGlyphWidth() { return mMissingGlyphWidth; }

  private static String localName(Node n)
  {
    // getLocalName is null for nodes built without namespaces, so the qualified name is used and
    // its prefix is stripped, making "svg:glyph" match "glyph".
    String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    int i = name.indexOf(':');
    return i >= 0 ? name.substring(i + 1) : name;
  }

  /**
   * Only direct children are searched, and the first match wins.
   */
  private static Element child(Element e, String name)
  {
    NodeList nl = e.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      if (nl.item(i) instanceof Element && name.equals(localName(nl.item(i))))
        return (Element) nl.item(i);
    }
    return null;
  }

  /**
   * A null, empty or unparsable attribute gives the default. Surrounding whitespace is ignored.
   */
  private static double number(String s, double dflt)
  {
    try {
      return s == null || s.length() == 0 ? dflt : Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      return dflt;
    }
  }

  /**
   * SVG path data to PDF path construction operators (m, l, c, h), each followed by a line
   * end (see SVGPath).
   */
  public static String pathToPDF(String d)
  {
    SVGPath path = new SVGPath();
    path.setPathData(d);
    return path.getPathCommands();
  }
}
