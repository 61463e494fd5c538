package oracle.xdo.common.xml.table.impl;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.formula2.FPContextFactory;
import oracle.xdo.common.formula2.FPData;
import oracle.xdo.common.formula2.FPParsedFormula;
import oracle.xdo.common.formula2.FPParser;
import oracle.xdo.common.formula2.FPVariable;
import oracle.xdo.common.formula2.impl.DefaultContext;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.xml.table.XTColumn;
import oracle.xdo.common.xml.table.XTConstants.DTYPE;
import oracle.xdo.common.xml.table.util.InternString;

/**
 * A table of typed columns, the root of views (XTViewImpl). Values are String, Integer, Long,
 * Double, BigDecimal, Boolean or Date by the column type; formulas read the columns by name.
 */
public class XTObjectImpl
{
  protected XTObjectImpl mParent;
  protected Properties mProps;
  protected Locale mLocale;
  protected TimeZone mTimeZone;
  protected DefaultContext mFPContext;
  protected XT2DTable<Comparable<?>> mTable;
  protected XTColumnManager mColumnMan;
  protected InternString mUniqueStr;

  /** Sort orders of this table by sort item list, shared by the views that use them. */
  private final HashMap<String, XTSortIndex> mSortIndexes = new HashMap<String, XTSortIndex>();

  protected XTObjectImpl()
  {
  }

  /**
   * A table over rows of data.
   *
   * @param props settings, e.g. "xdoxt-str-sort-opts" = "language" to sort text by the locale
   * @param rows row-major values; each is converted to its column's type (text that does not read
   *        as the type gives null)
   */
  public XTObjectImpl(Properties props, Locale loc, TimeZone tz, String[] names, DTYPE[] types, Object[][] rows)
  {
    mProps = props;
    mLocale = loc;
    mTimeZone = tz;
    // loc and tz must not be null; the formula context is built from their string forms.
    mFPContext = (DefaultContext) FPContextFactory.createDefaultContext(loc.toString(), tz.getID());
    // Every row must hold at least names.length values, or rows[row][col] throws.
    mTable = new XT2DTable<Comparable<?>>(rows.length);
    mColumnMan = new XTColumnManager(mTable, null);
    mUniqueStr = new InternString();
    for (int col = 0; col < names.length; col++)
    {
      // A duplicate name throws after the earlier columns were already created.
      XTColumnInfo info = mColumnMan.createColumnInfo(names[col], null, types[col]);
      if (info == null)
        throw new XDORuntimeException("Duplicate column name '" + names[col] + "'.");
      for (int row = 0; row < rows.length; row++)
      {
        Comparable<?> v = convert(rows[row][col], types[col]);
        // Equal strings share one instance from the pool, which views of this table also use.
        if (v instanceof String)
          v = mUniqueStr.intern((String) v);
        // col is used as the table's column index. This relies on addColumn handing out indexes
        // from 0 in creation order on this fresh table.
        mTable.setValue(row, col, v);
      }
    }
  }

  public int getLength()
  {
    return mTable.getRowCount();
  }

  public XTColumnManager getColumnManager()
  {
    return mColumnMan;
  }

  /** The string pool shared by a table and its views. */
  public InternString getIntern()
  {
    return mUniqueStr;
  }

  public XTColumn[] getAllColumns()
  {
    return mColumnMan.getAllColumns();
  }

  /**
   * The sort order by these items; a table keeps it for the next caller, a view (whose rows change
   * with its filter) builds a new one each time.
   */
  protected XTSortIndex getOrBuildSortIndex(XTSortItemImpl[] items)
  {
    // A view's rows depend on its filter, so its index is never cached.
    if (mParent != null)
      return new XTSortIndex(this, items);
    String key = XTSortItemImpl.keyOf(items);
    // Locking the map makes two threads asking for the same items get one shared index. That index
    // may still be unsorted; see XTSortIndex.isReady.
    synchronized (mSortIndexes)
    {
      XTSortIndex index = mSortIndexes.get(key);
      if (index == null)
      {
        index = new XTSortIndex(this, items);
        mSortIndexes.put(key, index);
      }
      return index;
    }
  }

  /** True when an item is a formula or a column computed in this view. */
  protected boolean hasFormulaSortItem(XTSortItemImpl[] items)
  {
    for (XTSortItemImpl item : items)
    {
      XTColumnInfo info = mColumnMan.getColumnInfo(item.getColumnOrFormula());
      // A name that is no column is taken as a formula. In a view, a column held in the view's own
      // table is one computed there.
      if (info == null || (mParent != null && info.getTable() == mTable))
        return true;
    }
    return false;
  }

  protected boolean hasFilter()
  {
    return false;
  }

  /**
   * Parses a formula over the columns; null (and logged) when the text has errors or reads a name
   * that is no column.
   */
  protected FPParsedFormula getParsedFormula(FPParser parser, String s)
  {
    FPParsedFormula formula = parser.parse(s);
    // Only the first parse error is logged.
    String[] errors = parser.getParseErrors();
    if (errors.length > 0)
    {
      Logger.log(this, "Formula '" + s + "': " + errors[0], Logger.EXCEPTION);
      return null;
    }
    for (FPVariable var : formula.getVariables())
    {
      // Each variable must name a column of this table or of a parent.
      if (mColumnMan.getColumnInfo(var.getName()) == null)
      {
        Logger.log(this, "Formula '" + s + "': no column '" + var.getName() + "'.", Logger.EXCEPTION);
        return null;
      }
    }
    return formula;
  }

