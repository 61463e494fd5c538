/*
 * Gives each cell of a workbook its value: stored values come from the user Cell, and formulas are
 * computed on demand. A formula becomes a list of Token objects in reverse Polish order, built
 * either by the Parser inner class from the formula text or by ptgTokens from BIFF8 parsed bytes.
 * run() then evaluates that list on a stack, resolving references through getCell and getArea and
 * handing function calls to FunctionUtil. All cells of one calculation share one Hashtable keyed
 * by sheet, row and column, so a cell is built once and its computed value is reused afterwards. A
 * cell reached again while its own formula is running gives #REF! instead of recursing without
 * end.
 */
package oracle.xdo.excel.calcmodel;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.Formula;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.excel.user.bimpl.BFormula;
import oracle.xdo.excel.user.bimpl.FormulaTokenizer;
import oracle.xdo.excel.user.ximpl.XFormulaImpl;
import oracle.xdo.excel.xlsx.CellRef;

/**
 * One cell of a workbook as the formula engine sees it. getCellValue() gives the cell's value;
 * for a formula cell the formula text is parsed into reverse Polish tokens and run on a stack,
 * with the sheet functions done by FunctionUtil. Referenced cells are FormulaCells of the same
 * workbook, shared through the cache so that each cell is evaluated once.
 * Values are Double, String, Boolean, ErrorToken, null (empty) or FormulaCell[] (an array).
 */
public class FormulaCell implements FormulaTokenTypes
{
  /**
   * Sheet limits for rows and columns; the last index, MAX_ROWS - 1 or MAX_COLS - 1, also marks a
   * reference to a whole column or a whole row, which getArea cuts down to the used part of the
   * sheet.
   */
  private static final int MAX_ROWS = 1048576;
  private static final int MAX_COLS = 16384;

  private Workbook mWorkbook;
  private int mSheetNo;
  private int mRow;
  private int mCol;
  /**
   * Shared by every cell made through getCell; keys come from key(), values are FormulaCell
   * objects.
   */
  private Hashtable mCache;
  /**
   * Set only on the name holder that resolveName makes for a name that has no range.
   */
  private String mRefName;

  /**
   * Result of getCellValue, valid once mEvaluated is set.
   */
  private Object mValue;
  private boolean mEvaluated;
  /**
   * True while readValue runs for this cell; a getCellValue call in that window is a circular
   * reference.
   */
  private boolean mEvaluating;

  /**
   * The cell at (row, col), both 0-based, of sheet sheetNo.
   *
   * @param cache cells already made, shared by every cell of one calculation
   */
  public FormulaCell(Workbook wb, int sheetNo, int row, int col, Hashtable cache)
  {
    mWorkbook = wb;
    mSheetNo = sheetNo;
    mRow = row;
    mCol = col;
    // Without a cache given, the cell starts its own, so only the cells it reaches share it.
    mCache = cache != null ? cache : new Hashtable();
    // When another object for the same position is already cached, this one copies that cell's
    // value (evaluating it if needed) and stays out of the cache, so the cached object remains the
    // one getCell hands out.
    Object twin = mCache.get(key(sheetNo, row, col));
    if (twin instanceof FormulaCell)
    {
      FormulaCell f = (FormulaCell)twin;
      mValue = f.getCellValue();
      mEvaluated = true;
    }
    else
    {
      mCache.put(key(sheetNo, row, col), this);
    }
  }

  /**
   * A cell that only holds a value (an element of a computed array).
   */
  FormulaCell(Object value, int row, int col)
  {
    // No workbook or cache: the value is fixed from the start and getCellValue returns it as is.
    mValue = value;
    mEvaluated = true;
    mRow = row;
    mCol = col;
  }

  /**
   * The stand-in of a name that is no range, as the first argument of a call to an unknown
   * function.
   */
  private FormulaCell(String refName)
  {
    // mValue stays null, so the holder's value is empty; only the name is kept, for getRefName.
    mRefName = refName;
    mEvaluated = true;
  }

  private static String key(int sheetNo, int row, int col)
  {
    // Sheet 0, row 4, column 2 gives "0!4!2"; the separators keep row 1 column 23 apart from row
    // 12 column 3.
    return sheetNo + "!" + row + "!" + col;
  }

  /*
   * Cell information.
   */

  public int getRowIndex()
  {
    return mRow;
  }

  public int getColumnIndex()
  {
    return mCol;
  }

  public int getCellIndex()
  {
    // Same as getColumnIndex.
    return mCol;
  }

  public String getRefName()
  {
    return mRefName;
  }

  /**
   * The cell at (row, col) of the same sheet.
   */
  public FormulaCell getRefFormulaCell(int row, int col)
  {
    return getCell(mSheetNo, row, col);
  }

  private FormulaCell getCell(int sheetNo, int row, int col)
  {
    // The cached object is reused so that a cell referenced many times is evaluated once; a new
    // cell enters the cache through its constructor.
    Object f = mCache.get(key(sheetNo, row, col));
    if (f instanceof FormulaCell)
      return (FormulaCell)f;
    return new FormulaCell(mWorkbook, sheetNo, row, col, mCache);
  }

  /**
   * The value of the cell: the value stored in it or, for a formula, the computed one.
   */
  public Object getCellValue()
  {
    // Once evaluated, the stored value is returned without reading the workbook again.
    if (mEvaluated)
      return mValue;
    // Reached when a formula leads back to this cell while it is being computed, e.g. A1 = B1 + 1
    // with B1 = A1: the inner call hands B1 #REF! as A1's value.
    if (mEvaluating)
    {
      // a formula that depends on itself
      return ErrorToken.ERROR_REF;
    }
    mEvaluating = true;
    try
    {
      mValue = readValue();
    }
    finally
    {
      // Cleared in finally so that an exception leaves the cell neither evaluated nor busy, and a
      // later call tries again.
      mEvaluating = false;
    }
    mEvaluated = true;
    return mValue;
  }

  public double getNumericCellValue()
  {
    return MathUtil.getDoubleValue(getCellValue());
  }

  public String getStringCellValue()
  {
    return MathUtil.getStringValue(getCellValue());
  }

  /**
   * Whether the cell's value equals the given value: numbers by value, texts ignoring case.
   */
  public boolean equals(Object o)
  {
    // Another FormulaCell is equal only if it is the same object; anything else is compared with
    // this cell's single value.
    if (o instanceof FormulaCell)
      return o == this;
    Object v = MathUtil.getSingleValue(getCellValue());
    if (v == null || o == null)
      return v == o;
    // Numbers of any Number class compare by double value, so an Integer 3 equals a cell holding
    // 3.0.
    if (v instanceof Number && o instanceof Number)
      return ((Number)v).doubleValue() == ((Number)o).doubleValue();
    if (v instanceof String && o instanceof String)
      return ((String)v).equalsIgnoreCase((String)o);
    return v.equals(o);
  }

  public int hashCode()
  {
    // Built from the position, not the value; value cells made for arrays all have sheet 0, so
    // those at the same row and column share a hash.
    return key(mSheetNo, mRow, mCol).hashCode();
  }

  public String toString()
  {
    return MathUtil.getStringValue(getCellValue());
  }

