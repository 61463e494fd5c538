/*
 * Runs formulas through DMSDataUtil.createExpressionHandler against Rows, a column-oriented
 * in-memory ExpressionDataSet. Each variable the handler reports is bound to an ExpressionField of
 * those rows before evaluation. The sales, day and businessView fixtures supply four typed rows,
 * UTC midnight dates and field labels; handler and bind combine creation with binding. Tests cover
 * per-row values, aggregates over all or chosen rows, filters, running and moving sums, tiles and
 * ranks, record comparison and rejection of bad formulas. Expected values are worked from the four
 * sales rows.
 */
package oracle.xdo.template.mobile.dms.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import oracle.xdo.template.mobile.dms.formula.ExpressionContext.DATA_TYPE;
import oracle.xdo.template.mobile.dms.formula.impl.AnalyticFunctionExpression;
import oracle.xdo.template.mobile.dms.formula.impl.ExpressionHandlerImpl;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xdo.template.mobile.dms.util.DMSDataUtil;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Formulas over a small in-memory data set, through DMSDataUtil.createExpressionHandler.
 */
public class FormulaEngineTest
{
  /**
   * Every handler and date fixture uses this zone, so day boundaries do not depend on the machine.
   */
  static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  /** Rows of a few typed columns. */
  static class Rows implements ExpressionDataSet
  {
    /**
     * A name's position in this list is its column index into mColumns.
     */
    final List<String> mNames = new ArrayList<String>();
    /**
     * Only declared columns get a type, so columns added by addFormulaColumn have no entry.
     */
    final Map<String, DATA_TYPE> mTypes = new HashMap<String, DATA_TYPE>();
    final List<Object[]> mColumns = new ArrayList<Object[]>();

    Rows column(String name, DATA_TYPE type, Object... values)
    {
      mNames.add(name);
      mTypes.put(name, type);
      mColumns.add(values);
      return this;
    }

    /**
     * The row count is the first column's length, so at least one column must exist. A column with
     * no values gives zero rows.
     */
    public int getRecordCount() { return mColumns.get(0).length; }
    public DATA_TYPE getDataFieldType(String fieldName) { return mTypes.get(fieldName); }
    public Object getValue(int row, int col) { return mColumns.get(col)[row]; }
    /**
     * An index past the last column reports not blank instead of throwing.
     */
    public boolean isEmptyOrNull(int row, int col) { return col < mColumns.size() && mColumns.get(col)[row] == null; }
    public double getDoubleValue(int row, int col) { return ((Number) getValue(row, col)).doubleValue(); }
    public int getIntValue(int row, int col) { return ((Number) getValue(row, col)).intValue(); }
    public long getLongValue(int row, int col) { return ((Number) getValue(row, col)).longValue(); }
    public String getString(int row, int col) { Object v = getValue(row, col); return v == null ? null : v.toString(); }
    public Date getDate(int row, int col) { return (Date) getValue(row, col); }
    /**
     * Evaluates the DataField for every row at once and appends the values as a new column. The
     * returned index matches the name just added to mNames.
     */
    public int addFormulaColumn(String name, DataField df)
    {
      mNames.add(name);
      Object[] vals = new Object[getRecordCount()];
      for (int i = 0; i < vals.length; i++)
        vals[i] = df.getValue(i);
      mColumns.add(vals);
      return mColumns.size() - 1;
    }

    ExpressionField field(String name)
    {
      ExpressionField ef = new ExpressionField(name, this);
      // indexOf gives -1 for a name that is not a column.
      ef.setFieldIndex(mNames.indexOf(name));
      return ef;
    }

    Map<String, String> xsdTypes()
    {
      Map<String, String> m = new LinkedHashMap<String, String>();
      // Anything not TEXT, DATE or LONG maps to xsd:double, including DOUBLE, INTEGER and untyped
      // columns. The LinkedHashMap keeps column order.
      for (String n : mNames)
        m.put(n, mTypes.get(n) == DATA_TYPE.TEXT ? "xsd:string" : mTypes.get(n) == DATA_TYPE.DATE ? "xsd:date"
                 : mTypes.get(n) == DATA_TYPE.LONG ? "xsd:long" : "xsd:double");
      return m;
    }
  }