  /** Sets the parser's variables to the values of the columns of the same names on this row. */
  protected void updateFormulaVariables(FPParser parser, int row)
  {
    // Every column, parents' included, is loaded for each row, whether or not the formula reads
    // it.
    for (XTColumnInfo col : mColumnMan.getAllColumns())
    {
      Object v = getValue(col, row, col.getType());
      FPData data;
      // A null value becomes the typed null of its column type. INT, LONG, DOUBLE and any other
      // type fall to NULL_NUMERIC.
      if (v == null)
        data = (col.getType() == DTYPE.STRING) ? FPData.NULL_STRING
               : (col.getType() == DTYPE.BOOLEAN) ? FPData.NULL_BOOLEAN
               : (col.getType() == DTYPE.DATE) ? FPData.NULL_DATE : FPData.NULL_NUMERIC;
      else if (v instanceof Number)
        data = FPData.createFromNumber((Number) v);
      else if (v instanceof Boolean)
        data = FPData.createFromBoolean((Boolean) v);
      else if (v instanceof Date)
        data = FPData.createFromDate((Date) v);
      else
        data = FPData.createString(v.toString());
      parser.getOrCreateVariable(col.getName()).setValue(data);
    }
  }

  /** The formula's value on the row last set by updateFormulaVariables, as the type. */
  protected Comparable<?> computeFormula(FPParsedFormula formula, DTYPE type)
  {
    // updateFormulaVariables must have been called for the wanted row first.
    return convert(formula.computeValue(mFPContext).getValue(), type);
  }

  protected boolean isEmptyOrNull(FPParsedFormula formula)
  {
    Object v = formula.computeValue(mFPContext).getValue();
    // An empty string counts as empty here, like null.
    return v == null || "".equals(v);
  }

  protected boolean isEmptyOrNull(XTColumnInfo col, int row)
  {
    Object v = getValue(col, row, col.getType());
    return v == null || "".equals(v);
  }

  /** The value of a column on a row of this table or view, as the type. */
  public Comparable<?> getValue(XTColumn col, int row, DTYPE type)
  {
    XTColumnInfo info = (XTColumnInfo) col;
    XT2DTable<?> tbl = info.getTable();
    // The row is first mapped to the column's own table. The stored value is converted again on
    // every read.
    return convert(tbl.getValue(mapTableIndex(row, tbl), info.getIndex()), type);
  }

  /** The row of the given table (this one or an ancestor's) that row idx of this object shows. */
  protected int mapTableIndex(int idx, XT2DTable<?> tbl)
  {
    // Here only this table's own columns can be read; a column of any other table throws.
    if (tbl != mTable)
      throw new XDORuntimeException("The column does not belong to this table.");
    return idx;
  }

  /**
   * Converts a value to the type: numbers between number types, text that reads as a number (or
   * "true"/"false", or an ISO date yyyy-MM-dd) to that type; anything else gives null.
   */
  protected Comparable<?> convert(Object v, DTYPE type)
  {
    if (v == null)
      return null;
    switch (type)
    {
      case STRING:
        // Example: Double 2.50 gives "2.5" and BigDecimal 1E+3 gives "1000". Zero maps straight to
        // "0", so no scale-dependent form such as "0.00" comes out.
        if (v instanceof BigDecimal || v instanceof Double)
        {
          BigDecimal bd = (v instanceof BigDecimal) ? (BigDecimal) v : BigDecimal.valueOf((Double) v);
          return bd.signum() == 0 ? "0" : bd.stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date)
          return dateFormat().format((Date) v);
        return v.toString();
      case BOOLEAN:
        if (v instanceof Boolean)
          return (Boolean) v;
        // Boolean.valueOf ignores case, so "TRUE" gives true. Other text such as "yes" gives null.
        if ("true".equalsIgnoreCase(v.toString()) || "false".equalsIgnoreCase(v.toString()))
          return Boolean.valueOf(v.toString());
        return null;
      case DATE:
        if (v instanceof Date)
          return (Date) v;
        // The whole text must be consumed and the formatter is not lenient. A trailing character
        // or an out-of-range day gives null rather than a shifted date.
        ParsePosition pos = new ParsePosition(0);
        Date d = dateFormat().parse(v.toString(), pos);
        return (d != null && pos.getIndex() == v.toString().length()) ? d : null;
      default:
        BigDecimal bd;
        if (v instanceof BigDecimal)
          bd = (BigDecimal) v;
        else if (v instanceof Double || v instanceof Float)
          bd = BigDecimal.valueOf(((Number) v).doubleValue());
        else if (v instanceof Number)
          bd = BigDecimal.valueOf(((Number) v).longValue());
        else
          bd = FPData.createFromString(v.toString()).getValueAsBigDecimal();
        // A null from the text conversion gives null, not zero.
        if (bd == null)
          return null;
        switch (type)
        {
          // intValue and longValue drop the fraction and keep only the low-order bits. So 3.9
          // gives 3, and 2147483648 as INT gives -2147483648.
          case INT: return Integer.valueOf(bd.intValue());
          case LONG: return Long.valueOf(bd.longValue());
          case DOUBLE: return Double.valueOf(bd.doubleValue());
          // Any other numeric type keeps the full BigDecimal.
          default: return bd;
        }
    }
  }

  private SimpleDateFormat dateFormat()
  {
    // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.ROOT
    // keeps the pattern's digits fixed, and the table's time zone sets the day boundary.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    sdf.setTimeZone(mTimeZone);
    sdf.setLenient(false);
    return sdf;
  }
}
