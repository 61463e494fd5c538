package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.BorderContainer;
import oracle.xdo.template.fo.datatype.Edge;
import oracle.xdo.template.fo.datatype.Padding;

/**
 * Draws the borders of an area around its padding box.
 */
public class BorderArea
{
  /**
   * Draws each border side as a filled band outside the padding box of content (millipoints);
   * dashed and dotted sides are drawn as dashed lines. collapse (1 = collapsed table borders)
   * centres the bands on the padding box edge.
   */
  public static void outBorder(Generator gen, AreaRectangle content, Padding padding,
                               BorderContainer border, int collapse)
  {
    if (border == null)
      return;
    // Start from the content box; padding widens it to the padding box, around which the borders
    // are drawn.
    float x = content.x, y = content.y, w = content.width, h = content.height;
    if (padding != null)
    {
      x -= padding.mLeft;
      y -= padding.mTop;
      w += padding.mLeft + padding.mRight;
      h += padding.mTop + padding.mBottom;
    }
    float t = border.getWidth(Edge.TOP), b = border.getWidth(Edge.BOTTOM);
    float l = border.getWidth(Edge.LEFT), r = border.getWidth(Edge.RIGHT);
    if (collapse == 1)
    {
      // For collapsed borders, half of each band lies inside the padding box. With l = r = 2000, x
      // moves 1000 right and w shrinks by 2000.
      x += l / 2; y += t / 2; w -= (l + r) / 2; h -= (t + b) / 2;
    }
    // The top and bottom bands span w + l + r, so they cover the corners; the left and right bands
    // cover only the height, so no corner is drawn twice.
    side(gen, border.mTop, x - l, y - t, w + l + r, t, true);
    side(gen, border.mBottom, x - l, y + h, w + l + r, b, true);
    side(gen, border.mLeft, x - l, y, l, h, false);
    side(gen, border.mRight, x + w, y, r, h, false);
  }

  private static void side(Generator gen, BorderContainer.Border bd, float x, float y, float w,
                           float h, boolean horizontal)
  {
    if (bd == null || bd.mWidth <= 0)
      return;
    gen.setColor(bd.mColor.mR, bd.mColor.mG, bd.mColor.mB);
    if ("dashed".equals(bd.mStyle) || "dotted".equals(bd.mStyle))
    {
      // Border widths are in millipoints and the generator takes points.
      float lw = bd.mWidth / 1000f;
      // A dotted dash is one line width long and a dashed one is three, at least 1 point. A 2000
      // width gives dotted 2 and dashed 6.
      int on = Math.max(1, Math.round("dotted".equals(bd.mStyle) ? lw : lw * 3));
      gen.setLineWidth(lw);
      gen.setDashPattern(new int[] { on, on }, 0);
      if (horizontal)
        gen.drawLine(x / 1000f, (y + h / 2) / 1000f, (x + w) / 1000f, (y + h / 2) / 1000f);
      else
        gen.drawLine((x + w / 2) / 1000f, y / 1000f, (x + w / 2) / 1000f, (y + h) / 1000f);
      // Clear the dash pattern so that later strokes are solid.
      gen.setDashPattern(null, 0);
    }
    else
    {
      gen.fillRect(x / 1000f, y / 1000f, w / 1000f, h / 1000f);
    }
    // Reset to black for whatever is drawn next.
    gen.setColor(0f, 0f, 0f);
  }
}
