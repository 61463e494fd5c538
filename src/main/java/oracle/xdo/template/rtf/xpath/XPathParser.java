/*
 * Splits one XPath expression into tokens and checks it by recursive descent. While it does so, it
 * records which token spans are bare paths used where XPath 1.0 would take their first node.
 * parse() reads the whole reader, and tokenize() builds the Token list, which always ends in an
 * EOF token and is chained through Token.next. The grammar methods, from parseExpr down to
 * parseStep, walk that list through the shared index mPos, and each returns whether what it read
 * is a bare path. The callers at arithmetic operators, 'to' and converting functions turn that
 * flag into token ranges in mPathRanges. getGrammar(), isPath() and getPathRanges() read state
 * that only parse() sets, so parse() must run first.
 */
package oracle.xdo.template.rtf.xpath;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Parser of the XPath expressions written in templates: XPath 1.0, with the XPath 2.0 forms
 * if-then-else, for-return, some/every-satisfies, value comparisons (eq ne lt le gt ge), idiv,
 * to, union/intersect/except and comma sequences in parentheses. parse() reads the
 * whole expression and checks its grammar; getGrammar() then gives its tokens in order.
 * While parsing it also notes where a bare path (a location path, a variable with or without
 * steps, or a union of them) is an argument of a function or an operand of an arithmetic
 * operator, for XPathRender.
 */
public class XPathParser
{
  // token kinds
  public static final int EOF = 0;
  /**
   * Token.kind holds one of these values, and XPathRender switches on them by name, so each kind
   * needs its own distinct number.
   */
  public static final int SLASH = 1;
  public static final int DOUBLE_SLASH = 2;
  public static final int LPAREN = 3;
  public static final int RPAREN = 4;
  public static final int LBRACKET = 5;
  public static final int RBRACKET = 6;
  public static final int DOT = 7;
  public static final int DOUBLE_DOT = 8;
  public static final int AT = 9;
  public static final int COMMA = 10;
  public static final int DOUBLE_COLON = 11;
  public static final int UNION = 12;
  public static final int PLUS = 13;
  public static final int MINUS = 14;
  public static final int EQ = 15;
  public static final int NEQ = 16;
  public static final int LT = 17;
  public static final int LE = 18;
  public static final int GT = 19;
  public static final int GE = 20;
  public static final int MULTIPLY = 21;
  public static final int AND = 22;
  public static final int OR = 23;
  public static final int DIV = 24;
  public static final int MOD = 25;
  public static final int LITERAL = 26;
  public static final int NUMBER = 27;
  /** a name test such as INVOICE or ns:AMOUNT */
  public static final int NAME = 28;
  public static final int FUNCTION_NAME = 29;
  public static final int AXIS_NAME = 30;
  public static final int NODE_TYPE = 31;
  public static final int VARIABLE = 32;
  /** * or prefix:* as a name test */
  public static final int WILDCARD = 33;
  /** eq ne lt le gt ge idiv */
  public static final int VALUE_OPERATOR = 34;
  /** then else return satisfies in to union intersect except */
  public static final int KEYWORD = 35;

  /**
   * A name followed by '::' must be one of these, or tokenize throws "Unknown axis".
   */
  private static final String[] AXES =
  {
    "ancestor", "ancestor-or-self", "attribute", "child", "descendant", "descendant-or-self",
    "following", "following-sibling", "namespace", "parent", "preceding", "preceding-sibling",
    "self"
  };

  /**
   * A name followed by '(' becomes NODE_TYPE when it is listed here and FUNCTION_NAME otherwise,
   * so text() is read as a step and not as a function call.
   */
  private static final String[] NODE_TYPES =
  {
    "comment", "text", "processing-instruction", "node"
  };

  /**
   * These are taken as operators only in operator position. parseEquality consumes eq and ne,
   * parseRelational consumes lt le gt ge, and parseMultiplicative consumes idiv.
   */
  private static final String[] VALUE_OPERATORS =
  {
    "eq", "ne", "lt", "le", "gt", "ge", "idiv"
  };

