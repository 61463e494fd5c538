package oracle.xdo.template.rtf.shape;

import java.util.StringTokenizer;

/**
 * Names of the shape types (by the type id of \sn shapeType) and helpers that write SVG path
 * data, colors and dash patterns for the shapes.
 */
public class RTFShapeUtil
{
  /** Name of each shape type, by type id (RTFShapeProperties.SHP_*) */
  public static final String[] RTF_SHAPE_TYPE =
  {
    "freeformOrNonAutoshape", "rectangle", "roundRectangle", "ellipse", "diamond",
    "isoscelesTriangle", "rightTriangle", "parallelogram", "trapezoid", "hexagon", "octagon",
    "plusSign", "star", "arrow", "thickArrow", "homePlate", "cube", "balloon", "seal", "arc",
    "line", "plaque", "can", "donut", "textSimple", "textOctagon", "textHexagon", "textCurve",
    "textWave", "textRing", "textOnCurve", "textOnRing", "connectorStraight",
    "connectorRightAngle2", "connectorRightAngle", "connectorRightAngle1", "connectorRightAngle3",
    "unused37", "connectorCurved", "unused39", "connectorCurveLine", "callout1", "callout2",
    "callout3", "accentCallout1", "accentCallout2", "accentCallout3", "borderCallout1",
    "borderCallout2", "borderCallout3", "accentBorderCallout1", "accentBorderCallout2",
    "accentBorderCallout3", "ribbon", "ribbon2", "chevron", "pentagon", "noSmoking", "seal8",
    "seal16", "seal32", "wedgeRectCallout", "wedgeRrectCallout", "wedgeEllipseCallout", "wave",
    "foldedCorner", "leftArrow", "downArrow", "upArrow", "leftRightArrow", "upDownArrow",
    "irregularseal1", "irregularseal2", "lightningBolt", "heart", "pictureFrame", "quadArrow",
    "leftArrowCallout", "rightArrowCallout", "upArrowCallout", "downArrowCallout",
    "leftRightArrowCallout", "upDownArrowCallout", "quadArrowCallout", "bevel", "leftBracket",
    "rightBracket", "leftBrace", "rightBrace", "leftUpArrow", "bentUpArrow", "bentArrow", "seal24",
    "stripedRightArrow", "notchedRightArrow", "blockArc", "smileyFace", "verticalScroll",
    "horizontalScroll", "circularArrow", "notchedCircularArrow", "uturnArrow", "curvedRightArrow",
    "curvedLeftArrow", "curvedUpArrow", "curvedDownArrow", "cloudCallout", "ellipseRibbon",
    "ellipseRibbon2", "flowChartProcess", "flowChartDecision", "flowChartInputOutput",
    "flowChartPredefinedProcess", "flowChartInternalStorage", "flowChartDocument",
    "flowChartMultidocument", "flowChartTerminator", "flowChartPreparation",
    "flowChartManualInput", "flowChartManualOperation", "flowChartConnector",
    "flowChartPunchedCard", "flowChartPunchedTape", "flowChartSummingJunction", "flowChartOr",
    "flowChartCollate", "flowChartSort", "flowChartExtract", "flowChartMerge",
    "flowChartOfflineStorage", "flowChartOnlineStorage", "flowChartMagneticTape",
    "flowChartMagneticDisk", "flowChartMagneticDrum", "flowChartDisplay", "flowChartDelay",
    "textPlainText", "textStop", "textTriangle", "textTriangleInverted", "textChevron",
    "textChevronInverted", "textRingInside", "textRingOutside", "textArchUpCurve",
    "textArchDownCurve", "textCircleCurve", "textButtonCurve", "textArchUpPour",
    "textArchDownPour", "textCirclePour", "textButtonPour", "textCurveUp", "textCurveDown",
    "textCascadeUp", "textCascadeDown", "textWave1", "textWave2", "textWave3", "textWave4",
    "textInflate", "textDeflate", "textInflateBottom", "textDeflateBottom", "textInflateTop",
    "textDeflateTop", "textDeflateInflate", "textDeflateInflateDeflate", "textFadeRight",
    "textFadeLeft", "textFadeUp", "textFadeDown", "textSlantUp", "textSlantDown", "textCanUp",
    "textCanDown", "flowChartAlternateProcess", "flowChartOffPageConnector", "callout90",
    "accentCallout90", "borderCallout90", "accentBorderCallout90", "leftRightUpArrow", "sun",
    "moon", "bracketPair", "bracePair", "seal4", "doubleWave", "unused189", "unused190",
    "unused191", "unused192", "unused193", "unused194", "unused195", "unused196", "unused197",
    "unused198", "unused199", "unused200", "hostControl", "textBox"
  };

