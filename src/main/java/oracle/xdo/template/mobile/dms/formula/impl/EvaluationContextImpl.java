/*
 * Holds the state of one formula. The text is tokenized lazily on the first getTokens call, and
 * CASE blocks are rewritten into IF or CASE function calls. Tokenizing records which field
 * variables and parameters the formula names. Parsed terminal expressions register through
 * addFieldVariable, data fields attach through bindDataField or setData, and bindFieldVariablesAt
 * pushes one record's values into every registered expression. Aggregates register by cache ID,
 * and their values for the current group indices are computed on demand and cached until new data
 * or new group indices mark the cache stale. Dates are converted to and from xsd strings in the
 * expression context's time zone.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;

import oracle.xdo.template.mobile.dms.formula.DataField;
import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext.DATA_TYPE;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.function.AggregateFunction;
import oracle.xdo.template.mobile.dms.formula.function.FunctionLibrary;
import oracle.xdo.template.mobile.dms.formula.util.ExpressionParseException;
import oracle.xdo.template.mobile.dms.formula.util.InvalidVariableException;
import oracle.xdo.template.mobile.dms.formula.util.MessageUtil;
import oracle.xdo.template.mobile.dms.formula.util.ResourcesKeys;
import oracle.xdo.template.mobile.dms.formula.util.UnmatchedPairException;

import org.w3c.dom.Element;

/**
 * The state of one formula: its tokens, the field variables it uses and the data fields bound to
 * them, the aggregates it holds (with their cached values per group) and its locale settings.
 *
 * Formula syntax: numbers, "text" or 'text' literals, TRUE/FALSE, field variables written as
 * {Label} or {Folder}.{Label} (resolved through the business view) or as a name path /a/b/c,
 * parameters written as [name], the operators + - * / ^ & = == != <> < <= > >= && || ! and, or,
 * not, x IN (..), x NOT IN (..), function calls NAME(arg, ...), and
 * CASE [value] WHEN .. THEN .. [ELSE ..] END.
 */
public class EvaluationContextImpl implements EvaluationContext, ResourcesKeys
{
  /**
   * Never null; a null formula is stored as "".
   */
  private final String mFormula;
  private final ExpressionContext mExpressionContext;
  /**
   * Filled by the first successful getTokens call. After a parse error it stays null, so the next
   * call tokenizes again and throws again.
   */
  private List<Token> mTokens = null;

  /** variable name (path) to the terminal expressions that read it */
  private final Map<String, List<Expression>> mFieldVariables = new LinkedHashMap<String, List<Expression>>();
  private final Set<String> mUsedFields = new LinkedHashSet<String>();
  private final Map<String, DataField> mDataFields = new LinkedHashMap<String, DataField>();
  /** the variable as written in the formula to its resolved name */
  private final Map<String, String> mTemplateMap = new LinkedHashMap<String, String>();
  /**
   * Seeded from the expression context's type map. Tokenizing accepts a bare word as a field only
   * when it is a key here.
   */
  private final SortedMap<String, DATA_TYPE> mVariableTypes = new TreeMap<String, DATA_TYPE>();

  private final Map<String, AggregateFunctionExpression> mAggregates = new LinkedHashMap<String, AggregateFunctionExpression>();
  /**
   * Keyed by aggregate cache ID. The whole map is cleared and refilled on each recompute.
   */
  private final Map<String, Number> mAggregateValues = new HashMap<String, Number>();
  /**
   * Set to false by bindDataField and setGroupIndices. bindFieldVariablesAt and getAggregateValue
   * then recompute the cache.
   */
  private boolean bAggregatesReady = false;
  private final List<AnalyticFunctionExpression> mAnalyticFunctions = new ArrayList<AnalyticFunctionExpression>();

  private List<Integer> mGroupIndices = null;
  /**
   * Grows to the largest bound field size, unless setDataSetSize overrides it.
   */
  private int mDataSetSize = 0;
  /**
   * Stays -1 until bindFieldVariablesAt is first called.
   */
  private int mCurrentBindingIndex = -1;
  private boolean bNullsOrderFirst = false;

  public EvaluationContextImpl(String formula, ExpressionContext expressionContext)
  {
    mFormula = formula != null ? formula : "";
    mExpressionContext = expressionContext;
    if (expressionContext.getVariableDataTypeMap() != null)
      mVariableTypes.putAll(expressionContext.getVariableDataTypeMap());
    MessageUtil.setLocale(expressionContext.getLocale());
  }