  /**
   * These are keywords only in operator position; elsewhere the same word is read as a NAME, so a
   * child element called "in" still works as a name test.
   */
  private static final String[] KEYWORDS =
  {
    "then", "else", "return", "satisfies", "in", "to", "union", "intersect", "except"
  };

  /**
   * Functions that take the first node of a node-set argument in XPath 1.0 but refuse a
   * sequence of several in XPath 2.0.
   */
  private static final String[] CONVERTING_FUNCTIONS =
  {
    "string", "number", "string-length", "normalize-space", "concat", "contains", "starts-with",
    "ends-with", "substring", "substring-before", "substring-after", "translate", "upper-case",
    "lower-case", "round", "floor", "ceiling", "format-number", "name", "local-name",
    "namespace-uri"
  };

  private final Reader mReader;
  /**
   * The whole expression text, quoted in every message built by error().
   */
  private String mText;
  /**
   * The last element is always the EOF token. The grammar methods consume only tokens whose kind
   * they have checked, so mPos never passes the EOF token and peek() stays in range.
   */
  private Vector mTokens;
  private int mPos;
  /**
   * Each entry is {index of the first token, index after the last token}. The indices match
   * getGrammar(), because that list only drops the trailing EOF.
   */
  private Vector mPathRanges = new Vector();
  /**
   * The result of the top-level parseExpr, returned by isPath().
   */
  private boolean mIsPath;

  public XPathParser(Reader reader)
  {
    mReader = reader;
  }

  /**
   * Reads and checks the expression.
   */
  public void parse() throws ParseException
  {
    StringBuffer sb = new StringBuffer(64);
    char[] buf = new char[256];
    int n;
    try
    {
      // Reads until read() returns -1 (or 0), collecting the whole expression before tokenizing.
      while ((n = mReader.read(buf)) > 0)
      {
        sb.append(buf, 0, n);
      }
    }
    catch (IOException e)
    {
      // An I/O failure is reported as a ParseException with no column or current token.
      throw new ParseException(e.getMessage());
    }
    mText = sb.toString();
    mTokens = tokenize(mText);
    mPos = 0;
    // Cleared so that ranges from an earlier parse() are not mixed with these.
    mPathRanges.removeAllElements();

    // Empty or whitespace-only text yields only the EOF token.
    if (peek().kind == EOF)
    {
      throw new ParseException("Empty XPath expression");
    }
    mIsPath = parseExpr();
    // parseExpr stops at the first token it cannot use. For "1 2" it reads 1, and the NUMBER 2
    // remains, giving "Unexpected '2' at column 3".
    if (peek().kind != EOF)
    {
      throw error("Unexpected '" + peek().image + "'");
    }
  }

  /**
   * The tokens of the expression, in order (without the end token).
   */
  public Vector getGrammar()
  {
    Vector v = new Vector(mTokens.size());
    // Stops one short of the end to leave out the EOF token; the new Vector holds the same Token
    // objects.
    for (int i = 0; i < mTokens.size() - 1; i++)
    {
      v.addElement(mTokens.elementAt(i));
    }
    return v;
  }

  /**
   * Whether the whole expression is a bare path.
   */
  public boolean isPath()
  {
    return mIsPath;
  }

  /**
   * Token ranges {first, last + 1} of the bare paths used as function arguments or arithmetic
   * operands, in the order they end.
   */
  public Vector getPathRanges()
  {
    // Returns the parser's own Vector rather than a copy, and the next parse() empties it.
    return mPathRanges;
  }

  // ---------------------------------------------------------------- tokens