  /**
   * A number for SVG: rounded to three decimals, without a trailing ".0".
   */
  public static String num(double v)
  {
    // Rounds to thousandths, e.g. 2.34567 gives "2.346" and 12.0 gives "12".
    String s = String.valueOf(Math.round(v * 1000) / 1000.0);
    return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
  }

  /**
   * Path data through the points (x0, y0, x1, y1...), closed when asked.
   */
  public static String polyPath(float[] xy, boolean close)
  {
    StringBuffer sb = new StringBuffer(16 * xy.length);
    // Points come in pairs, and a trailing odd value is ignored. E.g. {0,0, 10,0, 10,5} with close
    // gives "M0,0 L10,0 L10,5 Z".
    for (int i = 0; i + 1 < xy.length; i += 2)
    {
      sb.append(i == 0 ? "M" : " L").append(num(xy[i])).append(',').append(num(xy[i + 1]));
    }
    if (close)
    {
      sb.append(" Z");
    }
    return sb.toString();
  }

  /**
   * Path data of the ellipse with the center and radii given.
   */
  public static String ellipsePath(float cx, float cy, float rx, float ry)
  {
    // Negative radii, as from a flipped box, are made positive.
    rx = Math.abs(rx);
    ry = Math.abs(ry);
    // Two half arcs, left to right and back, because an SVG arc whose end point equals its start
    // point draws nothing.
    return "M" + num(cx - rx) + ',' + num(cy) + " A" + num(rx) + ',' + num(ry) + " 0 1,0 " +
           num(cx + rx) + ',' + num(cy) + " A" + num(rx) + ',' + num(ry) + " 0 1,0 " +
           num(cx - rx) + ',' + num(cy) + " Z";
  }

  /**
   * Path data of the rectangle from (x1, y1) to (x2, y2) with corners of radius r.
   */
  public static String roundRectPath(float x1, float y1, float x2, float y2, float r)
  {
    // Either pair of opposite corners may be given.
    float l = Math.min(x1, x2), rt = Math.max(x1, x2);
    float t = Math.min(y1, y2), b = Math.max(y1, y2);
    // The radius is at most half the shorter side, so the arcs never overlap: a 100 by 40 box with
    // r 30 gets r 20.
    r = Math.min(Math.abs(r), Math.min(rt - l, b - t) / 2);
    // Sweep flag 1 turns each corner clockwise in SVG's downward y axis, going top, right, bottom,
    // left.
    String a = " A" + num(r) + ',' + num(r) + " 0 0,1 ";
    return "M" + num(l + r) + ',' + num(t) + " L" + num(rt - r) + ',' + num(t) + a +
           num(rt) + ',' + num(t + r) + " L" + num(rt) + ',' + num(b - r) + a + num(rt - r) + ',' +
           num(b) + " L" + num(l + r) + ',' + num(b) + a + num(l) + ',' + num(b - r) + " L" +
           num(l) + ',' + num(t + r) + a + num(l + r) + ',' + num(t) + " Z";
  }

  /**
   * The points of a star with n points in the box, the inner corners at the ratio given of
   * the outer radius.
   */
  public static float[] starPoints(float cx, float cy, float rx, float ry, int n, float inner)
  {
    // 2n corners, outer and inner alternating, two floats each.
    float[] xy = new float[n * 4];
    for (int i = 0; i < n * 2; i++)
    {
      // The first corner is straight up (y grows downward), and each next one is 180/n degrees on:
      // for n 5, they are 36 degrees apart.
      double a = -Math.PI / 2 + i * Math.PI / n;
      float f = (i % 2 == 0) ? 1f : inner;
      xy[i * 2] = cx + (float)(rx * f * Math.cos(a));
      xy[i * 2 + 1] = cy + (float)(ry * f * Math.sin(a));
    }
    return xy;
  }

