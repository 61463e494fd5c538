/*
 * Checks the formula engine end to end: each test builds formula text with an ExpressionBuilder
 * set for English and UTC, wraps it in an ExpressionHandlerImpl, binds the four Orders columns as
 * ExpressionFields, and reads the result for one row (evaluateAt) or for a set of rows
 * (evaluateOver). Each result is compared with a value worked out by hand from the five orders.
 * Other tests drive the grid side through one-column grids bound to analytic functions, and cover
 * how ExpressionField fills and orders values, how labels resolve to paths, the printed self-tests
 * of two engine classes, and the exceptions a malformed formula raises at build time. The builder
 * and the Orders data are made afresh before each test, so a test that edits cells or swaps the
 * builder affects only itself.
 */
package oracle.xdo.template.online.dms.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import oracle.xdo.template.online.dms.formula.impl.ExpressionHandlerImpl;
import oracle.xdo.template.online.dms.formula.util.ExpressionParseException;
import oracle.xdo.template.online.dms.formula.util.InvalidOperandException;
import oracle.xdo.template.online.dms.formula.util.MessageUtil;
import oracle.xdo.template.online.dms.formula.util.UnmatchedPairException;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.junit.Before;
import org.junit.Test;

/**
 * Formulas built by ExpressionBuilder and evaluated by ExpressionHandlerImpl over a small
 * in-memory data set, as the data-model service does.
 */
public class FormulaEngineTest
{
  /**
   * Full paths of the four columns; a formula may name a column by its last step, as {AMOUNT}, or
   * by the whole path.
   */
  static final String REGION = "/ROWSET/ROW/REGION";
  static final String AMOUNT = "/ROWSET/ROW/AMOUNT";
  static final String QTY = "/ROWSET/ROW/QTY";
  static final String ODATE = "/ROWSET/ROW/ODATE";
  /**
   * The position of a column here becomes the field index of its bound ExpressionField, so it must
   * match the cell order in each Orders row: 0 region, 1 amount, 2 quantity, 3 date.
   */
  static final String[] COLUMNS = { REGION, AMOUNT, QTY, ODATE };
  /**
   * The order dates and the builder share UTC, so a date built at midnight prints as midnight with
   * a Z suffix.
   */
  static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  /** Five orders: region, amount, quantity, order date. */
  static class Orders implements ExpressionDataSet
  {
    /**
     * Cells by row, then column in COLUMNS order. The array is final but its cells are not, and
     * one test overwrites amounts. Row 3 has no date, which the blank-date cases rely on.
     */
    final Object[][] rows = {
      { "East", 100.0, 1L, date(2024, 1, 31) },
      { "East", 250.0, 2L, date(2024, 2, 29) },
      { "West", 80.0, 3L, date(2024, 3, 15) },
      { "West", 20.0, 4L, null },
      { "West", 50.0, 5L, date(2024, 12, 31) } };

    public int getRecordCount()
    {
      return rows.length;
    }

    /**
     * Looks the path up in fieldTypes for its xsd name, then maps that name to the engine's type
     * through ExpressionContext.DATAFIELD_TYPES.
     */
    public ExpressionContext.DATA_TYPE getDataFieldType(String path)
    {
      return ExpressionContext.DATAFIELD_TYPES.get(fieldTypes().get(path));
    }

    public Object getValue(int row, int col)
    {
      return rows[row][col];
    }

    /**
     * Only a null cell counts as blank.
     */
    public boolean isEmptyOrNull(int row, int col)
    {
      return rows[row][col] == null;
    }

    /**
     * Casts and unboxes, so it serves only cells holding a Double; a null cell throws
     * NullPointerException.
     */
    public double getDoubleValue(int row, int col)
    {
      return (Double)rows[row][col];
    }

    public int getIntValue(int row, int col)
    {
      // Goes through Number, so it reads the Long quantities as well as the Double amounts,
      // dropping the fraction of the latter.
      return ((Number)rows[row][col]).intValue();
    }