  private Vector tokenize(String s) throws ParseException
  {
    Vector v = new Vector(16);
    int i = 0;
    int len = s.length();
    // The previous token decides whether '*' or a name is an operator, and it becomes currentToken
    // in tokenizer errors.
    Token prev = null;

    while (true)
    {
      while (i < len && Character.isWhitespace(s.charAt(i)))
      {
        i++;
      }
      if (i >= len)
      {
        break;
      }
      int start = i;
      char c = s.charAt(i);
      int kind;

      if (c == '/')
      {
        // "//" is one token, so "a//b" gives NAME, DOUBLE_SLASH, NAME.
        kind = (i + 1 < len && s.charAt(i + 1) == '/') ? DOUBLE_SLASH : SLASH;
        i += (kind == DOUBLE_SLASH) ? 2 : 1;
      }
      else if (c == '(') { kind = LPAREN; i++; }
      else if (c == ')') { kind = RPAREN; i++; }
      else if (c == '[') { kind = LBRACKET; i++; }
      else if (c == ']') { kind = RBRACKET; i++; }
      else if (c == '@') { kind = AT; i++; }
      else if (c == ',') { kind = COMMA; i++; }
      else if (c == '|') { kind = UNION; i++; }
      else if (c == '+') { kind = PLUS; i++; }
      else if (c == '-') { kind = MINUS; i++; }
      else if (c == '=') { kind = EQ; i++; }
      else if (c == '!')
      {
        if (i + 1 < len && s.charAt(i + 1) == '=')
        {
          kind = NEQ;
          i += 2;
        }
        else
        {
          throw new ParseException("Unexpected '!' at column " + (i + 1), prev);
        }
      }
      else if (c == '<' || c == '>')
      {
        boolean eq = i + 1 < len && s.charAt(i + 1) == '=';
        // A following '=' joins the token, so "<=" becomes LE and advances two characters.
        kind = (c == '<') ? (eq ? LE : LT) : (eq ? GE : GT);
        i += eq ? 2 : 1;
      }
      else if (c == ':' && i + 1 < len && s.charAt(i + 1) == ':')
      {
        kind = DOUBLE_COLON;
        i += 2;
      }
      else if (c == '\'' || c == '"')
      {
        // There is no escape: a literal ends at the next matching quote, so it may hold the other
        // quote character, and the image keeps both quotes.
        int end = s.indexOf(c, i + 1);
        if (end < 0)
        {
          throw new ParseException("Unterminated literal at column " + (i + 1), prev);
        }
        kind = LITERAL;
        i = end + 1;
      }
      else if (Character.isDigit(c) || (c == '.' && i + 1 < len && Character.isDigit(s.charAt(i + 1))))
      {
        // Digits, then an optional '.' and digits. ".5" enters this branch through its digit
        // check, and "5." is also read as a NUMBER.
        while (i < len && Character.isDigit(s.charAt(i)))
        {
          i++;
        }
        if (i < len && s.charAt(i) == '.')
        {
          i++;
          while (i < len && Character.isDigit(s.charAt(i)))
          {
            i++;
          }
        }
        kind = NUMBER;
      }
      else if (c == '.')
      {
        // Reached only for a '.' not followed by a digit.
        kind = (i + 1 < len && s.charAt(i + 1) == '.') ? DOUBLE_DOT : DOT;
        i += (kind == DOUBLE_DOT) ? 2 : 1;
      }
      else if (c == '*')
      {
        i++;
        kind = isOperatorPosition(prev) ? MULTIPLY : WILDCARD;
      }
      else if (c == '$')
      {
        i = readQName(s, i + 1);
        if (i == start + 1)
        {
          // '$' must be directly followed by a name; "$ x" fails here.
          throw new ParseException("Missing variable name at column " + (start + 1), prev);
        }
        kind = VARIABLE;
      }
      else if (isNameStart(c))
      {
        i = readNCName(s, i);
        // A name right after an operand must be an operator word. In "price div 2", "div" follows
        // NAME price and becomes DIV, while "a b" throws at 'b'.
        if (isOperatorPosition(prev))
        {
          String w = s.substring(start, i);
          if ("and".equals(w)) kind = AND;
          else if ("or".equals(w)) kind = OR;
          else if ("div".equals(w)) kind = DIV;
          else if ("mod".equals(w)) kind = MOD;
          else if (contains(VALUE_OPERATORS, w)) kind = VALUE_OPERATOR;
          else if (contains(KEYWORDS, w)) kind = KEYWORD;
          else throw new ParseException("Unexpected '" + w + "' at column " + (start + 1), prev);
        }
        else
        {
          // prefix:local or prefix:*
          if (i + 1 < len && s.charAt(i) == ':' && s.charAt(i + 1) != ':')
          {
            // "ns:*" is a single WILDCARD token, and "ns:AMOUNT" is a single NAME token whose
            // image keeps the prefix.
            if (s.charAt(i + 1) == '*')
            {
              i += 2;
              kind = WILDCARD;
            }
            else
            {
              i = readNCName(s, i + 1);
              kind = NAME;
            }
          }
          else
          {
            kind = NAME;
          }
          if (kind == NAME)
          {
            // Looks past whitespace to classify the name. "count (x)" gives FUNCTION_NAME,
            // "child::a" gives AXIS_NAME, and "if(" gives FUNCTION_NAME, which parseExpr relies
            // on.
            int j = i;
            while (j < len && Character.isWhitespace(s.charAt(j)))
            {
              j++;
            }
            String w = s.substring(start, i);
            if (j < len && s.charAt(j) == '(')
            {
              kind = contains(NODE_TYPES, w) ? NODE_TYPE : FUNCTION_NAME;
            }
            else if (j + 1 < len && s.charAt(j) == ':' && s.charAt(j + 1) == ':')
            {
              if (!contains(AXES, w))
              {
                throw new ParseException("Unknown axis '" + w + "' at column " + (start + 1), prev);
              }
              kind = AXIS_NAME;
            }
          }
        }
      }
      else
      {
        throw new ParseException("Unexpected '" + c + "' at column " + (i + 1), prev);
      }

      // The image is the exact source text. The columns are 1-based and inclusive: for "a+b", '+'
      // gets beginColumn 2 and endColumn 2.
      Token t = new Token(kind, s.substring(start, i));
      t.beginColumn = start + 1;
      t.endColumn = i;
      if (prev != null)
      {
        prev.next = t;
      }
      v.addElement(t);
      prev = t;
    }

    Token eof = new Token(EOF, "");
    // The end token sits one column past the text, so "Expression ends…" errors point just after
    // the last character.
    eof.beginColumn = len + 1;
    eof.endColumn = len + 1;
    if (prev != null)
    {
      prev.next = eof;
    }
    v.addElement(eof);
    return v;
  }

