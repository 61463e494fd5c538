/*
 * Checks how RTFTestTemplate converts RTF shapes into XSL-FO. Drawn shapes become a
 * block-container sized to the shape box that holds an SVG path. A text box becomes a bordered
 * container, a picture frame becomes an external graphic, and groups and freeforms map their own
 * coordinates into the box. shape() builds a shape with a fixed box and a shapeType, sp() writes
 * one property pair, and first() returns the first element of a tag in the converted flow.
 */
package oracle.xdo.template.rtf.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oracle.xdo.template.rtf.RTFTestTemplate;
import oracle.xdo.template.rtf.RTFTextTokenTypes;
import oracle.xdo.template.rtf.util.ContextPool;

import org.junit.Test;
import org.w3c.dom.Element;

public class RTFShapeTest
{
  private static String shape(String type, String props)
  {
    // The box is 2000 x 1000 twips, which at 20 twips per point is 100 x 50 pt. Most of the point
    // values below come from this.
    return "{\\shp{\\*\\shpinst\\shpleft0\\shptop0\\shpright2000\\shpbottom1000"
           + "{\\sp{\\sn shapeType}{\\sv " + type + "}}" + props + "}}";
  }

  private static String sp(String name, String value)
  {
    return "{\\sp{\\sn " + name + "}{\\sv " + value + "}}";
  }

  private static Element first(RTFTestTemplate t, String tag)
  {
    return (Element)t.mFlow.getElementsByTagName(tag).item(0);
  }