    /**
     * Only for Long cells, which here means the quantity column.
     */
    public long getLongValue(int row, int col)
    {
      return (Long)rows[row][col];
    }

    public String getString(int row, int col)
    {
      // String.valueOf turns a null cell into the text null.
      return String.valueOf(rows[row][col]);
    }

    public Date getDate(int row, int col)
    {
      return (Date)rows[row][col];
    }
  }

  /**
   * Midnight UTC of the given day. The month m is 1-based and becomes Calendar's 0-based month,
   * and clear() zeroes the time fields so the current time does not leak in; date(2024, 2, 29)
   * gives the leap day.
   */
  static Date date(int y, int m, int d)
  {
    Calendar cal = Calendar.getInstance(UTC);
    cal.clear();
    cal.set(y, m - 1, d);
    return cal.getTime();
  }

  /**
   * A new map on each call, keyed by full path, with the xsd type names that both the builder and
   * getDataFieldType read.
   */
  static Map<String, String> fieldTypes()
  {
    Map<String, String> types = new HashMap<String, String>();
    types.put(REGION, "xsd:string");
    types.put(AMOUNT, "xsd:double");
    types.put(QTY, "xsd:integer");
    types.put(ODATE, "xsd:date");
    return types;
  }

  ExpressionBuilder builder;
  Orders orders;

  @Before
  public void setUp()
  {
    // English names and UTC for every test unless a test replaces the builder; the new Orders
    // undoes any cell edits from an earlier test.
    builder = new ExpressionBuilder(fieldTypes(), Locale.ENGLISH, UTC);
    orders = new Orders();
  }

  /** Builds the formula and binds every column of the data set to it. */
  ExpressionHandler handler(String formula) throws FormulaException
  {
    // Builds with the current builder field, so a test that replaces the builder gets its locale
    // in later handlers. Each field's index is its position in COLUMNS, which is how it finds its
    // cells in Orders.
    ExpressionHandler h = new ExpressionHandlerImpl(builder.build(formula), builder);
    for (int i = 0; i < COLUMNS.length; i++)
    {
      ExpressionField fld = new ExpressionField(COLUMNS[i], orders);
      fld.setFieldIndex(i);
      h.bindDataField(fld);
    }
    return h;
  }

  String at(String formula, int row) throws FormulaException
  {
    // A fresh handler on each call; the result is the text form of the value, such as 101.5 or
    // true.
    return handler(formula).evaluateAt(row);
  }

  @Test
  public void arithmeticFollowsPrecedence() throws Exception
  {
    // 100 + 1 * 2^2 - 10 / 4 (short names resolve to the one path ending with them)
    assertEquals("101.5", at("{AMOUNT} + {QTY} * 2 ^ 2 - 10 / 4", 0));
    // Row 1: (250 + 2) * 2 = 504, the full path naming the same column as {QTY}.
    assertEquals("504.0", at("({AMOUNT} + {/ROWSET/ROW/QTY}) * 2", 1));
    // Row 2: -3 * 2 - 71 = -77.
    assertEquals("-77.0", at("-{QTY} * 2 - 71", 2));
    // MOD(-7, 5) must give 3, taking the divisor's sign, and ROUND(0.6) gives 1, so the sum is
    // 4.0.
    assertEquals("4.0", at("MOD(-7, 5) + ROUND(0.6)", 0));
    // 2.345 to two places is expected as 2.35, with the half rounded up.
    assertEquals("2.35", at("ROUND(2.345, 2)", 0));
  }

  @Test
  public void aNegatedFieldIsDividedByAsAWhole() throws Exception
  {
    // Row 0: 1000 / -(100) = -10; read as (1000 / -1) * 100 it would be -100000.
    assertEquals("-10.0", at("1000 / -{AMOUNT}", 0));
    // Row 1: 2 ^ -(2) = 0.25.
    assertEquals("0.25", at("2 ^ -{QTY}", 1));
  }

  @Test
  public void aWholeNumberBeyondTheIntRangeIsAConstant() throws Exception
  {
    // Row 0: 1 + 10000000000. The sum is a double, so it prints in exponent form.
    assertEquals("1.0000000001E10", at("{QTY} + 10000000000", 0));
  }

