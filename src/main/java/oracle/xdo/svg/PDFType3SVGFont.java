package oracle.xdo.svg;

import java.util.ArrayList;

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
      mDescent = number(face.getAttribute("descent"), -upm * 0.2) * 1000 / upm;
    }
    if (mFontName == null || mFontName.length() == 0)
      mFontName = "SVGFont";
    mFontMatrix = new double[] {1 / upm, 0, 0, 1 / upm, 0, 0};

    Element missing = child(font, "missing-glyph");
    if (missing != null) {
      mMissingGlyphCommand = pathToPDF(missing.getAttribute("d"));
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
    int n = glyphs.size();
    mWidths = new double[n];
    mUnicodes = new char[n];
    mCommands = new String[n];
    for (int i = 0; i < n; i++) {
      Element g = glyphs.get(i);
      mUnicodes[i] = g.getAttribute("unicode").charAt(0);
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
    String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    int i = name.indexOf(':');
    return i >= 0 ? name.substring(i + 1) : name;
  }

  private static Element child(Element e, String name)
  {
    NodeList nl = e.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      if (nl.item(i) instanceof Element && name.equals(localName(nl.item(i))))
        return (Element) nl.item(i);
    }
    return null;
  }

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
   * end. Quadratic curves and elliptical arcs become cubic curves.
   */
  public static String pathToPDF(String d)
  {
    StringBuffer sb = new StringBuffer();
    if (d == null)
      return "";
    double[] nums = new double[7];
    int pos = 0, len = d.length();
    char cmd = 0;
    double x = 0, y = 0, sx = 0, sy = 0, cx = 0, cy = 0;
    char prev = 0;
    while (pos < len) {
      char c = d.charAt(pos);
      if (Character.isWhitespace(c) || c == ',') {
        pos++;
        continue;
      }
      if (Character.isLetter(c) && c != 'e' && c != 'E') {
        cmd = c;
        pos++;
        if (cmd == 'z' || cmd == 'Z') {
          sb.append("h\n");
          x = sx;
          y = sy;
          prev = cmd;
        }
        continue;
      }
      int argc = "MmLlTt".indexOf(cmd) >= 0 ? 2 : "HhVv".indexOf(cmd) >= 0 ? 1
        : "CcAa".indexOf(cmd) >= 0 ? ("Cc".indexOf(cmd) >= 0 ? 6 : 7) : 4;
      if (cmd == 0 || cmd == 'z' || cmd == 'Z')
        break;
      for (int i = 0; i < argc; i++) {
        int[] end = new int[1];
        if ((cmd == 'A' || cmd == 'a') && (i == 3 || i == 4) && pos < len) {
          // arc flags are single digits, which need no separator
          nums[i] = d.charAt(pos++) == '1' ? 1 : 0;
          end[0] = pos;
        } else {
          nums[i] = readNumber(d, pos, end);
        }
        pos = end[0];
        if (i + 1 < argc) {
          while (pos < len && (Character.isWhitespace(d.charAt(pos)) || d.charAt(pos) == ','))
            pos++;
        }
      }
      boolean rel = Character.isLowerCase(cmd);
      double ox = rel ? x : 0, oy = rel ? y : 0;
      switch (Character.toUpperCase(cmd)) {
        case 'M':
          x = ox + nums[0]; y = oy + nums[1];
          sx = x; sy = y;
          sb.append(f(x)).append(' ').append(f(y)).append(" m\n");
          // further pairs after a moveto are linetos
          cmd = rel ? 'l' : 'L';
          break;
        case 'L':
          x = ox + nums[0]; y = oy + nums[1];
          sb.append(f(x)).append(' ').append(f(y)).append(" l\n");
          break;
        case 'H':
          x = ox + nums[0];
          sb.append(f(x)).append(' ').append(f(y)).append(" l\n");
          break;
        case 'V':
          y = (rel ? y : 0) + nums[0];
          sb.append(f(x)).append(' ').append(f(y)).append(" l\n");
          break;
        case 'C':
          curve(sb, ox + nums[0], oy + nums[1], ox + nums[2], oy + nums[3], ox + nums[4], oy + nums[5]);
          cx = ox + nums[2]; cy = oy + nums[3];
          x = ox + nums[4]; y = oy + nums[5];
          break;
        case 'S': {
          boolean smooth = "CcSs".indexOf(prev) >= 0;
          double x1 = smooth ? 2 * x - cx : x, y1 = smooth ? 2 * y - cy : y;
          curve(sb, x1, y1, ox + nums[0], oy + nums[1], ox + nums[2], oy + nums[3]);
          cx = ox + nums[0]; cy = oy + nums[1];
          x = ox + nums[2]; y = oy + nums[3];
          break;
        }
        case 'Q':
        case 'T': {
          double qx, qy, ex, ey;
          if (Character.toUpperCase(cmd) == 'Q') {
            qx = ox + nums[0]; qy = oy + nums[1]; ex = ox + nums[2]; ey = oy + nums[3];
          } else {
            boolean smooth = "QqTt".indexOf(prev) >= 0;
            qx = smooth ? 2 * x - cx : x; qy = smooth ? 2 * y - cy : y;
            ex = ox + nums[0]; ey = oy + nums[1];
          }
          curve(sb, x + 2 * (qx - x) / 3, y + 2 * (qy - y) / 3,
                ex + 2 * (qx - ex) / 3, ey + 2 * (qy - ey) / 3, ex, ey);
          cx = qx; cy = qy;
          x = ex; y = ey;
          break;
        }
        case 'A':
          arc(sb, x, y, nums[0], nums[1], nums[2], nums[3] != 0, nums[4] != 0,
              ox + nums[5], oy + nums[6]);
          x = ox + nums[5]; y = oy + nums[6];
          break;
        default:
          return sb.toString();
      }
      prev = cmd;
    }
    return sb.toString();
  }

  // an elliptical arc from x1,y1 as cubic curves
  private static void arc(StringBuffer sb, double x1, double y1, double rx, double ry,
                          double angle, boolean large, boolean sweep, double x2, double y2)
  {
    double[] p = arcToCurves(x1, y1, rx, ry, angle, large, sweep, x2, y2);
    if (p == null) {
      sb.append(f(x2)).append(' ').append(f(y2)).append(" l\n");
      return;
    }
    for (int i = 0; i < p.length; i += 6)
      curve(sb, p[i], p[i + 1], p[i + 2], p[i + 3], p[i + 4], p[i + 5]);
  }

  /**
   * An SVG elliptical arc from x1,y1 to x2,y2 as cubic curves of at most 90 degrees each
   * (SVG 1.1, F.6.5): six numbers per curve (two control points and the end point); empty
   * when the end is the start, null when a radius is 0 (a straight line).
   */
  public static double[] arcToCurves(double x1, double y1, double rx, double ry, double angle,
                                     boolean large, boolean sweep, double x2, double y2)
  {
    if (x1 == x2 && y1 == y2)
      return new double[0];
    rx = Math.abs(rx);
    ry = Math.abs(ry);
    if (rx == 0 || ry == 0)
      return null;
    double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
    double dx = (x1 - x2) / 2, dy = (y1 - y2) / 2;
    double x1p = cos * dx + sin * dy, y1p = -sin * dx + cos * dy;
    double lambda = x1p * x1p / (rx * rx) + y1p * y1p / (ry * ry);
    if (lambda > 1) {
      rx *= Math.sqrt(lambda);
      ry *= Math.sqrt(lambda);
    }
    double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
    double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
    double coef = Math.sqrt(Math.max(0, num / den)) * (large == sweep ? -1 : 1);
    double cxp = coef * rx * y1p / ry, cyp = -coef * ry * x1p / rx;
    double cx = cos * cxp - sin * cyp + (x1 + x2) / 2, cy = sin * cxp + cos * cyp + (y1 + y2) / 2;
    double t1 = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
    double dt = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx) - t1;
    if (sweep && dt < 0)
      dt += 2 * Math.PI;
    else if (!sweep && dt > 0)
      dt -= 2 * Math.PI;
    int n = Math.max(1, (int) Math.ceil(Math.abs(dt) / (Math.PI / 2) - 1e-9));
    double d = dt / n, k = 4.0 / 3 * Math.tan(d / 4);
    double[] p = new double[6 * n];
    for (int i = 0; i < n; i++) {
      double a0 = t1 + i * d, a1 = a0 + d;
      double[] u = {Math.cos(a0) - k * Math.sin(a0), Math.cos(a1) + k * Math.sin(a1), Math.cos(a1)};
      double[] v = {Math.sin(a0) + k * Math.cos(a0), Math.sin(a1) - k * Math.cos(a1), Math.sin(a1)};
      for (int j = 0; j < 3; j++) {
        p[6 * i + 2 * j] = cx + rx * u[j] * cos - ry * v[j] * sin;
        p[6 * i + 2 * j + 1] = cy + rx * u[j] * sin + ry * v[j] * cos;
      }
    }
    p[6 * n - 2] = x2;
    p[6 * n - 1] = y2;
    return p;
  }

  private static void curve(StringBuffer sb, double x1, double y1, double x2, double y2,
                            double x3, double y3)
  {
    sb.append(f(x1)).append(' ').append(f(y1)).append(' ').append(f(x2)).append(' ')
      .append(f(y2)).append(' ').append(f(x3)).append(' ').append(f(y3)).append(" c\n");
  }

  private static double readNumber(String s, int pos, int[] end)
  {
    int start = pos, len = s.length();
    if (pos < len && (s.charAt(pos) == '-' || s.charAt(pos) == '+'))
      pos++;
    boolean dot = false;
    while (pos < len) {
      char c = s.charAt(pos);
      if (Character.isDigit(c)) {
        pos++;
      } else if (c == '.' && !dot) {
        dot = true;
        pos++;
      } else if ((c == 'e' || c == 'E') && pos + 1 < len) {
        pos++;
        if (s.charAt(pos) == '-' || s.charAt(pos) == '+')
          pos++;
      } else {
        break;
      }
    }
    end[0] = pos;
    if (pos == start)
      throw new IllegalArgumentException("Bad SVG path data at " + start + ": " + s);
    return Double.parseDouble(s.substring(start, pos));
  }

  private static String f(double v)
  {
    long r = Math.round(v * 1000);
    if (r % 1000 == 0)
      return String.valueOf(r / 1000);
    return String.valueOf(r / 1000.0);
  }
}
