package oracle.xdo.template.online.dms.formula.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.bind.DatatypeConverter;

import oracle.xdo.template.online.dms.formula.DataField;
import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.function.FunctionLibrary;
import oracle.xdo.template.online.dms.formula.util.ExpressionParseException;
import oracle.xdo.template.online.dms.formula.util.InvalidVariableException;
import oracle.xdo.template.online.dms.formula.util.MessageUtil;
import oracle.xdo.template.online.dms.formula.util.ResourcesKeys;
import oracle.xdo.template.online.dms.formula.util.UnmatchedPairException;
import oracle.xml.parser.v2.XMLElement;

/**
 * The state of one formula: its text and tokens, the field variables it uses and the data fields
 * bound to them, the group of records it is evaluated over, and the cache of its simple aggregates.
 * <p>
 * Formula syntax read by the tokenizer: numbers (2, 2.5, 1e3), text in double or single quotes (a
 * doubled quote stands for itself), field references in braces ({/DATA/ROW/AMOUNT}, or a label
 * resolved through the expression context), the operators of Token (also the words and, or, not,
 * div, IN, NOT IN), function calls such as SUM({x}), and CASE [value] WHEN .. THEN .. [ELSE ..] END,
 * which becomes a call of the CASE function (a CASE without value tests conditions).
 */
public class EvaluationContextImpl implements EvaluationContext, ResourcesKeys
{
  /**
   * Two-character operators are tried before single characters, so "<=" is one token rather than
   * "<" followed by "=".
   */
  private static final String[] sTwoCharOperators = { "<=", ">=", "<>", "!=", "==", "&&", "||" };
  private static final String sOneCharOperators = "(),+-*/^&<>=!";

  private final String mFormula;
  private final ExpressionContext mExpressionContext;
  /**
   * Filled on the first getTokens call and kept. It stays null while the formula fails to
   * tokenize, so every later call parses again and throws again.
   */
  private List<Token> mTokens = null;
  private String mPreprocessedFormula = null;
  /** Field reference as written in the formula to the field path it stands for. */
  private final Map<String, String> mTemplateMap = new LinkedHashMap<String, String>();
  /** Field path to the terminal expressions that read it. */
  private final Map<String, List<Expression>> mVariables = new TreeMap<String, List<Expression>>();
  private final Map<String, DataField> mDataFields = new HashMap<String, DataField>();
  private final Map<String, AggregateFunctionExpression> mAggregates =
    new TreeMap<String, AggregateFunctionExpression>();
  /**
   * Valid only while bAggregatesCached is true; binding data or changing the group clears both.
   */
  private final Map<String, Number> mCachedAggregates = new HashMap<String, Number>();
  private boolean bAggregatesCached = false;
  /**
   * Null stands for all records of the data set.
   */
  private List<Integer> mGroupIndices = null;
  private int mDataSetSize = 0;

  /**
   * @param formula formula text
   * @param expressionContext field types, locale, time zone and functions (an ExpressionBuilder)
   */
  public EvaluationContextImpl(String formula, ExpressionContext expressionContext)
  {
    // A null formula is kept as the empty formula, which yields no tokens.
    mFormula = formula == null ? "" : formula;
    mExpressionContext = expressionContext;
  }

