/*
 * Reads an area's padding from its own properties one page side at a time. Each side takes the
 * absolute padding-top/-bottom/-left/-right first, else the writing-mode relative property that
 * Edge maps onto that side.
 */
package oracle.xdo.template.fo.datatype;

import oracle.xdo.template.fo.util.Convert;

/**
 * Padding of an area in millipoints.
 */
public class Padding
{
  public int mTop;
  public int mBottom;
  public int mLeft;
  public int mRight;

  /** The padding the properties give, or null when they give none. */
  public static Padding getPadding(FOProperties prop, Edge edge)
  {
    Padding p = new Padding();
    p.mTop = side(prop, Edge.TOP, edge);
    p.mBottom = side(prop, Edge.BOTTOM, edge);
    p.mLeft = side(prop, Edge.LEFT, edge);
    p.mRight = side(prop, Edge.RIGHT, edge);
    if (p.mTop == 0 && p.mBottom == 0 && p.mLeft == 0 && p.mRight == 0)
      return null;
    return p;
  }

  private static int side(FOProperties prop, byte side, Edge edge)
  {
    String v = prop.getOwnProperty(AttrKey.getAttrKey("padding-" + Edge.name(side)));
    if (v == null && edge != null)
    {
      // E.g. in RL_TB the right side is the start, so padding-start fills it. Start and end also
      // try their .length form.
      String rel = side == edge.getStart() ? "start" : side == edge.getEnd() ? "end"
                 : side == edge.getBefore() ? "before" : "after";
      v = prop.getOwnProperty(AttrKey.getAttrKey("padding-" + rel));
      if (v == null && (rel.equals("start") || rel.equals("end")))
        v = prop.getOwnProperty(AttrKey.getAttrKey("padding-" + rel + ".length"));
    }
    // Negative lengths are clamped to 0, and getPadding returns null when all four sides come out
    // 0.
    return v == null ? 0 : Math.max(0, Convert.convertLength(v));
  }
}
