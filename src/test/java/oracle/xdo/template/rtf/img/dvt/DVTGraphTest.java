package oracle.xdo.template.rtf.img.dvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Test;

public class DVTGraphTest
{
  /**
   * The filter and resolution multiplier attributes ride on the graph XML itself.
   */
  private static final String GRAPH =
    "<Graph graphType=\"BAR_VERT_CLUST\" xdo-filter=\"Y1TickLabel:yyyy-MM-dd\" xdo-res-mult=\"1.5\">"
    + "<LocalGridData colCount=\"2\" rowCount=\"1\"><RowLabels><Label>Sales</Label></RowLabels>"
    + "<ColLabels><Label>2025</Label><Label>2026</Label></ColLabels>"
    + "<DataValues><RowData>10 20</RowData></DataValues></LocalGridData></Graph>";

  /**
   * A small graph is drawn as SVG at the charting size and shown at its own size through the
   * view box, or as a Base64 PNG drawn larger (with the XML's resolution multiplier), or for
   * HTML scaled to pixels.
   */
  @Test
  public void drawsGraphAsSVGAndPNG() throws Exception
  {
    String svg = DVTAbstract.create("graph").draw(GRAPH, 200, 150, false, "svg", "pdf", new Properties(), Locale.US);
    assertFalse(svg, svg.startsWith("<?xml"));
    assertTrue(svg, svg.startsWith("<svg"));
    // Requested 200 x 150 is shown through a view box of 400 x 300, the size the graph was drawn
    // at.
    assertTrue(svg, svg.contains(" width=\"200\" height=\"150\" viewBox=\"0 0 400 300\""));

    // The type name is matched without regard to case, and null properties and locale are
    // accepted.
    BufferedImage png = png(DVTAbstract.create("GRAPH").draw(GRAPH, 200, 150, false, "png", "pdf", null, null));
    // The 400 x 300 drawing times the resolution multiplier 1.5 gives 600 x 450.
    assertEquals(600, png.getWidth());
    assertEquals(450, png.getHeight());

    // With no multiplier and an empty format, HTML output still comes back as a Base64 PNG.
    png = png(DVTAbstract.create("graph").draw(GRAPH.replace(" xdo-res-mult=\"1.5\"", ""), 600, 300, false, "",
                                               "html", null, Locale.US));
    // 600 x 300 times 4/3 gives 800 x 400.
    assertEquals(800, png.getWidth());
    assertEquals(400, png.getHeight());

    // An unknown type gives no drawer at all.
    assertNull(DVTAbstract.create("map"));
    // a chart object of the BI user interface is handed on as it is
    assertEquals(GRAPH, DVTAbstract.create("gauge").draw(GRAPH, 200, 150, false, "bi-dvt", "pdf", null, null));
  }

  /**
   * A gauge's SVG gets gradient ids of its own, so two gauges on a page do not share them.
   */
  @Test
  public void gaugeGradientIdsAreMadeUnique()
  {
    String svg = "<svg><defs><linearGradient id=\"g1\"/><radialGradient id=\"g2\"/></defs>"
                 + "<rect fill=\"url(#g1)\"/><circle fill=\"url(#g2)\"/><use xlink:href=\"#g1\"/></svg>";
    String a = DVTUtil.changeBIGaugeGradientID(svg);
    String b = DVTUtil.changeBIGaugeGradientID(svg);
    // Each call makes a new suffix, so two gauges never end up with the same ids.
    assertFalse(a.equals(b));
    // Takes the text between "g1" and the closing quote of its id, that is, the suffix just added.
    String suffix = a.substring(a.indexOf("id=\"g1") + 6, a.indexOf('"', a.indexOf("id=\"g1") + 4));
    // Every reference gets the same suffix as its id: fill urls and the xlink href alike.
    assertEquals(svg.replace("g1", "g1" + suffix).replace("g2", "g2" + suffix), a);
  }

  /**
   * The SVG text edits: prolog with an internal subset, the outer svg element, scripts.
   */
  @Test
  public void svgTextEdits()
  {
    // The internal subset in brackets and the '<' inside a script body check that the removals do
    // not stop early.
    String s = "<?xml version=\"1.0\"?>\n<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\" \"svg.dtd\" "
               + "[<!ENTITY e \"x\">]>\n<svg width=\"10\"><script type=\"text/ecmascript\">a<b</script>"
               + "<g/><script src=\"x.js\"/></svg>";
    String noProlog = DVTSVGReFormatter.removeTag_DOCTYPE(s);
    assertEquals("<svg width=\"10\"><script type=\"text/ecmascript\">a<b</script><g/><script src=\"x.js\"/></svg>",
                 noProlog);
    // Scripts go both with a body and self-closed.
    assertEquals("<svg width=\"10\"><g/></svg>", DVTSVGReFormatter.removeTag_SCRIPT(noProlog));
    // Only the outer svg tags go; the content stays.
    assertEquals("<g/>", DVTSVGReFormatter.removeTag_SVG(DVTSVGReFormatter.removeTag_SCRIPT(noProlog)));

    // a chart as large as the charting size is drawn at its size; an SVG with a view box keeps it
    assertEquals(1f, DVTUtil.getActualChartingRatio(800, 200), 0f);
    String boxed = "<svg width=\"5\" height=\"5\" viewBox=\"0 0 1 1\"/>";
    assertEquals(boxed, DVTUtil.addViewBox(boxed, 10, 10));
    // The unit is dropped from "5px"; the view box keeps the old 5 x 7.5 and the size becomes the
    // one given.
    assertEquals("<svg width=\"10\" height=\"20\" viewBox=\"0 0 5 7.5\"/>",
                 DVTUtil.addViewBox("<svg width=\"5px\" height=\"7.5\"/>", 10, 20));
    // A multiplier that is not a number gives null.
    assertNull(DVTUtil.getXdoResMult("<Graph xdo-res-mult=\"big\"/>"));
  }

  /**
   * Decodes the Base64 text that draw returns for PNG output into an image.
   */
  private static BufferedImage png(String base64) throws Exception
  {
    return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
  }
}
