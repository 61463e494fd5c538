package oracle.xdo.template.online.dms.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import oracle.xdo.template.online.dms.formula.ExpressionBuilder;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.impl.ExpressionHandlerImpl;
import oracle.xdo.template.online.dms.util.DMSDataUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;

/**
 * What a report knows about its data and its reader: the data fields (name paths) with their
 * xsd types, taken from a business view or given as a map, the locale and time zone, the output
 * format, the context path of the rows and the server URLs that URL references use. It also
 * builds the formula handlers of the report's fields.
 */
public class BusinessContext implements IData
{
  /**
   * Both maps hold the same keys, sorted by path, and hold only fields whose xsd type XSL2TYPE
   * knows.
   */
  private final Map<String, String> mFieldXsdTypes = new TreeMap<String, String>();
  private final Map<String, TYPE> mFieldTypes = new TreeMap<String, TYPE>();
  private final ExpressionBuilder mExpressionBuilder;
  private final Locale mLocale;
  private final TimeZone mTimeZone;
  private String mContextPath = null;
  /**
   * PDF until setOutputFormat is called.
   */
  private FORMAT mOutputFormat = FORMAT.PDF;
  private final Map<String, String> mServerURLs = new HashMap<String, String>();
  /**
   * Formulas by default. A copy keeps the original's setting.
   */
  private boolean bUseNewFormula = true;
  /**
   * Null until set. A copy shares the same list rather than a copy of it.
   */
  private List<ExpressionHandler> mColumnExpressionHandlers = null;

  /**
   * @param businessView the data model: element nodes with name, label and dataType
   */
  public BusinessContext(Document businessView, Locale locale, TimeZone tz)
  {
    // A null locale or time zone falls back to the JVM default, so getTimeZoneID never meets a
    // null zone.
    mLocale = locale != null ? locale : Locale.getDefault();
    mTimeZone = tz != null ? tz : TimeZone.getDefault();
    mExpressionBuilder = new ExpressionBuilder(businessView, mLocale, mTimeZone);
    // The field types come from the builder's reading of the business view.
    setFieldTypes(mExpressionBuilder.getFieldXsdTypes());
  }

  /**
   * @param fieldXsdTypes data field name path to its xsd type, such as xsd:double
   */
  public BusinessContext(Map<String, String> fieldXsdTypes, Locale locale, TimeZone tz)
  {
    mLocale = locale != null ? locale : Locale.getDefault();
    mTimeZone = tz != null ? tz : TimeZone.getDefault();
    mExpressionBuilder = new ExpressionBuilder(fieldXsdTypes, mLocale, mTimeZone);
    setFieldTypes(fieldXsdTypes);
  }

  /** A copy of a context: the same fields, locale, time zone, output format and settings. */
  public BusinessContext(BusinessContext other)
  {
    mLocale = other.mLocale;
    mTimeZone = other.mTimeZone;
    // The expression builder is shared with the original. The maps are copied, so registering URLs
    // or setting the path on one context leaves the other as it was.
    mExpressionBuilder = other.mExpressionBuilder;
    mFieldXsdTypes.putAll(other.mFieldXsdTypes);
    mFieldTypes.putAll(other.mFieldTypes);
    mContextPath = other.mContextPath;
    mOutputFormat = other.mOutputFormat;
    mServerURLs.putAll(other.mServerURLs);
    bUseNewFormula = other.bUseNewFormula;
    mColumnExpressionHandlers = other.mColumnExpressionHandlers;
  }

  private void setFieldTypes(Map<String, String> xsdTypes)
  {
    // A null map leaves the context with no fields, and getContextPath then stays null unless it
    // is set.
    if (xsdTypes == null)
      return;
    for (Map.Entry<String, String> ent : xsdTypes.entrySet())
    {
      TYPE type = XSL2TYPE.get(ent.getValue());
      // group elements carry no type
      if (type == null)
        continue;
      // Both maps take a field together, so a field has either both types or neither.
      mFieldXsdTypes.put(ent.getKey(), ent.getValue());
      mFieldTypes.put(ent.getKey(), type);
    }
  }

  public Locale getLocale()
  {
    return mLocale;
  }

  public TimeZone getTimeZone()
  {
    return mTimeZone;
  }

  public String getTimeZoneID()
  {
    return mTimeZone.getID();
  }