  private Cell getUserCell()
  {
    // Value cells and name holders have no workbook.
    if (mWorkbook == null)
      return null;
    Sheet sheet = mWorkbook.getSheet(mSheetNo);
    if (sheet == null)
      return null;
    Row row = sheet.getRow(mRow);
    return row == null ? null : row.getCell(mCol);
  }

  private Object readValue()
  {
    Cell cell = getUserCell();
    if (cell == null)
      return null;
    // Types 0 and 6 both hold numbers; a formula (type 2) is evaluated here, so it runs the first
    // time the cell's value is asked for; unknown types count as empty.
    switch (cell.getType())
    {
    case 0: // number
    case 6: // date
      return new Double(cell.getNumericValue());
    case 1:
      return cell.getStringValue();
    case 2:
      return evaluate(cell.getFormula());
    case 4:
      return Boolean.valueOf(cell.getBooleanValue());
    case 5:
      return ErrorToken.getErrorTokenByCode(cell.getErrorValue());
    default:
      return null;
    }
  }

  private Object evaluate(Formula formula)
  {
    // BIFF8 formulas are evaluated from their token bytes, text formulas from their formula
    // string; any other Formula gives #N/A.
    if (formula instanceof BFormula)
    {
      try
      {
        return toCellValue(run(ptgTokens((BFormula)formula)));
      }
      catch (RuntimeException e)
      {
        // Every RuntimeException, from a parse error as well as from a function, becomes #VALUE!
        // for this cell and is logged at statement level.
        Logger.log("xls formula at " + CellRef.toString(mCol, mRow) + " gives #VALUE!: " + e,
                   Logger.STATEMENT);
        return ErrorToken.ERROR_VALUE;
      }
    }
    if (!(formula instanceof XFormulaImpl))
      return ErrorToken.ERROR_NA;
    String text = ((XFormulaImpl)formula).getFormulaString();
    try
    {
      Vector tokens = new Parser(text).parse();
      return toCellValue(run(tokens));
    }
    catch (RuntimeException e)
    {
      Logger.log("Formula '" + text + "' at " + CellRef.toString(mCol, mRow)
                 + " gives #VALUE!: " + e, Logger.STATEMENT);
      return ErrorToken.ERROR_VALUE;
    }
  }

  /**
   * The value a cell shows for a result: a reference gives the referenced value, an array of
   * rows becomes one array.
   */
  private static Object toCellValue(Object o)
  {
    // A single reference such as =A1 shows the value of A1.
    if (o instanceof FormulaCell)
      return ((FormulaCell)o).getCellValue();
    if (o instanceof FormulaCell[][])
      o = MathUtil.flatArray(o);
    if (o instanceof double[])
    {
      // a column of numbers (FREQUENCY)
      double[] d = (double[])o;
      // Each number becomes a value cell at row i, column 0, so two numbers give a one-column
      // array of two cells.
      FormulaCell[] cells = new FormulaCell[d.length];
      for (int i = 0; i < d.length; i++)
        cells[i] = new FormulaCell(new Double(d[i]), i, 0);
      o = cells;
    }
    // A one-element array is shown as its only value, so ={5} gives 5.0.
    if (o instanceof FormulaCell[] && ((FormulaCell[])o).length == 1)
      return ((FormulaCell[])o)[0].getCellValue();
    // Whole numbers are widened to Double, like the values readValue gives for number cells.
    if (o instanceof Integer || o instanceof Long)
      return new Double(((Number)o).doubleValue());
    return o;
  }

  /**
   * The cells a reference text ("B2", "Sheet1!A1:B3", a defined name) names, or #REF!.
   */
  Object getReferencedCells(String ref)
  {
    try
    {
      // Only text that parses to exactly one token counts, so "A1:B3" or a name qualifies but
      // "A1+1" falls through to #REF!; a name with no range comes back as a name holder cell.
      Vector tokens = new Parser(ref.trim()).parse();
      if (tokens.size() == 1)
      {
        Object o = run(tokens);
        if (o instanceof FormulaCell || o instanceof FormulaCell[])
          return o;
      }
    }
    catch (RuntimeException e)
    {
      // not a reference
    }
    return ErrorToken.ERROR_REF;
  }

  /*
   * Evaluation.
   */

  private static class Token
  {
    /**
     * One of the TOKEN_ types of FormulaTokenTypes; value holds the constant for literal, name and
     * array tokens.
     */
    int type;
    Object value;
    /**
     * -1 means the sheet of the cell being evaluated (see sheetOf).
     */
    int sheet = -1;
    /**
     * First cell (r1, c1) of a reference or area and, for an area, its last cell (r2, c2), all
     * 0-based.
     */
    int r1, c1, r2, c2;
    /**
     * For TOKEN_FUNC: the function index and the number of arguments it has on the stack.
     */
    int fcode, argc;
    /**
     * Whether the function has a fixed argument count; callFunction passes the arguments
     * differently for the two kinds.
     */
    boolean fixed;

    Token(int type, Object value)
    {
      this.type = type;
      this.value = value;
    }
  }

  /**
   * Literals and references are pushed, operators pop their operands and push one result, and the
   * value left on top is the formula's result. Example: =-A1% gives A1, PERCENT, UMINUS, so A1 =
   * 50 leads to 0.5 and then -0.5.
   */
  private Object run(Vector tokens)
  {
    Stack stack = new Stack();
    for (int i = 0; i < tokens.size(); i++)
    {
      Token t = (Token)tokens.elementAt(i);
      switch (t.type)
      {
      case TOKEN_NUMBER:
      case TOKEN_STRING:
      case TOKEN_BOOLEAN:
      case TOKEN_ERROR:
      case TOKEN_ARRAY:
        stack.push(t.value);
        break;
      case TOKEN_MISSING:
        // An omitted function argument is pushed as null.
        stack.push(null);
        break;
      case TOKEN_REF:
        // References stay cells rather than values so that functions needing the cell itself see
        // it; operand() reads the value when an operator needs it.
        stack.push(getCell(sheetOf(t), t.r1, t.c1));
        break;
      case TOKEN_AREA:
        stack.push(getArea(sheetOf(t), t.r1, t.c1, t.r2, t.c2));
        break;
      case TOKEN_NAME:
        stack.push(resolveName((String)t.value));
        break;
      // Unary plus changes nothing; the text parser never emits it.
      case TOKEN_UPLUS:
        break;
      case TOKEN_UMINUS:
      case TOKEN_PERCENT:
        {
          Object a = operand(stack.pop());
          if (a instanceof ErrorToken)
            stack.push(a);
          else
          {
            double d = toNumber(a);
            // A text that is no number gives #VALUE!; otherwise the value is negated or divided by
            // 100.
            stack.push(Double.isNaN(d) ? (Object)ErrorToken.ERROR_VALUE
                       : new Double(t.type == TOKEN_UMINUS ? -d : d / 100));
          }
        }
        break;
      case TOKEN_FUNC:
        callFunction(stack, t);
        break;
      default:
        {
          // The right operand is on top of the stack, so it is popped first.
          Object b = operand(stack.pop());
          Object a = operand(stack.pop());
          stack.push(binary(t.type, a, b));
        }
        break;
      }
    }
    // null for an empty token list.
    return stack.isEmpty() ? null : stack.pop();
  }