  /**
   * @param xptFormula a layout's formula element; its expressionText attribute is the formula text
   * @param expressionContext field types, locale, time zone and functions
   */
  public EvaluationContextImpl(XMLElement xptFormula, ExpressionContext expressionContext)
  {
    this(xptFormula.getAttribute("expressionText"), expressionContext);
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

  // ---------------------------------------------------------------- tokenizer

  public List<Token> getTokens() throws FormulaException
  {
    if (mTokens == null)
      tokenize();
    return mTokens;
  }

  public String getPreprocessedFormulaExpression()
  {
    try
    {
      getTokens();
    }
    catch (FormulaException e)
    {
      // A formula that fails to tokenize is returned as written.
      return mFormula;
    }
    return mPreprocessedFormula;
  }

  /**
   * The formula rebuilt from its tokens, one space between tokens, fields as {path}.
   */
  public String getNormalizedFormulaExpression() throws FormulaException
  {
    StringBuilder sb = new StringBuilder();
    // Text is quoted again with inner double quotes doubled, the escape the tokenizer reads: a"b
    // becomes "a""b".
    for (Token tk : getTokens())
    {
      if (sb.length() > 0)
        sb.append(' ');
      // Every token made by tokenize is an OperatorToken, so the cast holds for tokens from
      // getTokens.
      OperatorToken ot = (OperatorToken)tk;
      if (!ot.isTerminal())
        sb.append(Token.TYPE2SYMBOL.get(ot.getTokenType()));
      else if (!ot.isConstant())
        sb.append('{').append(ot.getTerminalValue()).append('}');
      else if (ot.getTokenType() == Token.TYPE._T)
        sb.append('"').append(ot.getTerminalValue().replace("\"", "\"\"")).append('"');
      else
        sb.append(ot.getTerminalValue());
    }
    return sb.toString();
  }

  public Map<String, String> getTemplateMap()
  {
    return mTemplateMap;
  }

  private static int skipSpaces(String s, int i)
  {
    while (i < s.length() && Character.isWhitespace(s.charAt(i)))
      i++;
    return i;
  }

  private ExpressionParseException parseError(String keyword, int position)
  {
    return new ExpressionParseException(MessageUtil.format(PARSE_ERROR, keyword, mFormula), position, mFormula);
  }

  private UnmatchedPairException unmatched(String found, String expected)
  {
    return new UnmatchedPairException(MessageUtil.format(UNMATCHED_PAIR, found, mFormula, expected));
  }

  /**
   * Turns the formula into tokens and a preprocessed text. The preprocessed text keeps whitespace
   * and spelling as written, except that each field reference becomes {path}. Signs, CASE and
   * no-argument calls are rewritten only in the tokens.
   */
  private void tokenize() throws FormulaException
  {
    String s = mFormula;
    List<Token> tokens = new ArrayList<Token>();
    StringBuilder pre = new StringBuilder();
    // Group depth at each open keyword CASE.
    Deque<Integer> cases = new ArrayDeque<Integer>();
    // Count of open groups, both from "(" and from CASE, which opens a group of its own.
    int depth = 0;
    // Group depth at each open group of a sign before something other than a number.
    List<Integer> pending = new ArrayList<Integer>();
    // True where an operand must come next: at the start, after an operator, "(", a WHEN/THEN/ELSE
    // or a function name. It decides whether "-" is a sign and whether IN or NOT IN is an
    // operator.
    boolean expectOperand = true;
    int len = s.length();
    int i = 0;
    while (i < len)
    {
      char c = s.charAt(i);
      if (Character.isWhitespace(c))
      {
        pre.append(c);
        i++;
        continue;
      }
      int start = i;
      if (c == '{')
      {
        // A reference ends at the first "}", so a field path cannot contain "}".
        int end = s.indexOf('}', i + 1);
        if (end < 0)
          throw unmatched("{", "}");
        String ref = s.substring(i + 1, end);
        String path = resolveField(ref);
        tokens.add(new OperatorToken(fieldTokenType(path), path));
        pre.append('{').append(path).append('}');
        i = end + 1;
        expectOperand = false;
      }
      else if (c == '"' || c == '\'')
      {
        StringBuilder text = new StringBuilder();
        i++;
        while (true)
        {
          if (i >= len)
            throw unmatched(String.valueOf(c), String.valueOf(c));
          char d = s.charAt(i++);
          // A doubled quote inside the text stands for one quote: 'it''s' reads as it's.
          if (d == c)
          {
            if (i < len && s.charAt(i) == c)
              i++;
            else
              break;
          }
          text.append(d);
        }
        tokens.add(new OperatorToken(Token.TYPE._T, text.toString()));
        pre.append(s, start, i);
        expectOperand = false;
      }
      else if (Character.isDigit(c) || (c == '.' && i + 1 < len && Character.isDigit(s.charAt(i + 1))) ||
               (c == '-' && expectOperand && startsNumber(s, i + 1)))
      {
        // A "-" where an operand is expected and a number follows becomes part of the literal, and
        // the spaces between are dropped, so "- 5" gives the number -5. After an operand, as in "3
        // - 5", it stays the minus operator.
        i = scanNumber(s, c == '-' ? skipSpaces(s, i + 1) : i);
        String number = s.substring(start, i).replaceAll("\\s", "");
        tokens.add(new OperatorToken(Token.TYPE._N, number));
        pre.append(s, start, i);
        expectOperand = false;
      }
      else if (Character.isLetter(c) || c == '_')
      {
        while (i < len && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'))
          i++;
        String word = s.substring(start, i);
        String upper = word.toUpperCase(Locale.ROOT);
        int next = skipSpaces(s, i);
        boolean call = next < len && s.charAt(next) == '(';
        pre.append(word);
        // A word after a complete operand is an operator, so a pending sign group at this depth
        // ends before it: "-{a} and {b}" gives ( -1 * {a} ) and {b}.
        if (!expectOperand)
          closeNegation(tokens, pending, depth);
        // CASE followed by "(" is left to the function branch as a call.
        if ("CASE".equals(upper) && !call)
        {
          // The depth outside the CASE group is pushed, so WHEN, THEN, ELSE and END are accepted
          // only directly inside it, where the top of the stack equals depth - 1, and not inside a
          // nested "(".
          cases.push(depth);
          depth++;
          tokens.add(new OperatorToken(Token.TYPE.CASE));
          tokens.add(new OperatorToken(Token.TYPE.OPEN_GROUP));
          expectOperand = true;
        }
        else if ("WHEN".equals(upper) || "THEN".equals(upper) || "ELSE".equals(upper))
        {
          if (cases.isEmpty() || cases.peek() != depth - 1)
            throw parseError(word, start);
          if ("WHEN".equals(upper) && tokens.get(tokens.size() - 1).getTokenType() == Token.TYPE.OPEN_GROUP &&
              tokens.get(tokens.size() - 2).getTokenType() == Token.TYPE.CASE)
          {
            // A CASE without a value tests its conditions against TRUE.
            addCall(tokens, Token.TYPE.TRUE);
          }
          // WHEN, THEN and ELSE all become argument separators: CASE WHEN {a} > 1 THEN 2 END gives
          // CASE ( TRUE ( ) , {a} > 1 , 2 ).
          tokens.add(new OperatorToken(Token.TYPE.COMMA));
          expectOperand = true;
        }
        else if ("END".equals(upper))
        {
          if (cases.isEmpty())
            throw unmatched(END, CASE);
          // END while a "(" opened inside the CASE is still open.
          if (cases.peek() != depth - 1)
            throw unmatched(OPEN_GROUP, CLOSE_GROUP);
          cases.pop();
          depth--;
          tokens.add(new OperatorToken(Token.TYPE.CLOSE_GROUP));
          expectOperand = false;
        }
        else if (!expectOperand && ("IN".equals(upper) || "NOT_IN".equals(upper)))
        {
          // NOT_IN here is written as one word. IN and NOT_IN count as operators only after an
          // operand.
          tokens.add(new OperatorToken("IN".equals(upper) ? Token.TYPE.IN : Token.TYPE.NOT_IN));
          expectOperand = true;
        }
        else if (!expectOperand && "NOT".equals(upper) && s.regionMatches(true, next, "IN", 0, 2) &&
                 (next + 2 >= len || !Character.isLetterOrDigit(s.charAt(next + 2))))
        {
          // NOT IN written as two words. IN is consumed here too, and the preprocessed text keeps
          // the gap between them.
          tokens.add(new OperatorToken(Token.TYPE.NOT_IN));
          pre.append(s, i, next + 2);
          i = next + 2;
          expectOperand = true;
        }
        else if (OperatorToken.toType(word.toLowerCase(Locale.ROOT)) != null && !(expectOperand && call))
        {
          // and, or, not, div
          tokens.add(new OperatorToken(OperatorToken.toType(word.toLowerCase(Locale.ROOT))));
          expectOperand = true;
        }
        else if (isFunctionName(upper))
        {
          Token.TYPE ty = getFunctionToken(upper);
          // A name without parentheses is accepted only for a no-argument function, and it becomes
          // name ( ).
          if (!call)
          {
            if (!FunctionLibrary.isNoArgumentFunction(ty))
              throw parseError(word, start);
            addCall(tokens, ty);
            expectOperand = false;
          }
          else
          {
            tokens.add(new OperatorToken(ty));
            expectOperand = true;
          }
        }
        else
          throw parseError(word, start);
      }
      else
      {
        String op = null;
        for (String two : sTwoCharOperators)
        {
          // At most one entry can match, since entries with the same first character differ in the
          // second.
          if (s.startsWith(two, i))
            op = two;
        }
        if (op == null && sOneCharOperators.indexOf(c) >= 0)
          op = String.valueOf(c);
        if (op == null)
          throw parseError(String.valueOf(c), start);
        i += op.length();
        pre.append(op);
        if (expectOperand && ("-".equals(op) || "+".equals(op)))
        {
          // A sign before something other than a number: -x is read as (-1 * x).
          if ("-".equals(op))
          {
            tokens.add(new OperatorToken(Token.TYPE.OPEN_GROUP));
            tokens.add(new OperatorToken(Token.TYPE._N, "-1"));
            tokens.add(new OperatorToken(Token.TYPE.MULT));
            // The group is closed when the operand ends at this same depth: "-{a}*{b}" gives ( -1
            // * {a} ) * {b}.
            pending.add(depth);
          }
          // A unary "+" adds no token. expectOperand stays true, so a sign may follow another
          // sign.
          continue;
        }
        // "^" does not close a pending sign, so "-{a}^2" gives ( -1 * {a} ^ 2 ) and the power is
        // taken before the negation.
        if (!expectOperand && !"^".equals(op))
          closeNegation(tokens, pending, depth);
        Token.TYPE ty = OperatorToken.toType(op);
        if (ty == Token.TYPE.OPEN_GROUP)
          depth++;
        else if (ty == Token.TYPE.CLOSE_GROUP)
        {
          if (depth == 0)
            throw unmatched(CLOSE_GROUP, OPEN_GROUP);
          // A ")" that would close a CASE group must be END instead.
          if (!cases.isEmpty() && cases.peek() == depth - 1)
            throw unmatched(CASE, END);
          depth--;
        }
        tokens.add(new OperatorToken(ty));
        // After ")" an operand has just ended. After any other operator the next item must be an
        // operand.
        expectOperand = ty != Token.TYPE.CLOSE_GROUP;
      }
    }
    // Sign groups still open at the outermost level end with the formula. Deeper ones were closed
    // by their ")".
    closeNegation(tokens, pending, depth);
    if (!cases.isEmpty())
      throw unmatched(CASE, END);
    if (depth > 0)
      throw unmatched(OPEN_GROUP, CLOSE_GROUP);
    // Results are stored only after the whole formula has passed every check.
    mTokens = tokens;
    mPreprocessedFormula = pre.toString();
  }

  /** Closes the groups opened for a sign at the given group depth. */
  private static void closeNegation(List<Token> tokens, List<Integer> pending, int depth)
  {
    while (!pending.isEmpty() && pending.get(pending.size() - 1) == depth)
    {
      tokens.add(new OperatorToken(Token.TYPE.CLOSE_GROUP));
      pending.remove(pending.size() - 1);
    }
  }

  private static void addCall(List<Token> tokens, Token.TYPE function)
  {
    tokens.add(new OperatorToken(function));
    tokens.add(new OperatorToken(Token.TYPE.OPEN_GROUP));
    tokens.add(new OperatorToken(Token.TYPE.CLOSE_GROUP));
  }

  private static boolean startsNumber(String s, int i)
  {
    i = skipSpaces(s, i);
    return i < s.length() &&
      (Character.isDigit(s.charAt(i)) || (s.charAt(i) == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))));
  }