  /** The rows' path: as set, or else the parent of the deepest field. */
  public String getContextPath()
  {
    // Worked out once and cached. For example, fields /ROWSET/ROW/AMOUNT and /ROWSET/ROW/NAME give
    // /ROWSET/ROW. setContextPath(null) makes the next call work it out again.
    if (mContextPath == null && !mFieldTypes.isEmpty())
      mContextPath = DMSDataUtil.findLongestContextPath(new ArrayList<String>(mFieldTypes.keySet()));
    return mContextPath;
  }

  public void setContextPath(String contextPath)
  {
    mContextPath = contextPath;
  }

  public TYPE getFieldType(String fieldID)
  {
    // a summary of the deepest groups has no field
    return fieldID == null ? null : mFieldTypes.get(fieldID);
  }

  public ExpressionContext.DATA_TYPE getDataFieldType(String fieldID)
  {
    // fieldID must not be null, because a lookup with a null key in this TreeMap throws
    // NullPointerException.
    return ExpressionContext.DATAFIELD_TYPES.get(mFieldXsdTypes.get(fieldID));
  }

  /** Field path to IData.TYPE. */
  public Map<String, TYPE> getFieldTypes()
  {
    // Read-only views over the live maps, not copies.
    return Collections.unmodifiableMap(mFieldTypes);
  }

  /** Field path to its xsd type. */
  public Map<String, String> getFieldXSDTypes()
  {
    return Collections.unmodifiableMap(mFieldXsdTypes);
  }

  /** The output format by its name (pdf, rtf, xlsx, ...); PDF when none is named. */
  public FORMAT getFormatType(String formatName)
  {
    // Null, blank and unknown names all give PDF. Names are trimmed and upper-cased with
    // Locale.ENGLISH, so " pdf " gives FORMAT.PDF.
    if (formatName == null || formatName.trim().length() == 0)
      return FORMAT.PDF;
    try
    {
      return FORMAT.valueOf(formatName.trim().toUpperCase(Locale.ENGLISH));
    }
    catch (IllegalArgumentException e)
    {
      return FORMAT.PDF;
    }
  }

  public FORMAT getOutputFormat()
  {
    return mOutputFormat;
  }

  public void setOutputFormat(FORMAT outputFormat)
  {
    mOutputFormat = outputFormat;
  }

  /**
   * A later value for the same key replaces the earlier one. getServerURL gives null for a key
   * that was never registered.
   */
  public void registerServerURL(String urlKey, String urlValue)
  {
    mServerURLs.put(urlKey, urlValue);
  }

  public String getServerURL(String urlKey)
  {
    return mServerURLs.get(urlKey);
  }

  /** Conditions are formulas (true) or plain field predicates (false). */
  public boolean useNewFormula()
  {
    return bUseNewFormula;
  }

  /**
   * Affects how conditions are read from then on.
   */
  public void setUseNewFormula(boolean useNewFormula)
  {
    bUseNewFormula = useNewFormula;
  }

  public ExpressionBuilder getExpressionBuilder()
  {
    return mExpressionBuilder;
  }

  /** A handler for a formula in its XML form (a formula element). */
  public ExpressionHandler createExpressionHandler(XMLElement xptFormula) throws FormulaException
  {
    // Each call makes a new handler over the shared builder.
    return new ExpressionHandlerImpl(xptFormula, mExpressionBuilder);
  }

  /** A handler for a formula text. */
  public ExpressionHandler createExpressionHandler(String formula) throws FormulaException
  {
    // a binding's select is a bare field path: the formula of that field
    if (formula != null && mFieldTypes.containsKey(formula.trim()))
      formula = "{" + formula.trim() + "}";
    // A known field path, matched after trimming, has been wrapped here: "/ROWSET/ROW/AMOUNT"
    // becomes "{/ROWSET/ROW/AMOUNT}". Any other text reaches build untrimmed. The null check above
    // runs first because the TreeMap lookup throws on a null key.
    return new ExpressionHandlerImpl(mExpressionBuilder.build(formula), mExpressionBuilder);
  }

  /** The column formulas of the chart being rendered, if it has any. */
  public List<ExpressionHandler> getColumnExpressionHandlers()
  {
    return mColumnExpressionHandlers;
  }

  public void setColumnExpressionHandlers(List<ExpressionHandler> handlers)
  {
    mColumnExpressionHandlers = handlers;
  }
}
