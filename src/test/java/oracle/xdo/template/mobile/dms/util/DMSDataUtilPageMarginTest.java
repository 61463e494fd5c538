package oracle.xdo.template.mobile.dms.util;

import static org.junit.Assert.assertTrue;

import oracle.xdo.template.mobile.dms.mediation.ReportingServiceCreateTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pixel measures of a layout, converted to points, come out in the PDF at the size the layout gives.
 */
public class DMSDataUtilPageMarginTest
{
  /**
   * pdfText gets a fresh working folder for each test, and JUnit deletes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void pageOfPixelsComesOutAtItsSize() throws Exception
  {
    // 816 x 560 px is 612 x 420 pt; the 40px margin is 30pt
    String bbox = ReportingServiceCreateTest.pdfText("<Report><Page><Property key=\"margin\" value=\"40px\"/>"
      + "<Property key=\"width\" value=\"816px\"/><Property key=\"height\" value=\"560px\"/><Body>"
      + "<TextBox id=\"t\"><Content><div>Margin</div></Content></TextBox></Body></Page></Report>", tmp.getRoot(), "-bbox");
    assertTrue(bbox, bbox.contains("<page width=\"612.000000\" height=\"420.000000\">"));
    // The only word sits at the left edge of the body, so its xMin equals the 30pt margin.
    assertTrue(bbox, bbox.contains("<word xMin=\"30.000000\""));
  }
}