  @Test
  public void textFunctions() throws Exception
  {
    // Row 0: LEFT gives Ea, UPPER makes it EA, and & joins the three parts.
    assertEquals("EA-East", at("UPPER(LEFT({REGION}, 2)) & \"-\" & {REGION}", 0));
    // Row 2: CONCAT joins three arguments here, turning the quantity 3 into text; single and
    // double quotes both delimit text.
    assertEquals("West: 3", at("CONCAT({REGION}, ': ', {QTY})", 2));
    // TRIM drops the blanks on both sides, leaving the four letters of West.
    assertEquals("4", at("LENGTH(TRIM('  West '))", 2));
    // Row 3: SUBSTR from position 1 keeps the whole of West, so positions start at 1, and REPLACE
    // then turns the e into x.
    assertEquals("Wxst", at("REPLACE(SUBSTR({REGION}, 1), 'e', 'x')", 3));
    // Row 1: East contains as and starts with E; && is the symbol form of AND.
    assertEquals("true", at("CONTAINS({REGION}, 'as') && BEGINS({REGION}, 'E')", 1));
  }

  @Test
  public void substituteOfInstanceZeroLeavesTheText() throws Exception
  {
    // Row 0: with instance 0, no a is replaced.
    assertEquals("East", at("SUBSTITUTE({REGION}, 'a', 'x', 0)", 0));
  }

  @Test
  public void dateFunctions() throws Exception
  {
    // Row 0: one day after the last day of January is the first of February.
    assertEquals("February", at("MONTHNAME(DATEADD({ODATE}, 1))", 0));
    // Adding a month to the last day of January in a leap year lands on day 29 of February.
    assertEquals("29", at("DAYOFMONTH(MONTHADD({ODATE}, 1))", 0));
    // The later date comes first, and the count is 30 days from the first of January.
    assertEquals("30", at("DAYS({ODATE}, DATEVALUE(\"2024-01-01\"))", 0));
    // Row 4 is the last day of the year, so one day more rolls the year over.
    assertEquals("2025", at("YEAR(DATEADD({ODATE}, 1))", 4));
    // Row 2: DATE rebuilds the same day from its year, its month and 15; a date result prints in
    // ISO form at midnight UTC.
    assertEquals("2024-03-15T00:00:00Z", at("DATE(YEAR({ODATE}), MONTH({ODATE}), 15)", 2));
    // a blank date stays blank
    assertEquals("", at("DATEADD({ODATE}, 1)", 3));
    // names of dates join as text
    assertEquals("Wednesday, January", at("DAYNAME({ODATE}) & ', ' & MONTHNAME({ODATE})", 0));
  }

  @Test
  public void aBlankFirstRowDoesNotMakeLaterDatesCompareAsText() throws Exception
  {
    // Row 3, with its blank date, is evaluated first on this handler and the comparison of blanks
    // gives false; row 0 must then still compare as dates, one day later than itself.
    ExpressionHandler h = handler("DATEADD({ODATE}, 1) > DATEADD({ODATE}, 0)");
    assertEquals("false", h.evaluateAt(3));
    assertEquals("true", h.evaluateAt(0));
  }

  @Test
  public void dayNamesFollowTheLocaleOfEachFormula() throws Exception
  {
    // German and the JVM default locale. The expected name comes from the JDK's own symbols, so
    // the test holds whatever the default is.
    for (Locale locale : new Locale[] { Locale.GERMAN, Locale.getDefault() })
    {
      // Replacing the builder field makes at() build with this locale.
      builder = new ExpressionBuilder(fieldTypes(), locale, UTC);
      // Row 0's date is a Wednesday.
      assertEquals(new DateFormatSymbols(locale).getWeekdays()[Calendar.WEDNESDAY], at("DAYNAME({ODATE})", 0));
    }
  }

