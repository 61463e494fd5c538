/*
 * Builds FOProperties chains from attribute name and value pairs and checks inheritance, shorthand
 * expansion and writing-mode sides. Edge, Margin, Padding and BorderContainer read the properties,
 * and CombinedRectangle adds margin, border and padding around the content box. Lengths come out
 * in thousandths of a point, so 1pt is 1000.
 */
package oracle.xdo.template.fo.datatype;

import static org.junit.Assert.*;

import org.junit.Test;

public class FOPropertiesTest
{
  /**
   * kv alternates attribute names and values, and the resulting properties are chained under
   * parent, or under none when parent is null.
   */
  private static FOProperties props(FOProperties parent, String... kv)
  {
    SimpleProperties own = new SimpleProperties();
    for (int i = 0; i < kv.length; i += 2)
      own.put(AttrKey.getAttrKey(kv[i]), kv[i + 1]);
    return new FOProperties(parent, own);
  }

  @Test
  public void inheritsOnlyInheritedPropertiesAndResolvesRelativeFontSize()
  {
    FOProperties root = props(null, "font-size", "10pt", "color", "red", "margin-top", "5pt");
    // 150% is taken of the parent's 10pt, which gives 15pt, or 15000; color is inherited, but
    // margin-top is not, so the child returns null for it.
    FOProperties child = props(root, "font-size", "150%", "margin-bottom", "inherit");
    assertEquals("red", child.getProperty(AttrKey.FO_COLOR));
    assertNull(child.getProperty(AttrKey.FO_MARGIN_TOP));
    assertEquals(15000, oracle.xdo.template.fo.util.Convert.convertLength(child.getProperty(AttrKey.FO_FONT_SIZE)));
  }

  @Test
  public void shorthandsGiveBoxesAndExplicitSidesWin()
  {
    // padding-left is given before the padding shorthand and still wins over it on the left side,
    // and border-top-width replaces the 2pt from the border shorthand on the top only.
    FOProperties p = props(null, "margin", "1pt 2pt", "padding-left", "4pt", "padding", "3pt",
                           "border", "2pt solid blue", "border-top-width", "1pt");
    Edge edge = new Edge(p);
    Margin m = new Margin(p, edge);
    assertEquals(1000, m.mMarginTop);
    assertEquals(2000, m.mMarginLeft);
    Padding pad = Padding.getPadding(p, edge);
    assertEquals(4000, pad.mLeft);
    assertEquals(3000, pad.mRight);
    BorderContainer b = BorderContainer.getBorderContainer(p, edge, new java.util.Hashtable());
    assertEquals(1000, b.mTop.mWidth);
    // Blue in the border shorthand gives a blue component of 1.0 on the left border.
    assertEquals(1f, b.mLeft.mColor.mB, 0f);
    CombinedRectangle r = new CombinedRectangle(new AreaRectangle(0, 0, 100000, 50000), pad, b, m, 0);
    // left: margin 2 + border 2 + padding 4; top: margin 1 + border 1 + padding 3
    assertEquals(8000, r.getContentX());
    assertEquals(5000, r.getContentY());
    // On the right, margin 2 + border 2 + padding 3 is 7000, so the content is 100000 - 8000 -
    // 7000 = 85000 wide.
    assertEquals(100000 - 8000 - 7000, r.getContentWidth());
    r.setContentHeight(10000);
    // The area height is content 10000 + top 5000 + bottom 6000, where the bottom is margin 1 +
    // border 2 + padding 3.
    assertEquals(10000 + 5000 + 6000, r.getAreaHeight());
  }

  @Test
  public void startAndEndFollowTheWritingMode()
  {
    // Under rl-tb the start edge is the right side, so padding-start ends up in mRight and mLeft
    // stays 0.
    FOProperties p = props(null, "writing-mode", "rl-tb", "padding-start", "6pt");
    Padding pad = Padding.getPadding(p, new Edge(p));
    assertEquals(6000, pad.mRight);
    assertEquals(0, pad.mLeft);
    assertEquals(Direction.RL, new Direction(new Edge(p)).getInlineDir());
  }
}