  @Test
  public void ellipseIsDrawnAsFilledSVGInABlockContainerOfItsSize() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // the size does not depend on the shape ratios the template sets
    ContextPool.addContext(t.mDoc, RTFTextTokenTypes.SHAPE_RATIO_X, Float.valueOf(635f));
    // fillColor 255 is read with red in the low byte, giving #ff0000. lineWidth 25400 EMU at 12700
    // EMU per point gives a 2 pt stroke.
    t.convert("A" + shape("3", sp("fillColor", "255") + sp("lineWidth", "25400")) + "\\par ");
    Element container = first(t, "fo:block-container");
    // 2000 x 1000 twips = 100 x 50 pt, with the 2pt line on each side
    assertEquals("104pt", container.getAttribute("width"));
    assertEquals("54pt", container.getAttribute("height"));
    Element ifo = first(t, "fo:instream-foreign-object");
    assertEquals("image/svg+xml", ifo.getAttribute("content-type"));
    Element svg = first(t, "svg");
    // The viewBox starts at -2 so that the half of the stroke lying outside the shape edge stays
    // visible.
    assertEquals("-2 -2 104 54", svg.getAttribute("viewBox"));
    Element path = first(t, "path");
    // The ellipse is two half-arcs with radii 50 and 25, from the left mid-point (0,25) to the
    // right (100,25) and back.
    assertEquals("M0,25 A50,25 0 1,0 100,25 A50,25 0 1,0 0,25 Z", path.getAttribute("d"));
    assertEquals("#ff0000", path.getAttribute("fill"));
    // No line colour is given, so the stroke is black.
    assertEquals("#000000", path.getAttribute("stroke"));
    assertEquals("2", path.getAttribute("stroke-width"));
  }

  @Test
  public void lineHasNoFillAndDrawsItsArrowheadAtTheEnd() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    t.convert(shape("20", sp("lineEndArrowhead", "1") + sp("fFlipV", "1") + sp("lineDashing", "2")) + "\\par ");
    Element path = first(t, "path");
    // flipped vertically: from bottom left to top right
    assertEquals("M0,50 L100,0", path.getAttribute("d"));
    assertEquals("none", path.getAttribute("fill"));
    assertEquals("0.75,0.75", path.getAttribute("stroke-dasharray"));
    // The arrowhead is a second path that starts at the line's end point (100,0).
    Element head = (Element)t.mFlow.getElementsByTagName("path").item(1);
    assertTrue(head.getAttribute("d"), head.getAttribute("d").startsWith("M100,0 L"));
  }

  @Test
  public void textBoxIsABorderedContainerWithItsTextThroughTheFilter() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // The text box text contains a template field marker. Only lineColor is set; the other
    // attributes checked below are the box's defaults.
    String fo = t.convert(shape("202", sp("lineColor", "16711680")
                                + "{\\shptxt Hello <?NAME?>\\par }") + "\\par ");
    Element container = first(t, "fo:block-container");
    // 16711680 is 0xFF0000. With red in the low byte that is red 0, green 0, blue 255, so #0000ff.
    assertEquals("#0000ff", container.getAttribute("border-color"));
    assertEquals("0.75pt", container.getAttribute("border-width"));
    assertEquals("#ffffff", container.getAttribute("background-color"));
    // 7.2 pt is 144 twips and 3.6 pt is 72 twips.
    assertEquals("7.2pt", container.getAttribute("padding-left"));
    assertEquals("3.6pt", container.getAttribute("padding-top"));
    // A text box is drawn with FO borders, not with SVG.
    assertEquals(0, container.getElementsByTagName("svg").getLength());
    Element block = (Element)container.getElementsByTagName("fo:block").item(0);
    // The serialised block must hold the marker as literal text with its angle brackets escaped.
    // The whole FO output is the failure message.
    assertTrue(fo, t.xml(block).contains("Hello &lt;?NAME?&gt;"));
    // in the font of the paragraph the shape is in
    assertEquals("Arial", ((Element)block.getElementsByTagName("fo:inline").item(0)).getAttribute("font-family"));
  }

  @Test
  public void groupPlacesItsChildrenFromGroupSpaceIntoItsBox() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // The group box is 2000 x 2000 twips (100 x 100 pt) and the group space runs 0..1000, so one
    // unit is 0.1 pt. The child's 500..1000 x 0..500 becomes 50..100 x 0..50, and fLine 0 turns
    // off its stroke.
    t.convert("{\\shpgrp{\\*\\shpinst\\shpleft0\\shptop0\\shpright2000\\shpbottom2000"
              + sp("groupLeft", "0") + sp("groupTop", "0") + sp("groupRight", "1000")
              + sp("groupBottom", "1000")
              + "{\\shp{\\*\\shpinst" + sp("relLeft", "500") + sp("relTop", "0")
              + sp("relRight", "1000") + sp("relBottom", "500") + sp("shapeType", "1")
              + sp("fLine", "0") + "}}}}\\par ");
    // The group and its child are drawn in a single SVG.
    assertEquals(1, t.mFlow.getElementsByTagName("svg").getLength());
    Element path = first(t, "path");
    assertEquals("M50,0 L100,0 L100,50 L50,50 Z", path.getAttribute("d"));
    assertEquals("none", path.getAttribute("stroke"));
  }

  @Test
  public void shapeAnchoredToThePageIsPlacedAbsolutely() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // Both anchor words tie the shape to the page. 1440 twips is 72 pt and 2880 is 144 pt.
    t.convert("{\\shp{\\*\\shpinst\\shpleft1440\\shptop2880\\shpright2440\\shpbottom3880"
              + "\\shpbxpage\\shpbypage" + sp("shapeType", "1") + sp("fLine", "0") + "}}\\par ");
    Element container = first(t, "fo:block-container");
    assertEquals("absolute", container.getAttribute("absolute-position"));
    assertEquals("72pt", container.getAttribute("left"));
    assertEquals("144pt", container.getAttribute("top"));
  }

  @Test
  public void pictureFrameShowsItsPictureSizedToTheFrame() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // The picture is a generated 2 x 2 pixel PNG. It is scaled to the 100 x 50 pt frame, not to
    // its pixel size.
    t.convert(shape("75", "{\\sp{\\sn pib}{\\sv {\\pict\\pngblip\\picw2\\pich2 "
                          + RTFTestTemplate.pngHex(2, 2) + "}}}") + "\\par ");
    Element image = first(t, "fo:external-graphic");
    assertEquals("100.0pt", image.getAttribute("content-width"));
    assertEquals("50.0pt", image.getAttribute("content-height"));
    assertEquals(0, t.mFlow.getElementsByTagName("svg").getLength());
  }

  @Test
  public void freeformMapsItsVerticesFromGeometrySpaceToItsBox() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // Geometry space is 0..1000 on both axes and the box is 100 x 50 pt. So x scales by 0.1 and y
    // by 0.05, and (500,1000) becomes (50,50). The path is closed with Z.
    t.convert(shape("0", sp("geoRight", "1000") + sp("geoBottom", "1000")
                         + sp("pVerticies", "8;3;(0,0);(1000,0);(500,1000)")) + "\\par ");
    assertEquals("M0,0 L100,0 L50,50 Z", first(t, "path").getAttribute("d"));
  }
}
