package oracle.xdo.template.rtf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.Bidi;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xdo.common.util.ThreadContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The run-time functions of the generated stylesheets (the xdoxslt: namespace). Each public static
 * method is an extension function of the same name.
 * <p>
 * Functions taking a context handle ($_XDOCTX) keep their state (variables, sequence numbers) in
 * a table per handle value; the tables of a thread live in its ThreadContext under
 * XSLT_CONTEXT_HT (a Hashtable of handle to Hashtable), so a caller can put a table there before
 * the transformation and read it afterwards. Sequence values are kept under SEQUENCE_PREFIX +
 * name.
 * <p>
 * Dates travel as XSD date/dateTime text ("2005-12-25", "2005-12-25T10:30:00"); masks are the
 * SQL ones (YYYY, MM, DD, MON, HH24, MI, SS...).
 */
public class XSLTFunctions
{
  public static final String SEQUENCE_PREFIX = "_SEQUENCE_";
  private static final String SEQUENCE_ID = "_SEQUENCE_ID";

  // ------------------------------------------------------------------ context

  /**
   * The variable table of the context handle ctx (created when missing).
   */
  private static Hashtable getContext(Object ctx)
  {
    String key = ctx == null ? "#" : stringOf(ctx);
    Hashtable all = (Hashtable) ThreadContext.contextGet(ThreadContext.XSLT_CONTEXT_HT);
    if (all == null)
    {
      all = new Hashtable();
      ThreadContext.contextPut(ThreadContext.XSLT_CONTEXT_HT, all);
    }
    Hashtable vars = (Hashtable) all.get(key);
    if (vars == null)
    {
      vars = new Hashtable();
      all.put(key, vars);
    }
    return vars;
  }

  /**
   * Stores value (a node gives its text) under name; gives "" so that an xsl:value-of of the call
   * writes nothing.
   */
  public static String set_variable(Object ctx, String name, Object value)
  {
    if (value instanceof Node)
      value = ((Node) value).getTextContent();
    if (value == null)
      value = "";
    getContext(ctx).put(name, value);
    return "";
  }

  /**
   * The value stored under name, or "" when none is.
   */
  public static Object get_variable(Object ctx, String name)
  {
    Object v = getContext(ctx).get(name);
    return v == null ? "" : v instanceof StringBuilder ? v.toString() : v;
  }

  /**
   * Appends the text of value to the text variable name (kept as a StringBuilder, so that
   * appending stays linear); gives "".
   */
  public static String append_to(Object ctx, String name, Object value)
  {
    Hashtable vars = getContext(ctx);
    Object old = vars.get(name);
    if (!(old instanceof StringBuilder))
      vars.put(name, old = new StringBuilder(stringOf(old)));
    ((StringBuilder) old).append(stringOf(value));
    return "";
  }

  /**
   * The next value of the sequence name: one more than the last value given (or set by the
   * caller); the first value is the start value stored in variable SEQ_START_name, else 1. Past
   * the maximum in SEQ_MAX_name the sequence starts again at its start value. With the increment
   * basis LEVEL (SEQ_BASIS_name) the last value is given again until the template clears
   * SEQ_HOLD_name at the end of an instance of the sequence's level.
   */
  public static long sequence_number(Object ctx, String name)
  {
    Hashtable vars = getContext(ctx);
    Object last = vars.get(SEQUENCE_PREFIX + name);
    Object start = vars.get("SEQ_START_" + name);
    BigDecimal b = start == null ? null : toBigDecimal(start);
    Object max = vars.get("SEQ_MAX_" + name);
    long next;
    if (last != null && stringOf(last).trim().length() > 0)
    {
      next = toBigDecimal(last).longValue();
      if (stringOf(get_variable(ctx, "SEQ_HOLD_" + name)).length() > 0)
        return next;
      next++;
      if (max != null && toBigDecimal(max) != null && next > toBigDecimal(max).longValue())
        next = b == null ? 1 : b.longValue();
    }
    else
    {
      next = b == null ? 1 : b.longValue();
    }
    vars.put(SEQUENCE_PREFIX + name, String.valueOf(next));
    if ("LEVEL".equals(stringOf(get_variable(ctx, "SEQ_BASIS_" + name))))
      vars.put("SEQ_HOLD_" + name, "Y");
    return next;
  }

  /**
   * A number that counts the calls within the context (1, 2, 3...).
   */
  public static long sequence_ID(Object ctx)
  {
    Hashtable vars = getContext(ctx);
    Object last = vars.get(SEQUENCE_ID);
    long next = last == null ? 1 : ((Long) last).longValue() + 1;
    vars.put(SEQUENCE_ID, Long.valueOf(next));
    return next;
  }

  /**
   * A number identifying the value: equal values give equal numbers.
   */
  public static long sequence_ID_OF(Object value)
  {
    return stringOf(value).hashCode() & 0xffffffffL;
  }

  /**
   * The values with their white space collapsed, one node per node given (so that sum() and the
   * other node-list functions still take them, as numbers where they are numbers).
   */
  public static Node[] normalize_string(Object ctx, NodeList nodes)
  {
    Document doc = sBuilders.get().newDocument();
    Element root = doc.createElement("values");
    doc.appendChild(root);
    Node[] r = new Node[nodes.getLength()];
    for (int i = 0; i < r.length; i++)
    {
      r[i] = root.appendChild(doc.createElement("v"));
      r[i].setTextContent(normalize(nodes.item(i).getTextContent()));
    }
    return r;
  }