  private int sheetOf(Token t)
  {
    return t.sheet >= 0 ? t.sheet : mSheetNo;
  }

  /**
   * The cells of an area, row by row. Whole columns and rows end at the sheet's last used row
   * and column.
   */
  private Object getArea(int sheetNo, int r1, int c1, int r2, int c2)
  {
    // A negative sheet number gives #REF! rather than an array.
    if (sheetNo < 0)
      return ErrorToken.ERROR_REF;
    // r2 or c2 at the limit means a whole column or row. For A:A on a sheet whose getLastRowNo is
    // 9, r2 becomes 9 and the area holds 10 cells; when the last row is below r1, r2 stays at r1.
    if (r2 >= MAX_ROWS - 1 || c2 >= MAX_COLS - 1)
    {
      Sheet sheet = mWorkbook.getSheet(sheetNo);
      int lastRow = sheet == null ? -1 : sheet.getLastRowNo();
      if (r2 >= MAX_ROWS - 1)
        r2 = Math.max(r1, lastRow);
      if (c2 >= MAX_COLS - 1)
      {
        // The last column is the largest getLastColumnNo among the existing rows r1..r2, and never
        // less than c1.
        int lastCol = c1;
        for (int r = r1; sheet != null && r <= r2; r++)
        {
          Row row = sheet.getRow(r);
          if (row != null)
            lastCol = Math.max(lastCol, row.getLastColumnNo());
        }
        c2 = lastCol;
      }
    }
    // Cells go row by row, so cell (r, c) sits at index (r - r1) * (c2 - c1 + 1) + (c - c1); B2:C3
    // gives B2, C2, B3, C3.
    FormulaCell[] cells = new FormulaCell[(r2 - r1 + 1) * (c2 - c1 + 1)];
    int k = 0;
    for (int r = r1; r <= r2; r++)
      for (int c = c1; c <= c2; c++)
        cells[k++] = getCell(sheetNo, r, c);
    return cells;
  }

  private Object resolveName(String name)
  {
    // A name that is unknown or has no range becomes a name holder cell with an empty value.
    Name n = mWorkbook == null ? null : mWorkbook.getName(name);
    if (n == null || n.getRange() == null)
      return new FormulaCell(name);
    int sheetNo = n.getSheetNo();
    // A one-cell name gives that cell itself, any larger name an array of cells.
    if (n.getFirstRowNo() == n.getLastRowNo() && n.getFirstColNo() == n.getLastColNo())
      return getCell(sheetNo, n.getFirstRowNo(), n.getFirstColNo());
    return getArea(sheetNo, n.getFirstRowNo(), n.getFirstColNo(), n.getLastRowNo(),
                   n.getLastColNo());
  }

  /**
   * An operand of an operator: a reference gives its value, a range its first cell's value.
   */
  private static Object operand(Object o)
  {
    return MathUtil.getSingleValue(o);
  }

  /** The number of an operand; NaN for a text that is no number. */
  private static double toNumber(Object o)
  {
    // Blank or whitespace-only text has no number, so = " " + 1 gives #VALUE!.
    if (o instanceof String && ((String)o).trim().length() == 0)
      return Double.NaN;
    return MathUtil.getDoubleValue(o);
  }

  private static Object binary(int op, Object a, Object b)
  {
    // An error on the left is returned even when the right operand is an error too.
    if (a instanceof ErrorToken)
      return a;
    if (b instanceof ErrorToken)
      return b;
    // Concatenation turns both sides into text, so any values that are not errors can be joined.
    if (op == TOKEN_CONCAT)
      return MathUtil.getStringValue(a) + MathUtil.getStringValue(b);
    // The comparison types are taken as one range from TOKEN_LT to TOKEN_NE; a type in that range
    // not matched by a case is taken as not equal.
    if (op >= TOKEN_LT && op <= TOKEN_NE)
    {
      int cmp = compare(a, b);
      switch (op)
      {
      case TOKEN_LT: return Boolean.valueOf(cmp < 0);
      case TOKEN_LE: return Boolean.valueOf(cmp <= 0);
      case TOKEN_EQ: return Boolean.valueOf(cmp == 0);
      case TOKEN_GE: return Boolean.valueOf(cmp >= 0);
      case TOKEN_GT: return Boolean.valueOf(cmp > 0);
      default: return Boolean.valueOf(cmp != 0);
      }
    }
    // An empty operand counts as 0, so =A1+1 with A1 empty gives 1.
    double x = a == null ? 0 : toNumber(a);
    double y = b == null ? 0 : toNumber(b);
    if (Double.isNaN(x) || Double.isNaN(y))
      return ErrorToken.ERROR_VALUE;
    double r;
    switch (op)
    {
    case TOKEN_ADD: r = x + y; break;
    case TOKEN_SUB: r = x - y; break;
    case TOKEN_MUL: r = x * y; break;
    // Division by zero is caught before dividing, so no infinity is made.
    case TOKEN_DIV:
      if (y == 0)
        return ErrorToken.ERROR_DIV0;
      r = x / y;
      break;
    // Any remaining operator is taken as power.
    default: r = Math.pow(x, y); break;
    }
    // Results that are not finite become #NUM!, e.g. (-8)^0.5, which Math.pow gives as NaN, or an
    // overflow such as 1E308*10.
    if (Double.isNaN(r) || Double.isInfinite(r))
      return ErrorToken.ERROR_NUM;
    return new Double(r);
  }

  /**
   * Compares two values the way the sheet does: an empty value is 0, "" or FALSE as the other
   * side needs, numbers come before texts and texts before logical values, and texts are
   * compared ignoring case.
   */
  private static int compare(Object a, Object b)
  {
    // An empty side takes the type of the other side, and two empty values both become 0 and are
    // equal; empty against "abc" compares "" with "abc" and is less.
    if (a == null)
      a = emptyLike(b);
    if (b == null)
      b = emptyLike(a);
    // Different types are ordered by rank alone, so any number is less than any text, and any text
    // less than TRUE or FALSE.
    int ra = rank(a), rb = rank(b);
    if (ra != rb)
      return ra < rb ? -1 : 1;
    if (a instanceof Number)
      return Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
    if (a instanceof Boolean)
      return ((Boolean)a).compareTo((Boolean)b);
    // Texts, and any other value of rank 1, compare by their text ignoring case, so "abc" = "ABC"
    // is TRUE.
    return a.toString().compareToIgnoreCase(b.toString());
  }

  private static Object emptyLike(Object o)
  {
    if (o instanceof String)
      return "";
    if (o instanceof Boolean)
      return Boolean.FALSE;
    return new Double(0);
  }

  private static int rank(Object o)
  {
    if (o instanceof Number || o == null)
      return 0;
    if (o instanceof Boolean)
      return 2;
    return 1;
  }

