/*
 * Checks a text function call's argument count and types when it is constructed and fixes its
 * result type from the token. It then evaluates the call with the helpers text, number, substring
 * and locate. Blank arguments become "" and non-numbers 0, while a wrong count or argument type is
 * reported at construction as InvalidArgumentException.
 */
package oracle.xdo.template.online.dms.formula.function;

import java.util.List;
import java.util.Locale;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Function;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidArgumentException;

/**
 * The text functions. Positions count from 1 and a position of 0 means "not found".
 * <ul>
 * <li>LENGTH(s), CHAR_LENGTH(s); UPPER(s), LOWER(s); TRIM(s), LTRIM(s), RTRIM(s)</li>
 * <li>CONCAT(s1, s2, ...); LEFT(s, n), RIGHT(s, n); MID(s, start, n); SUBSTR(s, start[, n]),
 * SUBSTRING(s, start[, n])</li>
 * <li>CONTAINS(s, t), NOT_CONTAIN(s, t), BEGINS(s, t), ENDS(s, t), NOT_BLANK(s)</li>
 * <li>REPLACE(s, old, new) and SUBSTITUTE(s, old, new[, instance]): replace every (or the nth)
 * occurrence of old</li>
 * <li>INSERT(s, start, n, t): replace n characters at start with t</li>
 * <li>POSITION(t, s), LOCATE(t, s[, start]), LOCATEN(t, s, start): position of t in s</li>
 * <li>REPEAT(s, n), REPT(s, n)</li>
 * </ul>
 * A blank text argument counts as the empty string.
 */
public class TextFunction extends BaseFunction
{
  private final Locale mLocale;

  TextFunction(Token.TYPE type, List<Expression> subExpressions, EvaluationContext ctx, Locale locale)
    throws InvalidArgumentException
  {
    super(type, subExpressions, ctx);
    mLocale = locale;
    mResultType = resultType(type);
    // Validation runs in the constructor, so a call with the wrong count or types fails when it is
    // built rather than when it is evaluated.
    validateArguments(subExpressions);
  }

  private static ExpressionContext.DATA_TYPE resultType(Token.TYPE type)
  {
    switch (type)
    {
      case LENGTH:
      case CHAR_LENGTH:
      case POSITION:
      case LOCATE:
      case LOCATEN:
        return ExpressionContext.DATA_TYPE.INTEGER;
      case CONTAINS:
      case NOT_CONTAIN:
      case BEGINS:
      case ENDS:
      case NOT_BLANK:
        return ExpressionContext.DATA_TYPE.BOOLEAN;
      default:
        return ExpressionContext.DATA_TYPE.TEXT;
    }
  }

  private static final ExpressionContext.DATA_TYPE T = ExpressionContext.DATA_TYPE.TEXT;
  private static final ExpressionContext.DATA_TYPE N = ExpressionContext.DATA_TYPE.NUMBER;

  private void validate(List<Expression> arguments, int lb, int ub, ExpressionContext.DATA_TYPE... types)
    throws InvalidArgumentException
  {
    validateArgumentCount(arguments, lb, ub);
    for (int i = 0; i < arguments.size(); i++)
    {
      // The last listed type covers every further argument, and a null type leaves an argument
      // unchecked. REPLACE lists only T, so all three of its arguments must be text, while CONCAT
      // accepts any types.
      ExpressionContext.DATA_TYPE ty = types[Math.min(i, types.length - 1)];
      if (ty != null)
        validateArgumentType(arguments, i, ty);
    }
  }

  private void validateArguments(List<Expression> arguments) throws InvalidArgumentException
  {
    switch (mType)
    {
      case LENGTH:
      case CHAR_LENGTH:
      case UPPER:
      case LOWER:
      case NOT_BLANK:
        validate(arguments, 1, 1, T);
        break;
      case TRIM:
      case LTRIM:
      case RTRIM:
        validate(arguments, 1, 2, T, null);
        break;
      case CONCAT:
        validate(arguments, 1, Integer.MAX_VALUE, (ExpressionContext.DATA_TYPE)null);
        break;
      case LEFT:
      case RIGHT:
      case REPEAT:
      case REPT:
        validate(arguments, 2, 2, T, N);
        break;
      case MID:
        validate(arguments, 3, 3, T, N);
        break;
      case SUBSTR:
      case SUBSTRING:
        validate(arguments, 2, 3, T, N);
        break;
      case CONTAINS:
      case NOT_CONTAIN:
      case BEGINS:
      case ENDS:
      case POSITION:
        validate(arguments, 2, 2, T);
        break;
      case LOCATE:
        validate(arguments, 2, 3, T, T, N);
        break;
      case LOCATEN:
        validate(arguments, 3, 3, T, T, N);
        break;
      case REPLACE:
        validate(arguments, 3, 3, T);
        break;
      case SUBSTITUTE:
        validate(arguments, 3, 4, T, T, T, N);
        break;
      case INSERT:
        validate(arguments, 4, 4, T, N, N, T);
        break;
      default:
        break;
    }
  }

  @Override
  public ExpressionContext.DATA_TYPE getResultType()
  {
    return mResultType;
  }

