/*
 * Evaluates spreadsheet functions for a formula engine that works on one shared operand Stack.
 * calcFunction moves the top size entries into a parameter Vector in argument order. A first pass
 * returns an error operand unchanged, or handles the error tests of ERROR.TYPE, ISERROR, ISNA, IF
 * and CHOOSE. A second pass dispatches on the numeric function code; some cases read params,
 * others pop further operands straight off the stack. The result, with a NaN Double replaced by
 * #DIV/0!, is pushed back on the same Stack and also returned, and a null return means nothing was
 * pushed. The private helpers build double arrays from parameters, resolve reference areas, and do
 * MATCH, LOOKUP, SUBSTITUTE, NPV, payment splitting, DAYS360 and the CELL and INFO keywords, while
 * database functions and SUBTOTAL call calcFunction again with another code.
 */
package oracle.xdo.excel.calcmodel;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import oracle.xdo.common.MetaInfo;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.XSLTFunctions;

/**
 * Holds only static members; the unqualified helpers it calls, such as getDoubleValue,
 * getIntValue, getStringValue, flatArray, getAverage and the eval* routines, come from its
 * supertypes, and the function codes in calcFunction are plain int literals rather than named
 * constants.
 */
public class FunctionUtil extends MathUtil implements FormulaTokenTypes
{
  /**
   * Create a list of FormulaCells referenced by current cell.
   * 
   * @param base the cell the references are resolved from
   * @param row first row number of reference area
   * @param cell first cell number of reference area
   * @param height number of rows counts
   * @param width number of columns counts
   * 
   * @return FormulaCell list on the reference area
   */
  private static final Object getFormulaCellsByRef(FormulaCell base, 
                                                   int row, int cell,
                                                   int height, int width)
  {
    // Accepts only areas inside rows 0..65535 and columns 0..255 with at least one row and one
    // column; anything else is #REF!. For example row 65530 with height 10 reaches 65540, which is
    // above 65536, so the area is rejected before any array is built.
    if (row < 0 || cell < 0 || row+height > 65536
        || cell+width > 256
        || height < 1 || width < 1)
    {
      return ErrorToken.ERROR_REF;
    }
    // Cells are stored row by row: the cell at area row r and area column c lands at index r*width
    // + c, so a 2 by 3 area puts its last cell at index 1*3 + 2 = 5.
    FormulaCell[] fcells = new FormulaCell[height*width];
    int k = 0;

    for (int i = row; i < row + height; i++)
    {
      for (int j = cell; j < cell + width; j++)
      {
        // Each absolute position is resolved through base, so the array holds whatever
        // base.getRefFormulaCell yields for that row and column.
        fcells[k++] = base.getRefFormulaCell(i, j);
      }
    }

    return fcells;
  }

  /**
   * Calculate the day diff of 2 days based on 360 days. The US and European
   * methods differ in the handling of the 31st day of the month.
   * For US:
   *  - If starting day is the 31st of a month, it becomes equal to 30.
   *  - Otherwise, if ending day is the 31st of a month, it becomes equal to 30.
   * For Europe:
   *  If starting day or ending day is the 31st, it becomes equal to 30.
   * @param dt1 start date
   * @param dt2 end date
   * @param method European method if it is true, else US method
   *
   * @return 360 day based date difference
   */
  private static final int calculateDays360Diff(java.util.Date dt1, 
                                                java.util.Date dt2, 
                                                boolean method)
  {
    // Uses the deprecated java.util.Date getters: getYear counts from 1900 and getMonth from 0,
    // but only differences are used below, so both offsets cancel out.
    int     y1 = dt1.getYear(), 
            m1 = dt1.getMonth(), 
            d1 = dt1.getDate(),
            y2 = dt2.getYear(),
            m2 = dt2.getMonth(),
            d2 = dt2.getDate();
    // true selects the European rule, where the start day and the end day are each turned from 31
    // into 30 on their own.
    if (method)
    {
      if (d1 == 31)
      {
        d1 = 30;
      }
      if (d2 == 31)
      {
        d2 = 30;
      }
    }
    else
    {
      // US rule: the end day is only adjusted when the start day was not the 31st, because the
      // else-if is skipped once the start day has been changed.
      if (d1 == 31)
      {
        d1 = 30;
      }
      else if (d2 == 31)
      {
        d2 = 30;
      }
    }

    // Each year counts 360 days and each month 30. Example: 31 Jan to 31 Mar of one year gives d1
    // = 30 and d2 = 31 under the US rule, so 0*360 + 2*30 + 1 = 61; the European rule also turns
    // d2 into 30 and gives 60.
    return (y2-y1)*360+(m2-m1)*30+(d2-d1);
  }

  /**
   * Calculate the Interest or Principal part of the n-th payment.
   *
   * @param r interest rate per period
   * @param n the period to calculate
   * @param np number of payment periods
   * @param pv present value
   * @param fv future value
   * @param t payment type
   * @param ipmt returns the interest part if true, else the principal part
   */
  private static final double calculateNPayment(double r, double n,
                                                double np, double pv,
                                                double fv, double t,
                                                boolean ipmt)
  {
    // Both parts stay 0 when the loop below does not run, which happens for n <= 0; IPMT and PPMT
    // reject n < 1 before calling.
    double ip = 0, pp = 0;
    // With a zero rate there is no interest: the principal part is the equal share -pv/np in every
    // period and the interest part stays 0.
    if (r == 0)
    {
      pp = (-pv)/np;
    }
    else
    {
      // v1 is the level payment per period, the same expression PMT uses in calcFunction, and v is
      // the remaining balance, starting at pv.
      double v1 = (-fv-(pv*Math.pow((1+r), np)))/((1+r*t)*((Math.pow((1+r),np)-1)/r)),
             v = pv;

      // Walks the amortisation up to period n; because i is compared with a double, a fractional n
      // such as 2.5 runs three periods.
      for (int i = 0; i < n; i++)
      {
        // Interest is the balance times the rate, negated to follow the payment sign; periods with
        // i < t carry no interest, so with t = 1 the first payment is all principal, while with t
        // = 0 no period is skipped.
        ip = -v*(i < t ? 0:r);
        // Principal is the payment minus its interest, and adding it to v shrinks the balance.
        // Example r = 0.1, np = 2, pv = 100, t = 0: v1 = -121/2.1 = -57.619; period 1 has ip =
        // -10, pp = -47.619 and balance 52.381; period 2 has ip = -5.238, pp = -52.381 and balance
        // 0.
        pp = v1 - ip;
        v += pp;
      }
    }

    // Only the parts of period n are returned; earlier periods only move the balance forward.
    return ipmt ? ip : pp;
  }

  /**
   * Return the cell information of a cell reference.
   * 
   * @param fcell the FormularCell referenced
   * @param keyword the keyword to indicate what information caller required
   * 
   * @return cell information in Object. 
   */
  private static final Object getCellInformation(FormulaCell fcell, String keyword)
  {
    // Keywords are matched case-insensitively by lowering them first; a keyword not listed below
    // falls through to #VALUE!.
    String s = keyword.toLowerCase();
    if ("address".equals(s))
    {
      // The address text is built by getStringByRef from the referenced cell with all three flags
      // set.
      return getStringByRef(fcell, true, true, true);
    }

    if ("col".equals(s))
    {
      // FormulaCell indexes are 0-based, so 1 is added to give the 1-based numbering; ROW and
      // COLUMN in calcFunction do the same.
      return new Integer(fcell.getColumnIndex()+1);
    }

    if ("color".equals(s))
    {
      // color, filename, format, parentheses, prefix, protect and width are recognised but always
      // answered with #N/A.
      return ErrorToken.ERROR_NA;
    }

    if ("contents".equals(s))
    {
      // Returns the raw cell value, which may be null for an empty cell.
      return fcell.getCellValue();
    }

    if ("filename".equals(s))
    {
      return ErrorToken.ERROR_NA;
    }

    if ("format".equals(s))
    {
      return ErrorToken.ERROR_NA;
    }

    if ("parentheses".equals(s))
    {
      return ErrorToken.ERROR_NA;
    }

    if ("prefix".equals(s))
    {
      return ErrorToken.ERROR_NA;
    }

    if ("protect".equals(s))
    {
      return ErrorToken.ERROR_NA;
    }

    if ("row".equals(s))
    {
      return new Integer(fcell.getRowIndex()+1);
    }

    if ("type".equals(s))
    {
      // The type letter depends only on the stored value: null is blank, a String is a label, and
      // every other value, numbers and booleans included, is reported as a value.
      Object o = fcell.getCellValue();
      if (o == null)
      {
        return "b";  //TYPE - b = blank cell. 
      }
      else if (o instanceof String)
      {
        return "l";  // TYPE - l = label. 
      }
      else
      {
        return "v";  // TYPE = v = value. 
      }
    }

    if ("width".equals(s))
    {
      return ErrorToken.ERROR_NA;
    }

    return ErrorToken.ERROR_VALUE;
  }

  /**
   * Answers INFO keywords from base and the running JVM: memory figures are Runtime byte counts
   * returned as Double, directory is an empty string, numfile is 0, recalc is always Manual and
   * system is JVM. Any keyword not listed gives #VALUE!.
   */
  private static final Object getInformation(FormulaCell base, String keyword)
  {
    // Matching is case-insensitive, as in getCellInformation.
    String s = keyword.toLowerCase();
    if ("directory".equals(s))
    {
      return "";
    }
    if ("memavail".equals(s))
    {
      return new Double((double)Runtime.getRuntime().freeMemory());
    }
    if ("memused".equals(s))
    {
      // Used memory is the heap currently reserved minus its free part, both read from Runtime at
      // call time, so two calls can give different numbers.
      return new Double((double)(Runtime.getRuntime().totalMemory()-
                        Runtime.getRuntime().freeMemory()));
    }
    if ("numfile".equals(s))
    {
      return new Long((long)0);
    }
    if ("origin".equals(s))
    {
      // origin yields the FormulaCell at row 0, column 0 as resolved through base, not an address
      // text.
      return base.getRefFormulaCell(0, 0);
    }
    if ("osversion".equals(s))
    {
      // osversion and release both report MetaInfo version strings rather than operating system
      // data.
      return MetaInfo.getVersion();
    }
    if ("recalc".equals(s))
    {
      return "Manual";
    }
    if ("release".equals(s))
    {
      return MetaInfo.getVersionShort();
    }
    if ("system".equals(s))
    {
      return "JVM";
    }
    if ("totmem".equals(s))
    {
      return new Double((double)Runtime.getRuntime().totalMemory());
    }
    if ("ej".equals(s))
    {
      return "The guy who created me.";
    }
    return ErrorToken.ERROR_VALUE;
  }

  /*
   * Public Methods.
  **/

  /**
   * Returns the sum of all numbers of a parameter. For double[][], will
   * return totals of all numbers.
   * 
   * @param param - Object from calculation stack.
   */
  public static final double getSumOfObject(Object param)
  {
    // par is param after flatArray; the branches below take a flat FormulaCell[], a double[] or a
    // double[][], and hand anything else to getDoubleValue.
    Object par = flatArray(param);
    if (par instanceof FormulaCell[])
    {
      // 1-row or 1-column matrix.
      FormulaCell[] fcells = (FormulaCell[])par;
      double total = 0;
      // Every cell counts through getNumericCellValue, empty ones included, so a range adds
      // whatever that method returns for blanks and text.
      for (int i = 0; i < fcells.length; i ++)
      {
        total += fcells[i].getNumericCellValue();
      }
      return total;
    }
    if (par instanceof double[])
    {
      // Plain numeric arrays are totalled by getTotal.
      return getTotal((double[])par);
    }
    if (par instanceof double[][])
    {
      return getTotal((double[][])par);
    }

    // A single value, such as a number, boolean or single cell, is converted by getDoubleValue;
    // SUM adds one such result per parameter.
    return getDoubleValue(par);
  }
  
  /** 
   * Returns all parameters as numbers, ignoring empty cells.
   */
  private static final double[] getParamsAsDoubleArray(Vector params)
  {
    // Skips empty cells inside ranges, so AVERAGE over {1, empty, 3} averages two values and gives
    // 2 rather than 4/3.
    return getParamsAsDoubleArray(params, true);
  }
  
  /** 
   * Returns all parameters as numbers.
   */
  private static final double[] getParamsAsDoubleArray(Vector params, boolean checkEmpty)
  {
    // Covers every parameter, from index 0 to params.size().
    return getParamsAsDoubleArray(params, 0, params.size(), checkEmpty);
  }

  /**
   * Returns the parameters from start to stop (exclusive) as numbers.
   */
  private static final double[] getParamsAsDoubleArray(Vector params, 
                                                       int start, int stop)
  {
    //Will include empty FormulaCell
    return getParamsAsDoubleArray(params, start, stop, false);
  }

  /**
   * Returns the parameters from start to stop (exclusive) as numbers.
   *
   * @param checkEmpty if checkEmpty is true, fcell.getCellValue() == null will be
   * checked when a FormulaCell[] is found.
   */
  private static final double[] getParamsAsDoubleArray(Vector params, 
                                                       int start, int stop, 
                                                       boolean checkEmpty)
  {
    // Values are gathered as Double objects first because the final length is only known after
    // ranges are expanded; 100 is just an initial capacity.
    Vector values = new Vector(100);
    for (int i = start; i < stop; i ++)
    {
      // Each parameter is flattened first so that a reference area arrives as a FormulaCell[].
      Object o = flatArray(params.elementAt(i));
      if (o instanceof FormulaCell[])
      {
        FormulaCell[] fcells = (FormulaCell[])o;
        for (int j = 0; j < fcells.length; j++)
        {
          FormulaCell fcell = fcells[j];
          // A cell is kept when it holds a value, or when checkEmpty is false, in which case an
          // empty cell adds whatever getNumericCellValue returns for it.
          if (fcell.getCellValue() != null || !checkEmpty)
          {
            values.addElement(new Double(fcell.getNumericCellValue()));
          }
        }
      }
      else
      {
        // A ready double[] is returned as it is and ends the scan, so values gathered from earlier
        // parameters and all later parameters are not part of the result.
        if (o instanceof double[])
        {
          return (double[])o;
        }
        // A single cell reference is always converted, even when empty, because checkEmpty only
        // applies inside ranges.
        if (o instanceof FormulaCell)
        {
          // SUM(C2[empty cell])
          values.addElement(new Double(((FormulaCell)o).getNumericCellValue()));
        }
        else if (o instanceof Number)
        {
          // Numbers of any boxed type are normalised through getDoubleValue.
          values.addElement(new Double(getDoubleValue(o)));
        }
        else
        {
          // Anything else, such as a String, Boolean or null, still adds an entry of 0 and so
          // changes counts: AVERAGE of "a" and 4 gives (0 + 4) / 2 = 2.
          values.addElement(new Double(0));
        }
      }
    }

    // Copies the gathered Doubles into a primitive array in parameter order.
    double[] result = new double[values.size()];
    for (int i = 0; i < values.size(); i++)
    {
      result[i] = ((Double) values.elementAt(i)).doubleValue();
    }

    return result;
  }

  /**
   * @param lookupValue
   * @param larray
   * @param type - lookup type, -1, 1, 0
   *        The argument type can be 1, 0, -1. If type is 1, MATCH finds the largest
   *        value that is less than or equal to lookup_value. The lookup_array must
   *        be placed in ascending order: ...-2, -1, 0, 1, 2, ..., A-Z, FALSE, TRUE.
   *        If type is 0, MATCH finds the first value that is exactly equal to
   *        lookup_value. The lookup_array can be in any order. If type is -1 ,
   *        MATCH finds the smallest value that is greater than or equal to
   *        lookup_value. The lookup_array must be placed in descending order:
   *        TRUE, FALSE, Z-A, ..., 2, 1, 0, -1, -2, and so on.
   * @return 1-based position of the match, or #N/A
   */
  private static final Object calcMatch(Object lookupValue, FormulaCell[] larray,
                                        int type)
  {
    int[] rcis, rrcis;
    // getRowCellIndexAndCount is read as first row index, first column index, row count and column
    // count of the area; only the two counts are used below.
    rrcis = rcis = getRowCellIndexAndCount(larray);

    int rowIndex = rcis[0];
    int cellIndex = rcis[1];
    int rowCount = rcis[2];
    int cellCount = rcis[3];
    int j = -1;
    // Only numeric lookups take part in approximate matching; any other lookup value, such as a
    // String, can only match through equals.
    boolean isNumber = (lookupValue instanceof Number); //Only number or String
    boolean match = false;
    // TODO needs review
    // for match type -1 and 1 we have to ensure
    // the the search is initiated from the last
    // occurrance position
    double currentMatch = (type == 1)?-Double.MAX_VALUE:Double.MAX_VALUE;

    // currentMatch, set just above, starts at -MAX_VALUE for type 1 so the first smaller value
    // replaces it, and at MAX_VALUE otherwise so the first larger value does. For any type other
    // than 1 and -1 neither branch below updates it, j stays -1 and only an equals match can
    // succeed.
    Object result = null;

    // The search runs down the first column when the area is at least as tall as it is wide,
    // otherwise along the first row; a 1 by 1 area is searched as a column.
    if (rowCount >= cellCount)
    {
      // search in column
      for (int i = 0; i < rowCount; i ++)
      {
        // larray is row-major, so i*cellCount is the first cell of row i; equals is FormulaCell's
        // own comparison with the lookup value, and an equal cell ends the search at once.
        if (larray[i*cellCount].equals(lookupValue))
        {
          match = true;
          // Positions are 1-based and boxed as Long.
          result = new Long(i + 1);
          break;
        }
        else
        {
          if (isNumber)
          {
            // Both comparisons below are strict, so a numerically equal cell is only found when
            // equals above reports it.
            double v = larray[i*cellCount].getNumericCellValue();
            // The best candidate seen so far is kept, so the list need not actually be sorted.
            // Example: column {10, 20, 30}, lookup 25, type 1: 10 then 20 are taken and 30 is not
            // smaller, so j = 1 and the result is 2; with type -1 only 30 qualifies and the result
            // is 3.
            if (type == 1)
            {
              // find the largest value less than the lookup val
              if (v < getDoubleValue(lookupValue) && currentMatch < v)
              {
                currentMatch = v;
                j = i;
              }
            }
            else if (type == -1)
            {
              // find the smallest value greater than the lookup val
              if ((v > getDoubleValue(lookupValue)) && (currentMatch > v))
              {
                currentMatch = v;
                j = i;
              }
            }
          }
        }
      }

      // Without an exact match the best approximate candidate is used if one was found, otherwise
      // the result is #N/A.
      if (! match)
      {
        if (j >= 0)
        {
          result = new Long(j + 1);
        }
        else
        {
          result = ErrorToken.ERROR_NA;
        }
      }
    }
    else  // search in row
    {
      // Row search: indexes 0..cellCount-1 are the cells of the first row in the row-major layout.
      for (int i = 0; i < cellCount; i ++)
      {
        if (larray[i].equals(lookupValue))
        {
          match = true;
          result = new Long(i + 1);
          break;
        }
        else
        {          
          if (isNumber)
          {
            // Same approximate rules as in the column branch, applied along the first row.
            double v = larray[i].getNumericCellValue();
            if (type == 1)
            {
              // find the largest value less than the lookup val
              if (v < getDoubleValue(lookupValue) && currentMatch < v)
              {
                currentMatch = v;
                j = i;
              }
            }
            else if (type == -1)
            {
              // find the smallest value greater than the lookup val
              if ((v > getDoubleValue(lookupValue)) && (currentMatch > v))
              {
                currentMatch = v;
                j = i;
              }
            }
          }
        }
      }

      // As in the column branch, j is the fallback when no cell was equal.
      if (! match)
      {
        if (j >= 0)
        {
          result = new Long(j + 1);
        }
        else
        {
          result = ErrorToken.ERROR_NA;
        }
      }
    }

    return result;
  }
    