  static Date day(int y, int m, int d)
  {
    java.util.Calendar c = java.util.Calendar.getInstance(UTC);
    // clear zeroes the time fields so each date is midnight UTC. The month is reduced by one
    // because Calendar months start at 0.
    c.clear();
    c.set(y, m - 1, d);
    return c.getTime();
  }

  static Rows sales()
  {
    // Amounts total 100. 2024 is a leap year, so 29 February is valid, and the four days fall on
    // both sides of 1 March.
    return new Rows()
      .column("/S/REGION", DATA_TYPE.TEXT, "East", "West", "East", "North")
      .column("/S/AMOUNT", DATA_TYPE.DOUBLE, 10.0, 40.0, 30.0, 20.0)
      .column("/S/QTY", DATA_TYPE.LONG, 1L, 4L, 3L, 2L)
      .column("/S/DAY", DATA_TYPE.DATE, day(2024, 1, 31), day(2024, 2, 29), day(2024, 3, 1), day(2024, 12, 25));
  }

  /** A handler for a formula over the rows' fields, bound to the rows. */
  static ExpressionHandler handler(Rows rows, String formula) throws FormulaException
  {
    return bind(rows, DMSDataUtil.createExpressionHandler(formula, rows.xsdTypes(), Locale.US, UTC));
  }

  static ExpressionHandler bind(Rows rows, ExpressionHandler eh) throws FormulaException
  {
    // Binding must happen before any evaluation.
    for (String v : eh.getUsedVariables())
      eh.bindDataField(rows.field(v));
    return eh;
  }

