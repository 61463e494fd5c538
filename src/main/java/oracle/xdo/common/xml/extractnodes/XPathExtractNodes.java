/*
 * A recursive-descent parser over a token list collects element paths from XPath text. parse first
 * has tokenize split the expression into mTokens and mOffsets, then walks the grammar from expr
 * down through exprSingle, binary, typeExpr, unary and pathExpr to step, nodeTest and primary, all
 * moving the shared cursor mPos. pathExpr builds each path and hands it to record, which writes to
 * whatever set mNames holds at that moment.
 */
package oracle.xdo.common.xml.extractnodes;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the data element paths that XPath expressions (XPath 1.0 and the usual 2.0 forms:
 * for/some/every, if, "to", value comparisons, instance of/cast) refer to. Each parse adds to the
 * collection; getNodeNames returns all paths found so far, first-seen order, without repeats.
 * <p>A path is the run of element names of a location path: "/ROOT/ROW[SAL &gt; 10]/ENAME" gives
 * "/ROOT/ROW/ENAME" and "SAL". Context steps at its start ("." and "..") are left out; a "//",
 * another axis or a node-type test starts a new run; an attribute or wildcard step ends it.
 * Variables, literals and function names are no paths.
 */
public class XPathExtractNodes
{
  /**
   * Names that, before "(", make a step a kind test instead of a function call; their arguments
   * are skipped, not read as paths.
   */
  private static final Set<String> NODE_TYPES = new HashSet<String>(Arrays.asList(
    "node", "text", "comment", "processing-instruction", "element", "attribute", "document-node",
    "schema-element", "schema-attribute", "item", "empty-sequence"));
  /**
   * The operators of the comparison level, the null entry of LEVELS: general, value and node
   * comparisons.
   */
  private static final Set<String> COMPARISONS = new HashSet<String>(Arrays.asList(
    "=", "!=", "<", "<=", ">", ">=", "<<", ">>", "eq", "ne", "lt", "le", "gt", "ge", "is"));

  /**
   * Insertion order and no repeats come from the LinkedHashSet; during a parse this field briefly
   * points to a per-parse set.
   */
  private Set<String>  mNames = new LinkedHashSet<String>();

  // tokens of the expression being parsed
  private List<String> mTokens;
  /**
   * Start offset in mExpr of each token, parallel to mTokens; error uses it as the ParseException
   * offset.
   */
  private List<Integer> mOffsets;
  private String       mExpr;
  /**
   * Index of the next unread token, shared by every grammar method.
   */
  private int          mPos;

  public XPathExtractNodes()
  {
  }

  /**
   * Parses one expression and adds the paths it uses; a syntax error throws and adds nothing.
   */
  public void parse(String xpath) throws ParseException
  {
    mExpr = xpath;
    tokenize(xpath);
    mPos = 0;
    Set<String> found = new LinkedHashSet<String>();
    Set<String> saved = mNames;
    mNames = found;
    try
    {
      expr();
      // Tokens left after one whole expression are an error: "a b" stops after "a" and reports
      // "unexpected 'b'".
      if (mPos < mTokens.size())
        throw error("unexpected '" + peek() + "'");
    }
    finally
    {
      mNames = saved;
    }
    mNames.addAll(found);
  }

  public String[] getNodeNames()
  {
    return mNames.toArray(new String[mNames.size()]);
  }

  // ---- tokens ----

