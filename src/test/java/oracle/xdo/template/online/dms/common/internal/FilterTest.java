/*
 * Builds a filter from XML that keeps rows whose 1-based position is at most 2 and applies it to
 * the four rows of one field. The result is the list of zero-based indices of the rows that pass.
 */
package oracle.xdo.template.online.dms.common.internal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.formula.DataField;
import oracle.xdo.template.online.dms.formula.impl.DataFieldImpl;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;

import org.junit.Test;

/**
 * Field filters of a template item on the rows of data fields.
 */
public class FilterTest
{
  @Test
  public void positionalFilterKeepsTheRowsAtThosePositions()
  {
    BusinessContext bc = new BusinessContext(new HashMap<String, String>(), Locale.US, TimeZone.getTimeZone("UTC"));
    Map<String, DataField> rows = new HashMap<String, DataField>();
    // The four values a to d make four rows, and the filter call below is given the same row
    // count, 4.
    rows.put("/R/NAME", new DataFieldImpl("/R/NAME", "a", "b", "c", "d"));
    String xml = "<filters><filter field='/R/position()' operator='less_or_equal'><value>2</value></filter></filters>";
    // less_or_equal 2 on /R/position() keeps positions 1 and 2, which come back as indices 0 and
    // 1.
    DMSFilter filter = new DMSFilter(DMSXmlUtil.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                                       .getDocumentElement(), bc);
    // the rows at positions 1 and 2 pass
    assertEquals(Arrays.asList(0, 1), filter.filter(null, 4, rows));
  }
}