  /**
   * Calls a function. Functions with a fixed number of arguments take them from the stack
   * themselves (they get size 0), from a stack that holds only their arguments, so that no
   * value below them counts as one of theirs; the others get their argument count.
   */
  private void callFunction(Stack stack, Token t)
  {
    // base is where the first argument sits on the stack; with fewer values than argc it is
    // negative and is clamped to 0 below.
    int base = stack.size() - t.argc;
    if (!isReferenceFunction(t.fcode))
    {
      // these functions look at the value, not the cell: ISTEXT(A1) sees A1's value
      for (int i = base; i < stack.size(); i++)
      {
        Object o = stack.elementAt(i);
        if (o instanceof FormulaCell)
          stack.setElementAt(((FormulaCell)o).getCellValue(), i);
      }
    }
    // Fixed functions get a fresh stack holding only their arguments, with size 0 passed; variable
    // functions work on the full stack with their argc.
    Stack args = stack;
    if (t.fixed)
    {
      args = new Stack();
      args.addAll(stack.subList(Math.max(0, base), stack.size()));
    }
    Object result = FunctionUtil.calcFunction(this, args, t.fixed ? 0 : t.argc, t.fcode);
    // A variable function that returns a result leaves the stack as calcFunction left it; only
    // this branch rebuilds it from base, with #NAME? for a failed call by name and #VALUE! for any
    // other missing result.
    if (result == null || t.fixed)
    {
      // the arguments are replaced by the result (with an error argument a fixed function
      // leaves them on its stack)
      stack.setSize(Math.max(0, base));
      stack.push(result != null ? result : t.fcode == FUNC_EXTERNAL ? (Object)ErrorToken.ERROR_NAME
                 : ErrorToken.ERROR_VALUE);
    }
  }

  /** Functions that take cells or ranges rather than values. */
  private static boolean isReferenceFunction(int fcode)
  {
    // The indexes follow FUNCTIONS: e.g. 8 ROW, 9 COLUMN, 29 INDEX, 76 ROWS, 129 ISBLANK, the
    // database functions from 40, and 303 SUMXMY2 to 315 SLOPE; their cell arguments are passed as
    // cells.
    switch (fcode)
    {
    case 8: case 9: case 29: case 78: case 125: case 345: case FUNC_EXTERNAL:
    case 75: case 76: case 77: case 83: case 105: case 129: case 163: case 164: case 165:
    case 252: case 346: case 347:
    case 40: case 41: case 42: case 43: case 44: case 45: case 47: case 189: case 195:
    case 196: case 199: case 235:
    case 303: case 304: case 305: case 306: case 307: case 308: case 309: case 310: case 311:
    case 312: case 313: case 314: case 315: case 325: case 326: case 327: case 328: case 331:
      return true;
    default:
      return false;
    }
  }

  /*
   * Function table: name, index, and whether the function has a fixed argument count.
   */

  private static final Hashtable FUNCTIONS = new Hashtable();

  /**
   * Entries are "NAME index kind" separated by commas, kind f for a fixed argument count and v for
   * a variable one; text formulas take their fcode from here, BIFF8 formulas read it from their
   * tokens, and both reach FunctionUtil the same way.
   */
  private static final String FUNCTION_TABLE =
    "COUNT 0 v,IF 1 v,ISNA 2 f,ISERROR 3 f,SUM 4 v,AVERAGE 5 v,MIN 6 v,MAX 7 v,ROW 8 v,"
    + "COLUMN 9 v,NA 10 f,NPV 11 v,STDEV 12 v,DOLLAR 13 v,FIXED 14 v,SIN 15 f,COS 16 f,"
    + "TAN 17 f,ATAN 18 f,PI 19 f,SQRT 20 f,EXP 21 f,LN 22 f,LOG10 23 f,ABS 24 f,INT 25 f,"
    + "SIGN 26 f,ROUND 27 f,LOOKUP 28 v,INDEX 29 v,REPT 30 f,MID 31 f,LEN 32 f,VALUE 33 f,"
    + "TRUE 34 f,FALSE 35 f,AND 36 v,OR 37 v,NOT 38 f,MOD 39 f,DCOUNT 40 f,DSUM 41 f,"
    + "DAVERAGE 42 f,DMIN 43 f,DMAX 44 f,DSTDEV 45 f,VAR 46 v,DVAR 47 f,TEXT 48 f,"
    + "LINEST 49 v,TREND 50 v,LOGEST 51 v,GROWTH 52 v,PV 56 v,FV 57 v,NPER 58 v,PMT 59 v,"
    + "RATE 60 v,MIRR 61 f,IRR 62 v,RAND 63 f,MATCH 64 v,DATE 65 f,TIME 66 f,DAY 67 f,"
    + "MONTH 68 f,YEAR 69 f,WEEKDAY 70 v,HOUR 71 f,MINUTE 72 f,SECOND 73 f,NOW 74 f,"
    + "AREAS 75 f,ROWS 76 f,COLUMNS 77 f,OFFSET 78 v,SEARCH 82 v,TRANSPOSE 83 f,TYPE 86 f,"
    + "ATAN2 97 f,ASIN 98 f,ACOS 99 f,CHOOSE 100 v,HLOOKUP 101 v,VLOOKUP 102 v,ISREF 105 f,"
    + "LOG 109 v,CHAR 111 f,LOWER 112 f,UPPER 113 f,PROPER 114 f,LEFT 115 v,RIGHT 116 v,"
    + "EXACT 117 f,TRIM 118 f,REPLACE 119 f,SUBSTITUTE 120 v,CODE 121 f,FIND 124 v,"
    + "CELL 125 v,ISERR 126 f,ISTEXT 127 f,ISNUMBER 128 f,ISBLANK 129 f,T 130 f,N 131 f,"
    + "DATEVALUE 140 f,TIMEVALUE 141 f,SLN 142 f,SYD 143 f,DDB 144 v,INDIRECT 148 v,"
    + "CLEAN 162 f,MDETERM 163 f,MINVERSE 164 f,MMULT 165 f,IPMT 167 v,PPMT 168 v,"
    + "COUNTA 169 v,PRODUCT 183 v,FACT 184 f,DPRODUCT 189 f,ISNONTEXT 190 f,STDEVP 193 v,"
    + "VARP 194 v,DSTDEVP 195 f,DVARP 196 f,TRUNC 197 v,ISLOGICAL 198 f,DCOUNTA 199 f,"
    + "USDOLLAR 204 v,FINDB 205 v,SEARCHB 206 v,LEFTB 208 v,RIGHTB 209 v,MIDB 210 f,"
    + "LENB 211 f,ROUNDUP 212 f,ROUNDDOWN 213 f,ASC 214 f,RANK 216 v,ADDRESS 219 v,"
    + "DAYS360 220 v,TODAY 221 f,VDB 222 v,MEDIAN 227 v,SUMPRODUCT 228 v,SINH 229 f,"
    + "COSH 230 f,TANH 231 f,ASINH 232 f,ACOSH 233 f,ATANH 234 f,DGET 235 f,INFO 244 f,"
    + "DB 247 v,FREQUENCY 252 f,ERROR.TYPE 261 f,AVEDEV 269 v,BETADIST 270 v,GAMMALN 271 f,"
    + "BETAINV 272 v,BINOMDIST 273 f,CHIDIST 274 f,CHIINV 275 f,COMBIN 276 f,"
    + "CONFIDENCE 277 f,CRITBINOM 278 f,EVEN 279 f,EXPONDIST 280 f,FDIST 281 f,FINV 282 f,"
    + "FISHER 283 f,FISHERINV 284 f,FLOOR 285 f,GAMMADIST 286 f,GAMMAINV 287 f,"
    + "CEILING 288 f,HYPGEOMDIST 289 f,LOGNORMDIST 290 f,LOGINV 291 f,NEGBINOMDIST 292 f,"
    + "NORMDIST 293 f,NORMSDIST 294 f,NORMINV 295 f,NORMSINV 296 f,STANDARDIZE 297 f,"
    + "ODD 298 f,PERMUT 299 f,POISSON 300 f,TDIST 301 f,WEIBULL 302 f,SUMXMY2 303 f,"
    + "SUMX2MY2 304 f,SUMX2PY2 305 f,CHITEST 306 f,CORREL 307 f,COVAR 308 f,"
    + "FORECAST 309 f,FTEST 310 f,INTERCEPT 311 f,PEARSON 312 f,RSQ 313 f,STEYX 314 f,"
    + "SLOPE 315 f,PROB 317 v,DEVSQ 318 v,GEOMEAN 319 v,HARMEAN 320 v,SUMSQ 321 v,KURT 322 v,"
    + "SKEW 323 v,ZTEST 324 v,LARGE 325 f,SMALL 326 f,QUARTILE 327 f,PERCENTILE 328 f,"
    + "PERCENTRANK 329 v,MODE 330 v,TRIMMEAN 331 f,TINV 332 f,CONCATENATE 336 v,POWER 337 f,"
    + "RADIANS 342 f,DEGREES 343 f,SUBTOTAL 344 v,SUMIF 345 v,COUNTIF 346 f,"
    + "COUNTBLANK 347 f,ROMAN 354 v,HYPERLINK 359 v,AVERAGEA 361 v,MAXA 362 v,MINA 363 v,"
    + "STDEVPA 364 v,VARPA 365 v,STDEVA 366 v,VARA 367 v";

