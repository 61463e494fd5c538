package oracle.xdo.excel.calcmodel;

import java.util.Vector;

/**
 * The search behind the database functions (DSUM, DCOUNT, ...) and the criteria of SUMIF and
 * COUNTIF.
 */
public class DatabaseUtil
{
  /**
   * The cells of the field column in the database rows that meet the criteria. The first row of
   * the database and of the criteria holds the column labels; each further criteria row is one
   * alternative whose cells must all match. The field is a column label or a 1-based column
   * number.
   *
   * @return FormulaCell[] of the matching field cells, or an ErrorToken
   */
  public static Object search(FormulaCell[] db, String field, FormulaCell[] criteria)
  {
    // The cells are taken row by row, so cell (r, c) is db[r * cols + c]. Index 2 is used as the
    // row count and index 3 as the column count.
    int[] dbShape = MathUtil.getRowCellIndexAndCount(db);
    int[] crShape = MathUtil.getRowCellIndexAndCount(criteria);
    int cols = dbShape[3], rows = dbShape[2];
    if (rows < 1 || cols < 1)
      return ErrorToken.ERROR_VALUE;
    // A column label wins. Only when no label matches is the field read as a number, so "2" gives
    // column index 1 unless a label reads "2".
    int fieldCol = findColumn(db, cols, field);
    if (fieldCol < 0)
    {
      double d = MathUtil.getDoubleValue(field);
      if (Double.isNaN(d) || d < 1 || d > cols)
        return ErrorToken.ERROR_VALUE;
      fieldCol = (int)d - 1;
    }
    // criteria rows as (database column, criteria cell) pairs
    int crCols = crShape[3], crRows = crShape[2];
    // Holds -1 for a criteria label that names no database column.
    int[] crColumnIndex = new int[crCols];
    for (int j = 0; j < crCols; j++)
      crColumnIndex[j] = findColumn(db, cols, criteria[j].getStringCellValue());

    Vector found = new Vector();
    for (int r = 1; r < rows; r++)
    {
      // With no criteria rows below the labels, every row matches.
      boolean rowMatch = crRows < 2;
      // The alternatives are tried in order, and the first one that matches ends the loop.
      for (int cr = 1; cr < crRows && !rowMatch; cr++)
      {
        boolean all = true;
        for (int j = 0; j < crCols && all; j++)
        {
          FormulaCell ccell = criteria[cr * crCols + j];
          // An empty criteria cell puts no condition on its column.
          if (ccell.getCellValue() == null)
            continue;
          // A condition on a column the database lacks fails the whole alternative.
          if (crColumnIndex[j] < 0)
          {
            all = false;
            break;
          }
          CriteriaCell c = new CriteriaCell("none", ccell.getStringCellValue());
          all = c.match(db[r * cols + crColumnIndex[j]]);
        }
        rowMatch = all;
      }
      if (rowMatch)
        found.addElement(db[r * cols + fieldCol]);
    }
    FormulaCell[] result = new FormulaCell[found.size()];
    found.copyInto(result);
    return result;
  }

  private static int findColumn(FormulaCell[] db, int cols, String label)
  {
    for (int j = 0; j < cols; j++)
    {
      if (db[j].getStringCellValue().equalsIgnoreCase(label))
        return j;
    }
    return -1;
  }

  /**
   * One criterion: an operator (=, <>, <, <=, >, >=) and a value. With the operator "none" the
   * operator is read from the front of the value, and a plain value means equality.
   */
  public static class CriteriaCell
  {
    private String mOp;
    private String mValue;

    public CriteriaCell(String op, String value)
    {
      if (value == null)
        value = "";
      if ("none".equals(op))
      {
        op = "=";
        // Two-character operators come first, so "<>5" is not read as "<" with ">5". For example,
        // "<=10" gives "<=" and "10", and "abc" gives "=" and "abc".
        String[] ops = {"<>", "<=", ">=", "=", "<", ">"};
        for (int i = 0; i < ops.length; i++)
        {
          if (value.startsWith(ops[i]))
          {
            op = ops[i];
            value = value.substring(ops[i].length());
            break;
          }
        }
      }
      mOp = op;
      mValue = value;
    }

    public boolean match(FormulaCell fcell)
    {
      Object v = fcell.getCellValue();
      if (v instanceof FormulaCell)
        v = MathUtil.getSingleValue(v);
      int cmp;
      double crit = MathUtil.getDoubleValue(mValue);
      // A blank or non-numeric criterion is compared as text.
      boolean numeric = mValue.trim().length() > 0 && !Double.isNaN(crit);
      // An empty cell is compared as a number for every operator but "=". With "=", a number
      // criterion never matches it.
      if (numeric && (v instanceof Number || v == null && !mOp.equals("=")))
      {
        double d = MathUtil.getDoubleValue(v);
        cmp = Double.compare(d, crit);
      }
      else if (numeric)
      {
        // a number criterion never meets a text
        return mOp.equals("<>");
      }
      else
      {
        String s = MathUtil.getStringValue(v);
        if (mOp.equals("=") || mOp.equals("<>"))
        {
          // "=" and "<>" match whole texts with wildcards, ignoring case; the other operators
          // compare texts ignoring case.
          boolean eq = wildcardMatch(s.toLowerCase(), mValue.toLowerCase());
          return mOp.equals("=") == eq;
        }
        cmp = s.compareToIgnoreCase(mValue);
      }
      if (mOp.equals("="))
        return cmp == 0;
      if (mOp.equals("<>"))
        return cmp != 0;
      if (mOp.equals("<"))
        return cmp < 0;
      if (mOp.equals("<="))
        return cmp <= 0;
      if (mOp.equals(">"))
        return cmp > 0;
      return cmp >= 0;
    }

    /** Text equality where * stands for any characters and ? for one; ~ escapes them. */
    private static boolean wildcardMatch(String s, String pattern)
    {
      StringBuffer re = new StringBuffer();
      for (int i = 0; i < pattern.length(); i++)
      {
        char c = pattern.charAt(i);
        // A ~ at the end of the pattern is taken literally. Every other character is quoted, so
        // regex symbols in criteria stay literal.
        if (c == '~' && i + 1 < pattern.length())
          re.append(java.util.regex.Pattern.quote("" + pattern.charAt(++i)));
        else if (c == '*')
          re.append(".*");
        else if (c == '?')
          re.append('.');
        else
          re.append(java.util.regex.Pattern.quote("" + c));
      }
      // matches() must cover the whole text, so "ab" does not meet the criterion "a".
      return s.matches(re.toString());
    }
  }
}