  private void tokenize(String s) throws ParseException
  {
    mTokens = new ArrayList<String>();
    mOffsets = new ArrayList<Integer>();
    int i = 0, n = s.length();
    while (i < n)
    {
      char c = s.charAt(i);
      int start = i;
      if (Character.isWhitespace(c))
      {
        i++;
        continue;
      }
      // The token keeps both quotes; 'it''s' is one token. An unclosed literal throws with the
      // offset of its opening quote.
      if (c == '"' || c == '\'')
      {
        // a doubled quote stands for the quote itself
        i++;
        while (true)
        {
          if (i >= n)
            throw new ParseException("Unterminated string in '" + s + "'", start);
          if (s.charAt(i) == c)
          {
            if (i + 1 < n && s.charAt(i + 1) == c)
              i += 2;
            else
              break;
          }
          else
            i++;
        }
        i++;
      }
      else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))))
      {
        while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'))
          i++;
        if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E'))
        {
          i++;
          if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
            i++;
          while (i < n && Character.isDigit(s.charAt(i)))
            i++;
        }
      }
      else if (isNameStart(c) || c == '$')
      {
        i++;
        // '-' and '.' are name characters, so "a-b" is one name and subtraction needs spaces. One
        // colon joins a name only before a name start or '*', never before "::": "xdo:value" and
        // "ns:*" are single tokens, "child::a" is not.
        while (i < n && (isNameChar(s.charAt(i))
                         || (s.charAt(i) == ':' && i + 1 < n && s.charAt(i + 1) != ':'
                             && (isNameStart(s.charAt(i + 1)) || s.charAt(i + 1) == '*')
                             && s.substring(start, i).indexOf(':') < 0)))
        {
          if (s.charAt(i) == ':' && s.charAt(i + 1) == '*')
            i++;
          i++;
        }
      }
      else
      {
        // Two-character operators are matched first so "//" and ".." are not split into single
        // characters.
        String two = i + 1 < n ? s.substring(i, i + 2) : "";
        if (two.equals("//") || two.equals("::") || two.equals("!=") || two.equals("<=") || two.equals(">=")
            || two.equals("..") || two.equals("<<") || two.equals(">>"))
          i += 2;
        else if ("/|+-*=<>()[],@.?".indexOf(c) >= 0)
          i++;
        else
          throw new ParseException("Unexpected character '" + c + "' in '" + s + "'", i);
      }
      mTokens.add(s.substring(start, i));
      mOffsets.add(start);
    }
  }

  private static boolean isNameStart(char c)
  {
    return Character.isLetter(c) || c == '_';
  }

  private static boolean isNameChar(char c)
  {
    return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
  }

  private static boolean isName(String t)
  {
    return t != null && isNameStart(t.charAt(0));
  }

  private String peek()
  {
    return mPos < mTokens.size() ? mTokens.get(mPos) : null;
  }

  private String peek(int ahead)
  {
    return mPos + ahead < mTokens.size() ? mTokens.get(mPos + ahead) : null;
  }

  private boolean accept(String t)
  {
    if (t.equals(peek()))
    {
      mPos++;
      return true;
    }
    return false;
  }

  private void expect(String t) throws ParseException
  {
    if (!accept(t))
      throw error("'" + t + "' expected" + (peek() != null ? " before '" + peek() + "'" : " at the end"));
  }

  private ParseException error(String msg)
  {
    int off = mPos < mOffsets.size() ? mOffsets.get(mPos) : mExpr.length();
    return new ParseException("XPath syntax error in '" + mExpr + "': " + msg, off);
  }

  // ---- grammar ----

  private void expr() throws ParseException
  {
    // A comma-separated sequence; each member's paths are recorded.
    do
      exprSingle();
    while (accept(","));
  }

  private void exprSingle() throws ParseException
  {
    String t = peek();
    String next = peek(1);
    // Keywords count only before a variable token, so "for/x" is still the path "for/x". Variable
    // names are never recorded; the "in" expressions and the body are.
    if (("for".equals(t) || "some".equals(t) || "every".equals(t)) && next != null && next.startsWith("$"))
    {
      mPos++;
      do
      {
        variable();
        expect("in");
        exprSingle();
      }
      while (accept(","));
      if (!accept("return") && !accept("satisfies"))
        throw error("'return' or 'satisfies' expected");
      exprSingle();
    }
    else if ("if".equals(t) && "(".equals(next))
    {
      mPos += 2;
      expr();
      expect(")");
      expect("then");
      exprSingle();
      expect("else");
      exprSingle();
    }
    else
    {
      binary(0);
    }
  }

  private void variable() throws ParseException
  {
    String t = peek();
    if (t == null || !t.startsWith("$") || t.length() < 2)
      throw error("variable expected");
    mPos++;
  }

  // operators by precedence, lowest first
  private static final String[][] LEVELS = {
    { "or" }, { "and" }, null /* comparisons */, { "to" }, { "+", "-" },
    { "*", "div", "idiv", "mod" }, { "|", "union" }, { "intersect", "except" } };

  /**
   * Precedence climbing: each level parses an operand one level down, then loops over its own
   * operators. Words such as "div" are operators only after an operand; at the start of an operand
   * they are element names.
   */
  private void binary(int level) throws ParseException
  {
    if (level == LEVELS.length)
    {
      typeExpr();
      return;
    }
    binary(level + 1);
    while (true)
    {
      String t = peek();
      boolean op = t != null && (LEVELS[level] == null ? COMPARISONS.contains(t)
                                                       : Arrays.asList(LEVELS[level]).contains(t));
      if (!op)
        return;
      mPos++;
      binary(level + 1);
      // One comparison or "to" per level: "a = b = c" returns at the second "=", which parse then
      // reports as unexpected.
      if (LEVELS[level] == null || "to".equals(t))
        return; // not associative
    }
  }

  /**
   * The type name is consumed without recording it; only an empty "()" may follow it, then an
   * optional "?", "*" or "+".
   */
  private void typeExpr() throws ParseException
  {
    unary();
    String t = peek();
    String next = peek(1);
    if (("instance".equals(t) && "of".equals(next)) || ("treat".equals(t) && "as".equals(next))
        || ("castable".equals(t) && "as".equals(next)) || ("cast".equals(t) && "as".equals(next)))
    {
      mPos += 2;
      if (!isName(peek()))
        throw error("type expected");
      mPos++;
      if (accept("("))
        expect(")");
      if ("?".equals(peek()) || "*".equals(peek()) || "+".equals(peek()))
        mPos++;
    }
  }

  private void unary() throws ParseException
  {
    while (accept("-") || accept("+"))
      ;
    pathExpr();
  }

  // kinds of step
  private static final int NAME = 0;      // an element name: the path goes on
  private static final int CONTEXT = 1;   // "." or "..": left out at the start of a path
  private static final int RESTART = 2;   // a name reached through "//" or a descendant axis
  private static final int BREAK = 3;     // anything else: ends the path

  /**
   * Set by step for NAME and RESTART; nested steps inside predicates overwrite it, so step saves
   * and restores it.
   */
  private String mStepName;

  private void pathExpr() throws ParseException
  {
    StringBuilder path = new StringBuilder();
    // A lone "/" followed by no step is the root; record drops it.
    if (accept("/"))
    {
      path.append('/');
      if (!startsStep(peek()))
        return; // the root alone
    }
    else
    {
      // A leading "//" is dropped, so "//a/b" gives "a/b".
      accept("//");
    }
    while (true)
    {
      int kind = step();
      // A context step ends a run only mid-path: "./a" gives "a", "/./a" gives "/a", "a/../b"
      // gives "a" and "b". An attribute step ends the run without joining it: "a/@id" gives "a".
      if (kind == RESTART || kind == BREAK || (kind == CONTEXT && path.length() > 0 && !"/".equals(path.toString())))
      {
        record(path);
        path.setLength(0);
      }
      if (kind == NAME || kind == RESTART)
      {
        if (path.length() > 0 && path.charAt(path.length() - 1) != '/')
          path.append('/');
        path.append(mStepName);
      }
      // "a//b" gives "a" and "b".
      if (accept("//"))
      {
        record(path);
        path.setLength(0);
      }
      else if (!accept("/"))
      {
        break;
      }
    }
    record(path);
  }

  private boolean startsStep(String t)
  {
    // Tokens that can open a step after a leading "/".
    return t != null && (isName(t) || t.startsWith("$") || "*".equals(t) || "@".equals(t) || ".".equals(t)
                         || "..".equals(t) || "(".equals(t) || t.charAt(0) == '"' || t.charAt(0) == '\''
                         || Character.isDigit(t.charAt(0)) || (t.charAt(0) == '.' && t.length() > 1));
  }

  /**
   * Reads one step with its predicates and tells its kind; for NAME and RESTART the element name
   * is in mStepName.
   */
  private int step() throws ParseException
  {
    String t = peek();
    if (t == null)
      throw error("step expected at the end");
    int kind;
    if (".".equals(t) || "..".equals(t))
    {
      mPos++;
      kind = CONTEXT;
    }
    else if ("@".equals(t))
    {
      mPos++;
      nodeTest();
      kind = BREAK;
    }
    else if (isName(t) && "::".equals(peek(1)))
    {
      mPos += 2;
      String name = nodeTest();
      // Wildcards and kind tests through self:: keep the context; on any other axis they end the
      // path.
      if (name == null)
        kind = "self".equals(t) ? CONTEXT : BREAK;
      else if ("child".equals(t))
        kind = NAME;
      else if ("descendant".equals(t) || "descendant-or-self".equals(t))
        kind = RESTART;
      else
        kind = "self".equals(t) ? CONTEXT : BREAK;
      mStepName = name;
    }
    else if ("*".equals(t) || (isName(t) && (!"(".equals(peek(1)) || NODE_TYPES.contains(t))))
    {
      mStepName = nodeTest();
      kind = mStepName != null ? NAME : BREAK;
    }
    else
    {
      // Literals, variables, parentheses and calls end the run, so "$v/a" gives only "a".
      primary();
      kind = BREAK;
    }
    String name = mStepName;
    // Predicate paths are recorded while the step is open: "/ROOT/ROW[SAL > 10]/ENAME" records
    // "SAL" before "/ROOT/ROW/ENAME".
    while (accept("["))
    {
      expr();
      expect("]");
    }
    mStepName = name;
    return kind;
  }

  /**
   * Reads a name test or node-type test; returns the element name, or null for a wildcard or a
   * node-type test.
   */
  private String nodeTest() throws ParseException
  {
    String t = peek();
    if ("*".equals(t))
    {
      mPos++;
      return null;
    }
    if (!isName(t))
      throw error("name expected");
    mPos++;
    if (NODE_TYPES.contains(t) && accept("("))
    {
      // Kind-test arguments are skipped token by token up to the first ")".
      while (!accept(")"))
      {
        if (peek() == null)
          throw error("')' expected at the end");
        mPos++;
      }
      return null;
    }
    // A prefixed wildcard such as "ns:*" names no element.
    return t.endsWith(":*") ? null : t;
  }

  private void primary() throws ParseException
  {
    String t = peek();
    // A '.' token reaching here is a number such as ".5"; "." and ".." are taken by step first.
    char c = t.charAt(0);
    if (c == '"' || c == '\'' || Character.isDigit(c) || c == '.')
    {
      mPos++;
    }
    else if (t.startsWith("$"))
    {
      variable();
    }
    else if ("(".equals(t))
    {
      mPos++;
      if (!accept(")"))
      {
        expr();
        expect(")");
      }
    }
    else if (isName(t) && "(".equals(peek(1)))
    {
      mPos += 2;
      if (!accept(")"))
      {
        // Arguments are full expressions, so "sum(ROW/SAL)" records "ROW/SAL" but not "sum".
        do
          exprSingle();
        while (accept(","));
        expect(")");
      }
    }
    else
    {
      throw error("unexpected '" + t + "'");
    }
  }

  private void record(StringBuilder path)
  {
    // Empty runs and the lone root are not paths; repeats fall away in the set.
    if (path.length() > 0 && !path.toString().equals("/"))
      mNames.add(path.toString());
  }
}