  /**
   * The value with its white space collapsed.
   */
  public static String normalize_string(Object ctx, String value)
  {
    return normalize(value);
  }

  private static String normalize(String s)
  {
    return s.trim().replaceAll("\\s+", " ");
  }

  private static final ThreadLocal<DocumentBuilder> sBuilders = ThreadLocal.withInitial(() -> {
    try
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
    catch (ParserConfigurationException e)
    {
      throw new IllegalStateException(e);
    }
  });

  /**
   * The grouping key of a for-each-group: the text of the value.
   */
  public static String grpby(Object value)
  {
    return stringOf(value);
  }

  /**
   * The text of the value (the first node of a node list).
   */
  public static String sOne(Object value)
  {
    return stringOf(value);
  }

  /**
   * The number of the value (the first node of a node list); NaN when it is no number.
   */
  public static Object nOne(Object value)
  {
    BigDecimal b = toBigDecimal(value);
    return b == null ? (Object) Double.valueOf(Double.NaN) : b;
  }

  /**
   * A place holder of n question marks, for a value that is missing.
   */
  public static String questionMark(double n)
  {
    return repeat("?", Double.isNaN(n) || n < 1 ? 1 : (int) n);
  }

  // ------------------------------------------------------------------ numbers

  public static boolean is_numeric(String s)
  {
    if (s == null)
      return false;
    s = s.trim();
    if (s.length() == 0)
      return false;
    try
    {
      new BigDecimal(s);
      return true;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }

  /**
   * The number the text of the value holds (group separators ',' are dropped); NaN when none.
   */
  public static Object to_number(Object value)
  {
    BigDecimal b = toBigDecimal(value);
    if (b == null && value != null)
      b = toBigDecimal(stringOf(value).replace(",", ""));
    return b == null ? (Object) Double.valueOf(Double.NaN) : b;
  }

  public static Object number(Object value)
  {
    return to_number(value);
  }

  public static BigDecimal add(Object a, Object b)
  {
    return num(a).add(num(b));
  }

  public static BigDecimal sub(Object a, Object b)
  {
    return num(a).subtract(num(b));
  }

  public static BigDecimal multiple(Object a, Object b)
  {
    return num(a).multiply(num(b));
  }

  /**
   * a divided by b, exact when the quotient ends, else to 20 decimal places; by zero, Infinity,
   * -Infinity or NaN as XPath's div gives.
   */
  public static Object div(Object a, Object b)
  {
    BigDecimal x = num(a), y = num(b);
    if (y.signum() == 0)
      return Double.valueOf(x.doubleValue() / 0.0);
    try
    {
      return x.divide(y);
    }
    catch (ArithmeticException e)
    {
      return x.divide(y, 20, RoundingMode.HALF_UP).stripTrailingZeros();
    }
  }

  public static double pow(double a, double b)
  {
    return Math.pow(a, b);
  }

  public static BigDecimal round(Object v)
  {
    return round(v, 0);
  }

  /**
   * v rounded half up to d decimal places (d may be negative).
   */
  public static BigDecimal round(Object v, double d)
  {
    BigDecimal r = num(v).setScale((int) d, RoundingMode.HALF_UP);
    return r.scale() < 0 ? r.setScale(0) : r;
  }

  public static BigDecimal integer_part(Object v)
  {
    return num(v).setScale(0, RoundingMode.DOWN);
  }

  /**
   * The digits after the decimal point, as a whole number (12.345 gives 345).
   */
  public static BigDecimal decimal_part(Object v)
  {
    BigDecimal b = num(v).abs();
    BigDecimal frac = b.subtract(b.setScale(0, RoundingMode.DOWN)).stripTrailingZeros();
    return frac.signum() == 0 ? BigDecimal.ZERO : new BigDecimal(frac.unscaledValue());
  }

  public static BigDecimal absolute(Object v)
  {
    return num(v).abs();
  }

  public static Object ifelse(boolean test, Object a, Object b)
  {
    return test ? a : b;
  }

  public static BigDecimal max(Object a, Object b)
  {
    return num(a).max(num(b));
  }

  public static BigDecimal min(Object a, Object b)
  {
    return num(a).min(num(b));
  }

  /**
   * The greatest number among the values of the nodes (those that are numbers); "" when none.
   */
  public static Object maximum(NodeList nodes)
  {
    return extreme(nodes, true);
  }

  public static Object minimum(NodeList nodes)
  {
    return extreme(nodes, false);
  }

  private static Object extreme(NodeList nodes, boolean max)
  {
    BigDecimal r = null;
    for (int i = 0; i < nodes.getLength(); i++)
    {
      BigDecimal b = toBigDecimal(nodes.item(i).getTextContent());
      if (b != null && (r == null || (max ? b.compareTo(r) > 0 : b.compareTo(r) < 0)))
        r = b;
    }
    return r == null ? "" : (Object) r;
  }

  /**
   * The latest date among the values of the nodes, as written there; "" when none.
   */
  public static String maximum_date(NodeList nodes)
  {
    String r = "";
    long best = Long.MIN_VALUE;
    for (int i = 0; i < nodes.getLength(); i++)
    {
      String s = nodes.item(i).getTextContent().trim();
      Calendar c = parseDate(s, null);
      if (c != null && c.getTimeInMillis() > best)
      {
        best = c.getTimeInMillis();
        r = s;
      }
    }
    return r;
  }

  /**
   * The number of nodes with a value: with positiveOnly, of those whose value is a number above
   * zero.
   */
  public static long count(NodeList nodes, boolean positiveOnly)
  {
    long n = 0;
    for (int i = 0; i < nodes.getLength(); i++)
    {
      String s = nodes.item(i).getTextContent().trim();
      if (positiveOnly)
      {
        BigDecimal b = toBigDecimal(s);
        if (b != null && b.signum() > 0)
          n++;
      }
      else if (s.length() > 0)
        n++;
    }
    return n;
  }

  /**
   * The distinct values of the nodes, in document order, as a sequence of strings.
   */
  public static String[] distinct_values(NodeList nodes)
  {
    Set<String> seen = new HashSet<String>();
    List<String> r = new ArrayList<String>();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      String s = nodes.item(i).getTextContent();
      if (seen.add(s))
        r.add(s);
    }
    return r.toArray(new String[r.size()]);
  }

