/*
 * Turns a click on a chart into a global filter call. A ChartContext is built from the chart's
 * template XML, the rendered graph XML and a type map; the callback then maps series and group
 * indices to label values and writes the JavaScript filter, or gives null when no series is
 * chosen.
 */
package oracle.xdo.template.mobile.dms.dvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/**
 * A click on a chart becomes a global filter on the clicked row and column labels.
 */
public class ChartContextTest
{
  @Test
  public void clickFiltersOnTheLabelsOfTheClickedSeriesAndGroup()
  {
    // Series labels repeat over YEAR and then CITY, groups over DAY, and the legend separator is
    // "|".
    String xpt = "<Report><Chart id=\"c1\"><Property key=\"chartLegendLabelSeparator\" value=\"|\"/><Graph><LocalGridData>"
      + "<RowLabels><repeatWith><binding select=\"/D/R/YEAR\"/></repeatWith><repeatWith><binding select=\"/D/R/CITY\"/></repeatWith></RowLabels>"
      + "<ColLabels><repeatWith><binding select=\"/D/R/DAY\"/></repeatWith></ColLabels></LocalGridData></Graph></Chart></Report>";
    // Each rendered row label joins a year and a city with "|". The column label is epoch
    // milliseconds: 86400000 is one day.
    String graph = "<Graph><LocalGridData rowCount=\"2\" colCount=\"1\"><RowLabels><Label>2024|Rome</Label>"
      + "<Label>2025|O'Hare</Label></RowLabels><ColLabels><Label>86400000</Label></ColLabels></LocalGridData></Graph>";
    Map<String, String> types = new HashMap<String, String>();
    types.put("/D/R/DAY", "xsd:date");
    InteractiveGraphXMLWriterCallback cb = new InteractiveGraphXMLWriterCallback();
    // DAY is typed xsd:date, so its label is turned into a date value.
    cb.setXptChartContext(new ChartContext(xpt, graph, types));
    TimeZone old = TimeZone.getDefault();
    // Pins the default zone so the date formats as 1970-01-02 at UTC; finally restores it for
    // other tests.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    try
    {
      cb.setSeriesIndex(1);
      cb.setGroupIndex(0);
      // The group's field comes first, then the series fields in order, with the quote in O'Hare
      // escaped.
      assertEquals("xdo.app.viewer.GlobalFilter.addFilter({id: 'c1', filter:[{field: '/D/R/DAY', value: '1970-01-02T00:00:00.000+00:00'},"
        + "{field: '/D/R/YEAR', value: '2025'},{field: '/D/R/CITY', value: 'O\\'Hare'}]});", cb.getOnClickJavaScript());
    }
    finally
    {
      TimeZone.setDefault(old);
    }
    // a click on the legend only filters on the series
    cb.setSeriesIndex(0);
    // A negative group index leaves out the column field.
    cb.setGroupIndex(-3);
    assertEquals("xdo.app.viewer.GlobalFilter.addFilter({id: 'c1', filter:[{field: '/D/R/YEAR', value: '2024'},"
      + "{field: '/D/R/CITY', value: 'Rome'}]});", cb.getOnClickJavaScript());
    cb.setSeriesIndex(-1);
    assertNull(cb.getOnClickJavaScript());
  }
}