  /** The business view of the sales rows: a group S labelled Sales holding labelled fields. */
  static Document businessView() throws Exception
  {
    String xml = "<output><element name='S' label='Sales'>"
      + "<element name='REGION' label='Region' dataType='xsd:string'/>"
      + "<element name='AMOUNT' label='Amount' dataType='xsd:double'/>"
      + "<element name='QTY' label='Quantity' dataType='xsd:long'/>"
      + "<element name='DAY' label='Day' dataType='xsd:date'/></element></output>";
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  /**
   * Evaluates rows 0 to rows-1 in turn, and the count may be below the data set's size.
   */
  static List<String> column(ExpressionHandler eh, int rows) throws FormulaException
  {
    List<String> out = new ArrayList<String>();
    for (int i = 0; i < rows; i++)
      out.add(eh.evaluateAt(i));
    return out;
  }

  @Test
  public void evaluatesFormulasPerRowAndOverGroups() throws Exception
  {
    Rows rows = sales();
    // The per-row products 10*1, 40*4, 30*3 and 20*2 give 10, 160, 90 and 40, with the braced and
    // bare forms naming the same field.
    assertEquals(Arrays.asList("10.0", "160.0", "90.0", "40.0"),
                 column(handler(rows, "{/S/AMOUNT} * /S/QTY"), 4));
    // In row 0, UPPER('East') gives EAST and RIGHT('East', 2) gives st, joined by a dash.
    assertEquals(Arrays.asList("EAST-st", "WEST-st"),
                 column(handler(rows, "UPPER(/S/REGION) & \"-\" & RIGHT(/S/REGION, 2)"), 2));
    assertEquals(Arrays.asList("true", "false", "true", "false"),
                 column(handler(rows, "/S/REGION = 'East' AND /S/AMOUNT >= 10"), 4));
    // share of the total per row, and an aggregate over a group of rows
    assertEquals("0.1", handler(rows, "/S/AMOUNT / SUM(/S/AMOUNT)").evaluateAt(0));
    // an aggregate of an expression scans all rows, and the row's own value stays bound
    assertEquals("0.4", handler(rows, "/S/AMOUNT / SUM(/S/AMOUNT * 1)").evaluateAt(1));
    assertEquals("East/West", handler(rows, "FIRST(/S/REGION) & '/' & /S/REGION").evaluateAt(1));
    // 31 January and 29 February fall before 1 March, while 1 March and 25 December do not.
    assertEquals(Arrays.asList("false", "false", "true", "true"),
                 column(handler(rows, "/S/DAY >= DATEVALUE('2024-03-01')"), 4));
    ExpressionHandler sum = handler(rows, "SUM(/S/AMOUNT) + COUNT(/S/REGION)");
    // Over all rows, the amount sum 100 plus a count of four regions gives 104. Over rows 0 and 2
    // only, 10 + 30 plus a count of 2 gives 42.
    assertEquals(104.0, ((Number) sum.evaluateOver(null)).doubleValue(), 0);
    assertEquals(42.0, ((Number) sum.evaluateOver(Arrays.asList(0, 2))).doubleValue(), 0);
    assertEquals(Arrays.asList(0, 2), handler(rows, "/S/REGION IN ('East', 'South')").filterData(null));
    // A number in the IN list does not stop the text values from matching.
    assertEquals(Arrays.asList(0, 2), handler(rows, "/S/REGION IN ('East', 10)").filterData(null));
    // ROWID() is the row's number from 1, compared and filtered on as a number
    assertEquals(Arrays.asList(1, 2), handler(rows, "/S/QTY > 1 AND ROWID() < 4").filterData(null));
    // Adding one day turns 31 January into 1 February (2) and 29 February into 1 March (3), while
    // 1 March stays in March and 25 December in December.
    assertEquals(Arrays.asList("2", "3", "3", "12"), column(handler(rows, "MONTH(DATEADD(/S/DAY, 1))"), 4));
    assertEquals("big", handler(rows, "CASE WHEN /S/AMOUNT > 25 THEN 'big' ELSE 'small' END").evaluateAt(1));
    // the formula's XML form, as templates hold it, reads back to the same formula
    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    handler(rows, "IF(/S/AMOUNT > 15 AND /S/REGION <> 'East', UPPER(/S/REGION), 'no')").toXptFormula(xml);
    XMLElement root = (XMLElement) DMSXmlUtil.parse(new ByteArrayInputStream(xml.toByteArray())).getDocumentElement();
    // Rows pass when the amount is over 15 and the region is not East. Row 1 gives WEST and row 3
    // gives NORTH, while rows 0 and 2 give no.
    assertEquals(Arrays.asList("no", "WEST", "no", "NORTH"),
                 column(bind(rows, DMSDataUtil.createExpressionHandler(root, rows.xsdTypes(), Locale.US, UTC)), 4));
  }

  @Test
  public void aNegatedFieldIsDividedByAsAWhole() throws Exception
  {
    Rows rows = sales();
    // The minus binds to the field before the division, so 100 divided by -10, -40, -30 and -20
    // gives -10, -2.5, -3.33… and -5.
    assertEquals(Arrays.asList("-10.0", "-2.5", "-3.3333333333333335", "-5.0"), column(handler(rows, "100 / -/S/AMOUNT"), 4));
    // Row 1 has quantity 4, so 2 ^ -4 is 0.0625.
    assertEquals("0.0625", handler(rows, "2 ^ -/S/QTY").evaluateAt(1));
  }

  @Test
  public void dayNamesFollowTheLocaleOfEachFormula() throws Exception
  {
    // 31 January 2024 is a Wednesday, so each handler must return that locale's own name for
    // Wednesday.
    for (Locale locale : new Locale[] { Locale.GERMAN, Locale.getDefault() })
      assertEquals(new java.text.DateFormatSymbols(locale).getWeekdays()[java.util.Calendar.WEDNESDAY],
                   bind(sales(), DMSDataUtil.createExpressionHandler("DAYNAME(/S/DAY)", sales().xsdTypes(), locale, UTC))
                     .evaluateAt(0));
  }

  @Test
  public void aBlankFirstRowDoesNotMakeLaterDatesCompareAsText() throws Exception
  {
    Rows rows = new Rows().column("/S/DAY", DATA_TYPE.DATE, null, day(2024, 2, 29), day(2024, 3, 1));
    // The null in row 0 compares as false, while rows 1 and 2 must still compare as dates, a day
    // later being greater.
    assertEquals(Arrays.asList("false", "true", "true"), column(handler(rows, "DATEADD(/S/DAY, 1) > /S/DAY"), 3));
  }

  @Test
  public void parametersRunningAggregatesAndAnalyticFilters() throws Exception
  {
    Rows rows = sales();
    Map<String, String> types = new HashMap<String, String>();
    types.put("rate", "xsd:double");
    Map<String, Object> values = new HashMap<String, Object>();
    values.put("rate", 0.5);
    // {Sales}.{Amount} resolves through the labels in businessView to AMOUNT, and [rate] through
    // the parameter maps, so row 2 gives 30 * 0.5 = 15.0.
    ExpressionHandler byLabel = bind(rows, DMSDataUtil.createExpressionHandler(
      "{Sales}.{Amount} * [rate]", businessView(), types, values, Locale.US, UTC));
    assertEquals("15.0", byLabel.evaluateAt(2));

    // running sum: seeded per row, then accumulated over the grid of an expression field
    ExpressionHandler rsum = handler(rows, "RSUM(/S/AMOUNT)");
    ExpressionField running = new ExpressionField("rsum", rows, DATA_TYPE.DOUBLE);
    // The derived values fill only once evaluateOver runs: 10, 10+40, 50+30 and 80+20.
    running.fillValues(rsum);
    rsum.evaluateOver(null);
    assertEquals(Arrays.<Object>asList(10.0, 50.0, 80.0, 100.0), running.getDerivedValues());
    // a moving sum over a window of two rows
    ExpressionHandler msum = handler(rows, "MSUM(/S/AMOUNT, 2)");
    ExpressionField moving = new ExpressionField("msum", rows, DATA_TYPE.DOUBLE);
    moving.fillValues(msum);
    msum.evaluateOver(null);
    // Each value adds a row to the one before it: 10, 10+40, 40+30 and 30+20.
    assertEquals(Arrays.<Object>asList(10.0, 50.0, 70.0, 50.0), moving.getDerivedValues());
    // over no rows, the moving sum and the running count give no values instead of failing
    Rows none = new Rows().column("/S/AMOUNT", DATA_TYPE.DOUBLE);
    for (String f : new String[] { "MSUM(/S/AMOUNT, 2)", "RCOUNT(/S/AMOUNT)" })
    {
      ExpressionHandler eh = handler(none, f);
      ExpressionField ef = new ExpressionField("none", none, DATA_TYPE.DOUBLE);
      ef.fillValues(eh);
      eh.evaluateOver(null);
      assertTrue(ef.getDerivedValues().isEmpty());
    }

    // two groups by value
    ExpressionHandler ntile = handler(rows, "NTILE(/S/AMOUNT, 2)");
    ExpressionField tiles = new ExpressionField("ntile", rows, DATA_TYPE.INTEGER);
    tiles.fillValues(ntile);
    // Amounts 10, 40, 30 and 20 fall into two tiles by value, the two larger in tile 2 and the two
    // smaller in tile 1.
    tiles.bindAnalyticTableGrid(null, 0);
    assertEquals(Arrays.<Object>asList(1, 2, 2, 1), tiles.getDerivedValues());

    // ranks over the grid of an expression field, largest first
    ExpressionHandler rank = handler(rows, "RANK(/S/AMOUNT)");
    ExpressionField ranked = new ExpressionField("rank", rows, DATA_TYPE.INTEGER);
    ranked.fillValues(rank);
    AnalyticFunctionExpression ae = (AnalyticFunctionExpression) rank.getExpression();
    // The expression must be bound to the field's grid before computeRanks fills it. 40 ranks 1,
    // 30 ranks 2, 20 ranks 3 and 10 ranks 4.
    ae.bindDataGrid(ranked.getTableGrid(), 0);
    ae.getFunction().computeRanks(null);
    assertEquals(Arrays.<Object>asList(4, 1, 2, 3), ranked.getDerivedValues());

    // a filter with an analytic part: the ranks decide which rows pass
    ExpressionHandler top = handler(rows, "RANK(/S/AMOUNT) <= 2");
    // Comparing a RANK result makes the handler report an analytic filter with RANK as its token
    // type.
    assertTrue(((ExpressionHandlerImpl) top).hasAnalyticFilter());
    assertEquals(Token.TYPE.RANK, ((ExpressionHandlerImpl) top).getAnalyticFilter().getTokenType());
  }

  @Test
  public void andOrOfBlankChecksTestACellValue() throws Exception
  {
    Rows rows = sales();
    ExpressionHandlerImpl and = (ExpressionHandlerImpl) handler(rows, "AND(ISBLANK(/S/REGION), ISBLANK(/S/REGION))");
    // evaluateWith tests a given cell value rather than a row. An empty cell counts as blank and
    // East does not, and NOT_BLANK makes the OR true for East.
    assertEquals(Boolean.TRUE, and.evaluateWith(""));
    assertEquals(Boolean.FALSE, and.evaluateWith("East"));
    assertEquals(Boolean.TRUE, ((ExpressionHandlerImpl) handler(rows, "OR(NOT_BLANK(/S/REGION), ISBLANK(/S/REGION))")).evaluateWith("East"));
  }

  @Test
  public void aListGridAnswersItsOwnCountsAndAccessors() throws Exception
  {
    // the list-backed grid as it is, wrapped without a grid of its own
    BaseDataGrid grid = new BaseDataGrid.DataGridImpl(new ArrayList<Object>(Arrays.asList(9.0, 7.0, 3.0)));
    // Around a list grid of three values, the table grid is expected to report two datums but
    // three accessors.
    BaseDataGrid table = BaseDataGrid.createTableDataGrid(grid);
    assertEquals(3, grid.getRowCount());
    assertEquals(2, table.getDatumCount());
    assertEquals(3, table.getDatumAccessors().size());
    assertTrue(grid.hasDataSort());
  }

  @Test
  public void compareRecordsPutsTextAndNumbersInAscendingOrder() throws Exception
  {
    Rows rows = sales();
    // East before West, as 10 before 40
    assertTrue(rows.field("/S/REGION").compareRecords(0, 1) < 0);
    assertTrue(rows.field("/S/AMOUNT").compareRecords(0, 1) < 0);
    // a blank amount comes before a negative one
    assertTrue(new Rows().column("/S/AMOUNT", DATA_TYPE.DOUBLE, -5.0, null).field("/S/AMOUNT").compareRecords(1, 0) < 0);
    // descending reverses the values; a blank goes first when asked, whatever the direction
    ExpressionField qty = new Rows().column("/S/QTY", DATA_TYPE.LONG, 1L, null, 2L).field("/S/QTY");
    // Descending order makes quantity 1 sort after 2. After setNullsOrderFirst, the blank row 1
    // sorts before row 0 even in descending order.
    qty.setDescendingOrder();
    assertTrue(qty.compareRecords(0, 2) > 0);
    qty.setNullsOrderFirst(true);
    assertTrue(qty.compareRecords(1, 0) < 0);
  }

  @Test
  public void aLabelEndingWithAnEscapedDotKeepsItsLastSegment() throws Exception
  {
    // The key lists the segments last first, each in brackets, and the escaped trailing dot stays
    // part of Amt.
    assertEquals("[Amt.].[Row]", PathResolver.makeKeyForPathSearch("Row.Amt\\.")[0]);
  }

  @Test
  public void rejectsUnknownFieldsAndBadSyntax() throws Exception
  {
    Rows rows = sales();
    try
    {
      handler(rows, "SUM(/S/PRICE)");
      fail("unknown field accepted");
    }
    catch (FormulaException e)
    {
      // The message must name the unknown field.
      assertTrue(e.getMessage().contains("/S/PRICE"));
    }
    // The cases are an unclosed parenthesis, a trailing operator, SUM over a text field and an
    // unknown operator. Either a FormulaException or a runtime exception counts as rejection.
    for (String bad : new String[] { "(/S/AMOUNT + 1", "/S/AMOUNT +", "SUM(/S/REGION)", "/S/AMOUNT $ 2" })
    {
      try
      {
        handler(rows, bad);
        fail("accepted " + bad);
      }
      catch (FormulaException | RuntimeException e)
      {
        // expected
      }
    }
  }
}
