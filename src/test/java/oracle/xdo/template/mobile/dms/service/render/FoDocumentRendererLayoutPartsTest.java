/*
 * Renders the shared LAYOUT of ReportingServiceCreateTest to XSL-FO and finds each part by a
 * fragment of the output. Pictures are embedded as base64 PNG data URLs, and they are decoded
 * again so their pixel sizes can be checked against the point sizes the FO gives them.
 */
package oracle.xdo.template.mobile.dms.service.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.mediation.ReportingServiceCreateTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The parts of a report layout beyond text, fields, tables, lists and crosstabs, as the FO of the report.
 */
public class FoDocumentRendererLayoutPartsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void headerFooterGridRepeatSectionChartAndImageAreWritten() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ReportingServiceCreateTest.start(ReportingServiceCreateTest.LAYOUT, tmp.getRoot()).generateReport(out, IData.FORMAT.FO);
    // Whitespace before each tag is removed so the fragments match whatever the indentation.
    String fo = new String(out.toByteArray(), StandardCharsets.UTF_8).replaceAll("\\s+<", "<");
    // The header goes into the static content of the before region and the footer into the after
    // region, each opening with an empty block.
    assertTrue(fo, fo.contains("<fo:static-content flow-name=\"xsl-region-before\"><fo:block/>"
      + "<fo:block linefeed-treatment=\"preserve\" font-size=\"9pt\"><fo:block>Sales header</fo:block>"));
    assertTrue(fo, fo.contains("<fo:static-content flow-name=\"xsl-region-after\"><fo:block/>"
      + "<fo:block linefeed-treatment=\"preserve\" font-size=\"9pt\"><fo:block>Sales footer</fo:block>"));
    // the grid's text box and data field in its two cells
    assertTrue(fo, fo.contains("<fo:table-column column-width=\"150.0pt\"/><fo:table-column column-width=\"150.0pt\"/>"
      + "<fo:table-body><fo:table-row><fo:table-cell><fo:block/><fo:block linefeed-treatment=\"preserve\" font-size=\"9pt\">"
      + "<fo:block>Grid text</fo:block></fo:block></fo:table-cell><fo:table-cell><fo:block/><fo:block>West</fo:block>"));
    // the repeat section once per region, its field showing that region
    assertTrue(fo, fo.matches("(?s).*Section of</fo:block></fo:block><fo:block>East</fo:block>"
      + "<fo:block[^>]*><fo:block>Section of</fo:block></fo:block><fo:block>West</fo:block></fo:flow>.*"));
    // the chart as a picture of its size, then the image
    Matcher m = Pattern.compile("<fo:external-graphic src=\"url\\(data:image/png;base64,([^)]*)\\)\"([^>]*)/>").matcher(fo);
    // Group 1 of the pattern is the base64 PNG and group 2 holds the attributes after src; the
    // first match is the chart.
    assertTrue(fo, m.find());
    // The content size is in points while the PNG is in pixels: 320 px x 0.75 = 240 pt and 240 px
    // x 0.75 = 180 pt.
    assertEquals(" content-width=\"240pt\" content-height=\"180pt\"", m.group(2));
    BufferedImage chart = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1))));
    assertEquals(320, chart.getWidth());
    assertEquals(240, chart.getHeight());
    // find continues after the chart, so the second match is the image, whose PNG is 40 pixels
    // wide.
    assertTrue(fo, m.find());
    assertEquals(40, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1)))).getWidth());
  }
}