  /**
   * The exponent is taken only if digits follow "e" and its optional sign. In "2e" the number ends
   * before "e", which is then read as a word.
   */
  private static int scanNumber(String s, int i)
  {
    int len = s.length();
    while (i < len && Character.isDigit(s.charAt(i)))
      i++;
    if (i < len && s.charAt(i) == '.')
    {
      i++;
      while (i < len && Character.isDigit(s.charAt(i)))
        i++;
    }
    if (i < len && (s.charAt(i) == 'e' || s.charAt(i) == 'E'))
    {
      int j = i + 1;
      if (j < len && (s.charAt(j) == '+' || s.charAt(j) == '-'))
        j++;
      if (j < len && Character.isDigit(s.charAt(j)))
      {
        i = j;
        while (i < len && Character.isDigit(s.charAt(i)))
          i++;
      }
    }
    return i;
  }

  /**
   * Maps a field reference to the field path: a known path as is, a label through the context's
   * resolver, else the one known path whose last steps equal the reference.
   */
  private String resolveField(String reference) throws FormulaException
  {
    // The trimmed reference is resolved, but the template map is keyed by the reference exactly as
    // written.
    String ref = reference.trim();
    SortedMap<String, ExpressionContext.DATA_TYPE> types = getVariableDataTypeMap();
    String path = null;
    // Resolution order is: an exact known path, then the context's resolver, then (without a type
    // map) absolute paths only, else a unique match on trailing steps. For example "ROW/AMOUNT"
    // matches "/DATA/ROW/AMOUNT", and two matches fail with both paths listed.
    if (types != null && types.containsKey(ref))
      path = ref;
    else if (mExpressionContext.hasVariableResolver())
      path = mExpressionContext.getResolvedNamePath(ref);
    else if (types == null)
      path = ref.startsWith("/") ? ref : null;
    else
    {
      for (String key : types.keySet())
      {
        if (key.endsWith("/" + ref))
        {
          if (path != null)
            throw new InvalidVariableException(MessageUtil.format(INVALID_VAR, ref, mFormula,
                                                                  "\t" + path + "\n\t" + key));
          path = key;
        }
      }
    }
    if (path == null)
      throw new InvalidVariableException(MessageUtil.format(INVALID_VAR, ref, mFormula,
                                                            "\tNo data field matches it."));
    mTemplateMap.put(reference, path);
    return path;
  }

