package oracle.xdo.template.mobile.dms.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Shared data types of the data-model service: value types, output formats, aggregate kinds,
 * sort orders and the null markers of typed columns.
 */
public interface IData
{
  public enum TYPE { STRING, INTEGER, LONG, DOUBLE, DATE, BOOLEAN, KEY, UNSUPPORTED }

  public enum FORMAT { PDF, PDFZ, PDFA, PDFX, PDFUA, RTF, DOCX, PPTX, XLSX, FO }

  public enum FUNC_TYPE { IDENTITY, CONSTANT, FIELD, SUM, COUNT, COUNT_DISTINCT, MAX, MIN, AVG, PLUS, MINUS, MULT, DIV }

  public enum SORT_ORDER { ASCENDING, DESCENDING }

  /** A null date is the earliest time a Date can hold, as in the data views and tuples. */
  public static final Date DATE_NULL = new Date(Long.MIN_VALUE);
  /**
   * Boolean columns may hold Byte values, which is why CLASS2TYPE maps Byte to BOOLEAN. A value of
   * -1 marks null.
   */
  public static final Byte BOOLEAN_NULL = (byte) -1;

  /** The Java class of a stored value to its type. */
  public static final Map<Class<?>, TYPE> CLASS2TYPE = Collections.unmodifiableMap(new HashMap<Class<?>, TYPE>()
  {
    private static final long serialVersionUID = 1L;
    {
      put(String.class, TYPE.STRING);
      put(Integer.class, TYPE.INTEGER);
      put(Long.class, TYPE.LONG);
      put(Double.class, TYPE.DOUBLE);
      put(Date.class, TYPE.DATE);
      put(Boolean.class, TYPE.BOOLEAN);
      put(Byte.class, TYPE.BOOLEAN);
    }
  });

  /** XML Schema type names, as in business views, to types. */
  public static final Map<String, TYPE> XSL2TYPE = Collections.unmodifiableMap(new HashMap<String, TYPE>()
  {
    private static final long serialVersionUID = 1L;
    {
      put("xsd:string", TYPE.STRING);
      put("xsd:base64Binary", TYPE.STRING);
      // xsd:integer has no bound, so it takes the widest integral type here. xsd:int fits INTEGER.
      put("xsd:integer", TYPE.LONG);
      put("xsd:int", TYPE.INTEGER);
      put("xsd:long", TYPE.LONG);
      // xsd:float and xsd:decimal are read as double, so decimals carry only double precision.
      put("xsd:double", TYPE.DOUBLE);
      put("xsd:float", TYPE.DOUBLE);
      put("xsd:decimal", TYPE.DOUBLE);
      put("xsd:date", TYPE.DATE);
      // xsd:date and xsd:dateTime are both DATE, and the time zone decides the day.
      put("xsd:dateTime", TYPE.DATE);
      put("xsd:boolean", TYPE.BOOLEAN);
    }
  });

  /** Style keys passed on as CSS/FO properties; all other attributes are kept apart. */
  public static final Set<String> SUPPORTED_CSS_KEYS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
    "color", "background-color", "font-family", "font-size", "font-style", "font-weight",
    "text-align", "text-decoration", "vertical-align", "white-space", "width", "height",
    "padding", "padding-top", "padding-bottom", "padding-left", "padding-right", "padding-start", "padding-end",
    "margin", "margin-top", "margin-bottom", "margin-left", "margin-right",
    "border", "border-top", "border-bottom", "border-left", "border-right",
    "border-color", "border-style", "border-width", "line-height", "display", "text-indent",
    "letter-spacing", "text-transform")));

  /** The sort order and priority (level) of a bound field; no order means no sort. */
  public static class SortInfo
  {
    private final SORT_ORDER mSortOrder;
    private final int mSortPriority;

    public SortInfo(SORT_ORDER sortOrder, int sortPriority)
    {
      mSortOrder = sortOrder;
      mSortPriority = sortPriority;
    }

    public SORT_ORDER getSortOrder()
    {
      return mSortOrder;
    }

    public int getSortPriority()
    {
      return mSortPriority;
    }

    /**
     * When there is no order, the priority is not used.
     */
    public boolean hasSort()
    {
      return mSortOrder != null;
    }
  }
}