  /**
   * Calculates the SUBSTITUTE function result of the source string.
   */
  public static final String calcSubstitute(String src, String pat, String to, int idx)
  {
    int i=0;
    // The capacity is only a guess; the buffer grows if the replacements are longer.
    StringBuffer sb = new StringBuffer(src.length()*2);
    int l = src.length();
    int patl = pat.length();
    int j = 0;
    // An empty pattern returns src unchanged; without this check indexOf("", i) would keep
    // returning i and the loop would never advance.
    if (patl == 0)
      return src;
    // i marks the first character not yet copied; each round handles the next occurrence of pat at
    // or after i.
    while (i < l)
    {
      j = src.indexOf(pat, i);
      if (j < 0) break;
      // idx counts down to the occurrence to replace: occurrences before it are copied unchanged
      // together with the text in front of them.
      if (idx > 1)
      {
        idx--;
        sb.append(src.substring(i, j+patl));      
        i=j+patl;
      }
      else
      {
        // Reaching idx == 1 means this is the chosen occurrence, and dropping idx to 0 stops the
        // loop after it. An idx below 0, such as SUBSTITUTE's default -1, never reaches 0, so
        // every occurrence is replaced; an idx of exactly 0 replaces only the first one.
        if (idx == 1)
        {
          idx--;          
        }
        sb.append(src.substring(i, j));
        sb.append(to);
        i=j+patl;
        if (idx == 0)
          break;
      }
    }

    // The rest after the last handled occurrence is copied. In ("a-b-c", "-", "+", 2) the first
    // dash is kept, the second becomes +, and the tail c is appended here, giving a-b+c.
    if (i < l)
    {
      sb.append(src.substring(i, l));
    }
    
    return sb.toString();
  }

  /**
   * Internal LOOKUP implementation. The algorithms check column counts or row counts
   * is bigger to improve efficiency.
   *             
   * @param lookupValue
   * @param larray - lookup range
   * @param rarray - calculation result range (a line) for LOOKUP function
   * 
   * @return Object
   */
  private static final Object calcLookup(Object lookupValue, FormulaCell[] larray, 
                                         FormulaCell[] rarray)
  {
    // Used by LOOKUP: the orientation follows the area shape, and idx -1 takes the result from the
    // last column or the bottom row of rarray.
    return calcLookup(lookupValue, larray, rarray, false, false, -1);
  }

  /**
   * Performs the H LOOKUP on the passed parameters
   * 
   * @param lookupValue
   * @param larray
   * @param idx
   * @see #calcLookup(Object lookupValue, FormulaCell[] larray, FormulaCell[] rarray,
   * boolean forceRow, boolean forceColumn, int idx)
   * @return
   */
  private static final Object calcHLookup(Object lookupValue, FormulaCell[] larray, int idx)
  {
    // Forcing the row search makes HLOOKUP scan the first row of larray and return the cell in row
    // idx of the same area.
    return calcLookup(lookupValue, larray, larray, false, true, idx);
  }
  
  /**
   * Performs a V LOOKUP on the passed parameters
    *
   * @see #calcLookup(Object lookupValue, FormulaCell[] larray, FormulaCell[] rarray,
   * boolean forceRow, boolean forceColumn, int idx)
   */
  private static final Object calcVLookup(Object lookupValue, FormulaCell[] larray,
                                          int idx)
  {
      // Forcing the column search makes VLOOKUP scan the first column of larray and return the
      // cell in column idx of the same area.
      return calcLookup(lookupValue, larray, larray, true, false, idx);
  }
  
  /**
   * Internal LOOKUP implementation. The algorithms check column counts or row counts
   * is bigger to improve efficiency.
   *             
   * @param lookupValue
   * @param larray - lookup range
   * @param rarray - calculation result range (a line) for LOOKUP function
   * @param forceRow
   * @param forceColumn if both forceRow & forceColumn are true the
   * calculation is based on row.
   * @param idx used only for V LOOKUP & H LOOKUP.
   * @return Object
   */
  private static final Object calcLookup(Object lookupValue, FormulaCell[] larray, 
                                         FormulaCell[] rarray, boolean forceRow, boolean forceColumn,
                                         int idx)
  {
    int[] rcis, rrcis;
    // Shapes are read as first row, first column, rows and columns; rrcis is the shape of the
    // result area, which is the same array for VLOOKUP and HLOOKUP.
    rcis = getRowCellIndexAndCount(larray);
    if (larray == rarray)
    {
      rrcis = rcis;
    }
    else
    {
      rrcis = getRowCellIndexAndCount(rarray);
    }
    int rowIndex = rcis[0];
    int cellIndex = rcis[1];
    int rowCount = rcis[2];
    int cellCount = rcis[3];
    int j = -1;
    // The lookup value's type picks the approximate comparison: numbers compare numerically,
    // strings with String.compareTo, and any other type can only match through equals.
    boolean isNumber = (lookupValue instanceof Number);
    boolean isString = (lookupValue instanceof String);
    // Starting at negative infinity lets the first number below the lookup value become the
    // candidate.
    double currentMatch = Double.NEGATIVE_INFINITY;
    // The text start value is a single NUL character, so the first string below the lookup text
    // that begins with any higher character becomes the candidate.
    String currentMatchString = "\0";

    Object result = null;

    // forceRow (VLOOKUP) always searches down the first column, forceColumn (HLOOKUP) searches
    // along the first row when forceRow is false, and LOOKUP takes the column when the area is at
    // least as tall as wide.
    if ((rowCount >= cellCount && !forceColumn) || forceRow)
    {
      // search in column
      for (int i = 0; i < rowCount; i ++)
      {
        // Check if cells are matching
        if (larray[i*cellCount].equals(lookupValue))
        {
          // An equal cell ends the search and overrides any approximate candidate already
          // recorded.
          j = i;
          break;
        }
        // Check for equality in case of numbers
        else
        {
          if (isNumber)
          {
            double v = larray[i*cellCount].getNumericCellValue();
            // Approximate numeric match: the largest value strictly below the lookup value.
            // Example: first column {1, 5, 9} and lookup 7 give j = 1, the second row.
            if (v < getDoubleValue(lookupValue) && currentMatch < v)
            {
              currentMatch = v;
              j = i;
            }
          }
          else if(isString)
          {
            // Text comparison is case-sensitive and follows UTF-16 code order, keeping the
            // greatest string below the lookup text.
            String v = larray[i*cellCount].getStringCellValue();
            // current value less than lookup and greater than current max alpha wise
            if (v.compareTo(getStringValue(lookupValue)) < 0 &&
                currentMatchString.compareTo(v) < 0)
            {
              currentMatchString = v;
              j = i;
            }        
          }
        }
      }

      if (j >= 0)
      {
        // Row j of the result area, column idx (1-based): with 3 columns, j = 1 and idx = 2 give
        // 1*3 + 2 - 1 = 4. With idx <= 0 the last cell of row j is taken, (1+1)*3 - 1 = 5. The
        // result is the FormulaCell itself, not its value.
        if (idx > 0)
          result = rarray[j*rrcis[3] + idx - 1];
        //return the last column by default
        else
          result = rarray[(j+1)*rrcis[3] -1]; 
      }
      else
      {
        result = ErrorToken.ERROR_NA;
      }
    }
    else  // search in row
    {
      for (int i = 0; i < cellCount; i ++)
      {
        // Row search over the first cells 0..cellCount-1, with the same exact and approximate
        // rules as the column branch.
        if (larray[i].equals(lookupValue))
        {
          j = i;
          break;
        }
        else
        {
          if (isNumber)
          {
            double v = larray[i].getNumericCellValue();
            if (v < getDoubleValue(lookupValue) && currentMatch < v)
            {
              currentMatch = v;
              j = i;
            }
          }
          else if(isString)
          {
            String v = larray[i].getStringCellValue();
            // current value less than lookup and greater than current max alpha wise
            if (v.compareTo(getStringValue(lookupValue)) < 0 &&
                currentMatchString.compareTo(v) < 0)
            {
              currentMatchString = v;
              j = i;
            }        
          }
        }
      }

      if (j >= 0)
      {
        // Column j of the result area, row idx (1-based): (idx-1)*columns + j. With idx <= 0 the
        // bottom row is used; for 2 rows of 4 columns and j = 2 that is (2-1)*4 + 2 = 6.
        if (idx > 0)
          result = rarray[(idx-1)*rrcis[3] + j];
        //return the bottom row by default
        else
          result = rarray[(rrcis[2]-1)*rrcis[3] + j];
      }
      else
      {
        result = ErrorToken.ERROR_NA;
      }
    }

    return result;
  }

  /**
   * Calculates Net Present Value = Sum[k=1..n] Value[k] / (1+rate)^(k)
   */
  private static final double calcNPV(double[] values, double rate)
  {
    double total = 0;
    double discount = 1;
    // r is the growth factor per period; discount reaches r^k at the k-th value, so even the first
    // value is discounted by one period.
    double r = 1+rate;
    for (int i = 0; i < values.length; i ++)
    {
      discount *= r;
      // Example: values {110, 121} at rate 0.1 give 110/1.1 + 121/1.21 = 100 + 100 = 200.
      total += values[i]/discount;
    }
    return total;
  }

