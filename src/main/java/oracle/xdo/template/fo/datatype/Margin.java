package oracle.xdo.template.fo.datatype;

import oracle.xdo.template.fo.util.Convert;

/**
 * Margins of an area in millipoints; Integer.MIN_VALUE means not set. margin-top/-bottom fall back
 * to space-before/-after, margin-left/-right to the start/end margin properties.
 */
public class Margin
{
  /**
   * MIN_VALUE tells "not set" or "auto" apart from an explicit 0.
   */
  public int mMarginTop = Integer.MIN_VALUE;
  public int mMarginBottom = Integer.MIN_VALUE;
  public int mMarginLeft = Integer.MIN_VALUE;
  public int mMarginRight = Integer.MIN_VALUE;

  public Margin(FOProperties prop, Edge edge)
  {
    mMarginTop = length(prop, AttrKey.FO_MARGIN_TOP, AttrKey.FO_SPACE_BEFORE_OPTIMUM, AttrKey.FO_SPACE_BEFORE);
    mMarginBottom = length(prop, AttrKey.FO_MARGIN_BOTTOM, AttrKey.FO_SPACE_AFTER_OPTIMUM, AttrKey.FO_SPACE_AFTER);
    // Left and right take only their own property, with no fallback.
    mMarginLeft = length(prop, AttrKey.FO_MARGIN_LEFT, null, null);
    mMarginRight = length(prop, AttrKey.FO_MARGIN_RIGHT, null, null);
  }

  private static int length(FOProperties prop, AttrKey k1, AttrKey k2, AttrKey k3)
  {
    // First set value wins: the margin, then the .optimum key, then the space- property. Only own
    // values count; margins never inherit.
    String v = prop.getOwnProperty(k1);
    if (v == null && k2 != null)
      v = prop.getOwnProperty(k2);
    if (v == null && k3 != null)
      v = prop.getOwnProperty(k3);
    if (v == null || v.equals("auto"))
      return Integer.MIN_VALUE;
    return Convert.convertLength(v);
  }

  /** The margin value, 0 when not set. */
  public static int value(int margin)
  {
    // Use this before adding margins, so an unset MIN_VALUE never enters arithmetic.
    return margin == Integer.MIN_VALUE ? 0 : margin;
  }
}