  @Test
  public void logicalFunctions() throws Exception
  {
    String ifFormula = "IF({AMOUNT} > 90 AND {REGION} = \"East\", \"big\", \"small\")";
    // Row 1: 250 is above 90, and the region is East.
    assertEquals("big", at(ifFormula, 1));
    // Row 2: 80 is not above 90.
    assertEquals("small", at(ifFormula, 2));
    // The first WHEN that holds wins, so quantities 1, 3 and 5 fall to one, few and many.
    String caseFormula = "CASE WHEN {QTY} < 2 THEN 'one' WHEN {QTY} < 4 THEN 'few' ELSE 'many' END";
    assertEquals("one", at(caseFormula, 0));
    assertEquals("few", at(caseFormula, 2));
    assertEquals("many", at(caseFormula, 4));
    // The simple form compares the value with each WHEN; row 3 is West, so the ELSE applies.
    assertEquals("Westwards", at("CASE {REGION} WHEN 'East' THEN 'Eastwards' ELSE 'Westwards' END", 3));
    // Row 3: quantity 4 is in the list, which makes the whole OR true.
    assertEquals("true", at("{QTY} IN (2, 4) || NOT({AMOUNT} >= 50)", 3));
    // A list may mix text and numbers; West matches neither.
    assertEquals("false", at("{REGION} IN ('East', 10)", 2));
    // Row 0 has a date and is East, so both sides are false.
    assertEquals("false", at("ISBLANK({ODATE}) OR {REGION} <> 'East'", 0));
    assertEquals("true", at("ISBLANK({ODATE})", 3));
  }

  @Test
  public void aggregatesOverGroups() throws Exception
  {
    // Row numbers of each region in Orders.
    List<Integer> east = Arrays.asList(0, 1);
    List<Integer> west = Arrays.asList(2, 3, 4);
    // One handler is reused over several row sets; evaluateOver returns a Number, not text.
    ExpressionHandler sum = handler("SUM({AMOUNT})");
    // 100 + 250.
    assertEquals(350.0, ((Number)sum.evaluateOver(east)).doubleValue(), 0);
    // 80 + 20 + 50.
    assertEquals(150.0, ((Number)sum.evaluateOver(west)).doubleValue(), 0);
    // A null row list means every row: 350 + 150.
    assertEquals(500.0, ((Number)sum.evaluateOver(null)).doubleValue(), 0);
    // 150 over the three West rows.
    assertEquals(50.0, ((Number)handler("SUM({AMOUNT}) / COUNT({REGION})").evaluateOver(west)).doubleValue(), 0);
    // COUNT skips the blank date of row 3, so two of the three West rows count.
    assertEquals(2, ((Number)handler("COUNT({ODATE})").evaluateOver(west)).intValue());
    // East and West.
    assertEquals(2, ((Number)handler("COUNTD({REGION})").evaluateOver(null)).intValue());
    // East products are 100 * 1 and 250 * 2; the smaller is 100.
    assertEquals(100.0, ((Number)handler("MIN({AMOUNT} * {QTY})").evaluateOver(east)).doubleValue(), 0);
    // West products are 240, 80 and 250.
    assertEquals(250.0, ((Number)handler("MAX({AMOUNT} * {QTY})").evaluateOver(west)).doubleValue(), 0);
    // a row's share of the whole data set: the sum is computed over all rows, not the bound row
    assertEquals("0.5", handler("{AMOUNT} / SUM({AMOUNT})").evaluateAt(1));
  }

  @Test
  public void layoutFormulaRoundTrip() throws Exception
  {
    // written as the layout's formula XML and read back as a layout formula
    String formula = "IF({AMOUNT} >= 100 AND NOT(ISBLANK({ODATE})), ROUND({AMOUNT} * 1.1, 1), 0) - {QTY}";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // toXptFormula writes XML whose root keeps the source text in expressionText.
    handler(formula).toXptFormula(out);
    XMLElement root = (XMLElement)DMSXmlUtil.parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
    assertEquals(formula, root.getAttribute("expressionText"));
    // A handler built from XML must be bound like one built from text before it can evaluate.
    ExpressionHandler h = new ExpressionHandlerImpl(root, builder);
    for (int i = 0; i < COLUMNS.length; i++)
    {
      ExpressionField fld = new ExpressionField(COLUMNS[i], orders);
      fld.setFieldIndex(i);
      h.bindDataField(fld);
    }
    // Row 0: 100 >= 100 and the date is present, so ROUND(110, 1) minus quantity 1.
    assertEquals("109.0", h.evaluateAt(0));
    // Row 2: 80 fails the test, so 0 - 3.
    assertEquals("-3.0", h.evaluateAt(2));
    // Row 1 is checked against the text-built handler rather than against a fixed number.
    assertEquals(handler(formula).evaluateAt(1), h.evaluateAt(1));
  }