  @Override
  public Function.CATEGORY getCategory()
  {
    return Function.CATEGORY.TEXT;
  }

  private String text(int argIndex) throws FormulaException
  {
    Object v = getArgumentValue(argIndex);
    // A blank argument, as isNullValue judges it, becomes ""; any other value becomes its
    // toString.
    return FunctionLibrary.isNullValue(v) ? "" : v.toString();
  }

  private int number(int argIndex) throws FormulaException
  {
    Object v = getArgumentValue(argIndex);
    // Non-numbers give 0, and intValue truncates, so 2.9 becomes 2.
    return v instanceof Number ? ((Number)v).intValue() : 0;
  }

  /**
   * Substring from a 1-based start, clamped to the text.
   */
  private static String substring(String s, int start, int count)
  {
    // For ("Hello", 2, 3), from is 1 and the end is min(4, 5) = 4, giving "ell"; a start of 0 or
    // below counts as 1. The sum is taken in long so that Integer.MAX_VALUE, which SUBSTR passes
    // without a length, cannot overflow.
    int from = Math.max(start - 1, 0);
    if (from >= s.length() || count <= 0)
      return "";
    return s.substring(from, (int)Math.min((long)from + count, s.length()));
  }

  private static int locate(String search, String s, int start)
  {
    int idx = s.indexOf(search, Math.max(start - 1, 0));
    // indexOf's -1 for not found becomes 0, and a found index becomes its 1-based position.
    return idx + 1;
  }

  @Override
  public Object evaluate() throws FormulaException
  {
    int cnt = mArgExprs.size();
    switch (mType)
    {
      case LENGTH:
      case CHAR_LENGTH:
        return text(0).length();
      case UPPER:
        return text(0).toUpperCase(mLocale);
      case LOWER:
        return text(0).toLowerCase(mLocale);
      case TRIM:
        return text(0).trim();
      case LTRIM:
        // LTRIM and RTRIM strip regex \s whitespace only, whereas TRIM's String.trim removes every
        // character up to U+0020, control characters included.
        return text(0).replaceFirst("^\\s+", "");
      case RTRIM:
        return text(0).replaceFirst("\\s+$", "");
      case NOT_BLANK:
        return !text(0).trim().isEmpty();
      case CONCAT:
        {
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < cnt; i++)
            sb.append(text(i));
          return sb.toString();
        }
      case LEFT:
        return substring(text(0), 1, number(1));
      case RIGHT:
        {
          String s = text(0);
          // The count is clamped to 0..length, so RIGHT("abc", 5) is "abc" and a negative count
          // gives "".
          int n = Math.min(Math.max(number(1), 0), s.length());
          return s.substring(s.length() - n);
        }
      case MID:
        return substring(text(0), number(1), number(2));
      case SUBSTR:
      case SUBSTRING:
        return substring(text(0), number(1), cnt > 2 ? number(2) : Integer.MAX_VALUE);
      case CONTAINS:
        // An empty search text is contained in every string, so CONTAINS, BEGINS and ENDS give
        // true for it and NOT_CONTAIN gives false.
        return text(0).contains(text(1));
      case NOT_CONTAIN:
        return !text(0).contains(text(1));
      case BEGINS:
        return text(0).startsWith(text(1));
      case ENDS:
        return text(0).endsWith(text(1));
      case POSITION:
        // POSITION(t, s) looks for the first argument inside the second, starting at position 1.
        return locate(text(0), text(1), 1);
      case LOCATE:
        return locate(text(0), text(1), cnt > 2 ? number(2) : 1);
      case LOCATEN:
        return locate(text(0), text(1), number(2));
      case REPLACE:
        {
          String old = text(1);
          // An empty old text returns s unchanged; String.replace with an empty target would
          // insert the new text between every character.
          return old.isEmpty() ? text(0) : text(0).replace(old, text(2));
        }
      case SUBSTITUTE:
        {
          String s = text(0);
          String old = text(1);
          if (old.isEmpty())
            return s;
          if (cnt < 4)
            return s.replace(old, text(2));
          int nth = number(3);
          int idx = -1;
          // Each search starts one past the previous match, so matches may overlap:
          // SUBSTITUTE("aaa", "aa", "b", 2) finds index 0, then 1, and gives "ab". An instance of
          // 0 or below leaves idx at -1 and returns s.
          for (int i = 0; i < nth; i++)
          {
            idx = s.indexOf(old, idx + 1);
            if (idx < 0)
              return s;
          }
          return idx < 0 ? s : s.substring(0, idx) + text(2) + s.substring(idx + old.length());
        }
      case INSERT:
        {
          String s = text(0);
          // Start and end are clamped into the text. INSERT("abcdef", 2, 3, "X") replaces from 1
          // to 4 and gives "aXef"; a start past the end appends t.
          int from = Math.min(Math.max(number(1) - 1, 0), s.length());
          int to = Math.min(from + Math.max(number(2), 0), s.length());
          return s.substring(0, from) + text(3) + s.substring(to);
        }
      case REPEAT:
      case REPT:
        // A negative count is raised to 0, giving "".
        return text(0).repeat(Math.max(number(1), 0));
      default:
        throw new FormulaException("Illegal function " + mName);
    }
  }
}
