/*
 * Builds an area's four border sides from FO properties. Each side reads its absolute property
 * first, then the matching relative one when a writing-mode edge is given. A side with no style,
 * style none or hidden, or a width of zero or less stays null.
 */
package oracle.xdo.template.fo.datatype;

import java.util.Hashtable;

import oracle.xdo.template.fo.util.Convert;

/**
 * The four borders of an area (top, bottom, left, right); a side without a visible border is null.
 */
public class BorderContainer
{
  /** One side's border: width in millipoints, style name and colour. */
  public static class Border
  {
    public int mWidth;
    public String mStyle;
    public FOColor mColor;

    public Border(int width, String style, FOColor color)
    {
      mWidth = width;
      mStyle = style;
      mColor = color;
    }
  }

  public Border mTop;
  public Border mBottom;
  public Border mLeft;
  public Border mRight;

  /**
   * Any side value other than top, bottom or left returns the right border.
   */
  public Border get(byte side)
  {
    switch (side)
    {
      case Edge.TOP: return mTop;
      case Edge.BOTTOM: return mBottom;
      case Edge.LEFT: return mLeft;
      default: return mRight;
    }
  }

  public int getWidth(byte side)
  {
    // A missing side counts as zero width, so callers can add border widths without null checks.
    Border b = get(side);
    return b == null ? 0 : b.mWidth;
  }

  /** The borders the properties give, or null when no side has one. */
  public static BorderContainer getBorderContainer(FOProperties prop, Edge edge, Hashtable colorPool)
  {
    BorderContainer bc = new BorderContainer();
    bc.mTop = side(prop, Edge.TOP, edge, colorPool);
    bc.mBottom = side(prop, Edge.BOTTOM, edge, colorPool);
    bc.mLeft = side(prop, Edge.LEFT, edge, colorPool);
    bc.mRight = side(prop, Edge.RIGHT, edge, colorPool);
    // Null tells the caller that the area draws no border at all.
    if (bc.mTop == null && bc.mBottom == null && bc.mLeft == null && bc.mRight == null)
      return null;
    return bc;
  }

  private static String value(FOProperties prop, byte side, Edge edge, String what)
  {
    // The absolute name, such as border-top-style, wins; the relative name, such as
    // border-start-style, is read only when it is absent and an edge is known.
    String v = prop.getOwnProperty(AttrKey.getAttrKey("border-" + Edge.name(side) + "-" + what));
    if (v == null && edge != null)
    {
      // A side that matches none of start, end or before is taken as after.
      String rel = side == edge.getStart() ? "start" : side == edge.getEnd() ? "end"
                 : side == edge.getBefore() ? "before" : "after";
      v = prop.getOwnProperty(AttrKey.getAttrKey("border-" + rel + "-" + what));
    }
    return v;
  }

  private static Border side(FOProperties prop, byte side, Edge edge, Hashtable colorPool)
  {
    String style = value(prop, side, edge, "style");
    if (style == null || style.equals("none") || style.equals("hidden"))
      return null;
    String w = value(prop, side, edge, "width");
    int width;
    // A missing width or medium gives 1000 millipoints, thin gives 500 and thick gives 2000; any
    // other value goes through the length converter.
    if (w == null || w.equals("medium"))
      width = 1000;
    else if (w.equals("thin"))
      width = 500;
    else if (w.equals("thick"))
      width = 2000;
    else
      width = Convert.convertLength(w);
    if (width <= 0)
      return null;
    FOColor col = FOColor.getColor(value(prop, side, edge, "color"), colorPool);
    // With no border colour of its own, the side uses the color property, and black when that is
    // unset too.
    if (col == null)
      col = FOColor.getColor(prop.getProperty(AttrKey.FO_COLOR, "black"), colorPool);
    return new Border(width, style, col);
  }
}