  /**
   * For a formula in its XML form (formula element with an expressionText attribute).
   */
  public EvaluationContextImpl(Element xptFormula, ExpressionContext expressionContext)
  {
    // DOM getAttribute returns an empty string for a missing attribute, so that case gives an
    // empty formula.
    this(xptFormula.getAttribute("expressionText"), expressionContext);
  }

  public ExpressionContext getExpressionContext()
  {
    return mExpressionContext;
  }

  public FunctionLibrary getFunctionLibrary()
  {
    return mExpressionContext.getFunctionLibrary();
  }

  public Locale getLocale()
  {
    return mExpressionContext.getLocale();
  }

  public TimeZone getTimeZone()
  {
    return mExpressionContext.getTimeZone();
  }

  public String getFormulaExpression()
  {
    return mFormula;
  }

  public String getExpressionText()
  {
    return mFormula;
  }

  public boolean isNullsOrderFirst()
  {
    return bNullsOrderFirst;
  }

  public void setNullsOrderFirst(boolean nullsFirst)
  {
    bNullsOrderFirst = nullsFirst;
  }

  public int getCurrentBindingIndex()
  {
    return mCurrentBindingIndex;
  }

  // ---------------------------------------------------------------- tokens

  public List<Token> getTokens() throws FormulaException
  {
    if (mTokens == null)
      mTokens = normalizeCase(tokenize());
    return mTokens;
  }

  public String getNormalizedFormulaExpression() throws FormulaException
  {
    StringBuilder sb = new StringBuilder();
    for (Token tk : getTokens())
    {
      if (sb.length() > 0)
        sb.append(' ');
      // Every token left after normalizeCase is an OperatorToken, because the CaseKeyword tokens
      // are either rewritten or rejected there.
      OperatorToken ot = (OperatorToken) tk;
      if (ot.isTerminal())
        sb.append(ot.isConstant() && ot.getTokenType() == Token.TYPE._T ? quote(ot.getTerminalValue()) : ot.getTerminalValue());
      else
        sb.append(Token.TYPE2SYMBOL.get(ot.getTokenType()));
    }
    return sb.toString();
  }

  public String getPreprocessedFormulaExpression()
  {
    try
    {
      return getNormalizedFormulaExpression();
    }
    catch (FormulaException e)
    {
      // Any parse error falls back to the raw formula text.
      return mFormula;
    }
  }

  private static String quote(String s)
  {
    return "\"" + s.replace("\"", "\"\"") + "\"";
  }

  private ExpressionParseException parseError(String keyword, int pos)
  {
    return new ExpressionParseException(MessageUtil.format(PARSE_ERROR, keyword, mFormula), pos, mFormula);
  }

  private static boolean isIdentStart(char c)
  {
    return Character.isLetter(c) || c == '_';
  }