  /**
   * Calculates a function on the values in the passed stack and pushes the
   * result on the stack.
   * 
   * @param base the cell the formula belongs to
   * @param calcStack Stack that holds the calculated values (Numbers Boolean
   * FormulaCell etc)
   * @param size number of parameters of the function
   * @param fcode function code
   * @return the result, or null if the function could not be calculated
   */
  public static final Object calcFunction(FormulaCell base, Stack calcStack,
                                          int size, int fcode)
  {
    // Too few operands: returns null and leaves the stack untouched.
    int stackSize = calcStack.size();
    if (stackSize < size)
      return null;
    Object result = null, first = null, second = null;
    // Scratch values shared by all cases; STDEV, MIRR and FINDB rely on value2, pos and cnt
    // starting at 0.
    double value = 0, value1 = 0, value2 = 0, value3 = 0, total = 0;
    int pos=0, cnt=0,count=0, index=0;
    Vector params = new Vector(size);
    boolean flag1 = false, flag2 = false;
    
    // pop values from stack to a vector of parameters
    // they are inserted at the reverse position because 
    // that's where we found them on the stack
    for(index=0;index<size;index++){
        // Inserting each popped entry at the front restores argument order: a stack ending ..., a,
        // b, c with size 3 yields params [a, b, c].
        params.insertElementAt(calcStack.pop(), 0);
    }

    // First pass: decides whether an error, or an error test, is the answer; a non-null result
    // here skips the main computation.
    switch (fcode)
    {
    // ERROR.TYPE pops one more entry from calcStack instead of reading params and reports that
    // error's type number; an error whose type is not positive, or any value that is not an error,
    // gives #N/A.
    case 261: 
      {
        // 261 => ERROR.TYPE
        first = calcStack.pop();
        if (first instanceof ErrorToken)
        {
          int errorType = ((ErrorToken)first).getErrorType();
          if (errorType > 0)
          {
            result = new Integer(errorType);
          }
          else
          {
            result = ErrorToken.ERROR_NA;
          }
        }
        else
        {
          // if the argument is not an ErrorToken return #N/A
          result = ErrorToken.ERROR_NA;
        }
      }
    break;  
    // ISERROR, and code 3 handled the same way, pops one more entry and reports whether it is an
    // ErrorToken, so the error is inspected rather than passed on.
    case 3:
    case 126:
    {
      // 126 ISERROR
      first = calcStack.pop();
      result = new Boolean(first instanceof ErrorToken);
    }
    break;
    case 2:
    {
      // 2 => ISNA
      flag1 = false;
      first = calcStack.pop();
      if (first instanceof ErrorToken)
      {
        // ISNA is true only for an ErrorToken whose getErrorCode() is 42; any other value or error
        // gives false.
        flag1 = ((42 == ((ErrorToken)first).getErrorCode()));
      }
      result = new Boolean(flag1);
    }
    break;
    case 1:
    case 100:
    {
      // IF and CHOOSE: only an error in the condition or index is passed on here; an error in a
      // value they do not choose is no error of theirs, one they choose is their result
      first = params.elementAt(0);
      if (first instanceof ErrorToken)
        result = first;
    }
    break;
    // Any other function passes an error operand on unchanged.
    default:
    {
      // check if there is an ErrorToken parameter
      // return it as the result
      if(size > 0){ 
        // The loop does not stop at the first error, so with several errors among params the last
        // one becomes the result.
        for(index = 0;index < size;index++){
          if(params.elementAt(index) instanceof ErrorToken){
            // TODO check what to do if there are multiple ones
            result = params.elementAt(index);
          }
        }
      }else{
        // zero elements popped from stack, check if it is a range
        for(index=0;index<calcStack.size();index++){
          // With no parameters popped, every entry left anywhere on calcStack is scanned, and
          // again the last error found becomes the result.
          if(calcStack.elementAt(index) instanceof ErrorToken){
            result = calcStack.elementAt(index);
          }
        }
      }
    }break;
    }
    // Main computation, reached only when the first pass gave no result; a case that leaves result
    // null, or an unknown code, continues to the external-call handling below.
    if(result == null){      
      switch (fcode)
      {
      case 0:  // COUNT
      {
        // A range counts its non-empty cells; every other parameter counts as 1 whatever its type.
        // Example: a three-cell range with one blank plus a literal 5 counts 2 + 1 = 3.
        count = 0;
        for (index = 0; index < size; index++)
        {
          first = flatArray(params.elementAt(index));
                    
          if (first instanceof FormulaCell[])
          {
            // Count non-empty Cells
            FormulaCell[] fcells = (FormulaCell[])first;
                        
            for (pos = 0; pos < fcells.length; pos++)
            {
              if (fcells[pos].getCellValue() != null)
              {
                count ++;
              }
            }
          }
          else{
            count ++;
          }
        }
                
        result = new Long(count);
      }    
      break;
      case 169: // COUNTA
      {
          // TODO: This doesn't seem to work correctly when there are empty cells
          // between full ones even when they are empty strings for example
          // A1:B2 with B1 containing "test"    
                    
          count = 0;
          // COUNTA follows the same rule as COUNT here: non-null cells in ranges, and 1 for each
          // other parameter.
          for (index = 0; index < size; index++)
          {
            first = flatArray(params.elementAt(index));
                        
            if (first instanceof FormulaCell[])
            {
                // Count non-empty Cells
                FormulaCell[] fcells = (FormulaCell[])first;
                            
                for (pos = 0; pos < fcells.length; pos++)
                {
                if (fcells[pos].getCellValue() != null)
                  {
                    count ++;
                  }
                }
              }
              else
              {
                count ++;
              }
            }
                    
            result = new Long(count);
        }
        break;
        case 1: //IF
        {
          // The condition goes through getBooleanValue; with only two arguments the false branch
          // yields FALSE. Either branch may be a cell reference, which is returned as it is.
          flag1 = getBooleanValue(params.elementAt(0));
          first = params.elementAt(1);
          if (size > 2) 
          {
            second = params.elementAt(2);
          }
          else
          {
            second = Boolean.FALSE;
          }
          result = flag1 ? first : second ;
        }
        break;
        case 4: //SUM
        {
          // Each argument is totalled by getSumOfObject, so ranges add all their cells and single
          // values are converted to numbers.
          for (index = 0; index < size; index ++)
          {
            value += getSumOfObject(params.elementAt(index));
          }
          result = new Double(value);
        }
        break;
        case 5: //AVERAGE
        case 361:
        {
          // Empty cells in ranges are skipped, but non-numeric single arguments count as 0.
          double[] values = getParamsAsDoubleArray(params);
          result = new Double(getAverage(values));  
        }
        break;
        case 6: //MIN
        case 363:
        {
          // Starting at positive infinity means MIN of no values returns Infinity; MAX below
          // likewise returns -Infinity.
          value = Double.POSITIVE_INFINITY;
          double[] values = getParamsAsDoubleArray(params);
          for (index = 0; index < values.length; index ++)
          {
            value = value < values[index] ? value : values[index];
          }
          result = new Double(value);
        }
        break;
        case 7: // MAX
        case 362:
        {
          value = Double.NEGATIVE_INFINITY;
          double[] values = getParamsAsDoubleArray(params);
          for (index = 0; index < values.length; index ++)
          {
            value = value > values[index] ? value : values[index];
          }
          result = new Double(value);
        }
        break;
        case 8: // ROW
        case 9: // COLUMN
        {
          // A range reports its first cell; an argument that is not a reference gives an empty
          // string instead of an error.
          first = flatArray(params.elementAt(0));
          FormulaCell fcell;
          if (first instanceof FormulaCell[])
          {
            FormulaCell[] fcells = (FormulaCell[])first;
            fcell = fcells[0];
          }
          else if (first instanceof FormulaCell)
          {
            fcell = (FormulaCell)first;
          }
          else
          {
            fcell = null;
          }
          if (fcell != null)
          {
            result = new Long((fcode == 8 ? fcell.getRowIndex(): fcell.getColumnIndex()) + 1);
          }
          else
          {
            result = "";
          }
        }
        break;
        case 10:
        {
          // Code 10 always yields #N/A.
          result = ErrorToken.ERROR_NA;
        }
        break;
        case 11: //NPV
        {
          // The rate is the first argument and the cash flows are the rest, read with empty cells
          // included because this overload does not skip them.
          first = params.elementAt(0);
          value = getDoubleValue(first);
          double[] values = getParamsAsDoubleArray(params, 1, size);
          result = new Double(calcNPV(values, value));
        }
        break;
        case 12: //STDEV
        case 318:
        case 366:
        {
          //TODO Excel might not ignore empty cell? We need fix if not.
          double[] values = getParamsAsDoubleArray(params);
          // value is the mean and value2 the sum of squared deviations from it.
          value = getAverage(values);
          for (index = 0; index < values.length; index ++)
          {
            value2 += (values[index] - value)*(values[index] - value);
          }
          value = value2;
          //Code 318 returns the sum of squared deviations
          if (fcode == 12 || fcode == 366)    //STDEV
          {
            // Sample standard deviation divides by n - 1: {2, 4, 6} has mean 4 and sum 8, so
            // sqrt(8/2) = 2. A single value gives 0/0, a NaN that the end of this method turns
            // into #DIV/0!.
            value = Math.sqrt(value/(values.length-1));
          }
          result = new Double(value);
        }
        break;
        case 13: //DOLLAR
        {
          //TODO need more improvement for format
          value = getDoubleValue(params.elementAt(0));
          // The decimal count defaults to 2 and is passed to FormatMap as both of its last two
          // arguments.
          pos = 2;
          if (size > 1)
          {
            pos = getIntValue(params.elementAt(1));
          }
          result = FormatMap.getCurrencyFormat(100, 0, pos, pos).format(value);
        }
        break;
        case 14: //FIXED
        {
          //TODO need more improvement for format.
          value = getDoubleValue(params.elementAt(0));
          pos = 2;
          if (size > 1)
          {
            pos = getIntValue(params.elementAt(1));
          }
          // The third argument is no_commas: true switches grouping separators off, and by default
          // they stay on.
          if (size > 2)
          {
            flag1 = getBooleanValue(params.elementAt(2));
          }
          NumberFormat nf = FormatMap.getNumberFormat(100, 0, pos, pos);
          nf.setGroupingUsed(! flag1);
          result = nf.format(value);
        }
        break;
        case 15: // SIN
        {
          // Fixed-arity functions such as SIN pop their operand straight from calcStack rather
          // than reading params; the same holds for every other case that calls calcStack.pop().
          result = new Double(Math.sin(getDoubleValue(calcStack.pop())));
        }
        break;
        case 16: // COS
        {
          result = new Double(Math.cos(getDoubleValue(calcStack.pop())));
        }
        break;
        case 17:  //TAN
        {
          result = new Double(Math.tan(getDoubleValue(calcStack.pop())));
        }
        break;
        case 18: //ATAN
        {
          result = new Double(Math.atan(getDoubleValue(calcStack.pop())));
        }
        break;
        case 19: //PI
        {
          result = new Double(Math.PI);
        }
        break;
        case 20: //SQRT
        {
          result = new Double(Math.sqrt(getDoubleValue(calcStack.pop())));
        }
        break;
        case 21: //EXP
        {
          result = new Double(Math.exp(getDoubleValue(calcStack.pop())));
        }
        break;
        case 22: // LN
        {
          result = new Double(Math.log(getDoubleValue(calcStack.pop())));
        }
        break;
        case 23: // LOG10
        {
          // Base-10 logarithm through the change of base ln(x)/ln(10).
          result = new Double(Math.log(getDoubleValue(calcStack.pop()))/Math.log(10));
        }
        break;
        case 24: // ABS
        {
          result = new Double(Math.abs(getDoubleValue(calcStack.pop())));
        }
        break;
        case 25: // INT
        {
          result = new Long(getIntValue(calcStack.pop()));
        }
        break;
        case 26: // SIGN
        {
          value = getDoubleValue(calcStack.pop());
          // Sign as a Long: 1, -1 or 0; a NaN compares false both ways and also gives 0.
          result = new Long(value > 0 ? 1 : value < 0 ? -1 : 0);
        }
        break;
        case 27: // ROUND
        {
          // The digit count is popped first because it was the last argument; value2 = 10^digits
          // scales the number before Math.round. ROUND(2.346, 2) gives 234.6, then 235, then 2.35.
          // Math.round rounds halves upward, so -2.5 at 0 digits gives -2, and a negative digit
          // count rounds to tens, hundreds and so on.
          value2 = Math.pow(10, getIntValue(calcStack.pop()));
          value = getDoubleValue(calcStack.pop());      
          result = new Double(Math.round((value)*value2)/value2);
        }
        break;
        case 28: //LOOKUP
        {
          //TODO need to handle the array in different ways.
          if(size == 3){
            // The result vector is the third argument when given; with two arguments results come
            // from the lookup area itself, from its last column or bottom row.
            first  = flatArray(params.elementAt(2));
          }else{
            first  = flatArray(params.elementAt(1));
          }          
          result =  calcLookup(params.elementAt(0),
                               (FormulaCell[])flatArray(params.elementAt(1)),
                               (FormulaCell[])first);
        }
        break;
        case 29: // INDEX
        {     
          first = params.elementAt(0);
          FormulaCell[] fcells;
          // With four arguments on a multi-area reference the fourth picks the area, 1-based;
          // otherwise the first argument is cast to a single FormulaCell[].
          if (size == 4 && first instanceof FormulaCell[][])
          {
            FormulaCell[][] fcellss = (FormulaCell[][])first;
            fcells = fcellss[getIntValue(params.elementAt(3))-1];
          }
          else
          {
            fcells = (FormulaCell[])first;
          }
          int[] rccounts = getRowCellIndexAndCount(fcells);
          // Row-major offset of (row, column), both 1-based: in a 3-column area, row 2 column 3 is
          // 3*(2-1) + (3-1) = 5. Both row and column must be given, and the cell itself is
          // returned.
          int pi = rccounts[3]*(getIntValue(params.elementAt(1))-1) + 
            (getIntValue(params.elementAt(2))-1);
          result = fcells[pi];
        }
        break;
        case 30: //REPT
        {
          // The count is popped before the text because it was the last argument.
          pos = getIntValue(calcStack.pop());
          String s1 = getStringValue(calcStack.pop());
          StringBuffer sb = new StringBuffer(s1.length()*pos);
          for (index = 0; index < pos; index ++)
          {
            sb.append(s1);
          }
          result = sb.toString();
        }
        break;
        case 31: //MID
        case 210: //MIDB
        {
          // Pops num_chars, then the start (made 0-based), then the text.
          pos = getIntValue(calcStack.pop());
          index = getIntValue(calcStack.pop()) - 1;
          String s1 = getStringValue(calcStack.pop());
          // A start past the end or below 1, or a negative length, gives an empty string;
          // otherwise the end is clipped to the text, so MID("hello", 2, 10) takes indexes 1 to 5
          // and returns "ello".
          if (index < s1.length() && index >= 0 && pos >= 0)
          {
            result = s1.substring(index, index + pos > s1.length() ? s1.length()  : index + pos);
          }
          else
          {
            result = "";
          }
        }
        break;
        case 32: //LEN
        case 211: //LENB
        {
          // LEN and LENB both count UTF-16 characters; no byte counting is done here.
          result = new Long(getStringValue(calcStack.pop()).length());
        }
        break;
        case 33: //VALUE
        {
          result = new Double(getDoubleValue(calcStack.pop()));
        }
        break;
        case 34: //TRUE
        {
          result = Boolean.TRUE;
        }
        break;
        case 35: //FALSE
        {
          result = Boolean.FALSE;
        }
        break;
        case 36: //AND
        {
          result = Boolean.TRUE;
          // AND stops at the first false argument and with no arguments stays TRUE; OR below is
          // the mirror case and stays FALSE.
          for (index = 0; index < size; index ++)
          {
            if( ! getBooleanValue(params.elementAt(index)))
            {
              result = Boolean.FALSE;
              break;
            }
          }
        }
        break;
        case 37: //OR
        {
          result = Boolean.FALSE;
          for (index = 0; index < size; index ++)
          {
            if(getBooleanValue(params.elementAt(index)))
            {
              result = Boolean.TRUE;
              break;
            }
          }
        }
        break;
        case 38: //NOT
        {
          result = getBooleanValue(calcStack.pop()) ? Boolean.FALSE : Boolean.TRUE;
        }
        break;
        case 39: //MOD
        {
          value2 = getDoubleValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          // The quotient is truncated by the int cast before the multiple is subtracted: MOD(10,
          // 3) = 10 - 3*3 = 1.
          value = value1-value2*(int)((value1)/(value2));
          //round away floating point noise, i.e. MOD(280.8,7)
          value = Math.round(value * 1e12) * 1e-12;
          result = new Double(value);
        }
        break;
        case 40: //DCOUNT
        case 41: //DSUM
        case 42: //DAVERAGE
        case 43: //DMIN
        case 44: //DMAX
        case 45: //DSTDEV
        case 47: //DVAR
        case 189: //DPRODUCT
        case 195: //DSTDEVP
        case 196: //DVARP
        case 235: //DGET
        {
          // Database functions pop criteria, then the field text, then the database area, the
          // reverse of their argument order, and DatabaseUtil.search selects the matching values.
          first = calcStack.pop();
          String s1 = getStringValue(calcStack.pop());
          second = calcStack.pop();
          result = DatabaseUtil.search((FormulaCell[])second, s1, (FormulaCell[])first);
          // A search error becomes the result directly and is not pushed here; the end of this
          // method pushes it.
          if (result instanceof ErrorToken)
            break;
          // The selection is pushed so that the recursive call below pops it as its single
          // parameter.
          calcStack.push(result);
          switch (fcode)
          {
          case 40:
          case 199:
            index = 0; //COUNT
            break;
          case 41:
            index = 4; //SUM
            break;
          case 42:
            index = 5; //AVERAGE
            break;
          case 43:
            index = 6; //MIN
            break;          
          case 44:
            index = 7; //MAX
            break;
          case 45:
            index = 12; //STDEV
            break;
          case 47:
            index = 46; //VAR
            break;
          case 189:
            index = 183; //PRODUCT
            break;
          case 195:
            index = 193; //STDEVP
            break;
          case 196:
            index = 194; //VARP
            break;
          case 235:
            // DGET takes the selection straight back: exactly one matching cell yields its value,
            // more than one gives #NUM!, and none or a non-range gives #VALUE!.
            first = calcStack.pop();
            if (first instanceof FormulaCell[])
            {
              FormulaCell[] fcells = (FormulaCell[])first;
              if (fcells.length > 1)
                result = ErrorToken.ERROR_NUM;
              else if (fcells.length < 1)
                result = ErrorToken.ERROR_VALUE;
              else
              {
                result = fcells[0].getCellValue();
              }
            }
            else
            {
              result = ErrorToken.ERROR_VALUE;
            }
            index = -1;
            break;
          default:
            index = -1;
            break;
          }
          // The recursive call pushes its own result. That entry is taken back here, since the
          // value returned is pushed again at the end of this method.
          if (index >= 0)
          {
            result = calcFunction(base, calcStack, 1, index);
            if (result != null)
              calcStack.pop();
          }
        }
        break;
        case 46: //VAR
        case 367:
        {
          double[] values = getParamsAsDoubleArray(params);          
          // VAR needs at least one value; evalVariance does the rest.
          if (values.length < 1)
          {
            result = ErrorToken.ERROR_NA;
          }
          else
          {
            result = new Double(evalVariance(values));
          }
        }
        break;
        case 48: //TEXT
        {
          //TODO I'm not sure the format support the most. Needs improvement.
          String s1 = getStringValue(calcStack.pop());
          String s2 = getStringValue(calcStack.pop());
          // s1, popped first, is the format and s2 the value; ms_format_number receives them as
          // (value, format).
          result = XSLTFunctions.ms_format_number(s2, s1);
        }
        break;
        case 49: //LINEST
        {
          //TODO Excel's LINEST return multiple values in 2-D array Array. Current 
          //we return arrays of values[0..n-1], slop, intercept and standard deviation 
          //for it's caller.
          //TODO The parameter 'const' and 'stats' are not supported.
          //Also, the parameter '2ndorder&3rdorder' is for multiple independent variables 
          //could be implemented in future. For now, we only support single indepent variable.
          double[] values1 = getParamsAsDoubleArray(params, 0, 1);
          double[] values2;
          // Known y values come from the first argument with empty cells included; with only that
          // argument, x defaults to 0, 1, 2, ... one per y value.
          if (size == 1)
          {
            values2 = new double[values1.length];
            for (index = 0; index < values2.length; index ++)
            {
              values2[index] = index;
            }
          }
          else if (size == 2)
          {
            values2 = getParamsAsDoubleArray(params, 1, 2);
          }
          else
          {
            values2 = null;
            // Any other argument count is logged and leaves x null for evalLeastSquaresLine.
            Logger.log("Unsupport LINEST parameter numbers" + size, Logger.ERROR);
          }
          if (values1 != null)
          {
            FormulaCell[] fcells = evalLeastSquaresLine(values1, values2);
            // The whole FormulaCell[] from evalLeastSquaresLine is the result.
            result = fcells;
          }
        }
        break;
        case 50: //TREND
        {
          double[] values1 = getParamsAsDoubleArray(params, 0, 1);
          double[] values2;
          // TREND is handled only with three arguments: known y, known x and a single new x.
          if (size == 3)
          {
            values2 = getParamsAsDoubleArray(params, 1, 2);
          }
          else
          {
            values2 = null;
            Logger.log("Unsupport LINEST parameter numbers" + size, Logger.ERROR);
          }
          if (values1 != null)
          {
            FormulaCell[] fcells = evalLeastSquaresLine(values1, values2);
            // Element 1 serves as slope and element 0 as intercept: slope 2, intercept 1 and new x
            // 3 give 2*3 + 1 = 7.
            result = new Double(fcells[1].getNumericCellValue()*getDoubleValue(params.elementAt(2))
                                +fcells[0].getNumericCellValue());
          }
        }
        break;
        case 51: //LOGEST
          {
            //TODO Excel's LOGEST return multiple values in 2-D array Array. Current 
            //we return a single value only.
            //TODO The parameter 'const' and 'stats' are not supported.
            //Also, the parameter '2ndorder&3rdorder' is for multiple independent variables 
            //could be implemented in future. For now, we only support single indepent variable.
            double[] values1 = getParamsAsDoubleArray(params, 0, 1);
            double[] values2;
            if (size == 1)
            {
              values2 = new double[values1.length];
              for (index = 0; index < values2.length; index ++)
              {
                values2[index] = index;
              }
            }
            else if (size == 2)
            {
              values2 = getParamsAsDoubleArray(params, 1, 2);
            }
            else
            {
              values2 = null;
              Logger.log("Unsupport LINEST parameter numbers" + size, Logger.ERROR);
            }
            if (values1 != null)
            {
              FormulaCell[] fcells = evalExpLeastSquaresLine(values1, values2);
              // Only element 1 of the exponential fit is returned.
              result = fcells[1];
            }
          }
        break;
        case 52: //GROWTH
          {
            double[] values1 = getParamsAsDoubleArray(params, 0, 1);
            double[] values2;
            if (size == 3)
            {
              values2 = getParamsAsDoubleArray(params, 1, 2);
            }
            else
            {
              values2 = null;
              Logger.log("Unsupport LINEST parameter numbers" + size, Logger.ERROR);
            }
            if (values1 != null)
            {
              FormulaCell[] fcees = evalExpLeastSquaresLine(values1, values2);
              // GROWTH evaluates b * m^x with element 0 as b and element 1 as m: b = 2, m = 3 and
              // x = 2 give 18.
              result = new Double(fcees[0].getNumericCellValue()*
                                  Math.pow(fcees[1].getNumericCellValue(),
                                           getDoubleValue(params.elementAt(2))));
            }
          }
        break;
        case 56: //PV
        {
          double r  = getDoubleValue(params.elementAt(0));
          double np = getDoubleValue(params.elementAt(1));
          double amt = getDoubleValue(params.elementAt(2));
          // Future value and type default to 0; type 1 scales each payment by 1 + r below.
          double fv = 0;
          double t  = 0;
          if (size > 3)
            fv = getDoubleValue(params.elementAt(3));
          if (size > 4)
            t = getDoubleValue(params.elementAt(4));

          // A zero rate avoids the division by r in the annuity factor ((1+r)^n - 1)/r. Example
          // PV(0.1, 2, -10): the factor is 2.1, so (0 + 10*2.1)/1.21 = 17.355.
          if (r == 0)
            value = (-fv-(amt*np));
          else
            value = (-fv - (amt*(1+r*t)*((Math.pow((1+r),np)-1)/r)))/(Math.pow((1+r),np));
          result = new Double(value);  
        }
        break;
        case 57: //FV
        {
          double r  = getDoubleValue(params.elementAt(0));
          double np = getDoubleValue(params.elementAt(1));
          double amt = getDoubleValue(params.elementAt(2));
          double pv = 0;
          double t  = 0;
          if (size > 3)
            pv = getDoubleValue(params.elementAt(3));
          if (size > 4)
            t = getDoubleValue(params.elementAt(4));

          // FV(0.1, 2, -10) gives -0*1.21 - (-10 * 2.1) = 21.
          if (r == 0)
            value = (-pv-(amt*np));
          else
            value = (-pv*Math.pow((1+r),np))-(amt*(1+r*t)*((Math.pow((1+r),np)-1)/r));
          result = new Double(value);
        }
        break;
        case 58: //NPER
        {
          double r  = getDoubleValue(params.elementAt(0));
          double amt= getDoubleValue(params.elementAt(1));
          double pv = getDoubleValue(params.elementAt(2));
          double fv = 0;
          double t  = 0;
          if (size > 3)
            fv = getDoubleValue(params.elementAt(3));          
          if (size > 4)
            t = getDoubleValue(params.elementAt(4));
          // With a zero rate the period count is the amount to cover divided by the payment.
          if (r == 0)
            value = (-(fv+pv))/(amt);
          else
          {  
            // value1 = (1+r*t)*amt/r. The branch on fv > value1 picks the signs inside both
            // logarithms so their arguments stay positive. Example NPER(0.1, -10, 17.355): value1
            // = -100 and fv = 0 > -100, so (ln 100 - ln 82.645)/ln 1.1 = 2.
            value1 = (1+r*t)*amt/r;
            value = ((fv > value1 ? Math.log(fv-value1):Math.log(value1-fv))-
                     (fv > value1 ? Math.log(-pv-value1):Math.log(pv+value1)))
                     /(Math.log(r+1));
          }
          result = new Double(value);
        }
        break;
        case 59: //PMT
        {
          double r  = getDoubleValue(params.elementAt(0));
          double np = getDoubleValue(params.elementAt(1));
          double pv = getDoubleValue(params.elementAt(2));
          double fv = 0;
          double t  = 0;
          if (size > 3)
            fv = getDoubleValue(params.elementAt(3));
          if (size > 4)
            t = getDoubleValue(params.elementAt(4));
          // PMT(0.1, 2, 100) gives -121/2.1 = -57.619, the level payment that pays off 100 in two
          // periods; a zero rate splits pv + fv evenly and negates it.
          if (r == 0)
            value = -(pv+fv)/np;
          else
            value = (-fv-(pv*Math.pow((1+r),np)))/((1+r*t)*((Math.pow((1+r),np)-1)/r));
          result = new Double(value);
        }
        break;
        case 60: // RATE
        {
            double nper = getDoubleValue(params.elementAt(0));
            double pmt = getDoubleValue(params.elementAt(1));
            double pv = getDoubleValue(params.elementAt(2));
            double fv = 0;
            double type = 0;
            // Defaults are future value 0, type 0 and guess 0.1; evalRate solves for the rate from
            // them.
            double guess = 0.1;

            if (size > 3) {
                fv = getDoubleValue(params.elementAt(3));
            }
            if (size > 4) {
                type = getDoubleValue(params.elementAt(4));
            }
            if (size > 5) {
                guess = getDoubleValue(params.elementAt(5));
            }
            value = evalRate(nper, pmt, pv, fv, type, guess);
            result = new Double(value);
        }
        break;
        case 61: // MIRR
        {
          // Pops the reinvestment rate, then the finance rate, then the cash flows.
          value2 = getDoubleValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          double[] values = getDoubleArrayValue(calcStack.pop());
          for (index = 0; index < values.length; index ++)
          {
            // The first pass only counts non-negative and negative flows to size the two arrays;
            // zero counts as non-negative.
            if (values[index] >= 0)
            {
              pos ++;
            }
            else
            {
              cnt ++;
            }
          }
          double[] pvalues = new double[pos];
          double[] nvalues = new double[cnt];
          // The counters are reset and reused as fill positions.
          pos = 0;
          cnt = 0;
          for (index = 0; index < values.length; index ++)
          {
            if (values[index] >= 0)
            {
              pvalues[pos ++] = values[index]; 
            }
            else
            {
              nvalues[cnt ++] = values[index]; 
            }
          }
          // After the loop index equals the number of flows n. Non-negative flows are discounted
          // at the reinvestment rate and carried forward by (1+rate)^(n-1); negative flows are
          // discounted at the finance rate and multiplied by 1 + that rate; the (n-1)-th root of
          // the ratio, minus 1, is the result.
          value = -calcNPV(pvalues, value2)*Math.pow(1+value2, index-1);
          value /= calcNPV(nvalues, value1) * (1+value1);
          value = Math.pow(value, 1/(index-1.0)) - 1;
          result = new Double(value);
        }
        break;
        case 62: // IRR
        {
          // Cash flows come from the first argument with empty cells included; the guess defaults
          // to 0.1.
          double[] values = getParamsAsDoubleArray(params, 0, 1);
          if (size > 1)
          {
            value1 = getDoubleValue(params.elementAt(1));
          }
          else
          {
            value1 = 0.1;
          }
          result = new Double(evalIRR(values, value1));
        }
        break;
        case 63: //RAND
        {
          //TODO We need a way to fix some random function in calculation.
          //A cell may be calculated more than once, which makes RAND return
          //different values for the same cell.
          result = new Double(Math.random());
        }
        break;
        case 64: //MATCH
        {
          first = params.elementAt(0);
          second = params.elementAt(1);
          // The match type defaults to 1 when omitted.
          index = 1;
          if (size > 2)
          {
            index = getIntValue(params.elementAt(2));
          }
          // A lookup array that is not a flat range is logged and answered with an empty string.
          if ( ! (second instanceof FormulaCell[]))
          {
            Logger.log("Unsupported MATCH function's lookup array type: " 
                       + second, Logger.ERROR);
            result = "";
          }
          else
          {
            result = calcMatch(first, (FormulaCell[])second, index);
          }
        }
        break;
        case 65: //DATE
        {
          // year, month (1..12), day
          index = getIntValue(calcStack.pop());
          pos = getIntValue(calcStack.pop());
          cnt = getIntValue(calcStack.pop());
          // Pops were in reverse, so cnt is the year, pos the month and index the day, passed as
          // {year, month, day}.
          result = new Double(getDatePartsAsDouble(new int[]{ cnt, pos, index}));        
        }
        break;
        case 66: //TIME
        {
          // hour, minute, second
          index = getIntValue(calcStack.pop());
          pos = getIntValue(calcStack.pop());
          cnt = getIntValue(calcStack.pop());
          // As for DATE, cnt is the hour, pos the minute and index the second.
          result = new Double(parseTimeAsDouble(cnt, pos, index));
        }
        break;
        case 67: //DAY
        {
          value = getDoubleValue(calcStack.pop());
          // The serial number becomes a java.util.Date; getDate is already 1-based, unlike
          // getMonth and getYear below.
          result = new Long(doubleToDate(value).getDate());
        }
        break;
        case 68: //MONTH
        {
          value = getDoubleValue(calcStack.pop());
          // getMonth is 0-based, hence + 1.
          result = new Long(doubleToDate(value).getMonth() + 1);
        }
        break;
        case 69: //YEAR
        {
          value = getDoubleValue(calcStack.pop());
          // getYear counts from 1900.
          result = new Long(doubleToDate(value).getYear() + 1900);        
        }
        break;
        case 70: //WEEKDAY
        {
          value = getDoubleValue(params.elementAt(0));
          index = 1;
          if (size > 1)
          {
            index = getIntValue(params.elementAt(1));
          }
          // Date.getDay is 0 for Sunday, so pos runs from 1 (Sunday) to 7 (Saturday), which is
          // return type 1.
          pos = doubleToDate(value).getDay() + 1;
          switch (index)
          {
          case 2:
            // Type 2 counts Monday as 1 and Sunday as 7; type 3 counts Monday as 0 and Sunday as
            // 6, so Monday with pos 2 becomes 0. Any other type keeps the type 1 numbering.
            pos = pos == 1 ? 7 : pos - 1;
            break;
          case 3:
            pos = pos == 1 ? 6 : pos - 2;
            break;
          }
          result = new Long(pos);        
        }
        break;
        case 71: //HOUR
        {
          value = getDoubleValue(calcStack.pop());
          // HOUR, MINUTE and SECOND read the time fields of the same kind of converted Date.
          result = new Long(doubleToDate(value).getHours());
        }
        break;
        case 72: //MINUTE
        {
          value = getDoubleValue(calcStack.pop());
          result = new Long(doubleToDate(value).getMinutes());
        }
        break;
        case 73: //SECOND
        {
          value = getDoubleValue(calcStack.pop());
          result = new Long(doubleToDate(value).getSeconds());
        }
        break;
        case 74: //NOW
        {
          result = new Double(getNowAsDouble());
        }
        break;
        case 75: // AREAS
        {
          // The operand is cast to FormulaCell[][], one entry per area, so its length is the area
          // count.
          FormulaCell[][] fcellss = (FormulaCell[][])calcStack.pop();
          pos = fcellss.length;
          result = new Long(pos);
        }
        break;
        case 76: // ROWS
        {
          // Element 2 of the shape is the row count; COLUMNS below reads element 3.
          result = new Long(getRowCellIndexAndCount((FormulaCell[])flatArray(calcStack.pop()))[2]);
        }
        break;
        case 77: //COLUMNS
        {
          result = new Long(getRowCellIndexAndCount((FormulaCell[])flatArray(calcStack.pop()))[3]);
        }
        break;
        case 78: //OFFSET
        {
          // The reference is cast to a single FormulaCell. Height and width default to 1, and
          // getFormulaCellsByRef checks the moved area, so leaving the sheet gives #REF!.
          FormulaCell fcell = (FormulaCell)params.elementAt(0);
          int row = getIntValue(params.elementAt(1));
          int col = getIntValue(params.elementAt(2));
          pos = 1;
          index = 1;
          if (size > 3)
          {
            index = getIntValue(params.elementAt(3));
          }
          if (size > 4)
          {
            pos = getIntValue(params.elementAt(4));
          }
          // Offsets are added to the 0-based position of the reference: a cell at row 2, column 1
          // moved by 1 and 1 with height 2 and width 2 covers rows 3..4 and columns 2..3, four
          // cells.
          result = getFormulaCellsByRef(fcell, fcell.getRowIndex()+row, fcell.getCellIndex()+col,
                                        index, pos);
        }
        break;
        case 82: //SEARCH
        case 206: //SEARCHB
        {
          String s1 = getStringValue(params.elementAt(0));
          String s2 = getStringValue(params.elementAt(1));
          index = 1;
          if (size > 2)
          {
            index = getIntValue(params.elementAt(2));
            // A given start position outside 1..length of the searched text gives #N/A.
            if (index < 1 || index > s2.length())
            {
              result = ErrorToken.ERROR_NA;
              break;
            }
          }
          // String.indexOf is case-sensitive and takes every character literally; SEARCH("lo",
          // "hello") finds index 3 and returns 4.
          pos = s2.indexOf(s1, index-1);
          if (pos < 0)
          {
            result = ErrorToken.ERROR_NA;
          }
          else
          {
            result = new Long(pos+1);
          }
        }
        break;
        case 83: //TRANSPOSE
        {
          first = calcStack.pop();
          // A null from MatrixUtil becomes #N/A.
          FormulaCell[][] transpose = MatrixUtil.transposeFormulaCellArray(first);
          if (transpose == null)
            result = ErrorToken.ERROR_NA;
          else
            result = transpose;
        }
        break;  
        case 86: //TYPE
        {
         /**
          * Numbers return 1
          * Text returns 2
          * Logical Values return 4
          * Error Values return 16
          * Array returns 64
          */
          first = calcStack.pop();
          if (first instanceof FormulaCell)
          {
            // A cell reference is replaced by its value first, so TYPE reports the contents rather
            // than the reference.
            first = ((FormulaCell)first).getCellValue();
          }
          index = 0;
          // Only Double and Integer count as numbers here; a value matching none of the tests,
          // null included, ends as #N/A.
          if (first instanceof Double || first instanceof Integer)
          {
            index = 1;
          }
          else if (first instanceof String)
          {
            index = 2;
          }
          else if (first instanceof Boolean)
          {
            index = 4;
          }
          else if (first instanceof ErrorToken)
          {
            index = 16;
          }
          else if (first instanceof FormulaCell[]
                   || first instanceof FormulaCell[][])
          {
            index = 64;
          }
          if (index > 0)
          {
            result = new Long(index);
          }
          else
          {
            result = ErrorToken.ERROR_NA;
          }
        }
        break;
        case 97: //ATAN2
        {
          // The second argument is on top of the stack, so value1 is the y coordinate and value2
          // the x coordinate for Math.atan2; both zero gives #DIV/0!.
          value1 = getDoubleValue(calcStack.pop());
          value2 = getDoubleValue(calcStack.pop());
          if (value1 == 0 && value2 == 0)
          {
            result = ErrorToken.ERROR_DIV0;
          }
          else
          {
            result = new Double(Math.atan2(value1, value2));
          }
        }
        break;  
        case 98: //ASIN
        {
          // Arguments outside -1..1 make Math.asin and Math.acos return NaN, which the end of this
          // method turns into #DIV/0!.
          result = new Double(Math.asin(getDoubleValue(calcStack.pop())));
        }
        break;  
        case 99: //ACOS
        {
          result = new Double(Math.acos(getDoubleValue(calcStack.pop())));
        }
        break;
        case 100: //CHOOSE
        {
          index = getIntValue(params.elementAt(0));
              
          // The index must pick one of the size-1 values after itself. A bad index gives
          // #VALUE!.
          if(index < 1 || index > size-1) 
          {
            result = ErrorToken.ERROR_VALUE;
            break;
          }
          // params[0] is the index, so params[index] is the index-th value after it: CHOOSE(2,
          // "a", "b", "c") returns "b".
          result = params.elementAt(index);
          break;
        }
        case 101: // HLOOKUP
        {
          first = params.elementAt(0);
          FormulaCell[] fcells = (FormulaCell[])params.elementAt(1);
          index = getIntValue(params.elementAt(2));
          // A fourth argument is not handled: it is logged and the result is #N/A.
          if ( size > 3) {
            //Excel also support Range_lookup.
            //TODO Re-implement calcHLookup to do it.
            Logger.log("Range search is not supported for HLOOKUP yet", Logger.ERROR);
            result = ErrorToken.ERROR_NA;
            break;
          }
          // Matching follows calcLookup: an equal cell first, otherwise the largest smaller number
          // or string; the FormulaCell found is returned, not its value.
          result = calcHLookup(first, fcells, index);
          break;
        }
        case 102: //VLOOKUP
        {
          first = params.elementAt(0);
          FormulaCell[] fcells = (FormulaCell[])params.elementAt(1);
          index = getIntValue(params.elementAt(2));
          if ( size > 3) {
            //Excel also support Range_lookup.
            //TODO Re-implement calcVLookup to do it.
            Logger.log("Range search is not supported for VLOOKUP yet", Logger.ERROR);
            result = ErrorToken.ERROR_NA;
              break;
          }
          result = calcVLookup(first, fcells, index);
          break;
        }
        case 105: //ISREF
        {
          first = calcStack.pop();
          // True for a single cell, a range or a multi-area reference; any plain value gives
          // false.
          result = new Boolean((first instanceof FormulaCell) 
                                || (first instanceof FormulaCell[])
                                  || (first instanceof FormulaCell[][]));
        }
        break;
        case 109: //LOG
        {
          // Math.log(x)/Math.log(base) or LOG(x)/LOG(base)
          value1 = getDoubleValue(params.elementAt(0));
          value2 = 10.0;
          if(size > 1) 
          {
            value2 = getDoubleValue(params.elementAt(1));
          }
          // The base defaults to 10; LOG(8, 2) = ln 8 / ln 2 = 3.
          result = new Double(Math.log(value1)/Math.log(value2));    
          break;
        }
        case 111: //CHAR
        {
          // Codes below 1 give #VALUE!; others are cast to a 16-bit char, which keeps only their
          // low 16 bits.
          index = getIntValue(calcStack.pop());
          if (index < 1)
          {
            result = ErrorToken.ERROR_VALUE;
          }
          else
          {
            //TODO we need recover the code page.
            result = new String(new char[] { (char)index });
          }
        }
        break;
        case 112: //LOWER
        {
          // Locale.US keeps case mapping independent of the default locale.
          result = getStringValue(calcStack.pop()).toLowerCase(Locale.US);
        }
        break;
        case 113: //UPPER
        {
          result = getStringValue(calcStack.pop()).toUpperCase(Locale.US);
        }
        break;
        case 114: //PROPER
        {
          result = XSLTFunctions.init_cap(getStringValue(calcStack.pop()));
        }
        break;
        case 115: //LEFT
        case 208: //LEFTB
        {
          //TODO we need recover the code page.
          String s1 = getStringValue(params.elementAt(0));
          // The length defaults to 1; a given length below 1 gives #VALUE!, and one past the end
          // is clipped, so LEFT("abc", 5) is "abc".
          index = 1;
          if (size > 1)
          {
            index = getIntValue(params.elementAt(1));
            if (index < 1)
            {
              result = ErrorToken.ERROR_VALUE;
              break;
            }
          }
          result = s1.substring(0, index < s1.length() ? index : s1.length());
        }
        break;
        case 116: //RIGHT
        case 209: //RIGHTB
        {
          //TODO we need recover the code page.
          String s1 = getStringValue(params.elementAt(0));
          index = 1;
          if (size > 1)
          {
            index = getIntValue(params.elementAt(1));
            if (index < 1)
            {
              result = ErrorToken.ERROR_VALUE;
              break;
            }
          }
          // Takes the last index characters, or all of them when index exceeds the length:
          // RIGHT("abc", 2) is substring(1, 3) = "bc".
          result = s1.substring(index > s1.length() ? 0 : s1.length() - index, s1.length());
        }
        break;
        case 117: //EXACT
        {
          String s1 = getStringValue(calcStack.pop());
          String s2 = getStringValue(calcStack.pop());
          // Case-sensitive comparison of the two strings.
          result = new Boolean(s1.equals(s2));
        }
        break;
        case 118: //TRIM
        {
          // String.trim removes leading and trailing characters up to U+0020 only; inner runs of
          // spaces stay.
          result = getStringValue(calcStack.pop()).trim();
        }
        break;
        case 119: //REPLACE
        {
          // REPLACE(old_text, start_num, num_chars, new_text)
          String s1 = getStringValue(calcStack.pop());
          // Pops new_text, num_chars, start_num and old_text, the reverse of argument order, so s1
          // is the new text and s2 the old one.
          pos = getIntValue(calcStack.pop());
          index = getIntValue(calcStack.pop());
          String s2 = getStringValue(calcStack.pop());
          if (index < 1)
          {
            result = ErrorToken.ERROR_VALUE;
          }
          else
          {
            StringBuffer sb = new StringBuffer(s1.length() + s2.length());
            // Keeps the text before start, inserts the new text, then resumes after the replaced
            // characters: REPLACE("abcdef", 2, 3, "X") gives "a" + "X" + "ef".
            sb.append(s2.substring(0, index - 1));
            sb.append(s1);
            sb.append(s2.substring(index - 1 + pos, s2.length()));
            result = sb.toString();
          }
        }
        break;
        case 120: //SUBSTITUTE
        {
          String s1 = getStringValue(params.elementAt(0));
          String s2 = getStringValue(params.elementAt(1));
          String s3 = getStringValue(params.elementAt(2));
          // Without an instance number, -1 makes calcSubstitute replace every occurrence.
          index = -1;
          if (size > 3)
          {
              index = getIntValue(params.elementAt(3));
          }
          
          result = calcSubstitute(s1, s2, s3, index);
        }
        break;
        case 121: //CODE
        {
          String s1 = getStringValue(calcStack.pop());
          if (s1.length() == 0)
          {
            result = ErrorToken.ERROR_VALUE;
            break;
          }
          // The code of the first UTF-16 unit, as a Long.
          result = new Long(s1.charAt(0));
        }
        break;
        case 124: //FIND
        {      
          String s1 = getStringValue(params.elementAt(0));
          String s2 = getStringValue(params.elementAt(1));
          index = 1;
          if (size > 2)
          {
            index = getIntValue(params.elementAt(2));
          }
          // A start outside 1..length, or text not found below, gives #VALUE!, while SEARCH above
          // answers the same cases with #N/A.
          if (index > s2.length() || index <= 0)
          {
            result = ErrorToken.ERROR_VALUE;
            break;
          }
          
          pos = s2.indexOf(s1, index-1);
          if (pos < 0)
          {
            result = ErrorToken.ERROR_VALUE;
            break;
          }
          result = new Long(pos+1);
          
        }
        break;
        case 125: //CELL
        {
          // The info type is cast to String. With only that argument the call is logged and result
          // stays null, so nothing is pushed and the method returns null.
          String s1 = (String)params.elementAt(0);
          //TODO need update it for the case.            
          if (size == 1)
          {
            Logger.log("Unsupported CELL function without reference found", Logger.ERROR);
          }
          else
          {
            first = params.elementAt(1);
            FormulaCell fcell;
            if (first instanceof FormulaCell)
            {
              fcell = (FormulaCell)first;
            }
            else
            {
              // A range reference uses its first cell.
              fcell = ((FormulaCell[])first)[0];
            }
            
            result = getCellInformation(fcell, s1);
          }
        }
        break;
        case 127: //ISTEXT
        {
          // ISTEXT, ISNUMBER and ISLOGICAL test the popped object itself; a FormulaCell reference
          // is not replaced by its value here, unlike TYPE.
          result = new Boolean(calcStack.pop() instanceof String);
        }
        break;
        case 128: //ISNUMBER
        {
          result = new Boolean(calcStack.pop() instanceof Number);
        }
        break;
        case 129: //ISBLANK
        {
          first = calcStack.pop();
          // Blank means a null operand or a cell whose value is null; any other operand is not
          // blank.
          if (first == null)
          {
            result = Boolean.TRUE;
          }
          else if (first instanceof FormulaCell)
          {
            result = new Boolean(((FormulaCell)first).getCellValue() == null);
          }
          else
          {
            result = Boolean.FALSE;
          }
        }
        break;
        case 130: //T
        {
          first = calcStack.pop();
          // Numbers give an empty string; everything else, booleans and cells included, goes
          // through getStringValue.
          if (first instanceof Number)
          {
            result = "";
          }
          else
          {
            result = getStringValue(first);
          }
        }
        break;
        case 131: //N
        {
          //We don't support date as sring, should we?
          first = calcStack.pop();
          // Numbers are returned unchanged; every other operand, booleans included, becomes 0.
          if (first instanceof Number)
          {
            result = first;
          }
          else
          {
            result = new Double(0);
          }
        }
        break;
        case 140: //DATEVALUE
        {
          // The operand is cast to String and parsed into a serial number.
          result = new Double(parseDateTimeStringAsDouble((String)calcStack.pop()));
        }
        break;  
        case 141: //TIMEVALUE
        {
          value1 = parseDateTimeStringAsDouble((String)calcStack.pop());
          // Only the fraction of the serial number is kept: 2.75 becomes 0.75, the time 18:00.
          result = new Double(value1-(int)value1);
        }
        break;  
        case 142: //SLN
        {
          //SLN = (Cost - Salvage) / Life
          value1 = getDoubleValue(calcStack.pop());
          value2 = getDoubleValue(calcStack.pop());
          value3 = getDoubleValue(calcStack.pop());
          // Pops life, salvage and cost: SLN(1000, 100, 9) = 900 / 9 = 100.
          result = new Double((value3-value2)/value1);
        }
        break;
        case 143: //SYD
        {
          //SYD = ((Cost - Salvage)*(Life - Per + 1) * 2) / (Life * (Life + 1))
          value = getDoubleValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          value2 = getDoubleValue(calcStack.pop());
          value3 = getDoubleValue(calcStack.pop());
          // Pops period, life, salvage and cost: SYD(1000, 100, 9, 1) = 900 * 9 * 2 / 90 = 180.
          result = new Double(((value3-value2)*(value1-value+1) * 2 )
                              / (value1*(value1+1)));
        }
        break;
        case 144: //DDB
        {
          double cost = getDoubleValue(params.elementAt(0));
          double salvage = getDoubleValue(params.elementAt(1));
          int life = getIntValue(params.elementAt(2));
          int period = getIntValue(params.elementAt(3));
          double factor = 2.0;
          if (size > 4)
          {
            factor = getDoubleValue(params.elementAt(4));
          }
          // A period beyond the life, or a non-positive cost, salvage, life, period or factor,
          // gives #NUM!.
          if (period > life || cost <= 0 || salvage <=0 || life <= 0 || period <= 0
              || factor <=0)
          {
            result = ErrorToken.ERROR_NUM;
          }
          else
          {
            for (int i = 1; i <= period; i ++)
            {
              // Each period takes the larger of the declining-balance amount and the straight-line
              // share of what is left above salvage, and cost is the running book value. DDB(1000,
              // 100, 5, 1): 400 versus 180, so 400; period 2: 240 versus 125, so 240.
              value = cost*factor/life;
              value2 = (cost - salvage)/(life+1-i);
              value = value < value2 ? value2 : value;
              cost -= value;
            }
            // If the last step took the book value below salvage, that period's amount is cut back
            // by the overshoot.
            if (cost < salvage)
            {
              value -= (salvage-cost);
            }
            result = new Double(value);
          }
        }
        break;  
        case 148: //INDIRECT
        {
          String s1 = getStringValue(params.elementAt(0));
          // A1-style references are the default.
          flag1 = true;
          if (size > 1)
          {
            flag1 = getBooleanValue(params.elementAt(1));
          }
          result = getRefByString(base, s1, flag1);
        }
        break;
        case 162: //CLEAN
        {
          String s1 = getStringValue(calcStack.pop());
          pos = s1.length();
          StringBuffer sb = new StringBuffer(pos);
          for (index = 0; index < pos; index ++)
          {
            char cc = s1.charAt(index);
            // Every character below code 32 is dropped. Ordinary spaces are kept.
            if (cc >= 32)
            {
              sb.append(cc);
            }
          }
          result = sb.toString();
        }
        break;
        case 163: //MDETERM
        {
          value = MatrixUtil.determinantFormulaCellArray(calcStack.pop());
          if (Double.isNaN(value))
          {
            result = ErrorToken.ERROR_NUM;
          }
          else
          {
            result = new Double(value);
          }
        }
        break;
        case 164: //MINVERSE
        {
          FormulaCell[][] inverse = MatrixUtil.inverseFormulaCellArray(calcStack.pop());
          if (inverse == null)
          {
            result = ErrorToken.ERROR_NUM;
          }
          else
          {
            result = inverse;
          }
        }
        break;
        case 165: //MMULT
        {
          // The second matrix is on top of the stack, so it is popped first.
          second = calcStack.pop();
          first = calcStack.pop();
          FormulaCell[][] multiply = MatrixUtil.multiplyFormulaCellArray(first, second);
          if (multiply == null)
          {
            result = ErrorToken.ERROR_NUM;
          }
          else
          {
            result = multiply;
          }
        }
        break;
        case 167: //IPMT
        {
          double r  = getDoubleValue(params.elementAt(0));
          double n  = getDoubleValue(params.elementAt(1));
          double np = getDoubleValue(params.elementAt(2));
          double pv = getDoubleValue(params.elementAt(3));
          double fv = 0;
          double t  = 0;
          if (size > 4)
            fv = getDoubleValue(params.elementAt(4));
          if (size > 5)
            t = getDoubleValue(params.elementAt(5));

          // A period number outside 1..number of periods gives #NUM!; calculateNPayment returns
          // the interest part here and the principal part for PPMT below.
          if (n < 1 || n > np)
          {
            result = ErrorToken.ERROR_NUM;
            break;
          }
          value = calculateNPayment(r, n, np, pv, fv, t, true);
          result = new Double(value);
        }
        break;
        case 168: //PPMT
        {
          double r  = getDoubleValue(params.elementAt(0));
          double n  = getDoubleValue(params.elementAt(1));
          double np = getDoubleValue(params.elementAt(2));
          double pv = getDoubleValue(params.elementAt(3));
          double fv = 0;
          double t  = 0;
          if (size > 4)
            fv = getDoubleValue(params.elementAt(4));
          if (size > 5)
            t = getDoubleValue(params.elementAt(5));

          if (n < 1 || n > np)
          {
            result = ErrorToken.ERROR_NUM;
            break;
          }
          value = calculateNPayment(r, n, np, pv, fv, t, false);
          result = new Double(value);
        }
        break;
        case 183: //PRODUCT
        {
          // The product starts at 1, so no values yield 1.
          value = 1;
          double[] values = getParamsAsDoubleArray(params);
          for (index = 0; index < values.length; index ++)
          {
            value *= values[index];
          }
          result = new Double(value);
        }
        break;
        case 184:
        {
          //184 Factorial
          //factorial(4) = 4*3*2*1=24
          pos = getIntValue(calcStack.pop());
          // Negative input gives #NUM! and 0 gives 1. The product is kept in a double.
          if (pos < 0) 
          {
            result = ErrorToken.ERROR_NUM;
          }
          else if (pos == 0)
          {
            result = new Long(1);
          }
          else
          {
            value = 1;
            // Example: 5 gives 1*2*3*4*5 = 120.
            for (index = 1; index <= pos ; index++){
              value *= index;
            }
            result = new Double(value);
          }
        }
        break;
        case 190: //ISNONTEXT
        {
          result = new Boolean( ! (calcStack.pop() instanceof String));
        }
        break;
        case 193: //STDEVP
        case 364:
        {
          // Population standard deviation divides by n: {2, 4, 6} gives sqrt(8/3), about 1.633;
          // VARP below returns 8/3 without the root.
          double[] values = getParamsAsDoubleArray(params);
          value1 = getAverage(values);
          value2 = 0;
          for (index = 0; index < values.length; index ++)
          {
            value2 += (values[index]-value1)*(values[index]-value1);
          }
          result = new Double(Math.sqrt(value2/values.length));  
        }
        break;
        case 194: //VARP
        case 365:
        {
          double[] values = getParamsAsDoubleArray(params);
          value1 = getAverage(values);
          value2 = 0;
          for (index = 0; index < values.length; index ++)
          {
            value2 += (values[index]-value1)*(values[index]-value1);
          }
          result = new Double(value2/values.length);
        }
        break;
        case 197: //TRUNC
        {
          value1 = getDoubleValue(params.elementAt(0));
          index = 0;
          if (size > 1)
          {
            index = getIntValue(params.elementAt(1));
          }
          if (index == 0)
          {
            // Zero digits truncates toward zero with an int cast and returns a Long: TRUNC(-3.7)
            // is -3.
            result = new Long((int)value1);
          }
          else
          {
            // Otherwise the value is scaled by 10^digits, the fraction is dropped by the int cast
            // and the value is scaled back: TRUNC(3.789, 2) gives 378.9, then 378, then 3.78.
            pos = (int)Math.pow(10, index);
            result = new Double((double)(int)(value1*pos)/pos);
          }
        }
        break;
        case 198: //ISLOGICAL
        {
          result = new Boolean(calcStack.pop() instanceof Boolean);
        }
        break;
        case 204: //USDOLLAR
        {
          //TODO need more improvement for format
          value1 = getDoubleValue(params.elementAt(0));
          index = 2;
          if (size > 1)
          {
            index = getIntValue(params.elementAt(1));
          }
          // Same formatting as DOLLAR.
          result = FormatMap.getCurrencyFormat(100, 0, index, index).format(value1);
        }
        break;
        case 205: //FINDB
        {
          String s1 = getStringValue(params.elementAt(0));
          String s2 = getStringValue(params.elementAt(1));
          index = 1;
          if (size > 2)
          {
            index = getIntValue(params.elementAt(2));
          }
          if (index > s2.length() || index <= 0)
          {
            result = ErrorToken.ERROR_VALUE;
            break;
          }
          
          pos = s2.indexOf(s1, index-1);
          if (pos < 0)
          {
            result = ErrorToken.ERROR_VALUE;
            break;
          }
          // CJK characters count as 2 bytes
          for (index = 0; index < pos; index ++)
          {
            // The character position is turned into a byte position: characters for which
            // isCJKRange is true count 2, others 1. With one such character before the match the
            // result is 2 + 1 = 3.
            cnt += isCJKRange(s2.charAt(index)) ? 2 : 1;
          }
          result = new Long(cnt+1);
        }
        break;
        case 212: //CEILING
        {
          index = getIntValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          pos = (int)Math.pow(10, index);
          // Scales by 10^digits, rounds toward positive infinity and scales back: 2.341 at 2
          // digits gives 234.1, then 235, then 2.35. Code 213 below does the same with Math.floor.
          result = new Double(Math.ceil(value1*pos)/pos);
        }
        break;
        case 213: //FLOOR
        {
          index = getIntValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          pos = (int)Math.pow(10, index);
          result = new Double(Math.floor(value1*pos)/pos);
        }
        break;
        case 214: //ASC
        {
          result = convertFWtoHW(getStringValue(calcStack.pop()));
        }
        break;
        case 216: //RANK
        {
          // Reads number, reference and order from params; the order defaults to 0.
          value1 = getDoubleValue(params.elementAt(0));
          double[] values = getParamsAsDoubleArray(params, 1, 2);
          index = 0;
          if (size > 2)
          {
            index = getIntValue(params.elementAt(2));
          }
          sortDoubleArray(values);
          flag1 = false;
          for (pos = 0; pos < values.length; pos ++)
          {
            // pos becomes the first sorted position holding the number; without one the result is
            // #N/A.
            if (values[pos] == value1)
            {
              flag1 = true;
              break;
            }
          }
          if (flag1)
          {
            // For a list sorted as [10, 20, 30] the number 30 sits at pos 2: order 0 gives 3 - 2 =
            // 1 and any positive order gives 2 + 1 = 3.
            result = new Long(index > 0 ? pos+1 : values.length-pos);
          }
          else
          {
            result = ErrorToken.ERROR_NA;
          }
        }
        break;
        case 219: //ADDRESS
        {
          index = getIntValue(params.elementAt(0));
          pos = getIntValue(params.elementAt(1));
          // Row must be 1..65536 and column 1..256, the same limits getFormulaCellsByRef uses.
          if (index < 1 || pos < 1 
              || index > 65536 || pos 
              > 256)
          {
            result = ErrorToken.ERROR_VALUE;  
            break;
          }
          flag1 = true;  
          flag2 = true;
          if (size > 2)
          {
            cnt = getIntValue(params.elementAt(2));
            if (cnt < 1 || cnt > 4)
            {
              result = ErrorToken.ERROR_VALUE;  
              break;
            }
            // abs_num 1 keeps both flags true, 2 clears flag2, 3 clears flag1 and 4 clears both;
            // they go on to getStringByRef.
            switch (cnt)
            {  
            case 2:
              flag1 = true;  
              flag2 = false;
              break;
            case 3:
              flag1 = false;  
              flag2 = true;
              break;
            case 4:
              flag2 = false;
              flag1 = false;
              break;
            default:
              break;
            }
          }
          cnt = 1;
          if (size > 3)
          {
            cnt = getIntValue(params.elementAt(3));
            //TODO needs support the A1 false case.
            if (cnt == 0 || cnt == 1)
            {
              //Excel works the same when cnt is 0 or 1, return the A1 style one.
            }
            else
            {
              result = ErrorToken.ERROR_VALUE;  
              break;
            }
          }
          String s1 = "";
          if (size > 4)
          {
            s1 = getStringValue(params.elementAt(4));
          }
          // The A1 argument reaches getStringByRef as cnt == 1, and the sheet text defaults to
          // empty.
          result = getStringByRef(index, pos, flag1, flag2, cnt == 1, s1);
        }
        break;  
        case 220: //DAYS360
        {
          Date d1 = doubleToDate(getDoubleValue(params.elementAt(0)));
          Date d2 = doubleToDate(getDoubleValue(params.elementAt(1)));
          // US method unless the third argument is true.
          flag1 = false;
          if (size > 2)
          {
            flag1 = getBooleanValue(params.elementAt(2));
          }
          result = new Long(calculateDays360Diff(d1, d2, flag1));
        }
        break;
        case 221: //TODAY
        {
          // Dropping the fraction of the current serial keeps only the date.
          result = new Double((int)getNowAsDouble());
        }
        break;
        case 222: //VDB
        {
          //param: double cost, double salvage, int life, int startPeriod, int endPeriod,
          // double speed, boolean no_switch
          //TODO needs alert when user is applying the function. 
          double cost = getDoubleValue(params.elementAt(0));
          double salvage = getDoubleValue(params.elementAt(1));
          int life = getIntValue(params.elementAt(2));
          int speriod = getIntValue(params.elementAt(3));
          int eperiod = getIntValue(params.elementAt(4));
          double factor = 2.0;
          boolean noswitch = true;
          if (size > 5)
          {
            factor = getDoubleValue(params.elementAt(5));
          }
          if (size > 6)
          {
            noswitch = getBooleanValue(params.elementAt(6));
          }
          
          // Start must be before end, end within the life, and cost, salvage, life, both periods
          // and the factor positive; otherwise #NUM!.
          if (speriod >= eperiod || eperiod > life 
              || cost <= 0 || salvage <=0 || life <= 0 
              || speriod <= 0 || eperiod <= 0 || factor <=0)
          {
            result = ErrorToken.ERROR_NUM;
          }
          else
          {
            value1 = 0;
            flag2 = false;
            // Walks every period up to the end period with a running book value in cost; only
            // periods after speriod are added to value1.
            for (index = 1; index <= eperiod; index ++)
            {
              value = cost*factor/life;
              value2 = (cost - salvage)/(life+1-index);
              // flag2 records a switch to straight-line. When noswitch is false, later periods
              // stay on straight-line; when true, each period again takes the larger of the two
              // amounts.
              if (flag2 && ! noswitch){
                value = value2;
              }else if (value < value2)
              {
                // switch to straight-line depreciation
                value = value2;
                flag2 = true;
              }
              cost -= value;
              if (index > speriod){
                value1 += value;
              }
            }
            // VDB(1000, 100, 5, 1, 2): period 1 takes 400 but is not summed; period 2 takes 240
            // versus 125, so the result is 240.
            result = new Double(value1);
          }
        }
        break;  
        case 227: //MEDIAN
        {
          double[] values = getParamsAsDoubleArray(params);            
          sortDoubleArray(values);
          index = values.length;
          // Even counts average the two middle values, so [1, 2, 3, 4] gives 2.5; odd counts take
          // the middle one.
          if (index == 1)
          {
            result = new Double(values[0]);
          }
          else if (index%2 == 0)
          {
            result = new Double((values[index/2-1]+values[index/2])/2);
          }
          else
          {
            result = new Double(values[index/2]);
          }
        }
        break;
        case 228: //SUMPRODUCT
        {
          // TODO: SumProduct fails for some ranges of variable sizes
          // same number of rows from different sizes of columns is alloed for now which is not
          // according to SumProduct Functional Requirements
          double[][] valuess = new double[size][];
          // Each argument is flattened on its own; a length differing from the first one gives
          // #VALUE!.
          valuess[0] = getParamsAsDoubleArray(params, 0, 1);
          pos = valuess[0].length;
          for (index = 1; index < size; index ++)
          {
            valuess[index] = getParamsAsDoubleArray(params, index, index+1);
            if (pos != valuess[index].length)
            {
              result = ErrorToken.ERROR_VALUE;
              break;
            }
          }
          // The break inside the loop only leaves the loop, so this check leaves the case.
          if (result != null)
          {
            break;
          }
          value1 = 0;
          // Sum over positions of the product across all arrays: {1, 2} and {3, 4} give 1*3 + 2*4
          // = 11.
          for (index = 0; index < pos; index ++)
          {
            value2 = 1;
            for (cnt = 0; cnt < size; cnt ++)
            {
              value2 *= valuess[cnt][index];
            }
            value1 += value2;
          }
          result = new Double(value1);
        }
        break;
        case 229: //SINH
        {
          value1 = getDoubleValue(calcStack.pop());
          // The hyperbolic functions are built from Math.exp and Math.log; input outside their
          // domain, such as ACOSH below 1, yields NaN and ends as #DIV/0!.
          result = new Double((Math.exp(value1)-Math.exp(-value1))/2.0);
        }
        break;
        case 230: //COSH
        {
          value1 = getDoubleValue(calcStack.pop());
          result = new Double((Math.exp(value1)+Math.exp(-value1))/2.0);
        }
        break;
        case 231: //TANH
        {
          value1 = getDoubleValue(calcStack.pop());
          result = new Double((Math.exp(value1)-Math.exp(-value1))/
                              (Math.exp(value1)+Math.exp(-value1)));
        }
        break;
        case 232: //ASINH
        {
          value1 = getDoubleValue(calcStack.pop());
          result = new Double(Math.log(value1+Math.sqrt(value1*value1+1)));
        }
        break;
        case 233: //ACOSH
        {
          value1 = getDoubleValue(calcStack.pop());
          result = new Double(Math.log(value1+Math.sqrt(value1*value1-1)));
        }
        break;
        case 234: //ATANH
        {
          value1 = getDoubleValue(calcStack.pop());
          result = new Double(0.5 * Math.log((1+value1)/(1-value1)));
        }
        break;
        case 244: //INFO
        {
            // The keyword handling is in getInformation.
            result = getInformation(base, getStringValue(calcStack.pop()));
        }
        break;
        case 247: //DB
        {
            //dep-0
            //    cost*rate*month/12
            //    The month in first year and extra month of last year
            //dep-1
            //    (Cost - total depreciation from prior periods) * rate
            //    The percent is fixed, and the total depreciation from prior periods
            //    is the key.
            double cost = getDoubleValue(params.elementAt(0));
            double salvage = getDoubleValue(params.elementAt(1));
            double life = getDoubleValue(params.elementAt(2));
            double period = getDoubleValue(params.elementAt(3));
            double month = 12.0;
            if (size > 4)
            {
                month = getDoubleValue(params.elementAt(4));
            }
            // Period must lie in 1..life+1, month in 1..12, life at least 1, and cost and salvage
            // must not be negative; otherwise #NUM!.
            if (period < 1 || period > life+1 || cost < 0
                || salvage < 0 || life < 1 || month < 1 || month > 12)
            {
                result = ErrorToken.ERROR_NUM;
                break;
            }
            //Calculate the percentage. Excel use 3 digits. 
            //rate = 1 - (salvage / cost) ^ (1 / life), Use 3 digits
            double rate = 1 - Math.pow((salvage/cost),(1/life));
            // The rate is rounded to three decimals. DB(1000, 100, 5, 1): 0.1^(1/5) is about
            // 0.631, so the rate is 0.369 and the first period gives 1000 * 0.369 * 12/12 = 369.
            rate = Math.round(rate*1000)/1000.0;
            value = cost*rate*month/12.0;
            if (period > 1){
                // For period life+1 the last step covers only the 12 - month months not used in
                // the first period.
                if (period == life +1){
                    for (index = 1; index < period - 1.0; index++){
                        cost -= value;
                        value = cost*rate;
                    }
                    cost -= value;
                    value = cost*rate*(12.0-month)/12.0;
                }
                else {
                    // Later periods depreciate the remaining book value at the fixed rate: period
                    // 2 of the example is (1000 - 369) * 0.369, about 232.84.
                    for (index = 1; index < period; index++){
                        cost -= value;
                        value = cost*rate;
                    }
                }
            }
            result = new Double(value);
        }
        break;
        case 252: //FREQUENCY
        {
          // Pops bins, then data, appending them to params, so with no parameters popped earlier
          // the bins are at index 0 and the data at index 1.
          params.addElement(calcStack.pop());
          params.addElement(calcStack.pop());
          double[] bins = getParamsAsDoubleArray(params, 0, 1);
          double[] values = getParamsAsDoubleArray(params, 1, 2);
          // One count per bin plus a final count for values above every bin.
          double[] counts = new double[bins.length + 1];
          sortDoubleArray(bins);
          sortDoubleArray(values);
          for (index = 0; index < values.length; index++)
          {
            value1 = values[index];
            for (pos = 0; pos < bins.length; pos++)
            {
              // Each value is counted in the first bin it does not exceed: bins {2, 5} with data
              // {1, 2, 3, 6} give counts [2, 1, 1].
              if (value1 <= bins[pos])
              {
                counts[pos] += 1;
                break;
              }
            }
            if (pos == bins.length)
            {
              counts[pos] += 1;
            }
          }
          // The result is a raw double[] rather than a Double.
          result = counts;
        }
        break;
        case 269: //AVEDEV
        {
          double[] values = getParamsAsDoubleArray(params);
          value1 = getAverage(values);
          pos = values.length;
          value = 0;
          for (index = 0; index < pos; index ++)
          {
            value += Math.abs(values[index] - value1);
          }
          // Mean absolute deviation: {1, 2, 3} gives (1 + 0 + 1) / 3, about 0.667.
          value /= pos;
          result = new Double(value);
        }
        break;
        case 270: //BETADIST
        {
          double x  = getDoubleValue(params.elementAt(0));
          double alpha = getDoubleValue(params.elementAt(1)); //is positive
          double beta= getDoubleValue(params.elementAt(2)); //is positive
          double a = 0; //lower bound set to 0
          double b = 1; //upper bound set to 1
          if (size > 3)
            a = getDoubleValue(params.elementAt(3));
          if (size > 4)
            b = getDoubleValue(params.elementAt(4));

          // Both shapes must be positive, the bounds distinct and x within them; x on either bound
          // returns 0 or 1 directly.
          if (alpha <= 0 || beta <= 0 || a == b || x < a || x > b)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          if(x == a){
            result = new Double(0.0);
            break;
          }
          if (x == b){
              result = new Double(1.0);
              break;
          }
          result = new Double(evalBetaDist(x, alpha, beta, a, b));
        }
        break;
        case 271: //GAMMALN
        {
          // GammaLn(double x) returns natural log of ABS(Gamma(x))
          value2 = getDoubleValue(calcStack.pop());
          // Input that is not positive gives #NUM!.
          if (value2 <= 0)
          {
            result = (Object)ErrorToken.ERROR_NUM;
          }
          else
          {
            result = new Double(evalLngamma(value2));
          }
        }
        break;
        case 272: //BETAINV
        {
          value = getDoubleValue(params.elementAt(0));//A
          value1 = getDoubleValue(params.elementAt(1));//p_alpha
          value2 = getDoubleValue(params.elementAt(2));//q_beta
          double aa  = 0; //lower bound set to 0
          double bb  = 1; //upper bound set to 1
          if (size > 3)
            aa = getDoubleValue(params.elementAt(3));
          if (size > 4)
            bb = getDoubleValue(params.elementAt(4));
          // The probability must lie in (0, 1] and both shapes be positive; the bounds are not
          // checked here.
          if (value1 <= 0 || value2 <= 0 || value <= 0 || value > 1)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalBetaInverse(value, value1, value2, aa, bb));   
        }
        break;
        case 273: //BINOMDIST
        {
          //In the case of BinomDist means the successes number of values.
          //if (x > trials || prob is not BETWEEN(0,1)) return NUM
          flag1 = getBooleanValue(calcStack.pop());
          // Pops cumulative, probability, trials and successes; successes outside 0..trials or a
          // probability outside 0..1 give #NUM!.
          value1 = getDoubleValue(calcStack.pop());
          index = getIntValue(calcStack.pop());
          pos = getIntValue(calcStack.pop());
          if (pos < 0 || pos > index || value1 < 0 || value1 > 1)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalBinomDist(pos, index, value1, flag1));
        }
        break;
        case 274: //CHIDIST
        {
          // Pops degrees of freedom, then x.
          index = getIntValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          if (value1 < 0 || index < 1)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalChiDist(value1, index));
        }
        break;
        case 275: //CHIINV
        {
          index = getIntValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          if (value1 < 0 || value1 > 1 || index < 1)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalChiInverse(value1, index));
        }
        break;
        case 276: //COMBIN
        {
          // Pops k, then n; 0 <= k <= n with n > 0 is required.
          index = getIntValue(calcStack.pop());  //k
          pos = getIntValue(calcStack.pop());  //n
          if (index < 0 || pos <=0 || pos < index)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          result = new Long(evalCombine(pos, index));
        }
        break;
        case 277: //CONFIDENCE
        {
          // Pops size, standard deviation and alpha; alpha must lie strictly between 0 and 1.
          index = getIntValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          value2 = getDoubleValue(calcStack.pop());
          if (value2 <= 0 || value2 >= 1 || value1 <= 0 || index < 1)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalConfidence(value2, value1, index));
        }
        break;
        case 278: //CRITBINOM
        {
          // Pops alpha, probability and trials.
          value2 = getDoubleValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          index = getIntValue(calcStack.pop());
          if (index < 0 || value1 < 0 || value1 > 1 || value2 <0 || value2 > 1)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          result = new Long(evalCritBiNom(index, value1, value2));
        }
        break;
        case 279: //EVEN
        {
          value2 = getDoubleValue(calcStack.pop());
          // An even value is kept; otherwise the value rounds away from zero to the next even
          // integer. 3.2 has remainder 1.2 and becomes 4, 2.5 has remainder 0.5 and becomes 4, and
          // -1.5 has remainder -1.5 and becomes -2.
          if (value2%2 == 0)
          {
            index = (int)value2;
          }
          else
          {
            if (value2 > 0)
            {
              index = (int)value2 + (value2%2 >= 1 ? 1 : 2);
            }
            else
            {
              index = (int)value2 - (value2%2 <= -1 ? 1 : 2);
            }
          }
          result = new Long(index);
        }
        break;
        case 280: //EXPONDIST
        {
          //double lambda - is positive
          flag1 = getBooleanValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          value2 = getDoubleValue(calcStack.pop());
          // Pops cumulative, lambda and x; x must not be negative and lambda must be positive.
          if (value2 < 0 || value1 <= 0)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          
          result = new Double(evalExponDist(value2, value1, flag1));
        }
        break;
        case 281: //FDIST
        {
          // Pops the second degrees of freedom, the first, then x.
          index = getIntValue(calcStack.pop());
          pos = getIntValue(calcStack.pop());
          value = getDoubleValue(calcStack.pop());
          if (value < 0 || index < 1 || pos < 1)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalFDist(value, pos, index));
        }
        break;
        case 282: //FINV
        {
          //FInverse(probability, deg1, deg2)
          index = getIntValue(calcStack.pop());
          pos = getIntValue(calcStack.pop());
          value = getDoubleValue(calcStack.pop());
          if (value < 0 || value > 1 || index < 1 || pos < 1)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalFInverse(value, pos, index));
        }
        break;
        case 283: //FISHER
        {
          value = getDoubleValue(calcStack.pop());
          // Valid only strictly between -1 and 1.
          if (value <= -1 || value >= 1)
          {
            result = (Object)ErrorToken.ERROR_NUM;
          }
          else
          {
            result = new Double(evalFisher(value));
          }
        }
        break;
        case 284: //FISHERINV
        //The float point calculation may cause a bit different result.
        {
          value = getDoubleValue(calcStack.pop()); 
          result = new Double(evalFisherInverse(value));
        }
        break;
        case 285: //FLOOR
        {
          value2 = getDoubleValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          if ((value1*value2) < 0)
          {
            result = ErrorToken.ERROR_NUM;
            break;
          }
          // Rounds toward zero to a multiple of the significance by removing the remainder:
          // FLOOR(7.5, 2) = 7.5 - 1.5 = 6. Opposite signs give #NUM!.
          value = value1 % value2;
          result = new Double(value1 - value);
        }
        break; 
        case 286: //GammaDist
        {
          // Pops cumulative, beta, alpha and x.
          flag1 = getBooleanValue(calcStack.pop());
          value3 = getDoubleValue(calcStack.pop());//beta
          value2 = getDoubleValue(calcStack.pop());//alpha
          value1 = getDoubleValue(calcStack.pop());
          if (value1 < 0 || value2 <= 0 || value3 <= 0)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalGammaDist(value1, value2, value3, flag1));
        }
        break;  
        case 287: //GammaInv
        {
          value3 = getDoubleValue(calcStack.pop());//beta
          value2 = getDoubleValue(calcStack.pop());//alpha
          value1 = getDoubleValue(calcStack.pop());
          // Only the probability range is checked here.
          if (value1 < 0 || value1 > 1)
          {
            result = ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalGammaInverse(value1, value2, value3));
        }
        break;  
        case 288: //CEILING
        {
          value2 = getDoubleValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          if ((value1*value2) < 0)
          {
            result = ErrorToken.ERROR_NUM;
            break;
          }
          value = value1 / value2;
          // A quotient that is not whole moves one multiple further: 7.5 / 2 = 3.75 becomes 4 * 2
          // = 8, while 6 / 2 = 3 stays 6.
          if (value != (int)value)
            value = ((int)value + 1) * value2;
          else
            value = value * value2;
          result = new Double(value);
        }
        break; 
        case 289: //HypGeomDist
        {
          // Pops population, successes in the population, sample size and successes in the sample.
          int np = getIntValue(calcStack.pop()); 
          int ps = getIntValue(calcStack.pop());
          int ns = getIntValue(calcStack.pop());
          int ss = getIntValue(calcStack.pop());
          // Sample successes must lie between max(0, sample - population + population successes)
          // and min(sample, population successes), and neither the sample nor the population
          // successes may exceed the population.
          if ((ss < 0) || (ns < 0) || (ps < 0) || (np < 0))
          {
            result=(Object) ErrorToken.ERROR_NUM;
            break;
          }
          else if ((ss > (ns < ps ? ns : ps)) || (ss < (0 > (ns - np + ps) ? 0 : (ns - np + ps))))
          {
            result=(Object) ErrorToken.ERROR_NUM;
            break;
          }
          if ((ns > np) || (ps > np) )
          {
            result=(Object) ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalHypGeomDist(ss, ns, ps, np));
        }
        break; 
        case 290: //LogNormDist
        {
          value1 = getDoubleValue(calcStack.pop());//standard deviation
          value2 = getDoubleValue(calcStack.pop());//mean
          value3 = getDoubleValue(calcStack.pop());//x
          if (value1 <= 0 || value3 <= 0)
          {
            result=(Object) ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalLogNormDist(value3, value2, value1));
        }
        break;   
        case 291: //LogInv
        {
          value1 = getDoubleValue(calcStack.pop());//standard deviation
          value2 = getDoubleValue(calcStack.pop());//mean
          value3 = getDoubleValue(calcStack.pop());//probability
          if (value1 <= 0 || value3 <0 || value3 > 1)
          {
            result = ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalLogInverse(value3, value2, value1));
        }
        break;   
        case 292: //NegBinomDist
        {
          value1 = getDoubleValue(calcStack.pop());//prob
          pos = getIntValue(calcStack.pop());//numberS
          index = getIntValue(calcStack.pop());//numberF
          // The probability must be in 0..1, failures must not be negative and successes must be
          // at least 1.
          if (value1 < 0 || value1 > 1 || index < 0 || pos < 1)
          {
            result=(Object) ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalNegBinomDist(index, pos, value1));
        }
        break;     
        case 293: //NormDist
          // Pops cumulative first, as the last argument, then standard deviation, mean and x.
          flag1 = getBooleanValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());//standard deviation
          value2 = getDoubleValue(calcStack.pop());//mean
          value3 = getDoubleValue(calcStack.pop());//x
          if (value1 <= 0)
          {
            result=(Object) ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalNormDist(value3, value2, value1, flag1));
        break;  
        case 294: //NormSDist
        {
          value1 = getDoubleValue(calcStack.pop());
          // Cumulative standard normal: mean 0, standard deviation 1.
          result = new Double(evalNormDist(value1, 0, 1, true));
        }
        break;  
        case 295: //NormInv
        {
          value3 = getDoubleValue(calcStack.pop());//standard deviation
          value2 = getDoubleValue(calcStack.pop());//mean
          value1 = getDoubleValue(calcStack.pop());//probability
          //if probability <0 or >1 NormInv() returns #NUM! error
          if (value1 < 0 || value1 > 1 || value3 <= 0)
          {
            result=(Object) ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalNormInverse(value1, value2, value3));
        }
        break;  
        case 296: //NormSInv
        {
          value = getDoubleValue(calcStack.pop());
          if (value < 0 || value > 1)
          {
            result = (Object)ErrorToken.ERROR_NUM;
          }
          else
          {
            result = new Double(evalNormInverse(value, 0, 1));
          }
        }
        break;  
        case 297: //Standardize
        {
          value1 = getDoubleValue(calcStack.pop());
          value2 = getDoubleValue(calcStack.pop());
          value3 = getDoubleValue(calcStack.pop());
          if (value1 <= 0)
          {
            result=(Object) ErrorToken.ERROR_NUM;
            break;
          }
          // STANDARDIZE(12, 10, 2) = (12 - 10) / 2 = 1.
          value = (value3-value2)/value1;
          result = new Double(value);
        }
        break;  
        case 298: //ODD
        {
          value2 = getDoubleValue(calcStack.pop());
          // An odd integer is kept; other values round away from zero to the next odd integer: 2.2
          // becomes 3, 4 becomes 5, 1.5 becomes 3 and -2.2 becomes -3.
          if (Math.abs(value2%2) == 1)
          {
            index = (int)value2;
          }
          else
          {
            if (value2 > 0)
            {
              index = (int)value2 + (value2%2 < 1 ? 1 : 2);
            }
            else
            {
              index = (int)value2 - (value2%2 > -1 ? 1 : 2);
            }
          }
          result = new Long(index);
        }
        break;  
        case 299: //PERMUT
        {
          // k : Number of objects in the set (integer >=0)
          // n : Total number of objects
          // PERMUT()=n*(n-1)*...*(n-k+1)
          // k and n must be integers with 0 <= k <= n and n > 0
          // i.e. 4 objects k=2 => 12 = 4*(4-2+1)
          index = getIntValue(calcStack.pop());  //k
          pos = getIntValue(calcStack.pop());    //n
          if (index < 0 || pos <=0 || pos < index)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          cnt = 1;
          // Multiplies n-k+1 through n in an int: PERMUT(5, 3) = 3 * 4 * 5 = 60, and k = 0 leaves
          // the empty product 1.
          for (int i = (pos - index +1); i <= pos ; i++){
            cnt *= i;
          }
          result = new Long(cnt);     
        }
        break;  
        case 300: //POISSON
        {
          flag1 = getBooleanValue(calcStack.pop()); 
          value = getDoubleValue(calcStack.pop());//(mean)
          index = getIntValue(calcStack.pop());//(x=nonnegative, k=nonnegative)
          // Pops cumulative, mean and x; x must not be negative and the mean must be positive.
          if (index < 0 || value <= 0)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalPoisson(index, value, flag1));
        }
        break; 
        case 301: //TDist
        {
          index = getIntValue(calcStack.pop());
          pos = getIntValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          // Pops tails, degrees and x; tails must be 1 or 2.
          if (pos < 1 || index < 1 || index > 2 || value1 < 0)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalTDist(value1, pos, index));
        }
        break; 
        case 302: // WeibullDist
          // Pops cumulative, beta, alpha and x.
          flag1 = getBooleanValue(calcStack.pop());
          value3 = getDoubleValue(calcStack.pop());   //(beta > 0)
          value2 = getDoubleValue(calcStack.pop());   //(alpha>0)
          value1 = getDoubleValue(calcStack.pop());   //(x>=0)
          if (value1 < 0 || value2 <= 0 || value3 <=0){
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          if (flag1){
            //Weibull(x, alpha, beta, true) returns F(x) = 1 - EXP(-(x/beta)^alpha)
            value = 1 - Math.exp(-Math.pow((value1/value3),value2));
          } else {
            //Weibull(x, alpha, beta, false) returns f(x) = (alpha/(beta^alpha))
            //*x^(alpha - 1)*EXP(-(x/beta)^alpha)
            value = (value2/Math.pow(value3,value2))
                      *Math.pow(value1,value2-1) 
                      *Math.exp(-Math.pow((value1/value3),value2));
          }
          result = new Double(value);
        break; 
        case 303: //SUMXMY2
        {
          // The second array is on top, so it is appended and the first array is inserted before
          // it; with no parameters popped earlier, xs is the first argument and ys the second.
          params.addElement(calcStack.pop());
          params.insertElementAt(calcStack.pop(),0);
          double[] xs = getParamsAsDoubleArray(params, 0, 1);
          double[] ys = getParamsAsDoubleArray(params, 1, 2);
          if (xs.length < 1 || xs.length != ys.length)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          value = 0;
          for (index = 0; index < xs.length; index ++)
          {
            // {1, 2} and {3, 5} give 4 + 9 = 13.
            value += ((xs[index] - ys[index])*(xs[index] - ys[index]));
          }
          result = new Double(value);
        }
        break;  
        case 304: //SUMX2MY2
        {
          params.addElement(calcStack.pop());
          params.insertElementAt(calcStack.pop(),0);
          double[] xs = getParamsAsDoubleArray(params, 0, 1);
          double[] ys = getParamsAsDoubleArray(params, 1, 2);
          if (xs.length < 1 || xs.length != ys.length)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          value = 0;
          // {1, 2} and {3, 5} give (1 - 9) + (4 - 25) = -29.
          for (index = 0; index < xs.length; index ++)
          {
            value += ((xs[index]*xs[index])-(ys[index] * ys[index])); //x^2-y^2
          }
          result = new Double(value);
        }
        break;  
        case 305: //SUMX2PY2
        {
          params.addElement(calcStack.pop());
          params.insertElementAt(calcStack.pop(),0);
          double[] xs = getParamsAsDoubleArray(params, 0, 1);
          double[] ys = getParamsAsDoubleArray(params, 1, 2);
          if (xs.length < 1 || xs.length != ys.length)
          {
            // Unlike the two cases above, empty or mismatched arrays give #N/A here.
            result = (Object)ErrorToken.ERROR_NA;
            break;
          }
          value = 0;
          for (index = 0; index < xs.length; index ++)
          {
            value += ((xs[index]*xs[index])+(ys[index] * ys[index])); //x^2+y^2
          }
          result = new Double(value);
        }
        break; 
        case 306: //CHITEST
        {
          params.addElement(calcStack.pop());
          params.insertElementAt(calcStack.pop(), 0);
          double[] act = getParamsAsDoubleArray(params, 0, 1);
          double[] exp = getParamsAsDoubleArray(params, 1, 2);
          if (act.length != exp.length)
          {
            result = (Object)ErrorToken.ERROR_NA;
            break;
          }
          // The actual range's shape gives cnt: the smaller of its row and column counts, or 1 for
          // a square range, so a 3 by 2 range gives 2.
          int[] rc = getRowCellIndexAndCount((FormulaCell[])flatArray(params.elementAt(0)));
          index = rc[2];
          pos = rc[3];  
          cnt = (index > pos) ? pos : ((index < pos) ? index : 1);
          result = new Double(evalChiTest(act, exp, cnt));
        }
        break; 
        case 307: //CORREL
        case 312: //PEARSON
        case 313: //RSQ
        case 314: //STEYX
        { 
          // Arguments are placed as in SUMXMY2, so ys is the first argument and xs the second.
          params.addElement(calcStack.pop());
          params.insertElementAt(calcStack.pop(),0);
          double[] ys = getParamsAsDoubleArray(params, 0, 1);
          double[] xs = getParamsAsDoubleArray(params, 1, 2);
          if (xs.length < 1 || xs.length != ys.length)
          {
            result = (Object)ErrorToken.ERROR_NA;
            break;
          }
          value1 = getAverage(xs);
          value2 = getAverage(ys);
          double total1 = 0;
          double total2 = 0;
          double total3 = 0;
          for (index = 0; index < xs.length; index ++)
          {
            value = xs[index]-value1;
            value3 = ys[index]-value2;
            //r = total1/( sqroot(t2*t3))
            total1 += value * value3;
            total2 += value * value;
            total3 += value3 * value3;
          }
          // The standard error divides by n - 2, so at least three points are needed for a finite
          // value.
          if (fcode == 314){ 
            //standard error = sqrt(1/(n-2)*(t3-t1*t1/t2))
            value = Math.sqrt((1/(xs.length-2.0))*
                    (total3+((-(total1*total1)/total2))));
          } else {
            // Pearson r = Sxy / sqrt(Sxx * Syy): x {1, 2, 3} with y {2, 4, 6} gives 4 / sqrt(2 *
            // 8) = 1.
            value = total1/(Math.sqrt(total2*total3));
            if (fcode == 313){ 
              //r=r^2 is RSQ 
              value *= value;
            }
          }
          result = new Double(value);
        }
        break;
        case 308: //COVAR
          //covariance = sum((x-average(x))*(y-average(y)))/n
        {
          params.addElement(calcStack.pop());
          params.insertElementAt(calcStack.pop(), 0);
          double[] ys = getParamsAsDoubleArray(params, 0, 1);
          double[] xs = getParamsAsDoubleArray(params, 1, 2);
          if (xs.length < 1 || xs.length != ys.length)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          value1 = getAverage(xs);
          value2 = getAverage(ys);
          value = 0;
          for (index = 0; index < xs.length; index ++)
          {
            value += ((xs[index]-value1)*(ys[index]-value2));
          }
          // Population covariance divides by n: x {1, 2, 3} with y {2, 4, 6} gives (2 + 0 + 2) /
          // 3, about 1.333.
          value /= xs.length;
          result = new Double(value); 
        }
        break;
        case 309: //FORECAST
        case 311: //INTERCEPT
        case 315: //SLOPE
        {
          params.addElement(calcStack.pop());
          params.insertElementAt(calcStack.pop(), 0);
          double[] ys = getParamsAsDoubleArray(params, 0, 1);
          double[] xs = getParamsAsDoubleArray(params, 1, 2);
          if (xs.length < 1 || xs.length != ys.length)
          {
            result =(Object) ErrorToken.ERROR_NUM;
            break;
          }
          // evalLine's result is read with the intercept at index 0 and the slope at index 1.
          double[] line = evalLine(xs, ys);
          if(fcode == 309) { // FORECAST
              // FORECAST's x lies below the two arrays on the stack, so it is popped only now:
              // intercept 1, slope 2 and x 4 give 9.
              value = line[0] + line[1] * getDoubleValue(calcStack.pop());
          } else if (fcode == 311) { // INTERCEPT
              value = line[0];     
          } else if (fcode == 315) { // SLOPE
              value = line[1];
          }
          result = new Double(value);
        }
        break;
        case 310: //FTEST
        {
          params.addElement(calcStack.pop());
          params.insertElementAt(calcStack.pop(), 0);
          double[] ys = getParamsAsDoubleArray(params, 0, 1);
          double[] xs = getParamsAsDoubleArray(params, 1, 2);
          // F-Test requires at least 2 values in each argument
          if (xs.length < 2 || ys.length < 2) 
          {
            result = (Object)ErrorToken.ERROR_DIV0;
            break;              
          }
          result = new Double(evalFTest(xs, ys));
        }
        break;
        case 317: //PROB
        {
          double[] xs = getParamsAsDoubleArray(params, 0, 1);
          double[] ps = getParamsAsDoubleArray(params, 1, 2);
          value1 = getDoubleValue(params.elementAt(2));
          value2 = value1;
          if (size > 3)
          {
            value2 = getDoubleValue(params.elementAt(3));
          }
          // The probabilities must sum to exactly 1.0 and match the values in count; the upper
          // limit defaults to the lower one, giving the probability of that single value.
          if (xs.length != ps.length || getTotal(ps) != 1.0 || xs.length < 1)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          value = 0;
          for (index = 0; index < xs.length; index ++)
          {
            if (xs[index] >= value1 && xs[index] <= value2)
            {
              // Sums the probabilities of values within the inclusive limits: values {1, 2, 3},
              // probabilities {0.2, 0.3, 0.5} and limits 2..3 give 0.8.
              value += ps[index];
            }
          }
          result = new Double(value);
        }
        break;
        case 319: //GEOMEAN
        {
          double[] values = getParamsAsDoubleArray(params);
          value = 1;
          for (index = 0; index < values.length; index ++)
          {
            value *= values[index];
          }
          // The n-th root of the product: {2, 8} gives sqrt(16) = 4.
          value = Math.pow(value, 1.0 / values.length);
          result = new Double(value);
        }
        break;
        case 320: //HARMEAN
        {
          double[] values = getParamsAsDoubleArray(params);
          value = 0;
          for (index = 0; index < values.length; index ++)
          {
            value += (1.0 / values[index]);
          }
          value /= values.length;
          // Reciprocal of the mean of reciprocals: {1, 4} gives 1 / ((1 + 0.25) / 2) = 1.6.
          value = 1 / value;
          result = new Double(value);
        }
        break;
        case 321: //SUMSQ
        {
          double[] values = getParamsAsDoubleArray(params);
          value = 0;
          for (index = 0; index < values.length; index ++)
          {
            value += values[index] * values[index];
          }
          result = new Double(value);
        }
        break;
        case 322: //KURT
        {
          double[] values = getParamsAsDoubleArray(params);
          // n is held both as the double value and the int pos; value1 and value2 are the factors
          // n(n+1)/((n-1)(n-2)(n-3)) and 3(n-1)^2/((n-2)(n-3)), which need at least four values to
          // stay finite.
          value = pos = values.length;
          value1 = value*(value+1)/((value-1)*(value-2)*(value-3));
          value2 = 3*(value-1)*(value-1)/((value-2)*(value-3));
          value3 = getAverage(values);
          total = 0;
          value = 0;
          for (index = 0; index < pos; index ++)
          {
            value += (values[index]-value3)*(values[index]-value3);
          }
          // sample standard deviation
          value = Math.sqrt(value/(pos-1));
          for (index = 0; index < pos; index ++)
          {
            total += Math.pow((values[index]-value3)/value, 4.0);
          }
          // The result is value1 times the sum of fourth powers of the standardised deviations,
          // minus value2.
          value = value1*total - value2;
          result = new Double(value);
        }
        break;
        case 323: //SKEW
        {
          double[] values = getParamsAsDoubleArray(params);
          value = pos = values.length;
          // Factor n/((n-1)(n-2)) applied to the sum of cubed standardised deviations.
          value1 = value/((value-1)*(value-2));
          value3 = getAverage(values);
          total = 0;
          value = 0;
          for (index = 0; index < pos; index ++)
          {
            value += (values[index]-value3)*(values[index]-value3);
          }
          // sample standard deviation
          value = Math.sqrt(value/(pos-1));
          for (index = 0; index < pos; index ++)
          {
            total += Math.pow((values[index]-value3)/value, 3.0);
          }
          value = value1*total;
          result = new Double(value);
        }
        break;
        case 324: //ZTEST
        {
          double[] values = getParamsAsDoubleArray(params, 0, 1);
          value1 = getDoubleValue(params.elementAt(1));
          if (size > 2)
          {
            value2 = getDoubleValue(params.elementAt(2));
          }
          else
          {
            // Without a sigma argument the sample standard deviation of the values is used.
            value2 = evalStdev(values);
          }
          if (values.length < 1)
          {
            result = ErrorToken.ERROR_NA;
          }
          else
          {
            result = new Double(evalZTest(values, value1, value2));
          }
        }
        break;
        case 325: //LARGE
        case 326: //SMALL
        {
          // Pops k, then appends the array to params, so with no parameters popped earlier the
          // values come from it alone.
          index = getIntValue(calcStack.pop());
          params.addElement(calcStack.pop());
          double[] values = getParamsAsDoubleArray(params);
          sortDoubleArray(values);
          pos = values.length;
          if (index < 1 || index > pos)
          {
            result = ErrorToken.ERROR_NUM;
          }
          else
          {  
            if (fcode == 325)
            {
              // For a list sorted as [1, 3, 5, 7] and k = 2, LARGE takes values[4 - 2] = 5 and
              // SMALL takes values[1] = 3.
              result = new Double(values[pos-index]);
            }
            else if (fcode == 326)
            {
              result = new Double(values[index-1]);
            }
          }
        }
        break;
        case 327: //QUARTILE
        {
          index = getIntValue(calcStack.pop());
          params.addElement(calcStack.pop());
          double[] values = getParamsAsDoubleArray(params);
          pos = values.length;
          if (index < 0 || index > 4 || pos == 0)
          {
            result = ErrorToken.ERROR_NUM;
          }
          else
          {
            sortDoubleArray(values);
            // cnt is the remainder of (n - 1) / 4, the quarter step at which the quartile
            // positions fall.
            cnt = (pos - 1) % 4;
            //TODO must use another method to calculate.
            switch (index)
            {
            case 0: //MIN
              value = values[0];
              break;
            case 1: //0.25
              value2 = values[(pos-1)/4];
              value3 = values[(pos-1)/4 + 1];
              // Interpolates between the neighbours at (n-1)/4: [1, 2, 3, 4, 5, 6] has cnt 1, so 2
              // + (3 - 2) * 0.25 = 2.25.
              value = value2 + ((value3 - value2) * 0.25 * cnt);
              break;
            case 2: //0.5
              if (pos%2 == 0)
              {
                value = (values[pos/2-1] + values[pos/2])/2.0;
              }
              else
              {
                value = values[pos/2];
              }
              break;
            case 3: //0.75
              value2 = values[(pos-1)*3/4];
              value3 = values[(pos-1)*3/4+1];
              value = value2 + (value3 - value2) * 0.25 * (4-cnt);
              break;
            case 4: //MAX
              value = values[pos-1];
              break;
            default:
              break;
            }
            result = new Double(value);  
          }
        }
        break;
        case 328: //PERCENTILE
        {
          value1 = getDoubleValue(calcStack.pop());
          params.addElement(calcStack.pop());
          double[] values = getParamsAsDoubleArray(params);
          pos = values.length;
          if (value1 < 0 || value1 > 1 || pos == 0)
          {
            result = ErrorToken.ERROR_NUM;
          }
          else
          {
            sortDoubleArray(values);
            if (value1 == 0)
            {
              value = values[0];
            }
            else if (value1 == 1)
            {
              value = values[pos-1];
            }
            else
            {
              // The rank k*(n-1) is split into an index and a fraction: [1, 2, 3, 4, 5] at 0.3
              // gives 1.2, so 2 * 0.8 + 3 * 0.2 = 2.2.
              value2 = value1*(pos-1);
              index = (int)value2;
              value3 = value2-index;
              // Rounding the fraction to ten decimals removes floating noise left by the
              // subtraction before interpolating.
              value3 = Math.round(value3*10000000000d)/10000000000d;
              value = values[index]*(1-value3) + (values[index+1]*value3); 
            }
            result = new Double(value);
          }
        }
        break;
        case 329: //PERCENTRANK
        {
          double[] values = getParamsAsDoubleArray(params, 0, 1);
          value1 = getDoubleValue(params.elementAt(1));
          // Significance defaults to three digits.
          cnt = 3;
          if (size > 2)
          {
            cnt = getIntValue(params.elementAt(2));
          }
          pos = values.length;
          if (pos == 0 || cnt < 1)
          {
            result = ErrorToken.ERROR_NUM;
          }
          else
          {
            sortDoubleArray(values);
            // A value outside the data range gives #VALUE!.
            if (value1 < values[0] || value1 > values[pos-1])
            {
              result = ErrorToken.ERROR_VALUE;
            }
            else
            {
              // index ends at the first sorted value not below the searched value.
              for (index = 0; index < pos; index ++)
              {
                if (values[index] >= value1)
                {
                  break;
                }
              }
              value2 = index;
              value3 = pos;
              if (values[index] == value1)
              {
                // An exact hit ranks as index / (n - 1): 3 in [1, 2, 3, 4, 5] gives 2 / 4 = 0.5.
                value = value2 / (value3 - 1.0); 
              }
              else
              {
                // interpolate between the neighbouring values
                value = (value2 - 1.0) / (value3 - 1.0);
                // Between neighbours the rank moves linearly: 2.5 in the same list gives 0.25 +
                // (0.5 - 0.25) * 0.5 = 0.375.
                value2 = value2 / (value3 - 1.0);
                value += ((value2 - value) * (value1 - values[index-1]) 
                          / (values[index] - values[index-1]));
              }
              // truncate to the given number of digits
              value3 = Math.pow(10, cnt);
              // Truncation, not rounding: with three digits 0.3759 would become 0.375.
              value = ((int)(value*value3))/value3;
              result = new Double(value);
            }  
          }
        }
        break;
        case 330: //MODE
        {
          double[] values = getParamsAsDoubleArray(params);
          if (values.length == 0)
          {
            result = ErrorToken.ERROR_NUM;
            break;
          }
          sortDoubleArray(values);
          int maxidx = -1;
          pos = 1;
          cnt = 1;
          // pos is the length of the current run of equal sorted values, cnt the longest run so
          // far and maxidx the last index of that run; only a strictly longer run replaces it, so
          // the first of two equally long runs wins.
          for (index = 0; index < values.length-1; index ++)
          {
            if (values[index] != values[index+1])
            {
              if (pos > cnt)
              {
                maxidx = index;
                cnt = pos;
              }
              pos = 1;
            }
            else
            {
              pos ++;
            }
          }
          // The last run ends at the array end and is checked here. [1, 2, 2, 3, 3] gives 2, and a
          // list with no repeated value leaves maxidx -1 for #N/A.
          if (pos > cnt)
          {
            maxidx = values.length-1;
          }
          
          if (maxidx >= 0)
          {
            result = new Double(values[maxidx]);
          }
          else
          {
            result = ErrorToken.ERROR_NA;
          }
        }          
        break;
        case 331: //TRIMMEAN
        {
          value1 = getDoubleValue(calcStack.pop());
          params.addElement(calcStack.pop());
          double[] values = getParamsAsDoubleArray(params);
          pos = values.length;
          if (value1 < 0 || value1 >= 1 || pos == 0)
          {
            result = ErrorToken.ERROR_NUM;
          }
          else
          {
            sortDoubleArray(values);
            // Drops floor(n * percent / 2) values from each end: 10 values at 0.2 drop one at each
            // end and average the middle eight.
            cnt = (int)(pos * value1/2);
            value = 0;
            for (index = cnt; index < pos - cnt; index ++)
            {
              value += values[index];
            }
            value /= (pos - 2 * cnt);
            result = new Double(value);
          }
        }   
        break;
        case 332: //TINV
        {
          index = getIntValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          if (value1 < 0 || value1 > 1 || index < 1)
          {
            result = (Object)ErrorToken.ERROR_NUM;
            break;
          }
          result = new Double(evalTInverse(value1,index));
        }
        break;
        case 336: //CONCATENATE
        {
          // Each argument is converted by getStringValue and appended in order.
          StringBuffer sb = new StringBuffer(1024);
          for (index = 0; index < size; index ++)
          {
            sb.append(getStringValue(params.elementAt(index)));
          }
          result = sb.toString();
        }
        break;
        case 337: //POWER
        {
          // Pops the exponent, then the base.
          value2 = getDoubleValue(calcStack.pop());
          value1 = getDoubleValue(calcStack.pop());
          value = Math.pow(value1, value2);
          result = new Double(value);
        }
        break;
        case 342: //RADIANS
        {
          value = getDoubleValue(calcStack.pop()) * Math.PI / 180;
          result = new Double(value);
        }
        break;
        case 343: //DEGREES
        {
          value = getDoubleValue(calcStack.pop()) * 180 / Math.PI;
          result = new Double(value);
        }
        break;        
        case 344: //SUBTOTAL
        {
          // Both 1..11 and 101..111 map to the same function code; any other number gives #NUM!.
          index = getIntValue(params.elementAt(0));
          switch (index)
          {
          case 1:
          case 101:
            pos = 5;  //AVERAGE
            break;
          case 2:
          case 102:
            pos = 0;  //COUNT
            break;
          case 3:
          case 103:
            pos = 169; //COUNTA
            break;
          case 4:
          case 104:
            pos = 7;  //MAX
            break;
          case 5:
          case 105:
            pos = 6;  //MIN
            break;
          case 6:
          case 106:
            pos = 183; //PRODUCT
            break;
          case 7:
          case 107:
            pos = 12; //STDEV
            break;
          case 8:
          case 108:
            pos = 193; //STDEVP
            break;
          case 9:
          case 109:
            pos = 4; //SUM
            break;
          case 10:
          case 110:
            pos = 46; //VAR
            break;
          case 11:
          case 111:
            pos = 194; //VARP
            break;
          default:
            pos = -1;
            break;
          }
          if (pos < 0)
          {
            result = ErrorToken.ERROR_NUM;
            break;
          }
          // The function number is dropped and the remaining arguments are pushed back on
          // calcStack in order, so the recursive call pops them as its own params.
          params.removeElementAt(0);
          cnt = params.size();
          for (index = 0; index < cnt; index ++)
          {
            calcStack.addElement(params.elementAt(index));
          }
          // The recursive call pushes its own result; that copy is popped because the end of this
          // method pushes result again.
          result = calcFunction(base, calcStack, cnt, pos);  
          if (result != null)
            calcStack.pop();
        }
        break;
        case 345: //SUMIF
        case 346: //COUNTIF
        {
          FormulaCell[] fcells;
          String s1;
          // SUMIF reads its arguments from params, while COUNTIF pops criteria and range straight
          // from calcStack.
          if (fcode == 345)
          {
            // SUMIF(range, criteria, sumrange);
            fcells = (FormulaCell[])params.elementAt(0);
            s1 = getStringValue(params.elementAt(1));
          }
          else
          {
            // COUNTIF(range, criteria)
            s1 = getStringValue(calcStack.pop());
            fcells = (FormulaCell[])calcStack.pop();
          }
          FormulaCell[] targets = fcells;
          // The sum range defaults to the criteria range and must hold the same number of cells,
          // or the result is #NUM!.
          if (size > 2)
          {
            targets = (FormulaCell[])params.elementAt(2);
          }
          // The criteria text is wrapped in a CriteriaCell whose match decides each cell; a
          // matching cell adds the target value at the same position and is counted.
          DatabaseUtil.CriteriaCell ccell = new DatabaseUtil.CriteriaCell("none", s1);
          if (fcells.length != targets.length)
          {
            result = ErrorToken.ERROR_NUM;
          }
          else
          {
            value = 0;
            cnt = 0;
            for (index = 0; index < fcells.length; index ++)
            {
              if (ccell.match(fcells[index]))
              {
                value += targets[index].getNumericCellValue();
                cnt ++;
              }
            }
            if (fcode == 345)
            {
              result = new Double(value);
            }
            else
            {
              result = new Long(cnt);
            }
          }
        }
        break;
        case 347: //COUNTBLANK
        {
          FormulaCell[] fcells = (FormulaCell[])calcStack.pop();
          cnt = 0;
          for (index = 0; index < fcells.length; index ++)
          {
            // Only cells whose value is null count as blank.
            if (fcells[index].getCellValue() == null)
              cnt ++;
          }
          result = new Long(cnt);
        }
        break;
        case 354: //ROMAN
        {
          index = getIntValue(params.elementAt(0));
          pos = 0;
          if (size > 1)
          {
            pos = getIntValue(params.elementAt(1));
          }
          // The number must be 0..3999 and the form 0..4; otherwise #VALUE!.
          if (index < 0 || index > 3999 || pos < 0 || pos > 4)
          {
            result = ErrorToken.ERROR_VALUE;
          }
          else
          {
            result = getRomanString(index, pos);
          }
        }
        break;
        case 359: //HYPERLINK
        {
          String s1 = getStringValue(params.elementAt(0));
          String s2;
          if (size > 1)
          {
            s2 = getStringValue(params.elementAt(1));
          }
          else
          {
            // The friendly text defaults to the link itself, and the result is a HyperlinkToken.
            s2 = s1;
          }
          result = new HyperlinkToken(s1, s2);
        }
        break;
        default:
          break;
      }
    }

    // Codes not handled above arrive here with a null result.
    if (result == null)
    {
      // function not implemented
      switch (fcode)
      {
      // Code 255 is a call to a named function: params[0] is a cell whose ref name identifies it.
      case 255:
      {
        // check for external calls
        FormulaCell fcell = (FormulaCell)params.elementAt(0);
        String name = fcell.getRefName();

        if (name != null)
        {
          // For the name xdologic the third argument is logged.
          if ("xdologic".equalsIgnoreCase(name)) 
          {
            Logger.log("XDOLOGIC: " + params.elementAt(2), Logger.ERROR);            
          }

          // unknown call return the first parameter
          result = params.elementAt(1);
        }
        else
        {
          // Without a name the call is only logged and result stays null.
          Logger.log("External call to unknown Name", Logger.ERROR);        
        }
      }
      break;
      }
    }

    if (result != null)
    {
      // Any NaN Double, from 0/0 or an out-of-domain math call, is reported as #DIV/0!.
      if (result instanceof Double && Double.isNaN(((Double)result).doubleValue()))
      {
        result = ErrorToken.ERROR_DIV0;  
      }
      // The result is pushed on the same stack it was computed from; a null result pushes nothing,
      // so the popped parameters are simply consumed.
      calcStack.push(result);
    }
    
    return result;
  }

}
