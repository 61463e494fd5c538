package oracle.xdo.template.eft.func;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/**
 * Parses the SQL-like expressions of an eText template (DATA column, conditions) and lays them
 * down as xsl:variable elements through the XSLFunction builders: every operator and function
 * call becomes one variable named after the base name (makeTempName), and the value of the whole
 * expression is returned as a SqlExpComponent (a literal, a column or the last variable).
 * <pre>
 * or      := and (OR and)*
 * and     := not (AND not)*
 * not     := NOT not | compare
 * compare := concat ((= | != | &lt;&gt; | &gt; | &lt; | &gt;= | &lt;=) concat | IS [NOT] NULL | IN (or, ...))?
 * concat  := add (|| add)*
 * add     := mul ((+ | -) mul)*
 * mul     := pow ((* | /) pow)*
 * pow     := primary (** primary)*
 * primary := number | 'string' | NAME(args) | SYSDATE | POSITION | MESSAGE_LENGTH | RECORD_LENGTH
 *            | IF or THEN or (ELSIF or THEN or)* [ELSE or] END IF | column | (or) | -primary
 * </pre>
 */
public class SqlExpParser
{
  /**
   * An IF followed anywhere later by a whole word THEN starts the IF statement. Otherwise IF is
   * read as a name or a function.
   */
  private static final Pattern THEN = Pattern.compile("(?i)\\bTHEN\\b");

  private final XMLDocument mDoc;
  private final Element mContext;
  private final String mBase;
  private boolean mBigDecimalMode = false;
  private Hashtable mDefinitions = new Hashtable();
  private String mText;
  private int mPos;
  /**
   * Not reset by parse, so variables of successive expressions on one parser get distinct numbers.
   */
  private int mTemp = 0;

  public SqlExpParser(XMLDocument doc, Element context, String baseName)
  {
    mDoc = doc;
    mContext = context;
    mBase = baseName;
  }

  /**
   * Numbers in the data are big decimals: the arithmetic builders use the xdoxslt big decimal
   * functions.
   */
  public void setBigDecimalMode(boolean mode)
  {
    mBigDecimalMode = mode;
  }

  /**
   * Names the template defines (concatenations...): each stands for its component, not for a data
   * column.
   */
  public void setDefinitions(Hashtable definitions)
  {
    mDefinitions = definitions;
  }

  public SqlExpComponent parse(String text) throws ParseException
  {
    mText = text;
    mPos = 0;
    SqlExpComponent c = or();
    skip();
    // Text left after a whole expression is an error. For example, "A B" fails at B.
    if (mPos < mText.length())
      throw new ParseException("Unexpected text at " + mPos + ": " + mText.substring(mPos));
    return c;
  }

  /**
   * The XPath value of a parsed component (a column normalized, a variable with $).
   */
  public static String value(SqlExpComponent c)
  {
    return XSLFunction.valueOf(c);
  }

  private SqlExpComponent or() throws ParseException
  {
    SqlExpComponent c = and();
    while (word("OR"))
      c = call("OR", c, and());
    return c;
  }

  private SqlExpComponent and() throws ParseException
  {
    SqlExpComponent c = not();
    while (word("AND"))
      c = call("AND", c, not());
    return c;
  }

  private SqlExpComponent not() throws ParseException
  {
    if (word("NOT"))
      return call("NOT", not());
    return compare();
  }

  private SqlExpComponent compare() throws ParseException
  {
    SqlExpComponent c = concat();
    // Longer operators come first, so ">=" is not read as ">" followed by "=", and "<>" is not
    // read as "<".
    String[] ops = { ">=", "<=", "<>", "!=", "=", ">", "<" };
    for (int i = 0; i < ops.length; i++)
    {
      // Only one comparison is taken, so "A = B = C" fails on the trailing "= C".
      if (symbol(ops[i]))
        return call(ops[i], c, concat());
    }
    if (word("IS"))
    {
      boolean not = word("NOT");
      if (!word("NULL"))
        throw new ParseException("NULL expected at " + mPos);
      return call(not ? "IS NOT NULL" : "IS NULL", c);
    }
    if (word("IN"))
    {
      Vector args = new Vector();
      args.addElement(c);
      expect("(");
      do
        args.addElement(or());
      while (symbol(","));
      expect(")");
      return call("IN", args);
    }
    return c;
  }

  private SqlExpComponent concat() throws ParseException
  {
    SqlExpComponent c = add();
    while (symbol("||"))
      c = call("||", c, add());
    return c;
  }

  private SqlExpComponent add() throws ParseException
  {
    SqlExpComponent c = mul();
    while (true)
    {
      if (symbol("+"))
        c = call("+", c, mul());
      else if (symbol("-"))
        c = call("-", c, mul());
      else
        return c;
    }
  }

  private SqlExpComponent mul() throws ParseException
  {
    SqlExpComponent c = pow();
    while (true)
    {
      if (symbol("*"))
        c = call("*", c, pow());
      else if (symbol("/"))
        c = call("/", c, pow());
      else
        return c;
    }
  }

  private SqlExpComponent pow() throws ParseException
  {
    SqlExpComponent c = primary();
    // pow sits below mul, so "**" is consumed before mul can read its first "*". It is
    // left-associative: 2**3**2 is (2**3)**2.
    while (symbol("**"))
      c = call("**", c, primary());
    return c;
  }