  private static boolean isIdentPart(char c)
  {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  /** Whether the next token may be an operand (start, after an operator, "(" or ","). */
  private static boolean expectsOperand(List<Token> tokens)
  {
    // An operand may come at the start or after any non-terminal token except ")". This decides
    // whether +/- is a sign, whether "/" starts a name path, and when negation groups close.
    if (tokens.isEmpty())
      return true;
    OperatorToken last = (OperatorToken) tokens.get(tokens.size() - 1);
    if (last.isTerminal())
      return false;
    Token.TYPE t = last.getTokenType();
    return t != Token.TYPE.CLOSE_GROUP;
  }

  private List<Token> tokenize() throws FormulaException
  {
    List<Token> tokens = new ArrayList<Token>();
    String f = mFormula;
    int len = f.length();
    int i = 0;
    // depth counts open parentheses and cases counts open CASE keywords. Their sum is the nesting
    // level stored in pending for each group opened by a unary minus.
    int depth = 0;
    int cases = 0;
    List<Integer> pending = new ArrayList<Integer>();
    while (i < len)
    {
      char c = f.charAt(i);
      if (Character.isWhitespace(c))
      {
        i++;
        continue;
      }
      int start = i;
      // numbers
      if (Character.isDigit(c) || (c == '.' && i + 1 < len && Character.isDigit(f.charAt(i + 1))))
      {
        i = scanNumber(f, i);
        tokens.add(new OperatorToken(Token.TYPE._N, f.substring(start, i)));
        continue;
      }
      // text literals, a doubled quote stands for the quote itself
      if (c == '"' || c == '\'')
      {
        StringBuilder sb = new StringBuilder();
        i++;
        boolean closed = false;
        while (i < len)
        {
          char d = f.charAt(i);
          if (d == c)
          {
            // A doubled quote inside a literal adds one quote character. An unclosed literal fails
            // with UnmatchedPairException.
            if (i + 1 < len && f.charAt(i + 1) == c)
            {
              sb.append(c);
              i += 2;
              continue;
            }
            closed = true;
            i++;
            break;
          }
          sb.append(d);
          i++;
        }
        if (!closed)
          throw new UnmatchedPairException(MessageUtil.format(UNMATCHED_PAIR, String.valueOf(c), mFormula, String.valueOf(c)));
        OperatorToken literal = new OperatorToken(Token.TYPE._T, sb.toString());
        // quoted text is a constant whatever it looks like
        literal.bIsConstant = true;
        tokens.add(literal);
        continue;
      }
      // {Label}.{Label} variables
      if (c == '{')
      {
        StringBuilder labels = new StringBuilder();
        while (i < len && f.charAt(i) == '{')
        {
          int end = f.indexOf('}', i);
          if (end < 0)
            throw new UnmatchedPairException(MessageUtil.format(UNMATCHED_PAIR, "{", mFormula, "}"));
          if (labels.length() > 0)
            labels.append('.');
          // Dots inside a label are escaped as "\." so that only the dots between labels separate
          // them. {A.b}.{C} becomes A\.b.C, which without a resolver is unescaped to A.b.C.
          labels.append(f.substring(i + 1, end).replace(".", "\\."));
          i = end + 1;
          // The loop continues only when "." is directly followed by "{". Anything else ends the
          // variable.
          if (i + 1 < len && f.charAt(i) == '.' && f.charAt(i + 1) == '{')
            i++;
          else
            break;
        }
        // The written form, braces included, is the key under which mTemplateMap records the
        // resolved name.
        tokens.add(variableToken(f.substring(start, i), resolveLabel(labels.toString())));
        continue;
      }
      // [parameter]
      if (c == '[')
      {
        int end = f.indexOf(']', i);
        if (end < 0)
          throw new UnmatchedPairException(MessageUtil.format(UNMATCHED_PAIR, "[", mFormula, "]"));
        String name = f.substring(i + 1, end);
        i = end + 1;
        // The parameter's type comes from the expression context. The token keeps its brackets,
        // which is how addFieldVariable tells parameters from fields.
        tokens.add(new OperatorToken(tokenTypeOf(mExpressionContext.getParameterType(name)), "[" + name + "]"));
        continue;
      }
      // a name path where an operand is expected, otherwise a division
      if (c == '/' && expectsOperand(tokens) && i + 1 < len && isIdentStart(f.charAt(i + 1)))
      {
        i++;
        // A path may contain letters, digits, "_", "/", "." and "-".
        while (i < len && (isIdentPart(f.charAt(i)) || f.charAt(i) == '/' || f.charAt(i) == '.' || f.charAt(i) == '-'))
          i++;
        String path = f.substring(start, i);
        tokens.add(variableToken(path, path));
        continue;
      }
      // words: functions, keyword operators, TRUE/FALSE, plain field names
      if (isIdentStart(c))
      {
        while (i < len && isIdentPart(f.charAt(i)))
          i++;
        String word = f.substring(start, i);
        // Upper-casing with Locale.ENGLISH makes keyword matching independent of the default
        // locale's case rules.
        String upper = word.toUpperCase(Locale.ENGLISH);
        int j = i;
        while (j < len && Character.isWhitespace(f.charAt(j)))
          j++;
        // A call may have spaces before "(" (callFollows). The keyword words AND, OR and NOT count
        // as calls only when "(" follows with no space (callAdjacent).
        boolean callFollows = j < len && f.charAt(j) == '(';
        boolean callAdjacent = i < len && f.charAt(i) == '(';
        if (!expectsOperand(tokens))
          closeNegation(tokens, pending, depth + cases);
        if (upper.equals("NOT") && !callAdjacent)
        {
          // NOT IN (...) or the unary not
          int k = j;
          while (k < len && isIdentPart(f.charAt(k)))
            k++;
          // NOT followed by the word IN becomes a single NOT_IN token, consuming both words.
          // Otherwise NOT is the unary not, including "NOT (x)" with a space.
          if (f.substring(j, k).equalsIgnoreCase("IN"))
          {
            tokens.add(new OperatorToken(Token.TYPE.NOT_IN));
            i = k;
          }
          else
            tokens.add(new OperatorToken(Token.TYPE._NOT_));
          continue;
        }
        if ((upper.equals("AND") || upper.equals("OR")) && !callAdjacent)
        {
          tokens.add(new OperatorToken(upper.equals("AND") ? Token.TYPE._AND_ : Token.TYPE._OR_));
          continue;
        }
        if (upper.equals("IN") || upper.equals("NOT_IN"))
        {
          tokens.add(new OperatorToken(upper.equals("IN") ? Token.TYPE.IN : Token.TYPE.NOT_IN));
          continue;
        }
        if (upper.equals("DIV"))
        {
          tokens.add(new OperatorToken(Token.TYPE.DIV));
          continue;
        }
        if (upper.equals("CASE") || upper.equals("WHEN") || upper.equals("THEN") || upper.equals("ELSE") || upper.equals("END"))
        {
          // CASE directly followed by "(" is the CASE function, so it falls through to the
          // function check below.
          if (!(upper.equals("CASE") && callFollows))
          {
            tokens.add(new CaseKeyword(upper));
            // Counting CASE levels into the nesting level makes a negation opened inside a branch
            // close before that branch's WHEN, ELSE or END.
            cases += upper.equals("CASE") ? 1 : upper.equals("END") ? -1 : 0;
            continue;
          }
        }
        if ((upper.equals("TRUE") || upper.equals("FALSE")) && !callFollows)
        {
          tokens.add(new OperatorToken(Token.TYPE._B, upper.toLowerCase(Locale.ENGLISH)));
          continue;
        }
        if (callFollows && isFunctionName(upper))
        {
          tokens.add(new OperatorToken(Token.SYMBOL2TYPE.get(upper)));
          continue;
        }
        // Any other bare word must be a known field. Otherwise tokenizing stops with a parse error
        // at the word's start.
        if (mVariableTypes.containsKey(word))
        {
          tokens.add(variableToken(word, word));
          continue;
        }
        throw parseError(word, start);
      }
      // operators, two characters first
      String two = i + 1 < len ? f.substring(i, i + 2) : null;
      if (two != null && (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=")
                          || two.equals("==") || two.equals("&&") || two.equals("||")))
      {
        // A two-character operator always closes pending negations at this level before it is
        // added.
        closeNegation(tokens, pending, depth + cases);
        tokens.add(new OperatorToken(OperatorToken.toType(two)));
        i += 2;
        continue;
      }
      if ((c == '-' || c == '+') && expectsOperand(tokens))
      {
        // unary sign: folded into a number, otherwise -x is read as (-1 * x)
        i++;
        if (c == '+')
          continue;
        int k = i;
        while (k < len && Character.isWhitespace(f.charAt(k)))
          k++;
        // "- 3" and "-3" both become the number -3. Otherwise "-x + 1" is tokenized as ( -1 * x )
        // + 1, with the ")" added when "+" arrives.
        if (k < len && (Character.isDigit(f.charAt(k)) || f.charAt(k) == '.'))
        {
          int e = scanNumber(f, k);
          tokens.add(new OperatorToken(Token.TYPE._N, "-" + f.substring(k, e)));
          i = e;
        }
        else
        {
          tokens.add(new OperatorToken(Token.TYPE.OPEN_GROUP));
          tokens.add(new OperatorToken(Token.TYPE._N, "-1"));
          tokens.add(new OperatorToken(Token.TYPE.MULT));
          // The level recorded here is where the group is later closed. In "-(a+b)", the inner ")"
          // is at level 1 and does not close it; the end of input at level 0 does.
          pending.add(depth + cases);
        }
        continue;
      }
      Token.TYPE op = OperatorToken.toType(String.valueOf(c));
      if (op == null)
        throw parseError(String.valueOf(c), i);
      // "^" does not close the group, so -x^2 reads as ( -1 * x ^ 2 ), which negates the power.
      if (!expectsOperand(tokens) && op != OperatorToken.toType("^"))
        closeNegation(tokens, pending, depth + cases);
      if (op == Token.TYPE.OPEN_GROUP)
        depth++;
      else if (op == Token.TYPE.CLOSE_GROUP && --depth < 0)
        throw new UnmatchedPairException(MessageUtil.format(UNMATCHED_PAIR, CLOSE_GROUP, mFormula, OPEN_GROUP));
      tokens.add(new OperatorToken(op));
      i++;
    }
    // Groups still open at the outermost level are closed at the end of the input.
    closeNegation(tokens, pending, depth + cases);
    if (depth > 0)
      throw new UnmatchedPairException(MessageUtil.format(UNMATCHED_PAIR, OPEN_GROUP, mFormula, CLOSE_GROUP));
    return tokens;
  }

  /** Closes the groups opened for a unary minus at the given nesting level. */
  private static void closeNegation(List<Token> tokens, List<Integer> pending, int level)
  {
    // Only the trailing entries recorded at exactly this level are closed. Entries from outer
    // levels wait for their own level.
    while (!pending.isEmpty() && pending.get(pending.size() - 1) == level)
    {
      tokens.add(new OperatorToken(Token.TYPE.CLOSE_GROUP));
      pending.remove(pending.size() - 1);
    }
  }

  private static int scanNumber(String f, int i)
  {
    int len = f.length();
    while (i < len && Character.isDigit(f.charAt(i)))
      i++;
    if (i < len && f.charAt(i) == '.')
    {
      i++;
      while (i < len && Character.isDigit(f.charAt(i)))
        i++;
    }
    // An exponent is taken only when a digit follows the "e" and its optional sign. "1.5e-3" is
    // one number, while in "2ex" the number ends before "e".
    if (i < len && (f.charAt(i) == 'e' || f.charAt(i) == 'E'))
    {
      int k = i + 1;
      if (k < len && (f.charAt(k) == '+' || f.charAt(k) == '-'))
        k++;
      if (k < len && Character.isDigit(f.charAt(k)))
      {
        i = k;
        while (i < len && Character.isDigit(f.charAt(i)))
          i++;
      }
    }
    return i;
  }

  private String resolveLabel(String labels) throws FormulaException
  {
    if (mExpressionContext.hasVariableResolver())
      return mExpressionContext.getResolvedNamePath(labels);
    // Without a resolver, the escaped dots are restored to plain dots in the name.
    return labels.replace("\\.", ".");
  }

  private Token.TYPE tokenTypeOf(DATA_TYPE dt)
  {
    if (dt == null)
      return Token.TYPE._T;
    if (ExpressionContext.NUMBER_TYPES.contains(dt))
      return Token.TYPE._N;
    if (dt == DATA_TYPE.DATE)
      return Token.TYPE._D;
    if (dt == DATA_TYPE.BOOLEAN)
      return Token.TYPE._B;
    return Token.TYPE._T;
  }

  /**
   * A field variable; its type comes from the field types, and an unknown field is an error when
   * field types are given.
   */
  private OperatorToken variableToken(String written, String name) throws FormulaException
  {
    DATA_TYPE dt = mVariableTypes.get(name);
    // A field with no known type is rejected only when the context supplies a type map without
    // that name. Without a map, any field is accepted and typed as text.
    if (dt == null && mExpressionContext.getVariableDataTypeMap() != null
        && !mExpressionContext.getVariableDataTypeMap().containsKey(name))
    {
      throw new InvalidVariableException(MessageUtil.format(INVALID_VAR, written, mFormula, "Unknown field " + name));
    }
    mTemplateMap.put(written, name);
    OperatorToken tk = new OperatorToken(tokenTypeOf(dt), name);
    // a field is never a constant, whatever its name looks like
    tk.bIsConstant = false;
    return tk;
  }

  /** CASE, WHEN, THEN, ELSE and END while the formula is tokenized. */
  private static class CaseKeyword extends OperatorToken
  {
    /**
     * Set only while tokenizing. normalizeCase removes every CaseKeyword.
     */
    final String mKeyword;

    CaseKeyword(String keyword)
    {
      super(Token.TYPE.CASE);
      mKeyword = keyword;
    }
  }

  /**
   * Rewrites CASE .. END into function calls: a searched CASE WHEN c THEN r .. ELSE d END becomes
   * IF(c, r, IF(.., d)), and CASE v WHEN w THEN r .. ELSE d END becomes CASE(v, w, r, .., d).
   */
  private List<Token> normalizeCase(List<Token> tokens) throws FormulaException
  {
    List<Token> out = new ArrayList<Token>();
    // A one-element array lets rewriteCase and readUntil advance one shared cursor.
    int[] pos = { 0 };
    while (pos[0] < tokens.size())
    {
      Token tk = tokens.get(pos[0]);
      if (tk instanceof CaseKeyword)
      {
        if (!((CaseKeyword) tk).mKeyword.equals("CASE"))
          throw parseError(((CaseKeyword) tk).mKeyword, pos[0]);
        pos[0]++;
        out.addAll(rewriteCase(tokens, pos));
      }
      else
      {
        out.add(tk);
        pos[0]++;
      }
    }
    return out;
  }

  private static boolean isKeyword(Token tk, String kw)
  {
    return tk instanceof CaseKeyword && ((CaseKeyword) tk).mKeyword.equals(kw);
  }

  /** Reads tokens (with nested CASEs rewritten) up to one of the given keywords at this level. */
  private List<Token> readUntil(List<Token> tokens, int[] pos, String... stops) throws FormulaException
  {
    List<Token> part = new ArrayList<Token>();
    while (pos[0] < tokens.size())
    {
      Token tk = tokens.get(pos[0]);
      // The stop keyword is not consumed, so the caller can check which keyword ended the part.
      for (String s : stops)
        if (isKeyword(tk, s))
          return part;
      pos[0]++;
      // A nested CASE is rewritten recursively. Any other keyword out of place is an error, and
      // running out of tokens means the CASE has no END.
      if (isKeyword(tk, "CASE"))
        part.addAll(rewriteCase(tokens, pos));
      else if (tk instanceof CaseKeyword)
        throw parseError(((CaseKeyword) tk).mKeyword, pos[0]);
      else
        part.add(tk);
    }
    throw new UnmatchedPairException(MessageUtil.format(UNMATCHED_PAIR, CASE, mFormula, END));
  }

  private List<Token> rewriteCase(List<Token> tokens, int[] pos) throws FormulaException
  {
    // The tokens between CASE and the first WHEN are the compared value. If there are none, this
    // is the searched form.
    List<Token> value = readUntil(tokens, pos, "WHEN");
    List<List<Token>> whens = new ArrayList<List<Token>>();
    List<List<Token>> thens = new ArrayList<List<Token>>();
    List<Token> otherwise = null;
    while (isKeyword(tokens.get(pos[0]), "WHEN"))
    {
      pos[0]++;
      whens.add(readUntil(tokens, pos, "THEN"));
      // readUntil stopped on THEN, so this step skips it.
      pos[0]++;
      thens.add(readUntil(tokens, pos, "WHEN", "ELSE", "END"));
    }
    if (isKeyword(tokens.get(pos[0]), "ELSE"))
    {
      pos[0]++;
      otherwise = readUntil(tokens, pos, "END");
    }
    if (!isKeyword(tokens.get(pos[0]), "END") || whens.isEmpty())
      throw new UnmatchedPairException(MessageUtil.format(UNMATCHED_PAIR, CASE, mFormula, END));
    pos[0]++;
    List<Token> out = new ArrayList<Token>();
    if (value.isEmpty())
    {
      // CASE WHEN a THEN 1 WHEN b THEN 2 ELSE 3 END becomes IF ( a , 1 , IF ( b , 2 , 3 ) ).
      // Without ELSE the innermost IF has only two arguments.
      for (int k = 0; k < whens.size(); k++)
      {
        out.add(new OperatorToken(Token.TYPE.IF));
        out.add(new OperatorToken(Token.TYPE.OPEN_GROUP));
        out.addAll(whens.get(k));
        out.add(new OperatorToken(Token.TYPE.COMMA));
        out.addAll(thens.get(k));
        if (k + 1 < whens.size() || otherwise != null)
          out.add(new OperatorToken(Token.TYPE.COMMA));
      }
      if (otherwise != null)
        out.addAll(otherwise);
      for (int k = 0; k < whens.size(); k++)
        out.add(new OperatorToken(Token.TYPE.CLOSE_GROUP));
    }
    else
    {
      // CASE v WHEN 1 THEN "x" ELSE "y" END becomes CASE ( v , 1 , "x" , "y" ).
      out.add(new OperatorToken(Token.TYPE.CASE));
      out.add(new OperatorToken(Token.TYPE.OPEN_GROUP));
      out.addAll(value);
      for (int k = 0; k < whens.size(); k++)
      {
        out.add(new OperatorToken(Token.TYPE.COMMA));
        out.addAll(whens.get(k));
        out.add(new OperatorToken(Token.TYPE.COMMA));
        out.addAll(thens.get(k));
      }
      if (otherwise != null)
      {
        out.add(new OperatorToken(Token.TYPE.COMMA));
        out.addAll(otherwise);
      }
      out.add(new OperatorToken(Token.TYPE.CLOSE_GROUP));
    }
    return out;
  }

  public Token.TYPE getFunctionToken(String fnName)
  {
    return isFunctionName(fnName) ? Token.SYMBOL2TYPE.get(fnName.toUpperCase(Locale.ENGLISH)) : null;
  }

  public boolean isFunctionName(String fnName)
  {
    Token.TYPE ty = Token.SYMBOL2TYPE.get(fnName.toUpperCase(Locale.ENGLISH));
    return ty != null && Token.FUNCTIONTOKENS.contains(ty);
  }

  public Token.TYPE functorToTokenType(String functor)
  {
    // Tries, in order, an operator symbol, the exact function name and the upper-cased name. Only
    // then does it try the two names below.
    Token.TYPE ty = OperatorToken.toType(functor);
    if (ty == null)
      ty = Token.SYMBOL2TYPE.get(functor);
    if (ty == null)
      ty = Token.SYMBOL2TYPE.get(functor.toUpperCase(Locale.ENGLISH));
    // the layout's own names of the aggregations (a chart's default measure is a summation)
    if (ty == null && "summation".equalsIgnoreCase(functor))
      ty = Token.TYPE.SUM;
    if (ty == null && "average".equalsIgnoreCase(functor))
      ty = Token.TYPE.AVG;
    return ty;
  }

  public String tokenTypeToFunctorName(Token.TYPE operatorType)
  {
    return Token.TYPE2SYMBOL.get(operatorType);
  }

  // ---------------------------------------------------------------- variables and data

  public DATA_TYPE getVariableDataType(String fieldName)
  {
    return mVariableTypes.get(fieldName);
  }

  public SortedMap<String, DATA_TYPE> getVariableDataTypeMap()
  {
    return mVariableTypes;
  }

  public void registerVariable(String varId)
  {
    mUsedFields.add(varId);
    // A repeated ID keeps its existing list, so every reader of one variable collects in the same
    // list.
    if (!mFieldVariables.containsKey(varId))
      mFieldVariables.put(varId, new ArrayList<Expression>());
  }

  /** Parameters ([name]) are not fields, so they are not registered. */
  public void addFieldVariable(Expression fld)
  {
    String name = fld.getTerminalValue();
    // Null names and bracketed parameter names are skipped.
    if (name == null || (name.startsWith("[") && name.endsWith("]")))
      return;
    registerVariable(name);
    mFieldVariables.get(name).add(fld);
    DataField df = mDataFields.get(name);
    // A field bound before the expression registers is attached here, and bindDataField attaches
    // fields to expressions registered earlier. Either order of parsing and binding works.
    if (df != null)
      fld.setDataField(df);
  }

  public Set<String> getUsedFields()
  {
    return mUsedFields;
  }

  public Map<String, String> getTemplateMap()
  {
    return mTemplateMap;
  }

  public DATA_TYPE getParameterDataType(String paramName)
  {
    return mExpressionContext.getParameterType(paramName);
  }

  public Object getParameterValue(String paramName)
  {
    return mExpressionContext.getParameterValue(paramName);
  }

  public void bindDataField(DataField dataField)
  {
    if (dataField == null)
      return;
    String id = dataField.getFieldID();
    // A field with the same ID replaces the earlier one for later lookups and bindings.
    mDataFields.put(id, dataField);
    List<Expression> exprs = mFieldVariables.get(id);
    if (exprs != null)
      for (Expression e : exprs)
        e.setDataField(dataField);
    mDataSetSize = Math.max(mDataSetSize, dataField.size());
    bAggregatesReady = false;
  }

  public void setData(List<DataField> dataFields) throws FormulaException
  {
    for (DataField df : dataFields)
      bindDataField(df);
  }

  public DataField getDataField(String fieldName)
  {
    return mDataFields.get(fieldName);
  }

  public Map<String, DataField> getDataFieldMap()
  {
    return mDataFields;
  }

  public void bindFieldVariablesAt(int recordIndex)
  {
    // A stale aggregate cache is recomputed before any record is bound.
    if (!bAggregatesReady)
      prepareAggregates();
    mCurrentBindingIndex = recordIndex;
    for (Map.Entry<String, List<Expression>> ent : mFieldVariables.entrySet())
    {
      DataField df = mDataFields.get(ent.getKey());
      if (df == null)
        continue;
      // Past the end of a shorter field the value is null. With fields of 3 and 5 records, index 4
      // gives null for the first field.
      Object value = recordIndex < df.size() ? df.getValue(recordIndex) : null;
      for (Expression e : ent.getValue())
        e.setValue(value);
    }
  }

  public int getDataSetSize()
  {
    return mDataSetSize;
  }

  public void setDataSetSize(int size)
  {
    mDataSetSize = size;
  }

  public void setGroupIndices(List<Integer> indices)
  {
    mGroupIndices = indices;
    bAggregatesReady = false;
  }

  public List<Integer> getGroupIndices()
  {
    return mGroupIndices;
  }

  // ---------------------------------------------------------------- aggregates

  public void registerAggregate(AggregateFunctionExpression aggr)
  {
    String id = aggr.getCacheID();
    // An aggregate without a cache ID is not registered and never gets a cached value. A repeated
    // ID replaces the earlier aggregate.
    if (id != null)
      mAggregates.put(id, aggr);
  }

  public void registerAnalyticFunction(AnalyticFunctionExpression expr)
  {
    mAnalyticFunctions.add(expr);
  }

  public List<AnalyticFunctionExpression> getAnalyticFunctionExpressions()
  {
    return mAnalyticFunctions;
  }

  public Set<String> getAggregateIDs()
  {
    return mAggregates.keySet();
  }

  public boolean hasCachedAggregateValue(String key)
  {
    return key != null && mAggregateValues.containsKey(key);
  }

  public Number getCachedAggregateValue(String key)
  {
    return mAggregateValues.get(key);
  }

  public Number getAggregateValue(String key)
  {
    // A miss recomputes every aggregate. A key that stays absent (a FIRST or LAST aggregate, or
    // one whose argument has no data field) returns null and recomputes again on each call.
    if (!hasCachedAggregateValue(key))
      prepareAggregates();
    return mAggregateValues.get(key);
  }

  /** The simple aggregates (an aggregate over one bound field) of the current group. */
  private void prepareAggregates()
  {
    // The flag is set before the work, so a failed computation is not retried until data or groups
    // change.
    bAggregatesReady = true;
    mAggregateValues.clear();
    try
    {
      calculateSimpleAggregations(mGroupIndices, mAggregateValues);
    }
    catch (FormulaException e)
    {
      // On failure the cache is emptied, so every aggregate reads null rather than a partial set.
      mAggregateValues.clear();
    }
  }

  /**
   * Unlike the lazy path, this keeps the given indices as the current group and passes computation
   * errors to the caller.
   */
  public void initializeOver(List<Integer> indices) throws FormulaException
  {
    mGroupIndices = indices;
    mAggregateValues.clear();
    calculateSimpleAggregations(indices, mAggregateValues);
    bAggregatesReady = true;
  }

  public Map<String, Number> calculateSimpleAggregations(List<Integer> indices, Map<String, Number> aggregations)
    throws FormulaException
  {
    List<Integer> saved = mGroupIndices;
    // The given indices are swapped in for the duration of the loop, so that runSimpleAggregation,
    // which receives this context, sees them. The finally block restores the previous group even
    // on error.
    mGroupIndices = indices;
    try
    {
      for (Map.Entry<String, AggregateFunctionExpression> ent : mAggregates.entrySet())
      {
        AggregateFunctionExpression aggr = ent.getValue();
        Token.TYPE ty = aggr.getTokenType();
        // FIRST and LAST aggregates are skipped, as are aggregates whose first argument has no
        // bound field.
        if (ty == Token.TYPE.FIRST || ty == Token.TYPE.LAST)
          continue;
        Expression arg = aggr.getChildExpressionAt(0);
        if (arg.getDataField() == null)
          continue;
        AggregateFunction fn = aggr.getFunction();
        aggregations.put(ent.getKey(), fn.runSimpleAggregation(aggr.getChildExpressions(), this));
      }
    }
    finally
    {
      mGroupIndices = saved;
    }
    return aggregations;
  }

  // ---------------------------------------------------------------- dates

  public String dateToXsdDateString(Date ts)
  {
    // The calendar takes the context's time zone, so the printed offset is that zone's.
    Calendar cal = Calendar.getInstance(getTimeZone());
    cal.setTime(ts);
    return DatatypeConverter.printDateTime(cal);
  }

  /**
   * Reads an xsd:dateTime or xsd:date, and falls back to the short forms yyyy-MM-dd HH:mm:ss and
   * yyyy-MM-dd in the formula's time zone.
   */
  public Date xsdDateStringToDate(String dateString)
  {
    String s = dateString.trim();
    try
    {
      return DatatypeConverter.parseDateTime(s).getTime();
    }
    catch (IllegalArgumentException e)
    {
      // SimpleDateFormat.parse accepts a leading match, so the longer pattern comes first;
      // otherwise the date-only pattern would match and the time would be lost. Strict parsing
      // rejects out-of-range months and days.
      for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" })
      {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.ENGLISH);
        fmt.setTimeZone(getTimeZone());
        fmt.setLenient(false);
        try
        {
          return fmt.parse(s);
        }
        catch (ParseException pe)
        {
          continue;
        }
      }
      // When no form matches, the thrown exception keeps the xsd parse error as its cause.
      throw new IllegalArgumentException("Illegal date string: " + dateString, e);
    }
  }

  public void printVariables()
  {
    // Prints each registered variable with its type, and marks the ones with a bound data field.
    for (Map.Entry<String, List<Expression>> ent : mFieldVariables.entrySet())
      System.out.println(ent.getKey() + " : " + getVariableDataType(ent.getKey())
                         + (mDataFields.containsKey(ent.getKey()) ? " (bound)" : ""));
  }
}
