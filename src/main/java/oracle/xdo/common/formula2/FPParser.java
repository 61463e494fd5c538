/*
 * Turns formula text into an FPNode tree by recursive descent, one grammar level per method, with
 * left-associative loops for the binary levels. next() keeps a single token of lookahead in
 * mToken; each level inspects it, consumes it with next(), and builds Binary or Unary nodes. Any
 * error records its message in mErrors and throws Stop, which parse catches to yield a formula
 * with a null root. Names resolve through mVars, and the names used are collected in mUsedVars in
 * order of first use. Parse state lives in fields, so one parser handles only one parse at a time.
 */
package oracle.xdo.common.formula2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses formulas. The language:
 * <pre>
 *   or      := and (("OR" | "||") and)*
 *   and     := not (("AND" | "&&") not)*
 *   not     := ("NOT" | "!") not | compare
 *   compare := concat (("=" | "==" | "&lt;&gt;" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=") concat)?
 *   concat  := add ("&amp;" add)*
 *   add     := mul (("+" | "-") mul)*
 *   mul     := unary (("*" | "/" | "%") unary)*
 *   unary   := ("-" | "+") unary | power
 *   power   := primary ("^" unary)?
 *   primary := number | 'text' | "text" | TRUE | FALSE | NULL | name | [any name] | function(args) | (or)
 * </pre>
 * Names start with a letter or '_' and go on with letters, digits, '_' and '.'; quotes inside a
 * string are doubled. Keywords and function names are case-insensitive, variable names are not.
 * <p>
 * Errors of the last parse, and of the last computation of a formula parsed here, are read with
 * getParseErrors. Unless variables are shared among formulas, each parse starts a new set of
 * variables and getOrCreateVariable works on the set of the last parse.
 */
public class FPParser
{
  /**
   * Shared by parse and by computeValue of every formula parsed here, so each of them clears the
   * previous messages.
   */
  private final ArrayList<String> mErrors = new ArrayList<String>();
  /**
   * A new map replaces this one on each parse unless sharing is on; earlier formulas keep their
   * own FPVariable objects.
   */
  private Map<String, FPVariable> mVars = new LinkedHashMap<String, FPVariable>();
  private boolean mShareVariables = false;

  // state of the current parse
  private String mText;
  private int mPos;
  private Token mToken;
  /**
   * Only the variables this parse references; with sharing on, mVars may also hold names from
   * earlier parses.
   */
  private LinkedHashMap<String, FPVariable> mUsedVars;

  /** Kinds of tokens. */
  private static final int NUM = 0, STR = 1, NAME = 2, QNAME = 3, OP = 4, END = 5;

  private static final class Token
  {
    final int mKind;
    final String mText;
    /**
     * Zero-based start offset of the token; messages report it plus one.
     */
    final int mPos;

    Token(int kind, String text, int pos)
    {
      mKind = kind;
      mText = text;
      mPos = pos;
    }
  }

  /** Stops a parse whose error is already recorded. */
  private static final class Stop extends RuntimeException
  {
    Stop()
    {
      // No stack trace is captured, since Stop only carries control back to parse.
      super(null, null, false, false);
    }
  }

  public void setShareVariablesAmongFormula(boolean share)
  {
    // Affects later parses only; turning it on keeps the current map, so names from the last parse
    // are reused.
    mShareVariables = share;
  }

  public FPVariable getOrCreateVariable(String name)
  {
    // Names are case-sensitive keys, so x and X are separate variables. Creating a variable here
    // does not add it to the formula's variable list.
    FPVariable var = mVars.get(name);
    if (var == null)
    {
      var = new FPVariable(name);
      mVars.put(name, var);
    }
    return var;
  }

  public String[] getParseErrors()
  {
    return mErrors.toArray(new String[mErrors.size()]);
  }

  List<String> errors()
  {
    return mErrors;
  }

  /**
   * Always returns a formula; when the text has errors (see getParseErrors) the formula is invalid:
   * it validates false and computes null, and still lists the variables read before the error.
   */
  public FPParsedFormula parse(String text)
  {
    mErrors.clear();
    // With sharing on, the same FPVariable objects are reused, so one value set on a name is seen
    // by every formula that uses it.
    if (!mShareVariables)
      mVars = new LinkedHashMap<String, FPVariable>();
    // Null text is read as empty, which then fails with PARSE7.
    mText = (text == null) ? "" : text;
    mPos = 0;
    mUsedVars = new LinkedHashMap<String, FPVariable>();
    FPNode root = null;
    try
    {
      // Primes the one-token lookahead that every parse method reads.
      next();
      if (mToken.mKind == END)
        error(FPErrorMsgToken.ERR_FML_PARSE7.getMessage());
      root = parseOr();
      // Leftover input such as "1 2" is an unexpected token at position 3.
      if (mToken.mKind != END)
        unexpected();
    }
    catch (Stop e)
    {
      // The tree is dropped, but mUsedVars still holds the variables met before the error.
      root = null;
    }
    FPVariable[] vars = mUsedVars.values().toArray(new FPVariable[mUsedVars.size()]);
    return new FPParsedFormula(this, root, vars);
  }

  /**
   * Always throws; the return type lets callers write "throw error(...)" so the compiler sees the
   * path end.
   */
  private RuntimeException error(String msg)
  {
    mErrors.add(msg);
    throw new Stop();
  }

  private RuntimeException unexpected()
  {
    // END means the text stopped early (for example "1 +"), and the message quotes the whole
    // formula.
    if (mToken.mKind == END)
      throw error(FPErrorMsgToken.ERR_FML_PARSE4.getMessage(mText));
    throw error(FPErrorMsgToken.ERR_FML_PARSE3.getMessage(mToken.mText, Integer.valueOf(mToken.mPos + 1)));
  }

  private boolean isOp(String op)
  {
    return mToken.mKind == OP && mToken.mText.equals(op);
  }

  private void expect(String op)
  {
    if (!isOp(op))
      throw unexpected();
    next();
  }

  private FPNode parseOr()
  {
    FPNode left = parseAnd();
    // Builds left to right: a OR b OR c becomes (a OR b) OR c. "||" arrives here already mapped to
    // "OR".
    while (isOp("OR"))
    {
      next();
      left = new FPNode.Binary("OR", left, parseAnd());
    }
    return left;
  }

  private FPNode parseAnd()
  {
    FPNode left = parseNot();
    while (isOp("AND"))
    {
      next();
      left = new FPNode.Binary("AND", left, parseNot());
    }
    return left;
  }

  private FPNode parseNot()
  {
    // Recursive, so NOT NOT x parses; NOT binds looser than comparisons, so NOT a = b means NOT (a
    // = b).
    if (isOp("NOT"))
    {
      next();
      return new FPNode.Unary("NOT", parseNot());
    }
    return parseCompare();
  }

  private FPNode parseCompare()
  {
    FPNode left = parseConcat();
    // An if rather than a loop, so comparisons do not chain: in "a < b < c" the second '<' is left
    // over and reported by parse.
    if (isOp("=") || isOp("<>") || isOp("<") || isOp("<=") || isOp(">") || isOp(">="))
    {
      String op = mToken.mText;
      next();
      left = new FPNode.Binary(op, left, parseConcat());
    }
    return left;
  }

  private FPNode parseConcat()
  {
    FPNode left = parseAdd();
    // '&' binds looser than '+', so 'x' & 1 + 2 groups as 'x' & (1 + 2).
    while (isOp("&"))
    {
      next();
      left = new FPNode.Binary("&", left, parseAdd());
    }
    return left;
  }

  private FPNode parseAdd()
  {
    FPNode left = parseMul();
    while (isOp("+") || isOp("-"))
    {
      String op = mToken.mText;
      next();
      // Left association: 10 - 3 - 2 gives (10 - 3) - 2 = 5.
      left = new FPNode.Binary(op, left, parseMul());
    }
    return left;
  }

  private FPNode parseMul()
  {
    FPNode left = parseUnary();
    while (isOp("*") || isOp("/") || isOp("%"))
    {
      String op = mToken.mText;
      next();
      // Left association: 8 / 4 / 2 gives 1.
      left = new FPNode.Binary(op, left, parseUnary());
    }
    return left;
  }

  private FPNode parseUnary()
  {
    // Unary signs bind looser than '^', so -2^2 gives -(2^2) = -4.
    if (isOp("-") || isOp("+"))
    {
      String op = mToken.mText;
      next();
      return new FPNode.Unary(op, parseUnary());
    }
    FPNode base = parsePrimary();
    if (isOp("^"))
    {
      next();
      // The exponent is parsed with parseUnary, so 2^3^2 is 2^(3^2) = 512 and 2^-1 is allowed.
      return new FPNode.Binary("^", base, parseUnary());
    }
    return base;
  }

  private FPNode parsePrimary()
  {
    Token t = mToken;
    switch (t.mKind)
    {
      case NUM:
        next();
        return new FPNode.Literal(FPData.createFromString(t.mText));
      case STR:
        next();
        return new FPNode.Literal(FPData.createString(t.mText));
      case QNAME:
        next();
        // Bracketed names skip keyword checks, so [NULL] or [a b] are variables.
        return variable(t.mText);
      case NAME:
        next();
        String upper = t.mText.toUpperCase(Locale.ROOT);
        // A name followed by '(' is a call even when it spells a keyword; keywords are matched in
        // any case.
        if (isOp("("))
          return call(t.mText);
        if ("TRUE".equals(upper))
          return new FPNode.Literal(FPData.TRUE);
        if ("FALSE".equals(upper))
          return new FPNode.Literal(FPData.FALSE);
        // NULL is a numeric null, which inferType reports as TYPE_ANY.
        if ("NULL".equals(upper))
          return new FPNode.Literal(FPData.NULL_NUMERIC);
        return variable(t.mText);
      default:
        // Covers OP and END tokens; anything other than '(' is unexpected.
        if (isOp("("))
        {
          next();
          FPNode inner = parseOr();
          expect(")");
          return inner;
        }
        throw unexpected();
    }
  }

  private FPNode variable(String name)
  {
    FPVariable var = getOrCreateVariable(name);
    // Putting an existing key again keeps its place, so the order stays that of first use.
    mUsedVars.put(name, var);
    return new FPNode.Var(var);
  }

  private FPNode call(String name)
  {
    // Consumes the '(' that parsePrimary already saw.
    next(); // (
    ArrayList<FPNode> args = new ArrayList<FPNode>();
    if (!isOp(")"))
    {
      // Each argument is a full expression; only "f()" gives no arguments, and "f(1,)" fails in
      // parsePrimary.
      args.add(parseOr());
      while (isOp(","))
      {
        next();
        args.add(parseOr());
      }
    }
    expect(")");
    // The function is looked up after its arguments, so syntax errors inside them are reported
    // first.
    FPFunction func = FPFunction.get(name);
    if (func == null)
      throw error(FPErrorMsgToken.ERR_FML_PARSE5.getMessage(name));
    if (args.size() < func.mMin || args.size() > func.mMax)
    {
      // Builds the allowed count: min 1 with max MAX_VALUE gives "1 or more", min 2 with max 3
      // gives "2 to 3".
      String count = func.mMin == func.mMax ? String.valueOf(func.mMin)
                     : func.mMin + (func.mMax == Integer.MAX_VALUE ? " or more" : " to " + func.mMax);
      throw error(FPErrorMsgToken.ERR_FML_PARSE6.getMessage(func.mName, count, Integer.valueOf(args.size())));
    }
    return new FPNode.Call(func, args.toArray(new FPNode[args.size()]));
  }

  /** Reads the next token into mToken. */
  private void next()
  {
    String s = mText;
    int n = s.length();
    while (mPos < n && Character.isWhitespace(s.charAt(mPos)))
      mPos++;
    int start = mPos;
    if (mPos >= n)
    {
      mToken = new Token(END, "", start);
      return;
    }
    char ch = s.charAt(mPos);
    // A digit, or '.' followed by a digit, starts a number; a lone '.' falls to the operator
    // branch and fails.
    if ((ch >= '0' && ch <= '9') || (ch == '.' && mPos + 1 < n && Character.isDigit(s.charAt(mPos + 1))))
    {
      int end = mPos;
      // Digits and dots are taken greedily, so a run like 1.2.3 forms one token that checkIsNumber
      // then judges.
      while (end < n && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.'))
        end++;
      // The exponent is taken only if digits follow, so in "2e" the 'e' is left to become a name
      // token, which is unexpected.
      if (end < n && (s.charAt(end) == 'e' || s.charAt(end) == 'E'))
      {
        int e = end + 1;
        if (e < n && (s.charAt(e) == '+' || s.charAt(e) == '-'))
          e++;
        if (e < n && Character.isDigit(s.charAt(e)))
        {
          end = e;
          while (end < n && Character.isDigit(s.charAt(end)))
            end++;
        }
      }
      String num = s.substring(start, end);
      // ".5" becomes "0.5".
      if (num.startsWith("."))
        num = "0" + num;
      mPos = end;
      if (FPData.checkIsNumber(num) == 0)
        throw error(FPErrorMsgToken.ERR_FML_PARSE3.getMessage(num, Integer.valueOf(start + 1)));
      mToken = new Token(NUM, num, start);
      return;
    }
    if (Character.isLetter(ch) || ch == '_')
    {
      int end = mPos + 1;
      // Dots are allowed inside names, so a.b is one variable name; a name cannot start with a
      // digit.
      while (end < n && (Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_' || s.charAt(end) == '.'))
        end++;
      String name = s.substring(start, end);
      mPos = end;
      String upper = name.toUpperCase(Locale.ROOT);
      // AND, OR and NOT in any case become operators, so such a variable must be written in
      // brackets, as [and].
      if ("AND".equals(upper) || "OR".equals(upper) || "NOT".equals(upper))
        mToken = new Token(OP, upper, start);
      else
        mToken = new Token(NAME, name, start);
      return;
    }
    if (ch == '\'' || ch == '"')
    {
      StringBuilder sb = new StringBuilder();
      int i = mPos + 1;
      while (true)
      {
        if (i >= n)
          throw error(FPErrorMsgToken.ERR_FML_PARSE2.getMessage(Integer.valueOf(start + 1)));
        char c = s.charAt(i++);
        if (c == ch)
        {
          // A doubled quote gives one quote: 'it''s' reads as it's. Only the opening quote
          // character is special.
          if (i < n && s.charAt(i) == ch)
          {
            sb.append(ch);
            i++;
            continue;
          }
          break;
        }
        sb.append(c);
      }
      mPos = i;
      mToken = new Token(STR, sb.toString(), start);
      return;
    }
    if (ch == '[')
    {
      // There is no escape, so a bracketed name ends at the first ']'.
      int end = s.indexOf(']', mPos + 1);
      if (end < 0)
        throw error(FPErrorMsgToken.ERR_FML_PARSE2.getMessage(Integer.valueOf(start + 1)));
      mPos = end + 1;
      mToken = new Token(QNAME, s.substring(start + 1, end), start);
      return;
    }
    // Two-character operators are tried first so that "<=" is not split into '<' and '='.
    String two = mPos + 1 < n ? s.substring(mPos, mPos + 2) : "";
    String op = null;
    switch (two)
    {
      case "<=": case ">=": case "<>": op = two; break;
      // Aliases are mapped to one spelling, so the parse methods test only "<>", "=", "AND" and
      // "OR".
      case "!=": op = "<>"; break;
      case "==": op = "="; break;
      case "&&": op = "AND"; break;
      case "||": op = "OR"; break;
      default: break;
    }
    if (op != null)
    {
      mPos += 2;
    }
    else if ("+-*/%^&=<>(),!".indexOf(ch) >= 0)
    {
      // A lone '!' is NOT; "!=" was already caught above.
      op = (ch == '!') ? "NOT" : String.valueOf(ch);
      mPos++;
    }
    else
      throw error(FPErrorMsgToken.ERR_FML_PARSE1.getMessage(String.valueOf(ch), Integer.valueOf(start + 1)));
    mToken = new Token(OP, op, start);
  }
}