  /**
   * XPath 1.0 lexical rule: after a token that ends an operand, * is the multiply operator and
   * a name is an operator name.
   */
  private static boolean isOperatorPosition(Token prev)
  {
    if (prev == null)
    {
      return false;
    }
    switch (prev.kind)
    {
      // After these tokens an operand is expected, so '*' is a wildcard and a name is a name test.
      case AT: case DOUBLE_COLON: case LPAREN: case LBRACKET: case COMMA:
      case UNION: case PLUS: case MINUS: case EQ: case NEQ: case LT: case LE: case GT: case GE:
      case MULTIPLY: case AND: case OR: case DIV: case MOD: case VALUE_OPERATOR: case KEYWORD:
      case SLASH: case DOUBLE_SLASH:
        return false;
      case NAME:
        // for, some, every before their variable
        return !("for".equals(prev.image) || "some".equals(prev.image) || "every".equals(prev.image));
      // RPAREN, RBRACKET, LITERAL, NUMBER, VARIABLE, WILDCARD, DOT and DOUBLE_DOT end an operand.
      default:
        return true;
    }
  }

  private static boolean isNameStart(char c)
  {
    // Digits and '-' cannot start a name, so a leading '-' is always MINUS.
    return Character.isLetter(c) || c == '_';
  }

  private static boolean isNameChar(char c)
  {
    // '-' and '.' continue a name, so "a-b" is one NAME token; subtraction needs spaces, as in "a
    // - b".
    return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
  }

  private static int readNCName(String s, int i)
  {
    // Returns i unchanged when no name starts there; callers such as the '$' branch test for that.
    if (i < s.length() && isNameStart(s.charAt(i)))
    {
      i++;
      while (i < s.length() && isNameChar(s.charAt(i)))
      {
        i++;
      }
    }
    return i;
  }

