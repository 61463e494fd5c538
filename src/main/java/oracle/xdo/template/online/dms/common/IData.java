package oracle.xdo.template.online.dms.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Common vocabulary of the data-model service: value types, functor types, sort orders, output
 * formats and the sentinels that stand for null values.
 */
public interface IData
{
  public static enum TYPE
  {
    KEY, STRING, INTEGER, LONG, DOUBLE, DATE, BOOLEAN, UNSUPPORTED
  };

  public static enum FUNC_TYPE
  {
    IDENTITY, CONSTANT, FIELD, SUM, COUNT, COUNT_DISTINCT, MAX, MIN, AVG, PLUS, MINUS, MULT, DIV
  };

  public static enum SORT_ORDER
  {
    ASCENDING, DESCENDING
  };

  public static enum FORMAT
  {
    PDF, PDFZ, PDFA, PDFX, PDFUA, RTF, PPTX, XLSX, DOCX, FO, HTML
  };

  /**
   * Null marker of boolean slots.
   */
  public static final Byte BOOLEAN_NULL = (byte)-1;

  /**
   * Null marker of date slots: the earliest time a Date can hold.
   */
  public static final Date DATE_NULL = new Date(Long.MIN_VALUE);

  /**
   * Java value class to value type.
   */
  public static final Map<Class<?>, TYPE> CLASS2TYPE = Collections.unmodifiableMap(new HashMap<Class<?>, TYPE>()
  {
    // The anonymous HashMap subclass is Serializable, so it declares its own ID.
    private static final long serialVersionUID = 1L;
    {
      put(String.class, TYPE.STRING);
      put(Integer.class, TYPE.INTEGER);
      // Short and Byte widen to INTEGER, and Float widens to DOUBLE.
      put(Short.class, TYPE.INTEGER);
      put(Byte.class, TYPE.INTEGER);
      put(Long.class, TYPE.LONG);
      put(Double.class, TYPE.DOUBLE);
      put(Float.class, TYPE.DOUBLE);
      put(Date.class, TYPE.DATE);
      // Lookup is by exact class, so only the Date subclasses listed here are found; any other
      // class gives null.
      put(java.sql.Date.class, TYPE.DATE);
      put(java.sql.Timestamp.class, TYPE.DATE);
      put(Boolean.class, TYPE.BOOLEAN);
    }
  });

  /**
   * XML schema type name (with or without the "xsd:" prefix, and the layout's literal type names)
   * to value type.
   */
  public static final Map<String, TYPE> XSL2TYPE = Collections.unmodifiableMap(new HashMap<String, TYPE>()
  {
    private static final long serialVersionUID = 1L;
    {
      // "integer" maps to LONG but "int" to INTEGER. Keys are case-sensitive.
      String[][] names = {
        { "string", "STRING" }, { "text", "STRING" }, { "base64Binary", "STRING" },
        { "integer", "LONG" }, { "long", "LONG" }, { "int", "INTEGER" }, { "short", "INTEGER" },
        { "double", "DOUBLE" }, { "float", "DOUBLE" }, { "decimal", "DOUBLE" }, { "number", "DOUBLE" },
        { "date", "DATE" }, { "dateTime", "DATE" }, { "boolean", "BOOLEAN" } };
      // Each name is stored three times: bare, with "xsd:" and with "xs:". For example "dateTime",
      // "xsd:dateTime" and "xs:dateTime" all give DATE, so 14 names make 42 keys.
      for (String[] n : names)
      {
        // The second column must be a TYPE constant name, or valueOf throws while the interface
        // initializes.
        put(n[0], TYPE.valueOf(n[1]));
        put("xsd:" + n[0], TYPE.valueOf(n[1]));
        put("xs:" + n[0], TYPE.valueOf(n[1]));
      }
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

  /**
   * Sort order and priority of a binding.
   */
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
     * A null order means no sort, and the priority is then not used.
     */
    public boolean hasSort()
    {
      return mSortOrder != null;
    }
  }
}
