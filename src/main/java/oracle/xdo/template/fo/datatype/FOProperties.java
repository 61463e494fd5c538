/*
 * Builds the property set of one formatting object. The constructor copies the non-null own values
 * under AttrKey keys, fills longhand sides from shorthands, then turns a relative font size into
 * points. get falls back through the parent chain for "inherit" and for unset properties named in
 * INHERITED, while getOwnProperty follows the parent only for "inherit". reParent swaps the parent
 * link after construction, and later lookups follow the new parent.
 */
package oracle.xdo.template.fo.datatype;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.xdo.template.fo.util.Convert;

/**
 * The properties of one formatting object: its own (specified) properties with the shorthands
 * (margin, padding, border...) expanded, and the properties inherited from the parent object.
 * Relative font sizes are turned into points against the parent's font size.
 */
public class FOProperties extends SimpleProperties
{
  /**
   * These are the property names for which get falls back to the parent when this object leaves
   * them unset; they are matched against the key's toString.
   */
  private static final Set<String> INHERITED = new HashSet<String>();
  static
  {
    String[] names = {
      "color", "font-family", "font-size", "font-style", "font-weight", "font-variant",
      "font-stretch", "text-align", "text-align-last", "text-indent", "line-height",
      "direction", "writing-mode", "white-space-collapse", "white-space-treatment",
      "linefeed-treatment", "white-space", "wrap-option", "letter-spacing", "word-spacing",
      "hyphenate", "language", "country", "visibility", "border-collapse", "empty-cells",
      "border-separation", "border-spacing", "orphans", "widows", "start-indent", "end-indent",
      "keep-together", "keep-together.within-page", "keep-together.within-column",
      "leader-pattern", "leader-length", "rule-thickness", "rule-style", "xdofo:line-spacing",
      "xdofo:nf-separator", "xdofo:digit-substitution", "xml:lang", "text-transform",
      "relative-align", "display-align", "xdofo:list-level", "xdofo:list-style",
      "reference-orientation", "text-decoration", "table-column"
    };
    for (int i = 0; i < names.length; i++)
      INHERITED.add(names[i]);
  }

  private static final String[] SIDES = { "top", "right", "bottom", "left" };

  private FOProperties mParent;

  public FOProperties(FOProperties parent, SimpleProperties own)
  {
    super(own == null ? 9 : own.size() + 9);
    mParent = parent;
    if (own == null)
      return;
    for (Enumeration e = own.keys(); e.hasMoreElements();)
    {
      Object key = e.nextElement();
      Object val = own.get(key);
      if (val == null || super.containsKey(key))
        continue;
      // Keys that are not already AttrKey are looked up by their text, so later lookups all go
      // through AttrKey keys.
      AttrKey k = key instanceof AttrKey ? (AttrKey) key : AttrKey.getAttrKey(key.toString());
      super.put(k, val);
    }
    // Expansion uses putIfAbsent, so a longhand given explicitly is never overwritten by a
    // shorthand.
    expandShorthands();
    resolveFontSize();
  }

  public void reParent(FOProperties parent)
  {
    mParent = parent;
  }

  public FOProperties getParent()
  {
    return mParent;
  }

  /** Whether a length is relative to the size of its container (a percentage). */
  public static boolean isRelativeNumber(String value)
  {
    return value != null && value.trim().endsWith("%");
  }

  public Object put(Object key, Object value)
  {
    return super.put(key, value);
  }

  /**
   * The own value; "inherit" and an unset inherited property take the parent's value.
   */
  public Object get(Object key)
  {
    Object val = super.get(key);
    if (mParent != null)
    {
      // "inherit" is resolved through the parent even for properties not in INHERITED; with no
      // parent the literal "inherit" is returned.
      if ("inherit".equals(val))
        return mParent.get(key);
      // Only AttrKey keys inherit this way; any other key type returns just the own value.
      if (val == null && key instanceof AttrKey && INHERITED.contains(key.toString()))
        return mParent.get(key);
    }
    return val;
  }

  /** The value specified on this object itself, never inherited. */
  public String getOwnProperty(AttrKey key)
  {
    Object val = super.get(key);
    // Only "inherit" reaches the parent here, and a value that is not a String yields null.
    if ("inherit".equals(val) && mParent != null)
      return mParent.getOwnProperty(key);
    return val instanceof String ? (String) val : null;
  }

  private void putIfAbsent(String name, String value)
  {
    AttrKey k = AttrKey.getAttrKey(name);
    if (super.get(k) == null)
      super.put(k, value);
  }

  private String own(String name)
  {
    Object v = super.get(AttrKey.getAttrKey(name));
    return v instanceof String ? ((String) v).trim() : null;
  }