  @Test
  public void rankOverDataGrid() throws Exception
  {
    // a one-column grid, sorted descending, as a pivot query hands it to the analytic functions
    BaseDataGrid grid = oneColumnGrid(9.0, 9.0, 7.0, 3.0);
    // The table grid wraps the value grid, and the results are read back from the wrapped grid.
    BaseDataGrid table = BaseDataGrid.createTableDataGrid(grid);
    ExpressionHandler rank = new ExpressionHandlerImpl(builder.build("RANK({AMOUNT})"), builder);
    // Slot 0 of the table grid; the read-back below uses the same slot as its third index.
    rank.bindDataGrid(table, 0);
    // Evaluated for its effect on the grid; the return value is not checked.
    rank.evaluateOver(null);
    List<Object> ranks = new ArrayList<Object>();
    for (int i = 0; i < 4; i++)
      ranks.add(((Number)grid.getValue(i, 0, 0)).intValue());
    // Tied values share a rank, and the next rank skips past them: 9, 9, 7, 3 give 1, 1, 3, 4.
    assertEquals(Arrays.asList(1, 1, 3, 4), ranks);
  }

  @Test
  public void aListGridAnswersItsOwnCountsAndAccessors() throws Exception
  {
    // the list-backed grid as it is, wrapped without a grid of its own
    BaseDataGrid grid = new BaseDataGrid.DataGridImpl(new ArrayList<Double>(Arrays.asList(9.0, 7.0, 3.0)));
    BaseDataGrid table = BaseDataGrid.createTableDataGrid(grid);
    // For three values the list grid reports three rows and calls itself sorted, and its table
    // grid reports two datum slots and three accessors.
    assertEquals(3, grid.getRowCount());
    assertEquals(2, table.getDatumCount());
    assertEquals(3, table.getDatumAccessors().size());
    assertTrue(grid.hasDataSort());
  }