  static
  {
    // "SUM 4 v" is stored as SUM -> {4, 0} and "ROUND 27 f" as ROUND -> {27, 1}; the names are
    // upper case, as function() looks them up.
    String[] entries = FUNCTION_TABLE.split(",");
    for (int i = 0; i < entries.length; i++)
    {
      String[] e = entries[i].split(" ");
      FUNCTIONS.put(e[0], new int[]{Integer.parseInt(e[1]), "f".equals(e[2]) ? 1 : 0});
    }
  }

  /*
   * BIFF8 parsed formulas (.xls): the tokens (ptgs) are already in reverse Polish order.
   */

  /** The argument counts of the fixed-argument functions, by function index. */
  private static final Hashtable FIXED_ARGC = new Hashtable();

  static
  {
    // Pairs "index argc": "27 2" means ROUND takes two arguments. Only BIFF8 fixed-function tokens
    // use this, as they carry no argument count.
    String argc = "2 1,3 1,10 0,15 1,16 1,17 1,18 1,19 0,20 1,21 1,22 1,23 1,24 1,25 1,26 1,27 2,"
      + "30 2,31 3,32 1,33 1,34 0,35 0,38 1,39 2,40 3,41 3,42 3,43 3,44 3,45 3,47 3,48 2,"
      + "61 3,63 0,65 3,66 3,67 1,68 1,69 1,71 1,72 1,73 1,74 0,75 1,76 1,77 1,83 1,86 1,"
      + "97 2,98 1,99 1,105 1,111 1,112 1,113 1,114 1,117 2,118 1,119 4,121 1,126 1,127 1,"
      + "128 1,129 1,130 1,131 1,140 1,141 1,142 3,143 4,162 1,163 1,164 1,165 2,184 1,189 3,"
      + "190 1,195 3,196 3,198 1,199 3,210 3,211 1,212 2,213 2,214 1,221 0,229 1,230 1,231 1,"
      + "232 1,233 1,234 1,235 3,244 1,252 2,261 1,271 1,273 4,274 2,275 2,276 2,277 3,278 3,"
      + "279 1,280 3,281 3,282 3,283 1,284 1,285 2,286 4,287 3,288 2,289 4,290 3,291 3,292 3,"
      + "293 4,294 1,295 3,296 1,297 3,298 1,299 2,300 3,301 3,302 4,303 2,304 2,305 2,306 2,"
      + "307 2,308 2,309 3,310 2,311 2,312 2,313 2,314 2,315 2,325 2,326 2,327 2,328 2,331 2,"
      + "332 2,337 2,342 1,343 1,346 2,347 1";
    String[] e = argc.split(",");
    for (int i = 0; i < e.length; i++)
    {
      String[] p = e[i].split(" ");
      FIXED_ARGC.put(new Integer(p[0]), new Integer(p[1]));
    }
  }

  private static int u16(byte[] b, int off)
  {
    // Little-endian: bytes 0x34, 0x12 give 0x1234.
    return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
  }

  /** A BIFF8 row number; the last row (65535) stands for the whole column. */
  private static int biffRow(int r)
  {
    // getArea later cuts MAX_ROWS - 1 down to the sheet's last used row.
    return r == 0xFFFF ? MAX_ROWS - 1 : r;
  }

  /** A BIFF8 column field (the number in its low 8 bits); the last column stands for the whole row. */
  private static int biffCol(int c)
  {
    // 0xFF becomes MAX_COLS - 1, which getArea trims to the last used column.
    return (c & 0xFF) == 0xFF ? MAX_COLS - 1 : c & 0xFF;
  }

