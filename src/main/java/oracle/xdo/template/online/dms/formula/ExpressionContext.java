/*
 * Defines what formula building and evaluation ask of their context: the DATA_TYPE set, shared
 * lookup tables for xsd type names, numeric types and logical operators, sentinel constants, and
 * methods for variable types, locale, time zone, function library, token-type conversion and
 * variable path resolution. ExpressionBuilder implements it and hands itself to the evaluation
 * context it creates.
 */
package oracle.xdo.template.online.dms.formula;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TimeZone;

import oracle.xdo.template.online.dms.formula.function.FunctionLibrary;
import oracle.xdo.template.online.dms.formula.util.ResourcesKeys;

public interface ExpressionContext extends ResourcesKeys
{
  /**
   * Shared static lookup filled once by its constructor; a name not listed, such as xsd:decimal,
   * gets null from get.
   */
  public static final DataFieldTypes DATAFIELD_TYPES = new DataFieldTypes();
  public static final NumberTypes NUMBER_TYPES = new NumberTypes();
  public static final LogicalOperators LOGICAL_OPERATORS = new LogicalOperators();     
  
  /**
   * These equal Double.MIN_VALUE (the smallest positive double, not the most negative),
   * Integer.MIN_VALUE, Long.MIN_VALUE and the epoch date.
   */
  public final static double DOUBLE_NULL = 4.9E-324d;
  public final static int INT_NULL       = -2147483648;
  public final static long LONG_NULL   = -9223372036854775808L;
  public final static Date DATE_NULL   = new java.util.Date(0L);
  public final static Byte BOOLEAN_NULL= -1;
  
  public static enum DATA_TYPE
  {
    TEXT, DATE, BOOLEAN, NUMBER, DOUBLE, LONG, INTEGER, GENERIC, ROWSET
  };
  
  public static class DataFieldTypes extends HashMap<String, DATA_TYPE>
  {
  private static final long serialVersionUID = -8900548179568798366L;

    public DataFieldTypes()
    {
      put("xsd:date", DATA_TYPE.DATE);
      put("xsd:double", DATA_TYPE.DOUBLE);
      put("xsd:float", DATA_TYPE.DOUBLE);
      // Both integer and long become LONG, float becomes DOUBLE and base64Binary is treated as
      // TEXT; this table never produces INTEGER or NUMBER.
      put("xsd:integer", DATA_TYPE.LONG);
      put("xsd:long", DATA_TYPE.LONG);
      put("xsd:boolean", DATA_TYPE.BOOLEAN);
      put("xsd:string", DATA_TYPE.TEXT);
      put("xsd:base64Binary", DATA_TYPE.TEXT);      
    }
  };

  public static class NumberTypes extends HashSet<DATA_TYPE>
  {
  private static final long serialVersionUID = -8900548179956871366L;

    /**
     * DATA_TYPE members counted as numeric; TEXT, DATE, BOOLEAN, GENERIC and ROWSET are not.
     */
    public NumberTypes()
    {
      add(DATA_TYPE.NUMBER);
      add(DATA_TYPE.INTEGER);
      add(DATA_TYPE.LONG);
      add(DATA_TYPE.DOUBLE);
    }
  };
  
  public static class LogicalOperators extends HashSet<Token.TYPE>
  {
  private static final long serialVersionUID = -8900548179956871366L;

    public LogicalOperators()
    {
      add(Token.TYPE.NOT);
      add(Token.TYPE.AND);
      add(Token.TYPE.OR);
      add(Token.TYPE.TRUE);
      add(Token.TYPE.FALSE);    
    }
  };
  
  public SortedMap<String, DATA_TYPE> getVariableDataTypeMap();
  
  public Locale getLocale();
  public TimeZone getTimeZone();
  public FunctionLibrary getFunctionLibrary();  
  
  public Token.TYPE convertType(DATA_TYPE dataType);

  /**
   * has variable resolver or not
   * @return true if this expression has a variable resolver, false otherwise
   */
  public boolean hasVariableResolver();
  
  /**
   * has unresolvable variable or not
   * @return true if this expression context has unresolvable variable(s)
   */
  public boolean hasUnresolvableVariables();
  
  /**
   * get the resolved xPath to the variable 
   * @param fieldLabelSequence variable name
   * @return resolved xPath to the variable
   * @throws oracle.xdo.template.online.dms.formula.FormulaException
   */
  public String getResolvedNamePath(String fieldLabelSequence) throws FormulaException;
 }
