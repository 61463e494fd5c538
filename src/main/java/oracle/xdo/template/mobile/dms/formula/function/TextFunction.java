/*
 * Implements the formula language's text functions. The constructor checks the argument count for
 * the function type, getResultType reports the value's type, and evaluate reads arguments through
 * text() and number() to compute the result. Positions given by the formula count from 1 and are
 * shifted to Java's 0-based indexes. Most out-of-range positions and counts are clamped, so they
 * give a shorter or empty result rather than an index exception.
 */
package oracle.xdo.template.mobile.dms.formula.function;

import java.util.List;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext.DATA_TYPE;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Token.TYPE;
import oracle.xdo.template.mobile.dms.formula.util.EvaluationException;
import oracle.xdo.template.mobile.dms.formula.util.InvalidArgumentException;

/**
 * The text functions. Positions are 1-based; a blank text argument counts as the empty string.
 */
public class TextFunction extends BaseFunction
{
  public TextFunction(TYPE type, List<Expression> subExpressions, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    super(type, subExpressions, ctx);
    validateArguments(subExpressions);
  }

  private void validateArguments(List<Expression> arguments) throws InvalidArgumentException
  {
    // Each case gets the smallest and largest argument counts that evaluate reads. For example,
    // SUBSTR takes an optional length and REPLACE takes three or four arguments. Function types
    // not listed here are not checked.
    switch (mType)
    {
      case LENGTH: case CHAR_LENGTH: case UPPER: case LOWER: case LTRIM: case RTRIM: case NOT_BLANK:
        validateArgumentCount(arguments, 1, 1);
        break;
      case TRIM:
        validateArgumentCount(arguments, 1, 2);
        break;
      case CONCAT:
        validateArgumentCount(arguments, 1, Integer.MAX_VALUE);
        break;
      case LEFT: case RIGHT: case CONTAINS: case NOT_CONTAIN: case BEGINS: case ENDS: case POSITION:
      case REPEAT: case REPT:
        validateArgumentCount(arguments, 2, 2);
        break;
      case SUBSTR: case SUBSTRING: case LOCATE:
        validateArgumentCount(arguments, 2, 3);
        break;
      case MID: case SUBSTITUTE: case LOCATEN:
        validateArgumentCount(arguments, 3, 3);
        break;
      case REPLACE:
        validateArgumentCount(arguments, 3, 4);
        break;
      case INSERT:
        validateArgumentCount(arguments, 4, 4);
        break;
      default:
        break;
    }
  }

  @Override
  public CATEGORY getCategory()
  {
    return CATEGORY.TEXT;
  }

  @Override
  public DATA_TYPE getResultType()
  {
    switch (mType)
    {
      case LENGTH: case CHAR_LENGTH: case POSITION: case LOCATE: case LOCATEN:
        return DATA_TYPE.INTEGER;
      case CONTAINS: case NOT_CONTAIN: case BEGINS: case ENDS: case NOT_BLANK:
        return DATA_TYPE.BOOLEAN;
      default:
        return DATA_TYPE.TEXT;
    }
  }

  private String text(int i) throws FormulaException
  {
    Object v = getArgumentValue(i);
    // A null argument value becomes the empty string, so no text function sees null.
    return v == null ? "" : v.toString();
  }

  private int number(int i) throws FormulaException
  {
    Object v = getArgumentValue(i);
    if (!(v instanceof Number))
      throw new EvaluationException("Function " + mName + " expects a number as argument " + (i + 1) + ", not " + v);
    // Any Number is accepted and truncated by intValue, so 2.9 becomes 2. A non-number, including
    // null, fails with EvaluationException.
    return ((Number) v).intValue();
  }

  /** The part of s from the 1-based start, at most len characters. */
  private static String sub(String s, int start, int len)
  {
    // The start is clamped into 0..length, so starts of 0 or below act like 1. Example:
    // sub("abcdef", 2, 3) gives b = 1 and e = min(6, 4) = 4, so the result is "bcd".
    int b = java.lang.Math.max(0, java.lang.Math.min(s.length(), start - 1));
    // Any negative len means "to the end"; callers pass -1 for that.
    int e = len < 0 ? s.length() : java.lang.Math.min(s.length(), b + len);
    // The max keeps the end from falling below the start, which would throw.
    return s.substring(b, java.lang.Math.max(b, e));
  }