  private Vector ptgTokens(BFormula f)
  {
    byte[] exp = f.getParsedExpression();
    // The first two bytes hold the length of the token bytes that follow; taking the smaller of it
    // and the bytes present keeps the copy inside exp.
    byte[] rgce = new byte[Math.min(u16(exp, 0), exp.length - 2)];
    System.arraycopy(exp, 2, rgce, 0, rgce.length);
    Vector out = new Vector();
    FormulaTokenizer tokens = new FormulaTokenizer(rgce);
    while (tokens.hasMoreTokens())
    {
      byte[] b = tokens.nextToken().getBytes();
      int ptg = b[0] & 0xFF;
      // Codes 0x03 to 0x0E map in order onto consecutive token types from TOKEN_ADD, so
      // FormulaTokenTypes must list those types in that order.
      if (ptg >= 0x03 && ptg <= 0x0E)
      {
        out.addElement(new Token(TOKEN_ADD + ptg - 0x03, null));
        continue;
      }
      Token t;
      // Codes from 0x20 up keep their low five bits and get 0x20 set, so codes that differ only in
      // bits 0x40 and 0x20 meet in one case: 0x44 and 0x64 both become 0x24.
      switch (ptg < 0x20 ? ptg : (ptg & 0x1F) | 0x20)
      {
      case 0x12: t = new Token(TOKEN_UPLUS, null); break;
      case 0x13: t = new Token(TOKEN_UMINUS, null); break;
      case 0x14: t = new Token(TOKEN_PERCENT, null); break;
      case 0x15: // parentheses
        continue;
      case 0x16: t = new Token(TOKEN_MISSING, null); break;
      case 0x17:
        {
          // b[1] is the character count, and bit 0 of b[2] says whether each character takes two
          // bytes (read with u16) or one.
          boolean wide = (b[2] & 0x01) != 0;
          StringBuffer sb = new StringBuffer();
          for (int i = 0; i < (b[1] & 0xFF); i++)
            sb.append((char)(wide ? u16(b, 3 + 2 * i) : b[3 + i] & 0xFF));
          t = new Token(TOKEN_STRING, sb.toString());
        }
        break;
      case 0x19: // attributes: only the one-argument SUM is a call, the jumps are not needed here
        // Bit 0x10 of b[1] marks the SUM call; every other attribute is skipped.
        if ((b[1] & 0x10) == 0)
          continue;
        t = new Token(TOKEN_FUNC, "SUM");
        t.fcode = 4;
        t.argc = 1;
        break;
      case 0x1C: t = new Token(TOKEN_ERROR, ErrorToken.getErrorTokenByCode(b[1] & 0xFF)); break;
      case 0x1D: t = new Token(TOKEN_BOOLEAN, Boolean.valueOf(b[1] != 0)); break;
      // An integer constant of two bytes.
      case 0x1E: t = new Token(TOKEN_NUMBER, new Double(u16(b, 1))); break;
      case 0x1F:
        {
          // Bytes 1 to 8 hold a double with the least significant byte first, so the loop shifts
          // them in from byte 8 down.
          long bits = 0;
          for (int i = 8; i >= 1; i--)
            bits = (bits << 8) | (b[i] & 0xFF);
          t = new Token(TOKEN_NUMBER, new Double(Double.longBitsToDouble(bits)));
        }
        break;
      case 0x21: // function with a fixed argument count
      case 0x22: // function with a variable argument count
        {
          // Fixed-function tokens carry the index right after the code byte; variable ones have an
          // argument count byte first (its low 7 bits) and the index after it. The top bit of the
          // index is masked off.
          int fcode = u16(b, (ptg & 0x1F) == 0x01 ? 1 : 2) & 0x7FFF;
          Integer fixed = (Integer)FIXED_ARGC.get(new Integer(fcode));
          t = new Token(TOKEN_FUNC, null);
          t.fcode = fcode;
          t.fixed = (ptg & 0x1F) == 0x01;
          // A fixed index missing from FIXED_ARGC gets 0 arguments, so callFunction hands it an
          // empty argument stack.
          t.argc = t.fixed ? (fixed == null ? 0 : fixed.intValue()) : b[1] & 0x7F;
        }
        break;
      case 0x23:
        {
          // A name number the formula cannot resolve stops evaluation with an exception, which
          // evaluate turns into #VALUE!.
          String name = f.getNameText(u16(b, 1));
          if (name == null)
            throw new IllegalArgumentException("no name " + u16(b, 1));
          t = new Token(TOKEN_NAME, name);
        }
        break;
      case 0x24:
      case 0x3A:
        {
          // The form with low bits 0x1A carries a sheet index in bytes 1-2, so row and column
          // start at offset 3; an index getExternSheetNo cannot map gives a #REF! token instead.
          int off = (ptg & 0x1F) == 0x1A ? 3 : 1;
          t = new Token(TOKEN_REF, null);
          t.sheet = off == 3 ? f.getExternSheetNo(u16(b, 1)) : -1;
          t.r1 = u16(b, off);
          t.c1 = u16(b, off + 2) & 0xFF;
          if (off == 3 && t.sheet < 0)
            t = new Token(TOKEN_ERROR, ErrorToken.ERROR_REF);
        }
        break;
      case 0x25:
      case 0x3B:
        {
          int off = (ptg & 0x1F) == 0x1B ? 3 : 1;
          t = new Token(TOKEN_AREA, null);
          t.sheet = off == 3 ? f.getExternSheetNo(u16(b, 1)) : -1;
          t.r1 = u16(b, off);
          // Only the last row and column are widened, so a full-column or full-row area reaches
          // the limit and getArea trims it.
          t.r2 = biffRow(u16(b, off + 2));
          t.c1 = u16(b, off + 4) & 0xFF;
          t.c2 = biffCol(u16(b, off + 6));
          if (off == 3 && t.sheet < 0)
            t = new Token(TOKEN_ERROR, ErrorToken.ERROR_REF);
        }
        break;
      case 0x26: case 0x27: case 0x28: case 0x29: // the area tokens that follow are evaluated
        continue;
      case 0x2A: case 0x2B: case 0x3C: case 0x3D:
        // These reference kinds give a #REF! constant.
        t = new Token(TOKEN_ERROR, ErrorToken.ERROR_REF);
        break;
      default:
        // Any other code makes the whole formula #VALUE! through the catch in evaluate.
        throw new IllegalArgumentException("unsupported token 0x" + Integer.toHexString(ptg));
      }
      out.addElement(t);
    }
    return out;
  }

  /*
   * Parser: formula text to reverse Polish tokens.
   */

  private class Parser
  {
    /**
     * The formula text without its '='; mPos is the read position and mOut collects the tokens in
     * reverse Polish order.
     */
    private final String mText;
    private int mPos;
    private final Vector mOut = new Vector();

    Parser(String text)
    {
      // Only one leading '=' is removed.
      if (text.startsWith("="))
        text = text.substring(1);
      mText = text;
    }

    Vector parse()
    {
      comparison();
      skipSpaces();
      // Text left after a full expression, such as the ')' in "1+2)", is an error.
      if (mPos < mText.length())
        throw new IllegalArgumentException("unexpected '" + mText.charAt(mPos) + "'");
      return mOut;
    }

    private void skipSpaces()
    {
      while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
        mPos++;
    }

    private boolean accept(String s)
    {
      skipSpaces();
      // A match is only a prefix test, so callers must try longer operators before their prefixes.
      if (mText.startsWith(s, mPos))
      {
        mPos += s.length();
        return true;
      }
      return false;
    }

    private void emit(int type)
    {
      mOut.addElement(new Token(type, null));
    }

    private void comparison()
    {
      // Precedence from low to high: comparison, &, + and -, * and /, ^, then signs and %, each
      // level calling the next for its operands; the binary levels are left-associative, so 1-2-3
      // is (1-2)-3 and 2^3^2 is 64.
      concat();
      while (true)
      {
        int op;
        // Two-character operators are tried first so that "<=" is not read as "<" then "=".
        if (accept("<>"))
          op = TOKEN_NE;
        else if (accept("<="))
          op = TOKEN_LE;
        else if (accept(">="))
          op = TOKEN_GE;
        else if (accept("<"))
          op = TOKEN_LT;
        else if (accept(">"))
          op = TOKEN_GT;
        else if (accept("="))
          op = TOKEN_EQ;
        else
          return;
        // Both operands are emitted before the operator, giving reverse Polish order: 1<2 becomes
        // 1, 2, LT.
        concat();
        emit(op);
      }
    }

    private void concat()
    {
      additive();
      while (accept("&"))
      {
        additive();
        emit(TOKEN_CONCAT);
      }
    }

    private void additive()
    {
      multiplicative();
      while (true)
      {
        if (accept("+"))
        {
          multiplicative();
          emit(TOKEN_ADD);
        }
        else if (accept("-"))
        {
          multiplicative();
          emit(TOKEN_SUB);
        }
        else
          return;
      }
    }

