/*
 * Builds SVG transform strings from float pairs; e.g. translate(1.5f, 2f) yields "translate(1.5
 * 2.0)".
 */
package oracle.xdo.svg.util;

/**
 * Helpers for building SVG transform attribute values.
 */
public class SVGUtil
{
  public SVGUtil()
  {
  }
  
  public static String translate(float x, float y)
  {
    StringBuffer sb = new StringBuffer(100);
    sb.append("translate(").append(x).append(' ').append(y).append(")");
    return sb.toString();
  }
  
  public static String scale(float w, float h)
  {
    StringBuffer sb = new StringBuffer(100);
    sb.append("scale(").append(w).append(' ').append(h).append(")");
    return sb.toString();
  }
  
}