  @Test
  public void aRecordThatFailsInFillValuesKeepsTheLaterRowsInPlace() throws Exception
  {
    // ten times the row number, failing on row 1
    ExpressionHandler tenfold = (ExpressionHandler)Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { ExpressionHandler.class }, (proxy, method, args) -> {
        // Every call on the proxy lands here and reads its first argument as a row index; row 1
        // throws, and any other row gives ten times its number.
        if ((Integer)args[0] == 1)
          throw new FormulaException("row 1");
        return 10L * (Integer)args[0];
      });
    // A LONG field; its values come from the proxy passed to fillValues.
    ExpressionField fld = new ExpressionField("{QTY} * 10", orders, ExpressionContext.DATA_TYPE.LONG);
    fld.setFieldIndex(2);
    fld.fillValues(tenfold);
    // Row 2 keeps 20 though row 1 failed before it, so the failure does not shift later rows.
    assertEquals(20L, fld.getValue(2));
    // In ascending order the failed row is blank and sorts last, after 0, 20, 30 and 40.
    assertEquals(Arrays.asList(0L, 20L, 30L, 40L, null), fld.getListOfValues(null, "ascending"));
  }

  @Test
  public void compareRecordsPutsTextAndNumbersInAscendingOrder() throws Exception
  {
    // region keeps its default field index; rows 0 and 2 hold East and West.
    ExpressionField region = new ExpressionField(REGION, orders);
    ExpressionField amount = new ExpressionField(AMOUNT, orders);
    // Amounts are column 1; row 2 holds 80 and row 0 holds 100.
    amount.setFieldIndex(1);
    // East before West, as 80 before 100
    assertTrue(region.compareRecords(0, 2) < 0);
    assertTrue(amount.compareRecords(2, 0) < 0);
    // a blank amount comes before a negative one
    orders.rows[3][1] = null;
    orders.rows[4][1] = -5.0;
    assertTrue(amount.compareRecords(3, 4) < 0);
    // descending reverses the values; a blank goes first when asked, whatever the direction
    ExpressionField qty = new ExpressionField(QTY, orders);
    qty.setFieldIndex(2);
    qty.setDescendingOrder();
    // Descending: quantity 1 now sorts after 2.
    assertTrue(qty.compareRecords(0, 1) > 0);
    // Row 1 gets a blank value, and every other row gets 1.
    qty.fillValues((ExpressionHandler)Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { ExpressionHandler.class }, (proxy, method, args) -> (Integer)args[0] == 1 ? null : 1L));
    qty.setNullsOrderFirst(true);
    // With nulls first, blank row 1 comes before row 0 in descending order too.
    assertTrue(qty.compareRecords(1, 0) < 0);
  }

  @Test
  public void labelsWithAnEscapedDotResolveAndNestedPathsKeepTheirTypes() throws Exception
  {
    // Labels name the elements: the outer AMT has the label Amt. and the type double, while the
    // AMT under SUB/ROW is an integer.
    String xml = "<output><element name='ROW' label='Row'>"
      + "<element name='AMT' label='Amt.' dataType='xsd:double'/><element name='SUB' label='Sub'>"
      + "<element name='ROW' label='Row'><element name='AMT' label='Amount' dataType='xsd:integer'/>"
      + "</element></element></element></output>";
    PathResolver paths = new PathResolver(DMSXmlUtil.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
    // The backslash escapes the dot, so the label Amt. matches as written.
    assertEquals("/ROW/AMT", paths.resolve("{Amt\\.}"));
    assertEquals("xsd:double", paths.getFieldXsdTypes().get("/ROW/AMT"));
    // The nested AMT keeps its own type, not the outer one's.
    assertEquals("xsd:integer", paths.getFieldXsdTypes().get("/ROW/SUB/ROW/AMT"));
  }

  @Test
  public void aSecondMovingSumOnTheSameGridKeepsItsWindow() throws Exception
  {
    BaseDataGrid grid = oneColumnGrid(1.0, 2.0, 3.0, 4.0);
    // both measures bound to one table grid, as a pivot query binds its datum expressions
    BaseDataGrid table = BaseDataGrid.createTableDataGrid(grid);
    // Two moving sums are bound to slots 0 and 1 of the same table grid; the second must not reuse
    // the window left by the first.
    for (int k = 0; k < 2; k++)
    {
      ExpressionHandler msum = new ExpressionHandlerImpl(builder.build("MSUM({AMOUNT}, 2)"), builder);
      msum.bindDataGrid(table, k);
      msum.evaluateOver(null);
    }
    List<Object> sums = new ArrayList<Object>();
    for (int i = 0; i < 4; i++)
      sums.add(((Number)grid.getValue(i, 0, 1)).doubleValue());
    // Windows of two: 1, then 1+2, 2+3 and 3+4.
    assertEquals(Arrays.asList(1.0, 3.0, 5.0, 7.0), sums);
  }

  @Test
  public void selfTestsPrintTilesBucketsAndGermanNames() throws Exception
  {
    // System.out is swapped for a UTF-8 buffer with autoflush and restored in finally, so a
    // failing main still leaves it as it was.
    java.io.PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new java.io.PrintStream(buf, true, "UTF-8"));
    try
    {
      // Both main methods print their self-test results, in this order.
      oracle.xdo.template.online.dms.formula.impl.TableDataGridImpl.main(new String[0]);
      oracle.xdo.template.online.dms.formula.function.DateFunction.main(new String[0]);
    }
    finally
    {
      System.setOut(old);
    }
    // Carriage returns are dropped so the checks hold with either line ending.
    String out = new String(buf.toByteArray(), "UTF-8").replace("\r", "");
    // two tiles of 3 and 2 values, largest first; the sort sequence by priority
    assertTrue(out, out.startsWith("[\nCap: 3, min: 0.0, max: 0.0\n[\n[93.0, 1], \n[91.0, 1], \n[83.0, 1]], "
      + "\nCap: 2, min: 0.0, max: 0.0\n[\n[83.0, 2], \n[75.0, 2]]]\n"));
    // Each check passes the whole output as its message, so a failure shows what was printed.
    assertTrue(out, out.contains("]]]\n3\n0\n2\n"));
    // width buckets from 500 to 2000 in three steps, with the values below and above in buckets of their own
    assertTrue(out, out.contains("max: 499.9999999\n[\n[480.0, 1]], "));
    assertTrue(out, out.contains("\n[1000.0, 3], \n[1150.0, 3], \n[1200.0, 3]], "));
    assertTrue(out, out.contains("\n[2000.0, 5]]]\n"));
    // German day and month names beside their short forms.
    assertTrue(out, out.contains("Mittwoch   Mi.\n") && out.contains("März   März\n"));
    assertTrue(out, out.contains("\n3 weeks later: Sat Jan 18 "));
  }

  @Test
  public void malformedFormulaReportsUnmatchedPair() throws Exception
  {
    String formula = "({AMOUNT} + 2";
    try
    {
      // Building alone must throw; fail() marks the case where it does not.
      builder.build(formula);
      fail();
    }
    catch (UnmatchedPairException e)
    {
      // The expected text comes from the same message key and arguments: the opening token, the
      // formula and the closing token.
      assertEquals(MessageUtil.format("UNMATCHED_PAIR", "(", formula, ")"), e.getMessage());
      // The English message names the bracket left open.
      assertTrue(e.getMessage().contains("Unmatched '('"));
    }
    // CASE without END counts as an unmatched pair too.
    formula = "CASE WHEN {QTY} > 1 THEN 1 ELSE 0";
    try
    {
      builder.build(formula);
      fail();
    }
    catch (UnmatchedPairException e)
    {
      assertEquals(MessageUtil.format("UNMATCHED_PAIR", "CASE", formula, "END"), e.getMessage());
    }
  }

  @Test
  public void unknownFunctionReportsIllegalKeyword() throws Exception
  {
    String formula = "1 + FOO({AMOUNT})";
    try
    {
      builder.build(formula);
      fail();
    }
    catch (ExpressionParseException e)
    {
      assertEquals(MessageUtil.format("PARSE_ERROR", "FOO", formula), e.getMessage());
      assertTrue(e.getMessage().contains("Illegal keyword 'FOO'"));
      // Zero-based offset of FOO in the text: 1, space, +, space, then F at 4.
      assertEquals(4, e.getPostion());
    }
  }

  @Test
  public void wrongOperandTypeAndArgumentCountAreRejected() throws Exception
  {
    try
    {
      // Text times a number is refused at build time, before any data is bound.
      builder.build("{REGION} * 2");
      fail();
    }
    catch (InvalidOperandException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("Operator '*'"));
    }
    try
    {
      // LEFT with only its text argument.
      builder.build("LEFT({REGION})");
      fail();
    }
    catch (IllegalArgumentException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("Function 'LEFT'"));
    }
  }

  /** A one-column grid of the values, with two datum slots, as a pivot query hands it to the functions. */
  private static BaseDataGrid oneColumnGrid(Double... values)
  {
    // A list grid whose overrides give it two datum slots, so two handlers can bind slots 0 and 1.
    return new BaseDataGrid.DataGridImpl(new ArrayList<Double>(Arrays.asList(values)))
    {
      public int getDatumCount()
      {
        return 2;
      }

      public List<DataGrid.Accessor> getDatumAccessors()
      {
        // The inherited accessor list, returned as it is.
        return mDatumAccessors;
      }
    };
  }
}
