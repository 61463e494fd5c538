package oracle.xdo.common.xml.table.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import oracle.xdo.XDOException;
import oracle.xdo.common.xml.table.XTColumn;
import oracle.xdo.common.xml.table.XTConstants.Aggregation;
import oracle.xdo.common.xml.table.XTConstants.DTYPE;
import oracle.xdo.common.xml.table.XTSortField;

import org.junit.Test;

public class XTViewImplTest
{
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  private static XTObjectImpl sales(Properties props)
  {
    // Values are given as strings and converted to the declared column types.
    return new XTObjectImpl(props, Locale.US, UTC,
        new String[] {"region", "product", "qty", "price"},
        new DTYPE[] {DTYPE.STRING, DTYPE.STRING, DTYPE.INT, DTYPE.BIGDECIMAL},
        new Object[][] {
          {"EU", "bolt", "10", "0.10"},
          {"US", "nut", "5", "0.05"},
          {"EU", "gear", "2", "12.50"},
          {"EU", "axle", "7", "3.00"},
          {"US", "gear", "1", "12.50"}});
  }

  private static String[] column(XTViewImpl view, String name)
  {
    XTColumn col = view.getColumnManager().getColumnInfo(name);
    String[] out = new String[view.getLength()];
    for (int row = 0; row < out.length; row++)
      out[row] = (String) view.getValue(col, row, DTYPE.STRING);
    return out;
  }

  @Test
  public void filteredSortedViewWithComputedColumnsAndAggregates() throws XDOException
  {
    XTViewImpl view = new XTViewImpl(sales(null), Locale.US, UTC);
    // Leaves bolt, gear and axle.
    view.filterBy("region = 'EU'");
    // false sorts descending: qty 10, 7, 2.
    view.sortBy(new XTSortField[] {new XTSortItemImpl("qty", false, null)});
    assertArrayEquals(new String[] {"bolt", "axle", "gear"}, column(view, "product"));

    // qty * price per row: 10 × 0.10 = 1.00, 7 × 3.00 = 21.00, 2 × 12.50 = 25.00.
    view.createFormulaColumn("amount", "qty * price", DTYPE.BIGDECIMAL);
    view.createRunningTotalColumn("total", "amount", DTYPE.BIGDECIMAL);
    // Read as strings, the values drop their trailing zeros, while SUM below keeps the scale as
    // 47.00.
    assertArrayEquals(new String[] {"1", "21", "25"}, column(view, "amount"));
    // The running total follows view order: 1, 1 + 21 = 22, 22 + 25 = 47.
    assertArrayEquals(new String[] {"1", "22", "47"}, column(view, "total"));

    assertEquals(new BigDecimal("47.00"), view.calculateAggregation("amount", Aggregation.SUM, DTYPE.BIGDECIMAL));
    // (10 + 7 + 2) / 3 = 6.33, returned as a LONG 6.
    assertEquals(Long.valueOf(6), view.calculateAggregation("qty", Aggregation.AVG, DTYPE.LONG));
    assertEquals(Double.valueOf(25), view.calculateAggregation("amount", Aggregation.MAX, DTYPE.DOUBLE));
    // IF gives NULL for qty 5 or less, and COUNT skips nulls, so only 10 and 7 count.
    assertEquals(Integer.valueOf(2), view.calculateAggregation("IF(qty > 5, qty, NULL)", Aggregation.COUNT, DTYPE.INT));
    // Row 1 of the sorted view is axle; & joins text and numbers.
    assertEquals("axle x7", view.calculateAsString(1, "product & ' x' & qty"));
  }

  private static XTObjectImpl names(Properties props)
  {
    return new XTObjectImpl(props, Locale.US, UTC, new String[] {"name", "n"},
        new DTYPE[] {DTYPE.STRING, DTYPE.INT},
        new Object[][] {{"b", "1"}, {"B", "2"}, {"a", "3"}, {null, "4"}});
  }

  @Test
  public void sortByFormulaAndByLanguage() throws XDOException
  {
    XTViewImpl view = new XTViewImpl(names(null), Locale.US, UTC);
    view.sortBy(new XTSortField[] {new XTSortItemImpl("name", true, null)});
    // The default string order puts null first and upper case before lower case.
    assertArrayEquals(new String[] {null, "B", "a", "b"}, column(view, "name"));

    Properties props = new Properties();
    // Language order puts a before b and b before B.
    props.setProperty("xdoxt-str-sort-opts", "language");
    XTObjectImpl table = names(props);
    // The option is read from the table's properties, not the view's.
    view = new XTViewImpl(table, Locale.US, UTC);
    view.sortBy(new XTSortField[] {new XTSortItemImpl("name", true, null)});
    assertArrayEquals(new String[] {null, "a", "b", "B"}, column(view, "name"));

    view = new XTViewImpl(table, Locale.US, UTC);
    // MOD(n, 2) puts even n first, then n descending within each: 4, 2, then 3, 1.
    view.sortBy(new XTSortField[] {new XTSortItemImpl("MOD(n, 2)", true, DTYPE.INT), new XTSortItemImpl("n", false, null)});
    assertArrayEquals(new String[] {"4", "2", "3", "1"}, column(view, "n"));
  }

  @Test
  public void viewOfAViewMapsRowsThroughItsParent() throws XDOException
  {
    XTViewImpl eu = new XTViewImpl(sales(null), Locale.US, UTC);
    eu.filterBy("region = 'EU'");
    // A view can be built on a view; its rows map through the parent's filter.
    XTViewImpl cheap = new XTViewImpl(eu, Locale.US, UTC);
    // Drops gear at 12.50, keeping bolt and axle.
    cheap.filterBy("price < 5");
    cheap.sortBy(new XTSortField[] {new XTSortItemImpl("product", true, null)});
    assertArrayEquals(new String[] {"axle", "bolt"}, column(cheap, "product"));
  }

  @Test
  public void faultsAreReported() throws XDOException
  {
    XTViewImpl view = new XTViewImpl(sales(null), Locale.US, UTC);
    // An unknown column fails when the column is created, as a parse failure.
    expectFault(view, "qty * weight", DTYPE.DOUBLE);   // no such column
    expectFault(view, "qty *", DTYPE.DOUBLE);          // parse error
    view.createFormulaColumn("x", "qty", DTYPE.INT);
    try
    {
      // price is already a column of the table.
      view.createFormulaColumn("price", "qty", DTYPE.INT);
      fail("name conflict");
    }
    catch (XDOException e)
    {
      assertTrue(e.getMessage().contains("name conflic"));
    }
    try
    {
      // A running total of INT is refused; BIGDECIMAL is accepted above.
      view.createRunningTotalColumn("t", "qty", DTYPE.INT);
      fail("running total of INT");
    }
    catch (XDOException e)
    {
      assertTrue(e.getMessage().startsWith("Invalid running total type"));
    }
    // A null expression with COUNT counts every row of the view: 5.
    assertEquals(Long.valueOf(5), view.calculateAggregation(null, Aggregation.COUNT, DTYPE.LONG));
    // Row 0 has qty 10, so the division by zero gives null instead of an exception.
    assertNull(view.calculate(0, "price / (qty - 10)", DTYPE.DOUBLE));
  }

  private static void expectFault(XTViewImpl view, String formula, DTYPE type)
  {
    try
    {
      // The formula length keeps the names of the two calls apart: c12 and c5.
      view.createFormulaColumn("c" + formula.length(), formula, type);
      fail(formula);
    }
    catch (XDOException e)
    {
      assertTrue(e.getMessage().startsWith("Failed to parse formula"));
    }
  }
}