    private void multiplicative()
    {
      power();
      while (true)
      {
        if (accept("*"))
        {
          power();
          emit(TOKEN_MUL);
        }
        else if (accept("/"))
        {
          power();
          emit(TOKEN_DIV);
        }
        else
          return;
      }
    }

    private void power()
    {
      // The operands of ^ are unary expressions, so -2^2 is (-2)^2 and gives 4.
      unary();
      while (accept("^"))
      {
        unary();
        emit(TOKEN_POWER);
      }
    }

    private void unary()
    {
      // Signs nest, so --3 emits UMINUS twice; a plus sign emits nothing.
      if (accept("-"))
      {
        unary();
        emit(TOKEN_UMINUS);
      }
      else if (accept("+"))
      {
        unary();
      }
      else
      {
        primary();
        // % follows the primary and can repeat: 50%% gives 0.005.
        while (accept("%"))
          emit(TOKEN_PERCENT);
      }
    }

    private void primary()
    {
      skipSpaces();
      if (mPos >= mText.length())
        throw new IllegalArgumentException("formula ends early");
      char c = mText.charAt(mPos);
      if (c == '(')
      {
        mPos++;
        // A parenthesized expression starts again at the lowest precedence level.
        comparison();
        expect(")");
        return;
      }
      if (c == '"')
      {
        mOut.addElement(new Token(TOKEN_STRING, readQuoted('"')));
        return;
      }
      if (c == '#')
      {
        // Reads the literal one character at a time from the characters error names use and stops
        // at the first prefix ErrorToken knows, so text right after it is left for the next token.
        int end = mPos + 1;
        while (end < mText.length() && "#DIV/0!NULLVAEFMUR?".indexOf(
                 Character.toUpperCase(mText.charAt(end))) >= 0)
        {
          end++;
          if (ErrorToken.getErrorToken(mText.substring(mPos, end)) != null)
            break;
        }
        ErrorToken e = ErrorToken.getErrorToken(mText.substring(mPos, end));
        if (e == null)
          throw new IllegalArgumentException("unknown error " + mText.substring(mPos));
        mPos = end;
        mOut.addElement(new Token(TOKEN_ERROR, e));
        return;
      }
      if (c == '{')
      {
        mPos++;
        array();
        return;
      }
      if (Character.isDigit(c) || c == '.')
      {
        int start = mPos;
        while (mPos < mText.length() && Character.isDigit(mText.charAt(mPos)))
          mPos++;
        // Digits followed by ':' form a whole-row range, so 1:3 covers rows 0 to 2 across all
        // columns; a leading '.' always means a number.
        if (mPos < mText.length() && mText.charAt(mPos) == ':' && mPos > start
            && c != '.')
        {
          // a whole-row range such as 1:3
          int r1 = Integer.parseInt(mText.substring(start, mPos)) - 1;
          mPos++;
          // The second row may carry '$', which is dropped; the rows are ordered, so 3:1 gives the
          // same area as 1:3.
          int r2 = Integer.parseInt(readWord().replace("$", "")) - 1;
          mOut.addElement(area(-1, Math.min(r1, r2), 0, Math.max(r1, r2), MAX_COLS - 1));
          return;
        }
        // Not a range: rewind and read the digits again as a number, with decimals and exponent.
        mPos = start;
        mOut.addElement(new Token(TOKEN_NUMBER, new Double(readNumber())));
        return;
      }
      int sheet = -1;
      if (c == '\'')
      {
        // A quoted sheet name must be followed by '!' and a reference or name; an unknown sheet
        // ends parsing with an exception.
        String sheetName = readQuoted('\'');
        expect("!");
        sheet = sheetNo(sheetName);
        reference(sheet, readWord());
        return;
      }
      String word = readWord();
      if (word.length() == 0)
        throw new IllegalArgumentException("unexpected '" + c + "'");
      // An unquoted word directly followed by '!' is a sheet name.
      if (mPos < mText.length() && mText.charAt(mPos) == '!')
      {
        mPos++;
        sheet = sheetNo(word);
        reference(sheet, readWord());
        return;
      }
      skipSpaces();
      // A word followed by '(' (spaces allowed) is a function call, checked before TRUE and FALSE
      // so that TRUE() is a call.
      if (mPos < mText.length() && mText.charAt(mPos) == '(')
      {
        mPos++;
        function(word);
        return;
      }
      if (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE"))
      {
        mOut.addElement(new Token(TOKEN_BOOLEAN, Boolean.valueOf(word.toUpperCase())));
        return;
      }
      // Cell references, column letters before ':' and $-prefixed row numbers before ':' go to
      // reference(); a plain number before ':' never gets here, as the digit branch takes it.
      if (isCellRef(word) || isColumn(word)
          || (word.matches("\\$[0-9]+") && mPos < mText.length() && mText.charAt(mPos) == ':'))
      {
        reference(-1, word);
        return;
      }
      // Any other word is a defined name, resolved only when the formula runs.
      mOut.addElement(new Token(TOKEN_NAME, word));
    }

    private void expect(String s)
    {
      if (!accept(s))
        throw new IllegalArgumentException("'" + s + "' expected at " + mPos);
    }

    private String readQuoted(char q)
    {
      StringBuffer sb = new StringBuffer();
      mPos++;
      while (mPos < mText.length())
      {
        char c = mText.charAt(mPos++);
        if (c == q)
        {
          // Two quote characters in a row stand for one quote inside the text, so "a""b" reads as
          // a"b.
          if (mPos < mText.length() && mText.charAt(mPos) == q)
          {
            sb.append(q);
            mPos++;
            continue;
          }
          return sb.toString();
        }
        sb.append(c);
      }
      throw new IllegalArgumentException("unterminated text");
    }

    private double readNumber()
    {
      int start = mPos;
      // The number is read greedily and given to Double.parseDouble, so text like 1.2.3 throws and
      // the formula becomes #VALUE!.
      while (mPos < mText.length() && (Character.isDigit(mText.charAt(mPos))
                                       || mText.charAt(mPos) == '.'))
        mPos++;
      if (mPos < mText.length() && (mText.charAt(mPos) == 'E' || mText.charAt(mPos) == 'e'))
      {
        mPos++;
        if (mPos < mText.length() && (mText.charAt(mPos) == '+' || mText.charAt(mPos) == '-'))
          mPos++;
        while (mPos < mText.length() && Character.isDigit(mText.charAt(mPos)))
          mPos++;
      }
      return Double.parseDouble(mText.substring(start, mPos));
    }

    private String readWord()
    {
      int start = mPos;
      while (mPos < mText.length())
      {
        char c = mText.charAt(mPos);
        // Letters, digits, '_', '.', '$', '\' and '?' continue a word, so $A$1 or a dotted name
        // stays whole.
        if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '\\'
            || c == '?')
          mPos++;
        else
          break;
      }
      return mText.substring(start, mPos);
    }

    private int sheetNo(String name)
    {
      // Without a workbook no sheet name can be resolved.
      int no = mWorkbook == null ? -1 : mWorkbook.getSheetNo(name);
      if (no < 0)
        throw new IllegalArgumentException("no sheet " + name);
      return no;
    }