  private static String repeat(String s, int n)
  {
    StringBuilder sb = new StringBuilder();
    // A count of zero or below gives the empty string.
    for (int i = 0; i < n; i++)
      sb.append(s);
    return sb.toString();
  }

  @Override
  public Object evaluate() throws FormulaException
  {
    switch (mType)
    {
      case LENGTH:
      case CHAR_LENGTH:
        return text(0).length();
      case UPPER:
        // Case mapping uses the evaluation context's locale rather than the JVM default.
        return text(0).toUpperCase(mEvalContext.getLocale());
      case LOWER:
        return text(0).toLowerCase(mEvalContext.getLocale());
      case TRIM:
        return text(0).trim();
      case LTRIM:
        // The regex \s matches only ASCII whitespace, while trim() strips every character up to
        // U+0020. LTRIM and RTRIM can therefore leave characters that TRIM removes.
        return text(0).replaceAll("^\\s+", "");
      case RTRIM:
        return text(0).replaceAll("\\s+$", "");
      case NOT_BLANK:
        return !text(0).trim().isEmpty();
      case CONCAT:
      {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mArgExprs.size(); i++)
          sb.append(text(i));
        return sb.toString();
      }
      case LEFT:
      {
        String s = text(0);
        // Negative counts give "" and counts past the end give the whole string. RIGHT below
        // clamps the same way.
        return s.substring(0, java.lang.Math.max(0, java.lang.Math.min(s.length(), number(1))));
      }
      case RIGHT:
      {
        String s = text(0);
        return s.substring(s.length() - java.lang.Math.max(0, java.lang.Math.min(s.length(), number(1))));
      }
      case MID:
        return sub(text(0), number(1), number(2));
      case SUBSTR:
      case SUBSTRING:
        return sub(text(0), number(1), mArgExprs.size() > 2 ? number(2) : -1);
      case CONTAINS:
        return text(0).contains(text(1));
      case NOT_CONTAIN:
        return !text(0).contains(text(1));
      case BEGINS:
        return text(0).startsWith(text(1));
      case ENDS:
        return text(0).endsWith(text(1));
      case POSITION:
        // The first argument is the text searched for and the second is the text searched in. The
        // result is 1-based, or 0 when the text is not found.
        return text(1).indexOf(text(0)) + 1;
      case LOCATE:
        // The optional third argument is a 1-based start. indexOf returns -1 for a start past the
        // end, so the result is 0.
        return text(1).indexOf(text(0), mArgExprs.size() > 2 ? java.lang.Math.max(0, number(2) - 1) : 0) + 1;
      case LOCATEN:
      {
        // position of the n-th occurrence, 0 when there are fewer
        String find = text(0), s = text(1);
        // Example: finding "a" in "banana" with n = 2 gives positions 1 then 3, so the result is
        // 4. An n of zero or below leaves pos at -1 and gives 0.
        int n = number(2), pos = -1;
        for (int i = 0; i < n; i++)
        {
          pos = s.indexOf(find, pos + 1);
          if (pos < 0)
            break;
        }
        return pos + 1;
      }
      case REPEAT:
      case REPT:
        return repeat(text(0), number(1));
      case SUBSTITUTE:
        return text(0).replace(text(1), text(2));
      case REPLACE:
        // REPLACE(text, old, new) or REPLACE(text, start, count, new)
        if (mArgExprs.size() == 3)
          return text(0).replace(text(1), text(2));
        // falls through
      case INSERT:
      {
        String s = text(0);
        int start = number(1), cnt = number(2);
        // Keeps the characters before start, inserts the fourth argument, and resumes after cnt
        // characters. Example: INSERT("abcdef", 2, 3, "X") gives "a" + "X" + "ef" = "aXef".
        return sub(s, 1, start - 1) + text(3) + sub(s, start + cnt, -1);
      }
      default:
        throw new EvaluationException("Unknown text function " + mName);
    }
  }
}