  /** Splits a 1-4 value box shorthand into top, right, bottom, left. */
  private static String[] box(String value)
  {
    // Tokens split on whitespace and any past the fourth are ignored. E.g. "1pt 2pt" gives top
    // 1pt, right 2pt, bottom 1pt, left 2pt; with three values left copies right.
    StringTokenizer st = new StringTokenizer(value);
    String[] v = new String[st.countTokens()];
    for (int i = 0; i < v.length; i++)
      v[i] = st.nextToken();
    if (v.length == 0)
      return null;
    String top = v[0];
    String right = v.length > 1 ? v[1] : top;
    String bottom = v.length > 2 ? v[2] : top;
    String left = v.length > 3 ? v[3] : right;
    return new String[] { top, right, bottom, left };
  }

  private void expandBorder(String prefix, String value)
  {
    StringTokenizer st = new StringTokenizer(value);
    while (st.hasMoreTokens())
    {
      String t = st.nextToken();
      String what;
      // Each token is classed by form: a style keyword, then a width keyword or a token starting
      // with a digit or ".", otherwise a colour. E.g. "1pt solid red" sets -width 1pt, -style
      // solid and -color red.
      if (t.matches("none|hidden|dotted|dashed|solid|double|groove|ridge|inset|outset"))
        what = "style";
      else if (t.matches("thin|medium|thick") || Character.isDigit(t.charAt(0)) || t.startsWith("."))
        what = "width";
      else
        what = "color";
      putIfAbsent(prefix + "-" + what, t);
    }
  }

  private void expandShorthands()
  {
    // Because putIfAbsent keeps the first value, this order sets precedence: per-side border
    // shorthands win over border-width/-style/-color, which win over plain border.
    for (int i = 0; i < SIDES.length; i++)
    {
      String b = own("border-" + SIDES[i]);
      if (b != null)
        expandBorder("border-" + SIDES[i], b);
    }
    String[] rel = { "before", "after", "start", "end" };
    for (int i = 0; i < rel.length; i++)
    {
      String b = own("border-" + rel[i]);
      if (b != null)
        expandBorder("border-" + rel[i], b);
    }
    String[] kinds = { "width", "style", "color" };
    for (int k = 0; k < kinds.length; k++)
    {
      String v = own("border-" + kinds[k]);
      String[] sides = v == null ? null : box(v);
      if (sides != null)
        for (int i = 0; i < 4; i++)
          putIfAbsent("border-" + SIDES[i] + "-" + kinds[k], sides[i]);
    }
    String border = own("border");
    if (border != null)
      for (int i = 0; i < 4; i++)
        expandBorder("border-" + SIDES[i], border);
    String[] boxes = { "margin", "padding" };
    for (int k = 0; k < boxes.length; k++)
    {
      String v = own(boxes[k]);
      String[] sides = v == null ? null : box(v);
      if (sides != null)
        for (int i = 0; i < 4; i++)
          putIfAbsent(boxes[k] + "-" + SIDES[i], sides[i]);
    }
    // Only a single-token space value is copied to .optimum; a value containing a space is left
    // alone.
    String sb = own("space-before");
    if (sb != null && sb.indexOf(' ') < 0)
      putIfAbsent("space-before.optimum", sb);
    String sa = own("space-after");
    if (sa != null && sa.indexOf(' ') < 0)
      putIfAbsent("space-after.optimum", sa);
  }

  /** Turns a relative font-size (%, em, larger, smaller) into points. */
  private void resolveFontSize()
  {
    String fs = own("font-size");
    if (fs == null)
      return;
    // With no parent, or no font size on it, the base is 12pt. convertLength gives millipoints,
    // hence the division by 1000.
    float parentSize = 12f;
    if (mParent != null)
    {
      String p = mParent.getProperty(AttrKey.FO_FONT_SIZE);
      if (p != null)
        parentSize = Convert.convertLength(p) / 1000f;
    }
    float size;
    // E.g. with a 10pt parent, "2em" gives 20pt, "larger" 12pt and "smaller" about 8.33pt. An
    // absolute size returns here unchanged.
    if (fs.endsWith("%"))
      size = parentSize * Convert.convertLength(fs, 1000) / 1000f;
    else if (fs.endsWith("em"))
      size = parentSize * Float.parseFloat(fs.substring(0, fs.length() - 2).trim());
    else if (fs.equals("larger"))
      size = parentSize * 1.2f;
    else if (fs.equals("smaller"))
      size = parentSize / 1.2f;
    else
      return;
    // The resolved size is stored in points, so children resolving their own relative sizes
    // against this one read an absolute value.
    super.put(AttrKey.FO_FONT_SIZE, size + "pt");
  }
}
