/*
 * Parses colour property values into FOColor objects whose red, green and blue run from 0 to 1. An
 * optional caller-supplied Hashtable caches the results, keyed by the trimmed lower-case text, and
 * toRGB packs a colour back into one int.
 */
package oracle.xdo.template.fo.datatype;

import java.util.Hashtable;

/**
 * An RGB colour with components from 0 to 1, as Generator.setColor(float, float, float) takes.
 */
public class FOColor
{
  public float mR;
  public float mG;
  public float mB;

  /**
   * Names are matched after lower-casing and replaced by their hex form, which parse then reads
   * like any #rrggbb value; gray and grey give the same colour.
   */
  private static final String[][] NAMES = {
    {"black", "000000"}, {"white", "ffffff"}, {"red", "ff0000"}, {"green", "008000"},
    {"blue", "0000ff"}, {"yellow", "ffff00"}, {"gray", "808080"}, {"grey", "808080"},
    {"silver", "c0c0c0"}, {"maroon", "800000"}, {"purple", "800080"}, {"fuchsia", "ff00ff"},
    {"lime", "00ff00"}, {"olive", "808000"}, {"navy", "000080"}, {"teal", "008080"},
    {"aqua", "00ffff"}, {"orange", "ffa500"}
  };

  public FOColor(float r, float g, float b)
  {
    mR = r;
    mG = g;
    mB = b;
  }

  /** The colour as 0xRRGGBB. */
  public int toRGB()
  {
    // Each component is scaled to 0-255 and rounded, e.g. 0.5 gives 128, then shifted into its
    // byte of the int.
    return (Math.round(mR * 255) << 16) | (Math.round(mG * 255) << 8) | Math.round(mB * 255);
  }

  /**
   * The colour a CSS/FO colour value names (#rgb, #rrggbb, rgb(r,g,b), a colour name), kept in
   * pool so each value is parsed once; null for "transparent", none or an unknown value.
   */
  public static FOColor getColor(String value, Hashtable pool)
  {
    if (value == null)
      return null;
    String v = value.trim().toLowerCase();
    // Only successful parses are pooled, so "transparent" or an unknown value is parsed again on
    // every call.
    Object c = pool == null ? null : pool.get(v);
    if (c != null)
      return (FOColor) c;
    FOColor col = parse(v);
    if (col != null && pool != null)
      pool.put(v, col);
    return col;
  }

  private static FOColor parse(String v)
  {
    for (int i = 0; i < NAMES.length; i++)
      if (NAMES[i][0].equals(v))
        v = "#" + NAMES[i][1];
    try
    {
      if (v.startsWith("#"))
      {
        String h = v.substring(1);
        // A 3-digit form doubles each digit, so #f80 becomes ff8800.
        if (h.length() == 3)
          h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
        if (h.length() != 6)
          return null;
        int rgb = Integer.parseInt(h, 16);
        return new FOColor(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f);
      }
      if (v.startsWith("rgb(") && v.endsWith(")"))
      {
        // Fewer than three parts or a non-number throws, and the catch below turns that into null.
        // A percentage is divided by 100, e.g. 50% gives 0.5, and a plain number by 255.
        String[] p = v.substring(4, v.length() - 1).split(",");
        float[] c = new float[3];
        for (int i = 0; i < 3; i++)
        {
          String s = p[i].trim();
          c[i] = s.endsWith("%") ? Float.parseFloat(s.substring(0, s.length() - 1)) / 100f
                                 : Float.parseFloat(s) / 255f;
        }
        return new FOColor(c[0], c[1], c[2]);
      }
    }
    catch (RuntimeException e)
    {
      return null;
    }
    return null;
  }
}