  private Token.TYPE fieldTokenType(String path)
  {
    ExpressionContext.DATA_TYPE dt = getVariableDataType(path);
    Token.TYPE ty = dt == null ? null : mExpressionContext.convertType(dt);
    // When the context converts no type, numeric data types become number tokens and anything else
    // becomes text.
    if (ty == null)
      ty = ExpressionContext.NUMBER_TYPES.contains(dt) ? Token.TYPE._N : Token.TYPE._T;
    return ty;
  }

  public Token.TYPE getFunctionToken(String fnName)
  {
    // The match ignores case, and only names of function tokens count, so operators give null.
    Token.TYPE ty = fnName == null ? null : Token.SYMBOL2TYPE.get(fnName.toUpperCase(Locale.ROOT));
    return ty != null && Token.FUNCTIONTOKENS.contains(ty) ? ty : null;
  }

  public boolean isFunctionName(String fnName)
  {
    return getFunctionToken(fnName) != null;
  }

  /**
   * A layout formula's function name to its token: "and", "or" and "not" to the operators, a
   * symbol ("+", "==") to its operator, otherwise the token of that name ("sum", "plus", "eq").
   */
  public Token.TYPE functorToTokenType(String functor)
  {
    if (functor == null)
      return null;
    String f = functor.trim();
    // Lower case is tried first so that "AND" or "Or" find the word operators; symbols are then
    // tried as written.
    Token.TYPE ty = OperatorToken.toType(f.toLowerCase(Locale.ROOT));
    if (ty == null)
      ty = OperatorToken.toType(f);
    if (ty != null)
      return ty;
    // the layout's own names of the aggregations (a chart's default measure is a summation)
    if (f.equalsIgnoreCase("summation"))
      return Token.TYPE.SUM;
    if (f.equalsIgnoreCase("average"))
      return Token.TYPE.AVG;
    try
    {
      return Token.TYPE.valueOf(f.toUpperCase(Locale.ROOT));
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }

  public String tokenTypeToFunctorName(Token.TYPE operatorType)
  {
    switch (operatorType)
    {
      case _AND_:
        return "and";
      case _OR_:
        return "or";
      case _NOT_:
        return "not";
      default:
        return operatorType.name().toLowerCase(Locale.ROOT);
    }
  }

  // ---------------------------------------------------------------- variables and data

  public ExpressionContext.DATA_TYPE getVariableDataType(String fieldName)
  {
    SortedMap<String, ExpressionContext.DATA_TYPE> types = getVariableDataTypeMap();
    return types == null ? null : types.get(fieldName);
  }

  public SortedMap<String, ExpressionContext.DATA_TYPE> getVariableDataTypeMap()
  {
    return mExpressionContext.getVariableDataTypeMap();
  }

  public void registerVariable(String varId)
  {
    // Registering the same ID twice keeps the existing list.
    if (!mVariables.containsKey(varId))
      mVariables.put(varId, new ArrayList<Expression>());
  }

  public void addFieldVariable(Expression fld)
  {
    String id = fld.getTerminalValue();
    registerVariable(id);
    mVariables.get(id).add(fld);
    // A field bound before its variable is registered is attached here; bindDataField covers the
    // reverse order.
    DataField df = mDataFields.get(id);
    if (df != null)
      fld.setDataField(df);
  }

  public Set<String> getUsedFields()
  {
    return new TreeSet<String>(mVariables.keySet());
  }

  public DataField getDataField(String fieldName)
  {
    return mDataFields.get(fieldName);
  }

  public Map<String, DataField> getDataFieldMap()
  {
    return mDataFields;
  }

  public void bindDataField(DataField dataField)
  {
    String id = dataField.getFieldID();
    mDataFields.put(id, dataField);
    List<Expression> exprs = mVariables.get(id);
    if (exprs != null)
    {
      for (Expression e : exprs)
        e.setDataField(dataField);
    }
    // The data set size grows to the largest bound field and binding never reduces it.
    mDataSetSize = Math.max(mDataSetSize, dataField.size());
    clearAggregateCache();
  }

  /**
   * Binds the fields; every field the formula uses must be among them.
   */
  public void setData(List<DataField> dataFields) throws FormulaException
  {
    for (DataField df : dataFields)
      bindDataField(df);
    // Checked after all fields are bound, so the order of the list does not matter.
    for (String id : mVariables.keySet())
    {
      if (!mDataFields.containsKey(id))
        throw new InvalidVariableException(MessageUtil.format(INVALID_VAR, id, mFormula, "\tNo data is bound to it."));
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
    clearAggregateCache();
  }

  public List<Integer> getGroupIndices()
  {
    return mGroupIndices;
  }

  /**
   * Sets every field variable to its field's value in the record; a blank value is bound as null
   * (as "" for text). Text read for a number or date variable is converted.
   */
  public void bindFieldVariablesAt(int recordIndex)
  {
    // Aggregates for the current group are computed before any variable is set.
    cacheAggregates();
    for (Map.Entry<String, List<Expression>> ent : mVariables.entrySet())
    {
      DataField df = mDataFields.get(ent.getKey());
      if (df == null || ent.getValue().isEmpty())
        continue;
      // The first expression's type stands for every reader of the field, and a number token
      // forces NUMBER.
      ExpressionContext.DATA_TYPE dt = ent.getValue().get(0).getTokenType() == Token.TYPE._N ?
        ExpressionContext.DATA_TYPE.NUMBER : ent.getValue().get(0).getDataType();
      Object v = null;
      if (!df.isEmptyOrNull(recordIndex))
        v = df.getValue(recordIndex);
      if (FunctionLibrary.isNullValue(v))
        v = null;
      if (v instanceof String && dt == ExpressionContext.DATA_TYPE.NUMBER)
      {
        try
        {
          // Number text that does not parse is bound as null.
          v = Double.valueOf(((String)v).trim());
        }
        catch (NumberFormatException e)
        {
          v = null;
        }
      }
      else if (v instanceof String && dt == ExpressionContext.DATA_TYPE.DATE)
        v = xsdDateStringToDate((String)v);
      else if (v == null && dt == ExpressionContext.DATA_TYPE.TEXT)
        v = "";
      for (Expression e : ent.getValue())
        e.setValue(v);
    }
  }

  /**
   * Prepares evaluation over a group of records: computes the simple aggregates over it and binds
   * the variables to its first record. Null means all records.
   */
  public void initializeOver(List<Integer> indices) throws FormulaException
  {
    setGroupIndices(indices);
    // An empty group, or no records at all, binds no record but still computes the aggregates.
    if (indices == null ? mDataSetSize > 0 : !indices.isEmpty())
      bindFieldVariablesAt(indices == null ? 0 : indices.get(0));
    else
      cacheAggregates();
  }

  // ---------------------------------------------------------------- aggregates

  /**
   * Registers an aggregate over a bare field, so its value is computed once per group and read
   * from the cache.
   */
  public void registerAggregate(AggregateFunctionExpression aggregate)
  {
    String id = aggregate.getCacheID();
    // Aggregates without a cache ID are not registered and so are never cached here.
    if (id != null)
      mAggregates.put(id, aggregate);
  }

  public Set<String> getAggregateIDs()
  {
    return mAggregates.keySet();
  }

  private void clearAggregateCache()
  {
    bAggregatesCached = false;
    mCachedAggregates.clear();
  }

  private void cacheAggregates()
  {
    // Computed at most once until the next clearAggregateCache.
    if (!bAggregatesCached && !mAggregates.isEmpty())
    {
      bAggregatesCached = true;
      calculateSimpleAggregations(mGroupIndices, mCachedAggregates);
    }
  }

  /**
   * Computes the registered aggregates over the given records (null: all) straight from their
   * data fields, into the given map (a new one if null), keyed by aggregate ID.
   */
  public Map<String, Number> calculateSimpleAggregations(List<Integer> indices, Map<String, Number> aggregations)
  {
    Map<String, Number> result = aggregations != null ? aggregations : new TreeMap<String, Number>();
    // The group is switched only for this computation and restored in finally, so computing for
    // other records leaves the current group as it was.
    List<Integer> saved = mGroupIndices;
    mGroupIndices = indices;
    try
    {
      for (Map.Entry<String, AggregateFunctionExpression> ent : mAggregates.entrySet())
      {
        AggregateFunctionExpression aggr = ent.getValue();
        Expression arg = aggr.getChildExpressionAt(0);
        if (arg.getDataField() == null)
        {
          DataField df = mDataFields.get(aggr.getArgumentID());
          // An aggregate whose field is not bound is skipped and gets no entry in the result.
          if (df == null)
            continue;
          arg.setDataField(df);
        }
        result.put(ent.getKey(), aggr.getFunction().runSimpleAggregation(aggr.getChildExpressions(), this));
      }
    }
    finally
    {
      mGroupIndices = saved;
    }
    return result;
  }

  public Number getAggregateValue(String key)
  {
    cacheAggregates();
    return mCachedAggregates.get(key);
  }

  public Number getCachedAggregateValue(String key)
  {
    // Unlike getAggregateValue, this never triggers computation; it returns null until the cache
    // is filled.
    return bAggregatesCached ? mCachedAggregates.get(key) : null;
  }

  // ---------------------------------------------------------------- dates

  /**
   * xsd:dateTime text of a date in the context's time zone.
   */
  public String dateToXsdDateString(Date ts)
  {
    Calendar cal = Calendar.getInstance(getTimeZone(), getLocale());
    cal.setTime(ts);
    return DatatypeConverter.printDateTime(cal);
  }

  /**
   * Reads xsd:dateTime or xsd:date text (without a zone: in the context's time zone), or a count
   * of milliseconds since 1970 as date literals hold it. Unreadable text gives null.
   */
  public Date xsdDateStringToDate(String dateString)
  {
    String s = dateString == null ? "" : dateString.trim();
    if (s.isEmpty())
      return null;
    // Digits only, optionally negative, are milliseconds since the epoch: "86400000" is one day
    // after it.
    if (s.matches("-?\\d+"))
      return new Date(Long.parseLong(s));
    Calendar cal;
    try
    {
      // A "T" after the first character selects dateTime; otherwise the text is read as a date.
      cal = s.indexOf('T') > 0 ? DatatypeConverter.parseDateTime(s) : DatatypeConverter.parseDate(s);
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
    // Without a zone suffix the fields are set again in the context's time zone, so 10:00 means
    // 10:00 there and not in the zone the parser chose.
    if (!s.matches(".*(Z|[+-]\\d\\d:\\d\\d)$"))
    {
      Calendar local = Calendar.getInstance(getTimeZone(), getLocale());
      // clear() drops every field, so nothing of the current time survives into the result.
      local.clear();
      local.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
      local.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
      cal = local;
    }
    return cal.getTime();
  }

  public void printVariables()
  {
    for (Map.Entry<String, List<Expression>> ent : mVariables.entrySet())
    {
      List<Expression> exprs = ent.getValue();
      System.out.println(ent.getKey() + " : " + getVariableDataType(ent.getKey()) + " = " +
                         (exprs.isEmpty() ? null : exprs.get(0).getValue()));
    }
  }
}
