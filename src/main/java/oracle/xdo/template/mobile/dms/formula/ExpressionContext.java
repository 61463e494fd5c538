/*
 * Supplies formula evaluation with its environment: variable types, locale, time zone, function
 * library, parameter lookup and name-path resolution. It also holds shared tables: XML Schema type
 * names mapped to DATA_TYPE, the set of numeric DATA_TYPEs, the set of logical token types, and
 * per-kind constants used to mark a missing value.
 */
package oracle.xdo.template.mobile.dms.formula;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TimeZone;

import oracle.xdo.template.mobile.dms.formula.Token.TYPE;
import oracle.xdo.template.mobile.dms.formula.function.FunctionLibrary;
import oracle.xdo.template.mobile.dms.formula.util.ResourcesKeys;

public interface ExpressionContext extends ResourcesKeys {

    static DataFieldTypes DATAFIELD_TYPES = new DataFieldTypes();
    static NumberTypes NUMBER_TYPES = new NumberTypes();
    static LogicalOperators LOGICAL_OPERATORS = new LogicalOperators();
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one;
     * ExpressionField.compareRecords maps this marker to negative infinity so blank cells sort
     * below every number.
     */
    final static double DOUBLE_NULL = Double.MIN_VALUE;
    final static int INT_NULL = Integer.MIN_VALUE;
    final static long LONG_NULL = Long.MIN_VALUE;
    final static Date DATE_NULL = new Date(0);
    final static Byte BOOLEAN_NULL = (byte)-1;

    public enum DATA_TYPE {
        TEXT, DATE, BOOLEAN, NUMBER, DOUBLE, LONG, INTEGER, GENERIC, ROWSET;
    }

    public static class DataFieldTypes extends HashMap<String, DATA_TYPE> {
        private static final long serialVersionUID = -8900548179568798366l;

        public DataFieldTypes() {
            super();

            put("xsd:date", DATA_TYPE.DATE);

            put("xsd:double", DATA_TYPE.DOUBLE);
            put("xsd:float", DATA_TYPE.DOUBLE);

            // xsd:integer maps to LONG, never INTEGER, and xsd:float widens to DOUBLE; a name not
            // listed here, such as xsd:int, gets null from get.
            put("xsd:integer", DATA_TYPE.LONG);
            put("xsd:long", DATA_TYPE.LONG);

            put("xsd:boolean", DATA_TYPE.BOOLEAN);

            put("xsd:string", DATA_TYPE.TEXT);
            put("xsd:base64Binary", DATA_TYPE.TEXT);

        }

    }

    /**
     * Membership test for numeric types; TEXT, DATE, BOOLEAN, GENERIC and ROWSET are not members.
     */
    public static class NumberTypes extends HashSet<DATA_TYPE> {
        private static final long serialVersionUID = -8900548179956871366l;

        public NumberTypes() {
            super();

            add(DATA_TYPE.NUMBER);
            add(DATA_TYPE.INTEGER);
            add(DATA_TYPE.LONG);
            add(DATA_TYPE.DOUBLE);
        }

    }

    /**
     * Holds the boolean literals TRUE and FALSE alongside the NOT, AND and OR operators.
     */
    public static class LogicalOperators extends HashSet<TYPE> {
        private static final long serialVersionUID = -8900548179956871366l;

        public LogicalOperators() {
            super();

            add(TYPE.NOT);
            add(TYPE.AND);
            add(TYPE.OR);
            add(TYPE.TRUE);
            add(TYPE.FALSE);
        }

    }

    public SortedMap<String, DATA_TYPE> getVariableDataTypeMap();

    public Locale getLocale();
    public TimeZone getTimeZone();
    public FunctionLibrary getFunctionLibrary();
    public TYPE convertType(final DATA_TYPE dataType);

    public boolean hasVariableResolver();
    public boolean hasUnresolvableVariables();

    public String getResolvedNamePath(String varName) throws FormulaException;

    public DATA_TYPE getParameterType(String pName);
    public Object getParameterValue(String pName);

}