  /**
   * The points of a shape's vertex list (\sn pVerticies, e.g. "8;3;(0,0);(100,0);(100,50)"),
   * as x0, y0, x1, y1...; null when it holds none.
   */
  public static float[] parseVertices(String value)
  {
    if (value == null)
    {
      return null;
    }
    StringTokenizer st = new StringTokenizer(value, ";");
    // Fewer than three fields means no point. The first two fields are skipped and the points
    // follow.
    if (st.countTokens() < 3)
    {
      return null;
    }
    st.nextToken();
    st.nextToken();
    // Sized for every remaining field; at the end the array is cut to the points read.
    float[] xy = new float[st.countTokens() * 2];
    int n = 0;
    while (st.hasMoreTokens())
    {
      String p = st.nextToken().trim();
      // A field not in parentheses, or without exactly two parts, is skipped.
      if (p.startsWith("(") && p.endsWith(")"))
      {
        String[] c = p.substring(1, p.length() - 1).split(",");
        if (c.length == 2)
        {
          try
          {
            xy[n] = Float.parseFloat(c[0].trim());
            xy[n + 1] = Float.parseFloat(c[1].trim());
            // n moves only after both numbers parse, so the next point overwrites a half-read one.
            // E.g. "8;3;(0,0);(100,0);(100,50)" gives {0,0,100,0,100,50}.
            n += 2;
          }
          catch (NumberFormatException e)
          {
            // a point given by formula is left out
          }
        }
      }
    }
    if (n == 0)
    {
      return null;
    }
    float[] r = new float[n];
    System.arraycopy(xy, 0, r, 0, n);
    return r;
  }

  /**
   * A shape color (a COLORREF 0x00bbggrr) as an SVG/FO color; the default for an unset color
   * or a scheme/system color (high byte set).
   */
  public static String color(int colorref, String dflt)
  {
    // A negative value also has the high byte set. Red is the low byte: 0x00ff8000 gives
    // "#0080ff".
    if (colorref < 0 || (colorref & 0xff000000) != 0)
    {
      return dflt;
    }
    return String.format("#%02x%02x%02x", colorref & 0xff, (colorref >> 8) & 0xff,
                         (colorref >> 16) & 0xff);
  }

  /**
   * The stroke-dasharray of a line dashing (\sn lineDashing), for the line width given; null
   * for a solid line.
   */
  public static String dashArray(int dashing, float width)
  {
    // Dashes scale with the width, with 0.5 as the least width, so a zero-width line still gets a
    // pattern. Dashing 1 at width 2 gives "8,6". Any dashing value not listed is solid.
    float w = Math.max(width, 0.5f);
    float[] pattern;
    switch (dashing)
    {
      case 1: case 6: pattern = new float[] { 4, 3 }; break;
      case 2: case 5: pattern = new float[] { 1, 1 }; break;
      case 3: case 8: pattern = new float[] { 4, 3, 1, 3 }; break;
      case 4: pattern = new float[] { 4, 3, 1, 3, 1, 3 }; break;
      case 7: pattern = new float[] { 8, 3 }; break;
      case 9: pattern = new float[] { 8, 3, 1, 3 }; break;
      case 10: pattern = new float[] { 8, 3, 1, 3, 1, 3 }; break;
      default: return null;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < pattern.length; i++)
    {
      sb.append(i > 0 ? "," : "").append(num(pattern[i] * w));
    }
    return sb.toString();
  }

  /**
   * Path data of an arrowhead at (x, y) pointing away from (fx, fy), sized for the line width.
   */
  public static String arrowHeadPath(float fx, float fy, float x, float y, float width)
  {
    // The tip is at (x, y). The base center lies len back along the line, with its corners half to
    // either side. Width 1 gives len 6 and a base 6 wide; from (0,0) to (10,0) the points are
    // (10,0), (4,-3), (4,3).
    double a = Math.atan2(y - fy, x - fx);
    float len = 3 * width + 3;
    float half = 1.5f * width + 1.5f;
    float bx = x - (float)(len * Math.cos(a)), by = y - (float)(len * Math.sin(a));
    float px = (float)(half * Math.sin(a)), py = (float)(-half * Math.cos(a));
    return polyPath(new float[] { x, y, bx + px, by + py, bx - px, by - py }, true);
  }
}