    /** A cell, area, whole-column or whole-row reference, the first part already read. */
    private void reference(int sheet, String first)
    {
      skipSpaces();
      if (mPos < mText.length() && mText.charAt(mPos) == ':')
      {
        mPos++;
        skipSpaces();
        String second = readWord();
        // Two cell references make an area from the lower to the higher row and column, so B3:A1
        // is the same as A1:B3.
        if (isCellRef(first) && isCellRef(second))
        {
          int c1 = CellRef.colNo(first), r1 = CellRef.rowNo(first);
          int c2 = CellRef.colNo(second), r2 = CellRef.rowNo(second);
          mOut.addElement(area(sheet, Math.min(r1, r2), Math.min(c1, c2), Math.max(r1, r2),
                               Math.max(c1, c2)));
          return;
        }
        if (first.matches("\\$?[A-Za-z]{1,3}") && second.matches("\\$?[A-Za-z]{1,3}"))
        {
          // Column letters get a row 1 appended to be turned into numbers, so A:C covers columns 0
          // to 2 over every row.
          int c1 = CellRef.colNo(first + "1"), c2 = CellRef.colNo(second + "1");
          mOut.addElement(area(sheet, 0, Math.min(c1, c2), MAX_ROWS - 1, Math.max(c1, c2)));
          return;
        }
        // Row numbers are 1-based in the text and 0-based in the area.
        if (first.replace("$", "").matches("\\d+") && second.replace("$", "").matches("\\d+"))
        {
          int r1 = Integer.parseInt(first.replace("$", "")) - 1;
          int r2 = Integer.parseInt(second.replace("$", "")) - 1;
          mOut.addElement(area(sheet, Math.min(r1, r2), 0, Math.max(r1, r2), MAX_COLS - 1));
          return;
        }
        throw new IllegalArgumentException("bad range " + first + ":" + second);
      }
      if (!isCellRef(first))
      {
        // After a sheet prefix, a word that is no cell becomes a name token; the sheet number is
        // not kept on it.
        if (sheet >= 0)
        {
          // a sheet-level name is looked up by its plain name
          mOut.addElement(new Token(TOKEN_NAME, first));
          return;
        }
        throw new IllegalArgumentException("bad reference " + first);
      }
      Token t = new Token(TOKEN_REF, null);
      t.sheet = sheet;
      t.r1 = CellRef.rowNo(first);
      t.c1 = CellRef.colNo(first);
      mOut.addElement(t);
    }

    private Token area(int sheet, int r1, int c1, int r2, int c2)
    {
      Token t = new Token(TOKEN_AREA, null);
      t.sheet = sheet;
      t.r1 = r1;
      t.c1 = c1;
      t.r2 = r2;
      t.c2 = c2;
      return t;
    }

    private boolean isCellRef(String s)
    {
      // The word must have cell form and its CellRef numbers must lie within the sheet limits; a
      // word past them is left to be read as a name.
      return s.matches("\\$?[A-Za-z]{1,3}\\$?[0-9]{1,7}")
             && CellRef.colNo(s) < MAX_COLS && CellRef.rowNo(s) < MAX_ROWS
             && CellRef.rowNo(s) >= 0;
    }

    private boolean isColumn(String s)
    {
      if (!s.matches("\\$?[A-Za-z]{1,3}"))
        return false;
      // Looks past spaces for ':' and then restores mPos, so the test consumes nothing.
      int save = mPos;
      skipSpaces();
      boolean range = mPos < mText.length() && mText.charAt(mPos) == ':';
      mPos = save;
      return range;
    }

    private void function(String name)
    {
      String upper = name.toUpperCase();
      // The six-character _XLFN. prefix is dropped, so "_xlfn.NAME" finds the entry of NAME.
      if (upper.startsWith("_XLFN."))
        upper = upper.substring(6);
      int[] f = (int[])FUNCTIONS.get(upper);
      int argc = 0;
      // An unknown function is called by name: a name token goes first and counts as argument 1,
      // and the call gets FUNC_EXTERNAL.
      if (f == null)
      {
        // unknown function: a call by name, the name cell goes first
        mOut.addElement(new Token(TOKEN_NAME, name));
        argc = 1;
      }
      skipSpaces();
      if (!accept(")"))
      {
        do
        {
          skipSpaces();
          // An empty slot before ',' or ')' is a missing argument: IF(A1,,2) has three arguments,
          // the second null.
          char c = mPos < mText.length() ? mText.charAt(mPos) : ')';
          if (c == ',' || c == ')')
            emit(TOKEN_MISSING);
          else
            comparison();
          argc++;
        }
        while (accept(","));
        expect(")");
      }
      Token t = new Token(TOKEN_FUNC, name);
      t.fcode = f == null ? FUNC_EXTERNAL : f[0];
      t.fixed = f != null && f[1] == 1;
      // For text formulas argc is the count actually written, for fixed functions too;
      // callFunction uses it to find where the arguments start.
      t.argc = argc;
      mOut.addElement(t);
    }

    /** An array constant {1,2;3,4}: a numeric matrix, or text values as cells. */
    private void array()
    {
      Vector rows = new Vector();
      Vector row = new Vector();
      while (true)
      {
        skipSpaces();
        // each element is a constant
        Object v;
        // Elements must be constants: text, a signed number, TRUE or FALSE; any other word becomes
        // #VALUE!, and text ending before '}' makes charAt throw, so the formula gives #VALUE!.
        char c = mText.charAt(mPos);
        if (c == '"')
          v = readQuoted('"');
        else if (c == '-' || c == '+' || Character.isDigit(c) || c == '.')
        {
          boolean neg = c == '-';
          if (c == '-' || c == '+')
            mPos++;
          double d = readNumber();
          v = new Double(neg ? -d : d);
        }
        else
        {
          String w = readWord();
          v = w.equalsIgnoreCase("TRUE") || w.equalsIgnoreCase("FALSE")
              ? (Object)Boolean.valueOf(w.toUpperCase()) : ErrorToken.ERROR_VALUE;
        }
        row.addElement(v);
        // ',' starts the next element of the row, ';' the next row, and '}' ends the array.
        if (accept(","))
          continue;
        if (accept(";"))
        {
          rows.addElement(row);
          row = new Vector();
          continue;
        }
        expect("}");
        rows.addElement(row);
        break;
      }
      // Rows may differ in length; each value becomes a value cell at its row and column, so
      // {1,2;3,4} gives a 2 by 2 array with 4 at (1, 1).
      FormulaCell[][] cells = new FormulaCell[rows.size()][];
      for (int i = 0; i < cells.length; i++)
      {
        Vector r = (Vector)rows.elementAt(i);
        cells[i] = new FormulaCell[r.size()];
        for (int j = 0; j < r.size(); j++)
          cells[i][j] = new FormulaCell(r.elementAt(j), i, j);
      }
      // A single row is stored as a flat FormulaCell[], more rows as FormulaCell[][], which
      // toCellValue flattens.
      Token t = new Token(TOKEN_ARRAY, rows.size() == 1 ? (Object)cells[0] : cells);
      mOut.addElement(t);
    }
  }
}