  /**
   * The value formatted with a decimal pattern ("#,##0.00"), computed exactly.
   */
  public static String format_bigdecimal_number(String v, String format)
  {
    BigDecimal b = toBigDecimal(v);
    if (b == null)
      return "NaN";
    DecimalFormat df = new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US));
    df.setRoundingMode(RoundingMode.HALF_UP);
    return df.format(b);
  }

  /**
   * The value formatted with a decimal pattern, with the separators of the locale ("de-DE").
   */
  public static String xdo_format_number_l(String v, String format, String locale)
  {
    BigDecimal b = toBigDecimal(v);
    if (b == null)
      return "NaN";
    DecimalFormat df = new DecimalFormat(format, DecimalFormatSymbols.getInstance(toLocale(locale)));
    df.setRoundingMode(RoundingMode.HALF_UP);
    return df.format(b);
  }

  public static String xdo_format_number_l(String v, String format)
  {
    return format_bigdecimal_number(v, format);
  }

  /**
   * The value in a spreadsheet number format ("#,##0.00", "0%", "0.0;(0.0)", quoted text); the
   * second section is for negative values, the third for zero.
   */
  public static String ms_format_number(String v, String format)
  {
    return msFormatNumber(v, format, DecimalFormatSymbols.getInstance(Locale.US));
  }

  private static String msFormatNumber(String v, String format, DecimalFormatSymbols symbols)
  {
    BigDecimal b = toBigDecimal(v);
    if (b == null)
      return v;
    String[] sections = format.split(";", -1);
    String f = sections[0];
    boolean ownSign = false;
    if (b.signum() < 0 && sections.length > 1)
    {
      f = sections[1];
      ownSign = true;
    }
    else if (b.signum() == 0 && sections.length > 2)
      f = sections[2];
    if (f.length() == 0 || f.equalsIgnoreCase("General"))
      return b.stripTrailingZeros().toPlainString();
    // a section without digits is text only
    if (!f.replaceAll("\"[^\"]*\"|\\\\.", "").matches(".*[0#].*"))
      return f.replaceAll("\"([^\"]*)\"|\\\\(.)", "$1$2");
    // literal text: "text" and \c become quoted DecimalFormat text
    StringBuffer p = new StringBuffer();
    for (int i = 0; i < f.length(); i++)
    {
      char c = f.charAt(i);
      if (c == '"')
      {
        int e = f.indexOf('"', i + 1);
        e = e < 0 ? f.length() : e;
        if (e > i + 1)
          p.append('\'').append(f.substring(i + 1, e).replace("'", "''")).append('\'');
        i = e;
      }
      else if (c == '\\' && i + 1 < f.length())
        p.append('\'').append(f.charAt(++i)).append('\'');
      else if ("#0,.%E+-".indexOf(c) >= 0)
        p.append(c);
      else if (c == '\'')
        p.append("''");
      else
        p.append('\'').append(c).append('\'');
    }
    DecimalFormat df = new DecimalFormat(p.toString(), symbols);
    df.setRoundingMode(RoundingMode.HALF_UP);
    return df.format(ownSign ? b.abs() : b);
  }

  /**
   * The amount in words, as written on a check: toCheckNumber(locale, amount[, currency[,
   * case[, decimal style]]]). The currency gives the number of decimals (2 by default); case is
   * CASE_UPPER, CASE_LOWER or CASE_INIT_CAP (the default); the decimal style
   * DECIMAL_STYLE_WORD writes the cents in words, any other "and 50/100".
   */
  public static String toCheckNumber(String locale, String amount)
  {
    return toCheckNumber(locale, amount, "", "", "");
  }

  public static String toCheckNumber(String locale, String amount, String currency)
  {
    return toCheckNumber(locale, amount, currency, "", "");
  }

  public static String toCheckNumber(String locale, String amount, String currency, String letterCase)
  {
    return toCheckNumber(locale, amount, currency, letterCase, "");
  }

  public static String toCheckNumber(String locale, String amount, String currency, String letterCase,
                                     String decimalStyle)
  {
    BigDecimal b = toBigDecimal(amount);
    if (b == null)
      return "";
    int digits = 2;
    if (currency != null && currency.trim().length() == 3)
    {
      try
      {
        digits = Math.max(0, java.util.Currency.getInstance(currency.trim().toUpperCase()).getDefaultFractionDigits());
      }
      catch (IllegalArgumentException e)
      {
        // not a currency code: two decimals
      }
    }
    b = b.abs().setScale(digits, RoundingMode.HALF_UP);
    BigInteger whole = b.toBigInteger();
    String words = numberInWords(whole.longValue());
    if (digits > 0)
    {
      long cents = b.subtract(new BigDecimal(whole)).movePointRight(digits).longValue();
      if ("DECIMAL_STYLE_WORD".equalsIgnoreCase(decimalStyle))
        words += " and " + numberInWords(cents);
      else
        words += " and " + two((int) cents, digits) + "/1" + repeat("0", digits);
    }
    if ("CASE_UPPER".equalsIgnoreCase(letterCase))
      return words.toUpperCase();
    if ("CASE_LOWER".equalsIgnoreCase(letterCase))
      return words.toLowerCase();
    return init_cap(words);
  }

  private static final String[] SMALL = {
    "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven",
    "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" };
  private static final String[] TENS = {
    "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };
  private static final String[] SCALES = { "", " thousand", " million", " billion", " trillion" };

  private static String numberInWords(long n)
  {
    if (n == 0)
      return SMALL[0];
    String r = "";
    for (int scale = 0; n > 0 && scale < SCALES.length; scale++, n /= 1000)
    {
      int group = (int) (n % 1000);
      if (group == 0)
        continue;
      String g = group >= 100 ? SMALL[group / 100] + " hundred" : "";
      int rest = group % 100;
      if (rest > 0)
        g += (g.length() > 0 ? " " : "")
          + (rest < 20 ? SMALL[rest] : TENS[rest / 10] + (rest % 10 > 0 ? "-" + SMALL[rest % 10] : ""));
      r = g + SCALES[scale] + (r.length() > 0 ? " " + r : "");
    }
    return r;
  }

  /**
   * Each word with its first letter in upper case and the others in lower case.
   */
  public static String init_cap(String s)
  {
    StringBuffer sb = new StringBuffer(s.length());
    boolean start = true;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
      start = !Character.isLetterOrDigit(c);
    }
    return sb.toString();
  }

  /**
   * The number v (digits 0-9 and letters) written in base from, rewritten in base to.
   */
  public static String convert_base(Object v, String from, String to)
  {
    BigInteger n = new BigInteger(stringOf(v).trim(), (int) Double.parseDouble(from));
    return n.toString((int) Double.parseDouble(to)).toUpperCase();
  }

  // ------------------------------------------------------------------ strings

  /**
   * s padded on the left with pad to length n, or cut to its first n characters.
   */
  public static String lpad(String s, double n, String pad)
  {
    return pad(s, (int) n, pad, true);
  }

  public static String rpad(String s, double n, String pad)
  {
    return pad(s, (int) n, pad, false);
  }

  private static String pad(String s, int n, String pad, boolean left)
  {
    if (n <= 0)
      return "";
    if (s.length() >= n)
      return s.substring(0, n);
    if (pad == null || pad.length() == 0)
      pad = " ";
    StringBuffer fill = new StringBuffer(n);
    while (fill.length() < n - s.length())
      fill.append(pad);
    fill.setLength(n - s.length());
    return left ? fill + s : s + fill;
  }

  /**
   * As lpad, the length counted in bytes of the output character set (a character that does not
   * fit whole is left out).
   */
  public static String lpadb(String s, double n, String pad, String charset)
  {
    return padBytes(s, (int) n, pad, charset, true);
  }

  public static String rpadb(String s, double n, String pad, String charset)
  {
    return padBytes(s, (int) n, pad, charset, false);
  }

  private static String padBytes(String s, int n, String pad, String charset, boolean left)
  {
    Charset cs = charset == null || charset.length() == 0 ? Charset.forName("UTF-8") : Charset.forName(charset);
    StringBuffer v = new StringBuffer();
    int len = 0;
    for (int i = 0; i < s.length(); i++)
    {
      int l = String.valueOf(s.charAt(i)).getBytes(cs).length;
      if (len + l > n)
        break;
      v.append(s.charAt(i));
      len += l;
    }
    if (pad == null || pad.length() == 0)
      pad = " ";
    StringBuffer fill = new StringBuffer();
    for (int i = 0; len < n; i = (i + 1) % pad.length())
    {
      int l = String.valueOf(pad.charAt(i)).getBytes(cs).length;
      if (len + l > n)
        break;
      fill.append(pad.charAt(i));
      len += l;
    }
    return left ? fill.toString() + v : v.toString() + fill;
  }

  public static String space(double n)
  {
    return repeat(" ", (int) n);
  }

  /**
   * The character of the code (chr(13) is a carriage return).
   */
  public static String chr(String code)
  {
    return new String(Character.toChars((int) Double.parseDouble(code.trim())));
  }

  /**
   * The characters of the codes.
   */
  public static String chr(String code1, String code2)
  {
    return chr(code1) + chr(code2);
  }

  /**
   * s with every occurrence of search replaced (as text, no pattern).
   */
  public static String replace(String s, String search, String replacement)
  {
    if (search.length() == 0)
      return s;
    return s.replace(search, replacement);
  }

  /**
   * s without each of the comma-separated texts of what.
   */
  public static String removeAll(String what, String s)
  {
    for (String t : what.split(","))
      if (t.length() > 0)
        s = s.replace(t, "");
    return s;
  }

  /**
   * The position (1-based) of the occurrence-th match of sub in s, searching from start (from the
   * end backwards when start is negative); 0 when there is none.
   */
  public static long instr(String s, String sub, double start, double occurrence)
  {
    int st = (int) start, occ = Math.max(1, (int) occurrence);
    if (st == 0 || sub.length() == 0)
      return 0;
    int pos;
    if (st > 0)
    {
      pos = st - 2;
      for (int i = 0; i < occ; i++)
      {
        pos = s.indexOf(sub, pos + 1);
        if (pos < 0)
          return 0;
      }
    }
    else
    {
      pos = s.length() + st + 1;
      for (int i = 0; i < occ; i++)
      {
        pos = s.lastIndexOf(sub, pos - 1);
        if (pos < 0)
          return 0;
      }
    }
    return pos + 1;
  }

  /**
   * s in upper case for "UPPER", lower case for "LOWER", else unchanged.
   */
  public static String convert_case(String s, String mode)
  {
    if ("UPPER".equalsIgnoreCase(mode))
      return s.toUpperCase();
    if ("LOWER".equalsIgnoreCase(mode))
      return s.toLowerCase();
    return s;
  }

  /**
   * s in visual (display) order, for right-to-left text in a fixed-position file.
   */
  public static String bidi(String s)
  {
    Bidi b = new Bidi(s, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
    if (b.isLeftToRight())
      return s;
    int runs = b.getRunCount();
    byte[] levels = new byte[runs];
    String[] texts = new String[runs];
    for (int i = 0; i < runs; i++)
    {
      levels[i] = (byte) b.getRunLevel(i);
      String t = s.substring(b.getRunStart(i), b.getRunLimit(i));
      texts[i] = (levels[i] & 1) == 1 ? new StringBuffer(t).reverse().toString() : t;
    }
    Bidi.reorderVisually(levels, 0, texts, 0, runs);
    return String.join("", texts);
  }

  /**
   * Each character of s found in from becomes the character at the same place in to (dropped
   * when to is shorter).
   */
  public static String ora_translate(String s, String from, String to)
  {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      int p = from.indexOf(s.charAt(i));
      if (p < 0)
        sb.append(s.charAt(i));
      else if (p < to.length())
        sb.append(to.charAt(p));
    }
    return sb.toString();
  }

  /**
   * The records that fill the last block: fillChar records of recordLength characters (each
   * followed by the record break) until the count of records is a multiple of span.
   */
  public static String fill_block(String fillChar, double recordLength, double recordCounter,
                                  double span, String recordBreak)
  {
    int sp = (int) span, n = (int) recordCounter;
    if (sp <= 0 || n % sp == 0)
      return "";
    String rec = repeat(fillChar.length() == 0 ? " " : fillChar.substring(0, 1), (int) recordLength);
    StringBuffer sb = new StringBuffer();
    for (int i = n % sp; i < sp; i++)
      sb.append(rec).append(recordBreak);
    return sb.toString();
  }

  // ------------------------------------------------------------------ dates

  /**
   * The current date and time as an XSD dateTime.
   */
  public static String sysdate_as_xsdformat()
  {
    return toXSD(new GregorianCalendar());
  }

  /**
   * The current date and time in the mask.
   */
  public static String sysdate(String mask)
  {
    return formatDate(new GregorianCalendar(), mask);
  }

  /**
   * The date (XSD text, or text in the mask) written in the mask.
   */
  public static String ora_format_date(String date, String mask)
  {
    Calendar c = parseDate(date, mask);
    return c == null ? date : formatDate(c, mask);
  }

  /**
   * The date read in the mask inMask, written in the mask.
   */
  public static String ora_format_date(String date, String mask, String inMask)
  {
    Calendar c = parseDate(date, inMask);
    return c == null ? date : formatDate(c, mask);
  }

  /**
   * The date (text in the mask) written in the mask after moving it to the time zone tz.
   */
  public static String ora_format_date_tz(String date, String mask, String tz)
  {
    Calendar c = parseDate(date, mask);
    if (c == null)
      return date;
    Calendar t = new GregorianCalendar(TimeZone.getTimeZone(tz));
    t.setTimeInMillis(c.getTimeInMillis());
    return formatDate(t, mask);
  }

  /**
   * The date moved by days days forward ("+") or back ("-"), as XSD text.
   */
  public static String ora_format_date_offset(String date, double days, String sign)
  {
    Calendar c = parseDate(date, null);
    if (c == null)
      return date;
    c.add(Calendar.DAY_OF_MONTH, "-".equals(sign) ? -(int) days : (int) days);
    return date.length() <= 10 ? toXSDDate(c) : toXSD(c);
  }

  public static String increase_date(String date, double days)
  {
    return ora_format_date_offset(date, days, "+");
  }

  public static String decrease_date(String date, double days)
  {
    return ora_format_date_offset(date, days, "-");
  }

  public static String millis_to_date(double millis)
  {
    Calendar c = new GregorianCalendar();
    c.setTimeInMillis((long) millis);
    return toXSD(c);
  }

  public static double time_in_millis(String date)
  {
    Calendar c = parseDate(date, null);
    return c == null ? Double.NaN : c.getTimeInMillis();
  }

  /**
   * A date written in the mask, or a number written in a number mask (9 and 0 digits, ',' '.').
   */
  public static String to_char(String value, String mask)
  {
    if (is_numeric(value) && mask.matches("[09,.$GDS]*"))
    {
      String p = mask.replace('9', '#').replace('G', ',').replace('D', '.').replace("$", "");
      int dot = p.indexOf('.');
      if (dot >= 0)
        p = p.substring(0, dot + 1) + p.substring(dot + 1).replace('#', '0');
      if (p.indexOf('0') < 0 && p.indexOf('#') >= 0)
        p = p.substring(0, p.lastIndexOf('#')) + "0" + p.substring(p.lastIndexOf('#') + 1);
      return (mask.indexOf('$') >= 0 ? "$" : "") + format_bigdecimal_number(value, p);
    }
    return ora_format_date(value, mask);
  }

  private static final Pattern XSD_DATE = Pattern.compile(
    "(-?\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?)?(Z|[+-]\\d{2}:\\d{2})?");

  private static final String[] MONTHS = {
    "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER",
    "OCTOBER", "NOVEMBER", "DECEMBER" };
  private static final String[] DAYS = {
    "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" };
  private static final String[] TOKENS = {
    "YYYY", "RRRR", "HH24", "HH12", "MONTH", "MON", "YYY", "DDD", "DAY", "YY", "RR", "MM", "DD",
    "DY", "HH", "MI", "SS", "AM", "PM", "Y", "D" };

  /**
   * Reads a date given as XSD text or, failing that, as text in the mask; null when neither fits.
   */
  private static Calendar parseDate(String s, String mask)
  {
    if (s == null)
      return null;
    s = s.trim();
    Matcher m = XSD_DATE.matcher(s);
    if (m.matches())
    {
      Calendar c = new GregorianCalendar(m.group(8) == null ? TimeZone.getDefault()
        : TimeZone.getTimeZone("GMT" + ("Z".equals(m.group(8)) ? "" : m.group(8))));
      c.clear();
      c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
            m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
            m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
            m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
      return c;
    }
    if (mask == null || mask.length() == 0)
      return null;
    // a pattern of the mask, one group per field
    StringBuffer re = new StringBuffer();
    List<String> fields = new ArrayList<String>();
    for (String t : tokenize(mask))
    {
      String u = t.toUpperCase();
      if (!isToken(u))
        re.append(Pattern.quote(t.startsWith("\"") ? t.substring(1, t.length() - 1) : t));
      else
      {
        fields.add(u);
        if (u.equals("MONTH") || u.equals("MON") || u.equals("DAY") || u.equals("DY"))
          re.append("([A-Za-z]+)");
        else if (u.equals("AM") || u.equals("PM"))
          re.append("([AaPp][Mm])");
        else if (u.equals("YYYY") || u.equals("RRRR"))
          re.append("(\\d{4})");
        else
          re.append("(\\d{1,").append(u.equals("DDD") || u.equals("YYY") ? 3 : 2).append("})");
      }
    }
    m = Pattern.compile(re.toString()).matcher(s);
    if (!m.matches())
      return null;
    Calendar c = new GregorianCalendar();
    c.clear();
    c.set(1970, 0, 1, 0, 0, 0);
    boolean pm = false, am = false;
    for (int i = 0; i < fields.size(); i++)
    {
      String f = fields.get(i), v = m.group(i + 1);
      if (f.equals("YYYY") || f.equals("RRRR"))
        c.set(Calendar.YEAR, Integer.parseInt(v));
      else if (f.equals("YY") || f.equals("RR"))
      {
        int y = Integer.parseInt(v);
        c.set(Calendar.YEAR, y + (f.equals("RR") && y >= 50 ? 1900 : 2000));
      }
      else if (f.equals("MM"))
        c.set(Calendar.MONTH, Integer.parseInt(v) - 1);
      else if (f.equals("MON") || f.equals("MONTH"))
      {
        for (int k = 0; k < 12; k++)
          if (MONTHS[k].startsWith(v.toUpperCase()) && v.length() >= 3)
            c.set(Calendar.MONTH, k);
      }
      else if (f.equals("DD"))
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(v));
      else if (f.equals("DDD"))
        c.set(Calendar.DAY_OF_YEAR, Integer.parseInt(v));
      else if (f.startsWith("HH"))
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(v));
      else if (f.equals("MI"))
        c.set(Calendar.MINUTE, Integer.parseInt(v));
      else if (f.equals("SS"))
        c.set(Calendar.SECOND, Integer.parseInt(v));
      else if (f.equals("AM") || f.equals("PM"))
      {
        pm = v.toUpperCase().startsWith("P");
        am = !pm;
      }
    }
    if (am && c.get(Calendar.HOUR_OF_DAY) == 12)
      c.set(Calendar.HOUR_OF_DAY, 0);
    if (pm && c.get(Calendar.HOUR_OF_DAY) < 12)
      c.add(Calendar.HOUR_OF_DAY, 12);
    return c;
  }

  /**
   * The date written in the SQL mask; names follow the case of the mask ("Mon" gives "Dec").
   */
  private static String formatDate(Calendar c, String mask)
  {
    if (mask == null || mask.length() == 0)
      return toXSD(c);
    StringBuffer sb = new StringBuffer();
    for (String t : tokenize(mask))
    {
      String u = t.toUpperCase();
      if (!isToken(u))
      {
        sb.append(t.startsWith("\"") ? t.substring(1, t.length() - 1) : t);
        continue;
      }
      int year = c.get(Calendar.YEAR), hour = c.get(Calendar.HOUR_OF_DAY);
      switch (u)
      {
        case "YYYY": case "RRRR": sb.append(two(year, 4)); break;
        case "YYY": sb.append(two(year % 1000, 3)); break;
        case "YY": case "RR": sb.append(two(year % 100, 2)); break;
        case "Y": sb.append(year % 10); break;
        case "MM": sb.append(two(c.get(Calendar.MONTH) + 1, 2)); break;
        case "MONTH": sb.append(nameCase(MONTHS[c.get(Calendar.MONTH)], t)); break;
        case "MON": sb.append(nameCase(MONTHS[c.get(Calendar.MONTH)].substring(0, 3), t)); break;
        case "DDD": sb.append(two(c.get(Calendar.DAY_OF_YEAR), 3)); break;
        case "DD": sb.append(two(c.get(Calendar.DAY_OF_MONTH), 2)); break;
        case "D": sb.append(c.get(Calendar.DAY_OF_WEEK)); break;
        case "DAY": sb.append(nameCase(DAYS[c.get(Calendar.DAY_OF_WEEK) - 1], t)); break;
        case "DY": sb.append(nameCase(DAYS[c.get(Calendar.DAY_OF_WEEK) - 1].substring(0, 3), t)); break;
        case "HH24": sb.append(two(hour, 2)); break;
        case "HH": case "HH12": sb.append(two(hour % 12 == 0 ? 12 : hour % 12, 2)); break;
        case "MI": sb.append(two(c.get(Calendar.MINUTE), 2)); break;
        case "SS": sb.append(two(c.get(Calendar.SECOND), 2)); break;
        default: sb.append(hour < 12 ? "AM" : "PM"); break;
      }
    }
    return sb.toString();
  }

  /**
   * The mask split into fields, quoted literals and single other characters.
   */
  private static List<String> tokenize(String mask)
  {
    List<String> r = new ArrayList<String>();
    int i = 0;
    outer:
    while (i < mask.length())
    {
      if (mask.charAt(i) == '"')
      {
        int e = mask.indexOf('"', i + 1);
        e = e < 0 ? mask.length() - 1 : e;
        r.add(mask.substring(i, e + 1));
        i = e + 1;
        continue;
      }
      for (String t : TOKENS)
        if (mask.regionMatches(true, i, t, 0, t.length()))
        {
          r.add(mask.substring(i, i + t.length()));
          i += t.length();
          continue outer;
        }
      r.add(mask.substring(i, i + 1));
      i++;
    }
    return r;
  }

  private static boolean isToken(String u)
  {
    for (String t : TOKENS)
      if (t.equals(u))
        return true;
    return false;
  }

  private static String nameCase(String name, String token)
  {
    if (Character.isLowerCase(token.charAt(0)))
      return name.toLowerCase();
    if (token.length() > 1 && Character.isLowerCase(token.charAt(1)))
      return name.charAt(0) + name.substring(1).toLowerCase();
    return name;
  }

  private static String two(int v, int digits)
  {
    String s = String.valueOf(v);
    while (s.length() < digits)
      s = "0" + s;
    return s;
  }

  private static String toXSDDate(Calendar c)
  {
    return two(c.get(Calendar.YEAR), 4) + "-" + two(c.get(Calendar.MONTH) + 1, 2) + "-"
      + two(c.get(Calendar.DAY_OF_MONTH), 2);
  }

  private static String toXSD(Calendar c)
  {
    return toXSDDate(c) + "T" + two(c.get(Calendar.HOUR_OF_DAY), 2) + ":" + two(c.get(Calendar.MINUTE), 2)
      + ":" + two(c.get(Calendar.SECOND), 2);
  }

  // ------------------------------------------------------------------ layout formatting

  /**
   * The formatting settings of one run of a layout stylesheet (its $_XDOXSLTCTX): locale, time
   * zone and number separators.
   */
  public static final class FormatContext
  {
    final Locale   mLocale;
    final TimeZone mTimeZone;
    final DecimalFormatSymbols mSymbols;

    FormatContext(Locale locale, TimeZone tz, String separators)
    {
      mLocale = locale;
      mTimeZone = tz;
      mSymbols = DecimalFormatSymbols.getInstance(locale);
      // decimal separator then grouping separator, e.g. ",." for 1.234,5
      if (separators != null && separators.length() >= 2)
      {
        mSymbols.setDecimalSeparator(separators.charAt(0));
        mSymbols.setGroupingSeparator(separators.charAt(1));
      }
    }
  }

  /**
   * Starts the formatting of a layout stylesheet run from its _XDO parameters (locale as "en-US"
   * or "en_US", time zone id; empty values take the defaults of the machine). The calendar, date
   * format overrides and currency masks are taken as given by the masks of each call.
   */
  public static FormatContext set_xslt_locale(Object ctx, String locale, String timezone, String calendar,
                                              String dfOverride, String curMasks, String nfSeparators)
  {
    return new FormatContext(toLocale(locale.trim()),
                             timezone.trim().length() == 0 ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone.trim()),
                             nfSeparators.trim());
  }

  /**
   * The number in a spreadsheet number format, with the separators of the run's locale.
   */
  public static String ms_format_number(FormatContext fc, String v, String format)
  {
    return msFormatNumber(v, format, fc.mSymbols);
  }

  /**
   * The date (XSD text) in a spreadsheet date format ("MM/dd/yyyy", "dddd, MMMM d, yyyy",
   * "h:mm tt"), with the names of the run's locale, in its time zone when the date has a time.
   */
  public static String ms_format_date(FormatContext fc, String v, String format)
  {
    Calendar c = parseDate(v, null);
    if (c == null)
      return v;
    // quoted text of the mask becomes quoted text of the pattern
    String p = format.replace("'", "''").replace('"', '\'')
      .replace("dddd", "EEEE").replace("ddd", "EEE").replace("tt", "a").replace("fff", "SSS");
    java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(p, fc.mLocale);
    df.setTimeZone(v.trim().length() > 10 ? fc.mTimeZone : c.getTimeZone());
    return df.format(c.getTime());
  }

  /**
   * The number in an SQL number mask ("9G999D99", "999,990.00"; G and D are the separators of
   * the run's locale).
   */
  public static String xdo_format_number(FormatContext fc, String v, String mask)
  {
    if (!is_numeric(v))
      return v;
    String p = mask.replace('9', '#').replace("G", ",").replace("D", ".");
    int dot = p.indexOf('.');
    if (dot >= 0)
      p = p.substring(0, dot + 1) + p.substring(dot + 1).replace('#', '0');
    if (p.indexOf('0') < 0 && p.lastIndexOf('#') >= 0)
      p = p.substring(0, p.lastIndexOf('#')) + "0" + p.substring(p.lastIndexOf('#') + 1);
    DecimalFormat df = new DecimalFormat(p, mask.indexOf('G') >= 0 || mask.indexOf('D') >= 0
                                            ? fc.mSymbols : DecimalFormatSymbols.getInstance(Locale.US));
    df.setRoundingMode(RoundingMode.HALF_UP);
    return df.format(toBigDecimal(v));
  }

  /**
   * The date (XSD text) in an SQL date mask ("DD-MON-YYYY HH24:MI").
   */
  public static String xdo_format_date(FormatContext fc, String v, String mask)
  {
    Calendar c = parseDate(v, null);
    if (c == null)
      return v;
    if (v.trim().length() > 10)
    {
      Calendar t = new GregorianCalendar(fc.mTimeZone);
      t.setTimeInMillis(c.getTimeInMillis());
      c = t;
    }
    return formatDate(c, mask);
  }

  /**
   * Adds offset to the number in the context variable name (a running count); gives "".
   */
  public static String offset_variable(Object ctx, String name, String offset)
  {
    Hashtable vars = getContext(ctx);
    vars.put(name, num(vars.get(name)).add(num(offset)));
    return "";
  }

  // ------------------------------------------------------------------ values

  private static Locale toLocale(String locale)
  {
    return locale == null || locale.length() == 0 ? Locale.getDefault()
      : Locale.forLanguageTag(locale.replace('_', '-'));
  }

  /**
   * The text of a value: a node's text, the first node of a node list, a number without
   * trailing ".0".
   */
  private static String stringOf(Object v)
  {
    if (v == null)
      return "";
    if (v instanceof NodeList && !(v instanceof Node))
    {
      NodeList nl = (NodeList) v;
      return nl.getLength() == 0 ? "" : nl.item(0).getTextContent();
    }
    if (v instanceof Node)
      return ((Node) v).getTextContent();
    if (v instanceof Double || v instanceof Float)
    {
      double d = ((Number) v).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d))
        return d > 0 ? "Infinity" : d < 0 ? "-Infinity" : "NaN";
      return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
    if (v instanceof BigDecimal)
      return ((BigDecimal) v).toPlainString();
    return v.toString();
  }

  private static BigDecimal toBigDecimal(Object v)
  {
    if (v instanceof BigDecimal)
      return (BigDecimal) v;
    if (v instanceof Number)
    {
      double d = ((Number) v).doubleValue();
      return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
    }
    String s = stringOf(v).trim();
    if (s.startsWith("+"))
      s = s.substring(1);
    try
    {
      return s.length() == 0 ? null : new BigDecimal(s);
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  /**
   * The number of a value for arithmetic; a value that is no number counts as 0.
   */
  private static BigDecimal num(Object v)
  {
    BigDecimal b = toBigDecimal(v);
    return b == null ? BigDecimal.ZERO : b;
  }

  private static String repeat(String s, int n)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < n; i++)
      sb.append(s);
    return sb.toString();
  }
}