  private SqlExpComponent primary() throws ParseException
  {
    skip();
    if (mPos >= mText.length())
      throw new ParseException("Unexpected end of expression: " + mText);
    char ch = mText.charAt(mPos);
    if (ch == '(')
    {
      mPos++;
      SqlExpComponent c = or();
      expect(")");
      return c;
    }
    if (ch == '\'')
    {
      int end = mPos + 1;
      while (true)
      {
        // A doubled quote inside a string does not end it. The literal keeps its outer quotes and
        // doubled quotes as written, e.g. 'it''s'.
        end = mText.indexOf('\'', end);
        if (end < 0)
          throw new ParseException("Unterminated string: " + mText.substring(mPos));
        if (end + 1 < mText.length() && mText.charAt(end + 1) == '\'')
          end += 2;
        else
          break;
      }
      String s = mText.substring(mPos, end + 1);
      mPos = end + 1;
      return new SqlExpComponent(s, 34);
    }
    // A leading dot starts a number only when a digit follows, so ".5" is a number and "./A" is a
    // column path.
    if (Character.isDigit(ch) || (ch == '.' && mPos + 1 < mText.length() && Character.isDigit(mText.charAt(mPos + 1))))
    {
      int start = mPos;
      while (mPos < mText.length() && (Character.isDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '.'))
        mPos++;
      return new SqlExpComponent(mText.substring(start, mPos), 23);
    }
    if (ch == '-')
    {
      mPos++;
      // Unary minus becomes 0 - x and binds to one primary: -2**2 is (0-2)**2.
      return call("-", new SqlExpComponent("0", 23), primary());
    }
    int start = mPos;
    // Slash, @, dot, colon and $ are name characters, so /A/B, @id, ns:E and $v are each one
    // operand.
    while (mPos < mText.length() && isNameChar(mText.charAt(mPos)))
      mPos++;
    if (start == mPos)
      throw new ParseException("Unexpected character at " + mPos + ": " + mText.substring(mPos));
    String name = mText.substring(start, mPos);
    String upper = name.toUpperCase();
    if ("IF".equals(upper) && THEN.matcher(mText).find(mPos))
    {
      // the IF statement: its conditions and values in pairs, the ELSE value last
      Vector args = new Vector();
      do
      {
        args.addElement(or());
        if (!word("THEN"))
          throw new ParseException("THEN expected at " + mPos + ": " + mText);
        args.addElement(or());
      }
      while (word("ELSIF"));
      if (word("ELSE"))
        args.addElement(or());
      // END and IF are two separate words, with any whitespace between them.
      if (!word("END") || !word("IF"))
        throw new ParseException("END IF expected at " + mPos + ": " + mText);
      return call("IF", args);
    }
    // Function names are upper-cased. An empty argument list is allowed.
    if (symbol("("))
    {
      Vector args = new Vector();
      if (!symbol(")"))
      {
        do
          args.addElement(or());
        while (symbol(","));
        expect(")");
      }
      return call(upper, args);
    }
    // Built-ins taking no arguments can be written without parentheses.
    if (XSLFunction._FUNCTIONS_WITHOUT_PARAMETERS.contains(upper) || "MESSAGE_LENGTH".equals(upper)
        || "RECORD_LENGTH".equals(upper))
      return call(upper, new Vector());
    // Definitions are looked up by the name as written (case-sensitive), and the same component
    // object is returned each time.
    if (mDefinitions.get(name) != null)
      return (SqlExpComponent) mDefinitions.get(name);
    return new SqlExpComponent(name, 2000);
  }

  private SqlExpComponent call(String name, SqlExpComponent a)
    throws ParseException
  {
    Vector v = new Vector();
    v.addElement(a);
    return call(name, v);
  }

  private SqlExpComponent call(String name, SqlExpComponent a, SqlExpComponent b)
    throws ParseException
  {
    Vector v = new Vector();
    v.addElement(a);
    v.addElement(b);
    return call(name, v);
  }

  /**
   * Builds one function into a new variable of the context and returns that variable.
   */
  private SqlExpComponent call(String name, Vector args) throws ParseException
  {
    XSLFunction f = XSLFunction.getFunction(name);
    if (f == null)
      throw new ParseException("Unknown function: " + name);
    f.setBigDecimalMode(mBigDecimalMode);
    // The counter is incremented first, so the first variable is numbered 1.
    String var = XSLFunction.makeTempName(mBase, ++mTemp);
    f.create(mDoc, mContext, args, var);
    return new SqlExpComponent(var, 6000);
  }

  private static boolean isNameChar(char ch)
  {
    return Character.isLetterOrDigit(ch) || ch == '_' || ch == '/' || ch == '@' || ch == '.' || ch == ':'
      || ch == '$';
  }

  private void skip()
  {
    while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
      mPos++;
  }

  private boolean peek(String s)
  {
    skip();
    // No word boundary is checked here, unlike word.
    return mText.startsWith(s, mPos);
  }

  private boolean symbol(String s)
  {
    if (!peek(s))
      return false;
    mPos += s.length();
    return true;
  }

  private void expect(String s) throws ParseException
  {
    if (!symbol(s))
      throw new ParseException("'" + s + "' expected at " + mPos + ": " + mText);
  }

  /**
   * Matches a whole keyword (case-insensitive).
   */
  private boolean word(String w)
  {
    skip();
    int end = mPos + w.length();
    if (end > mText.length() || !mText.regionMatches(true, mPos, w, 0, w.length()))
      return false;
    // The keyword must end the name: "ORDER" does not match OR, since 'D' is a name character.
    if (end < mText.length() && isNameChar(mText.charAt(end)))
      return false;
    mPos = end;
    return true;
  }
}