  private static int readQName(String s, int i)
  {
    int j = readNCName(s, i);
    // A prefix is taken only when a name start follows the colon, so "$a:b" is one QName while
    // "$a::b" stops after "$a".
    if (j > i && j + 1 < s.length() && s.charAt(j) == ':' && isNameStart(s.charAt(j + 1)))
    {
      j = readNCName(s, j + 1);
    }
    return j;
  }

  private static boolean contains(String[] list, String w)
  {
    for (int i = 0; i < list.length; i++)
    {
      // The match is exact and case-sensitive, so "Child::x" is an unknown axis.
      if (list[i].equals(w))
      {
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------- grammar

  private Token peek()
  {
    return (Token)mTokens.elementAt(mPos);
  }

  private Token next()
  {
    return (Token)mTokens.elementAt(mPos++);
  }

  private void expect(int kind, String what) throws ParseException
  {
    if (peek().kind != kind)
    {
      // Reports the end of the text as "end of expression" instead of its empty image.
      throw error("Expected " + what + " but found '" + (peek().kind == EOF ? "end of expression" : peek().image) + "'");
    }
    mPos++;
  }

  private ParseException error(String msg)
  {
    // The message carries the column of the unexpected token and the whole text, and the token
    // before it becomes currentToken; callers must throw the result.
    Token t = peek();
    Token last = (mPos > 0) ? (Token)mTokens.elementAt(mPos - 1) : null;
    return new ParseException(msg + " at column " + t.beginColumn + " in \"" + mText + "\"", last);
  }

  private boolean isKeyword(String w)
  {
    // Only tokens typed KEYWORD match, and tokenize gives that kind only in operator position.
    return peek().kind == KEYWORD && peek().image.equals(w);
  }

  private void expectKeyword(String w) throws ParseException
  {
    if (!isKeyword(w))
    {
      throw error("Expected '" + w + "' but found '" + (peek().kind == EOF ? "end of expression" : peek().image) + "'");
    }
    mPos++;
  }

  /** ExprSingle (XPath 2.0 for, some, every, if, or an OrExpr): returns whether it is a bare path */
  private boolean parseExpr() throws ParseException
  {
    Token t = peek();
    // Clamped to the EOF index, so the lookahead is safe at the last token.
    Token after = (Token)mTokens.elementAt(Math.min(mPos + 1, mTokens.size() - 1));
    // for, some and every start a binding form only when a variable follows; otherwise the word is
    // an ordinary name test.
    if (t.kind == NAME && after.kind == VARIABLE &&
        ("for".equals(t.image) || "some".equals(t.image) || "every".equals(t.image)))
    {
      next();
      // Each binding is "$var in Expr", and further bindings follow commas; the loop condition
      // consumes the comma, since next() never returns null.
      do
      {
        expect(VARIABLE, "a variable");
        expectKeyword("in");
        parseExpr();
      }
      while (peek().kind == COMMA && next() != null);
      expectKeyword("for".equals(t.image) ? "return" : "satisfies");
      parseExpr();
      // Binding forms and if are never bare paths, so the whole expression is not wrapped even for
      // xsl:value-of.
      return false;
    }
    if (t.kind == FUNCTION_NAME && "if".equals(t.image))
    {
      next();
      expect(LPAREN, "'('");
      parseExpr();
      // A comma sequence is accepted as the condition of if.
      while (peek().kind == COMMA)
      {
        next();
        parseExpr();
      }
      expect(RPAREN, "')'");
      expectKeyword("then");
      parseExpr();
      expectKeyword("else");
      parseExpr();
      return false;
    }
    return parseOr();
  }

  private boolean parseOr() throws ParseException
  {
    boolean path = parseAnd();
    // Logical, equality and relational operators reset the path flag but mark no operand ranges;
    // only arithmetic, 'to' and converting functions mark them.
    while (peek().kind == OR)
    {
      next();
      parseAnd();
      path = false;
    }
    return path;
  }

  private boolean parseAnd() throws ParseException
  {
    boolean path = parseEquality();
    while (peek().kind == AND)
    {
      next();
      parseEquality();
      path = false;
    }
    return path;
  }

  private boolean parseEquality() throws ParseException
  {
    boolean path = parseRelational();
    while (peek().kind == EQ || peek().kind == NEQ ||
           (peek().kind == VALUE_OPERATOR && (peek().image.equals("eq") || peek().image.equals("ne"))))
    {
      next();
      parseRelational();
      path = false;
    }
    return path;
  }

  private boolean parseRelational() throws ParseException
  {
    boolean path = parseRange();
    while (peek().kind == LT || peek().kind == LE || peek().kind == GT || peek().kind == GE ||
           (peek().kind == VALUE_OPERATOR && !peek().image.equals("eq") && !peek().image.equals("ne") &&
            !peek().image.equals("idiv")))
    {
      next();
      parseRange();
      path = false;
    }
    return path;
  }

  private boolean parseRange() throws ParseException
  {
    int start = mPos;
    boolean path = parseAdditive();
    if (isKeyword("to"))
    {
      // Both ends of a range are marked when they are bare paths: "1 to $n" records the range of
      // $n.
      markOperand(start, path);
      next();
      int s = mPos;
      markOperand(s, parseAdditive());
      path = false;
    }
    return path;
  }

  private boolean parseAdditive() throws ParseException
  {
    int start = mPos;
    boolean path = parseMultiplicative();
    while (peek().kind == PLUS || peek().kind == MINUS)
    {
      markOperand(start, path);
      next();
      int s = mPos;
      markOperand(s, parseMultiplicative());
      path = false;
      // Once an operator has been seen, the left side is a sum, so start -1 keeps it from being
      // marked again. For "a + b - c" the ranges are {0,1}, {2,3} and {4,5}.
      start = -1;
    }
    return path;
  }

  private boolean parseMultiplicative() throws ParseException
  {
    int start = mPos;
    boolean path = parseUnary();
    while (peek().kind == MULTIPLY || peek().kind == DIV || peek().kind == MOD ||
           (peek().kind == VALUE_OPERATOR && peek().image.equals("idiv")))
    {
      markOperand(start, path);
      next();
      int s = mPos;
      markOperand(s, parseUnary());
      path = false;
      // As in parseAdditive: "a * b + c" marks a and b here and c in parseAdditive.
      start = -1;
    }
    return path;
  }

  /** notes a bare path operand of an arithmetic operator (start -1: already handled) */
  private void markOperand(int start, boolean path)
  {
    if (path && start >= 0)
    {
      // mPos is the token right after the operand, which for a left operand is its operator, not
      // yet consumed.
      mPathRanges.addElement(new int[] { start, mPos });
    }
  }

  private boolean parseUnary() throws ParseException
  {
    boolean neg = false;
    // Any number of leading minus signs is accepted; the operand after them is marked like an
    // arithmetic operand.
    while (peek().kind == MINUS)
    {
      next();
      neg = true;
    }
    int start = mPos;
    boolean path = parseUnion();
    if (neg)
    {
      markOperand(start, path);
      return false;
    }
    return path;
  }

  private boolean parseUnion() throws ParseException
  {
    boolean path = parsePath();
    while (peek().kind == UNION || isKeyword("union") || isKeyword("intersect") || isKeyword("except"))
    {
      next();
      // A union stays a bare path only if every member is one. "a | b" inside string() gives the
      // single range {2,5}, while "a | 1" is not a path.
      path = parsePath() && path;
    }
    return path;
  }

  private boolean parsePath() throws ParseException
  {
    int k = peek().kind;
    // These kinds begin a filter expression; any other token must begin a location path.
    if (k == VARIABLE || k == LPAREN || k == LITERAL || k == NUMBER || k == FUNCTION_NAME)
    {
      boolean path = parseFilter();
      // A filter followed by '/' is a path whatever it started with, so "key('k', 1)/x" counts as
      // a bare path.
      if (peek().kind == SLASH || peek().kind == DOUBLE_SLASH)
      {
        next();
        parseRelativePath();
        return true;
      }
      return path;
    }
    // A location path is always a bare path; parseStep throws when no step can start.
    parseLocationPath();
    return true;
  }

  /** FilterExpr: a variable (with or without predicates) counts as a bare path */
  private boolean parseFilter() throws ParseException
  {
    // Consumes the token whose kind parsePath has already checked.
    Token t = next();
    boolean path = false;
    switch (t.kind)
    {
      case VARIABLE:
        path = true;
        break;
      case LITERAL:
      case NUMBER:
        break;
      // "()" is accepted as an empty sequence. A parenthesized expression is never a bare path, so
      // "(a)" inside string() is not marked.
      case LPAREN:
        if (peek().kind != RPAREN)
        {
          parseExpr();
          while (peek().kind == COMMA)
          {
            next();
            parseExpr();
          }
        }
        expect(RPAREN, "')'");
        break;
      case FUNCTION_NAME:
        parseFunctionArguments(t.image);
        break;
    }
    // Predicates keep the flag, so "$v[1]" is still a bare path.
    while (peek().kind == LBRACKET)
    {
      parsePredicate();
    }
    return path;
  }

  private void parseFunctionArguments(String name) throws ParseException
  {
    expect(LPAREN, "'('");
    // Only listed functions mark their arguments; "sum(a)" and "count(a)" mark nothing.
    boolean converts = contains(CONVERTING_FUNCTIONS, name);
    if (peek().kind != RPAREN)
    {
      while (true)
      {
        int start = mPos;
        // Each argument is checked on its own. For "concat(a, 'x', b)" the ranges are {2,3} and
        // {6,7}.
        boolean path = parseExpr();
        if (path && converts)
        {
          mPathRanges.addElement(new int[] { start, mPos });
        }
        if (peek().kind != COMMA)
        {
          break;
        }
        next();
      }
    }
    // The message names the function, which helps locate an unclosed call.
    expect(RPAREN, "')' after the arguments of " + name);
  }

  private void parseLocationPath() throws ParseException
  {
    int k = peek().kind;
    if (k == SLASH)
    {
      next();
      // "/" alone selects the root; a step is read only when the next token can start one.
      if (startsStep(peek().kind))
      {
        parseRelativePath();
      }
    }
    else if (k == DOUBLE_SLASH)
    {
      next();
      // Unlike "/", "//" must be followed by a step.
      parseRelativePath();
    }
    else
    {
      parseRelativePath();
    }
  }

  private void parseRelativePath() throws ParseException
  {
    parseStep();
    while (peek().kind == SLASH || peek().kind == DOUBLE_SLASH)
    {
      next();
      parseStep();
    }
  }

  private static boolean startsStep(int kind)
  {
    return kind == DOT || kind == DOUBLE_DOT || kind == AT || kind == AXIS_NAME ||
           kind == NAME || kind == WILDCARD || kind == NODE_TYPE;
  }

  private void parseStep() throws ParseException
  {
    int k = peek().kind;
    // "." and ".." return at once and take no predicates here, so a '[' after them is left to the
    // caller.
    if (k == DOT || k == DOUBLE_DOT)
    {
      next();
      return;
    }
    if (k == AT)
    {
      next();
    }
    else if (k == AXIS_NAME)
    {
      next();
      // An axis name must be followed by '::' and then a node test.
      expect(DOUBLE_COLON, "'::'");
    }
    k = peek().kind;
    if (k == NAME || k == WILDCARD)
    {
      next();
    }
    else if (k == NODE_TYPE)
    {
      Token t = next();
      expect(LPAREN, "'('");
      // processing-instruction() may hold one literal target name, as in
      // processing-instruction('x').
      if ("processing-instruction".equals(t.image) && peek().kind == LITERAL)
      {
        next();
      }
      expect(RPAREN, "')'");
    }
    else
    {
      // Reports whether the text ended or another token stands where a name, wildcard or node type
      // is needed.
      throw error(peek().kind == EOF ? "Expression ends where a step is expected"
                                     : "Unexpected '" + peek().image + "' where a step is expected");
    }
    while (peek().kind == LBRACKET)
    {
      parsePredicate();
    }
  }

  private void parsePredicate() throws ParseException
  {
    expect(LBRACKET, "'['");
    // A bare path inside a predicate is not marked by itself; only the operators and functions
    // within it mark ranges.
    parseExpr();
    expect(RBRACKET, "']'");
  }
}
