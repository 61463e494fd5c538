/*
 * Renders a layout with a repeat section that groups records by REGION and holds a list of AMOUNT
 * and a YEAR-by-REGION crosstab. The test reads the text of the resulting PDF and checks that, in
 * each section, the list and the crosstab use only that region's records.
 */
package oracle.xdo.template.mobile.dms.service.render;

import static org.junit.Assert.assertTrue;

import oracle.xdo.template.mobile.dms.mediation.ReportingServiceCreateTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A list and a crosstab inside a repeat section, in the PDF of a report.
 */
public class FoDocumentRendererRepeatSectionTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void listAndCrosstabInARepeatSectionShowOnlyTheSectionValuesRows() throws Exception
  {
    String r = "/ROWSET/ROW/";
    // group="true" on the section and its binding gives one section per distinct region, East
    // first, then West.
    String layout = "<Report><Page><Body><repeatSection id=\"r1\" select=\"/ROWSET/ROW\" group=\"true\">"
      + "<binding select=\"" + r + "REGION\" group=\"true\"/><List id=\"l1\"><binding select=\"" + r + "AMOUNT\"/></List>"
      + "<Crosstab id=\"x1\"><RowHeader><binding select=\"" + r + "YEAR\"/></RowHeader><ColumnHeader><binding select=\""
      + r + "REGION\"/></ColumnHeader><CrosstabMeasure><MeasureItem><binding select=\"" + r + "AMOUNT\"/></MeasureItem>"
      + "</CrosstabMeasure></Crosstab></repeatSection></Body></Page></Report>";
    // Runs of spaces in the extracted text are squeezed to one, so the crosstab columns compare as
    // single-spaced words.
    String text = ReportingServiceCreateTest.pdfText(layout, tmp.getRoot(), "-layout").replaceAll(" +", " ");
    // East's section shows list values 20 and 5, then a crosstab with only an East column, where
    // each year row is followed by its total and the Total row is 20 + 5 = 25.
    assertTrue(text, text.contains("20\n5\nYEAR East AMOUNT AMOUNT\n2024 20 20\n2025 5 5\nTotal 25 25\n"));
    assertTrue(text, text.contains("10\n30\nYEAR West AMOUNT AMOUNT\n2024 10 10\n2025 30 30\nTotal 40 40\n"));
  }
}
