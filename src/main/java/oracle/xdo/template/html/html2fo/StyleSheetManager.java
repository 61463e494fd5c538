/*
 * Turns CSS text, from a stream or a string, into per-selector property maps for the HTML-to-FO
 * conversion. Both readers run the same character state machine: it drops comments and "!..."
 * flags, splits selector lists at commas, and skips rules inside an @media block unless the media
 * text contains "print" or "all". Each finished rule goes through parseStyle without expansion and
 * then through updateStyle, which expands shorthand properties with expandShorthandProperties and
 * merges the result into mStyles. A descendant selector such as "div p" is kept as a map for "p"
 * nested inside the map stored under "div". A static map of default element styles is built once
 * at class load and copied into every instance, so later rules override those defaults key by key.
 */
package oracle.xdo.template.html.html2fo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.template.html.parser.HTMLUtil;

/**
 * Class to read stylesheets (including inline 'style' per-element attributes) and provide the 
 * style information to the HTML2FO engine.
 *
 */
public class StyleSheetManager
{
  /**
   * Strict mode levels accepted by setStrictMode; a new instance starts with this one, and this
   * class does nothing with the level beyond storing it.
   */
  public static final int STRICT_MODE_OFF     = 0;
  
  public static final int STRICT_MODE_WARNING = 1;
  
  public static final int STRICT_MODE_ON      = 2;
  
  /**
   * Selector name to property map for the built-in element defaults, filled once by
   * setDefaultStyles from the static initializer and shared by all instances.
   */
  private static Hashtable mDefaultStyles;
  /**
   * Selector name (the first word of the selector, lowercased as the parsers store it) to property
   * map for this instance; the later words of a descendant selector are nested maps inside it.
   * Starts as a copy of the defaults.
   */
  private Hashtable mStyles;
  /**
   * Strict mode level; it is only read back through getStrictMode.
   */
  private int       mStrictMode;

  /**
   * Runs once when the class loads, so the defaults exist before the first constructor copies
   * them.
   */
  static
  {
    // set up the default styles
    setDefaultStyles();
  }

  /**
   * Constructor
   */
  public StyleSheetManager()
  {
    mStyles = new Hashtable();
    mStrictMode = STRICT_MODE_OFF;
    // Copies the default entries but not the maps they point to; updateStyle copies a selector's
    // root map before changing it, so it leaves the root maps held by mDefaultStyles as they were.
    mStyles.putAll(mDefaultStyles);
  }

  /**
   * Parse a stylesheet from an InputStream.
   * 
   * @param is The InputStream
   */
  public void readStyleSheet(InputStream is)
  {
    // Any exception, such as a read failure, ends parsing silently; rules closed before that point
    // stay applied, and text after the last '}' is never parsed.
    try
    {
      // convert input stream to reader
      Reader reader = new BufferedReader(new InputStreamReader(is,"utf-8"));
      
      // buf collects the selector text before a '{' and then the declaration text before a '}';
      // names holds the current rule's selectors, and media holds the current @media text or null
      // outside one.
      StringBuffer buf = new StringBuffer();
      int i;
      char c, ic;
      String[]   names = null;
      boolean    comment = false;
      String     media = null;
      char nc;

      // One character per pass; mark(1) and reset give single-character lookahead, which
      // BufferedReader supports.
      while ((i = reader.read()) != -1)
      {
        c = (char)i;
        switch(c)
        {
        case '/':
          // check next character is a comment start
          reader.mark(1);
          // Inside a comment, the character after '/' is consumed and dropped; outside one, a
          // character other than '*' is pushed back so the main loop reads it next.
          nc = (char)reader.read();
          if (!comment)
          {
            if (nc == '*')
            {
              comment = true;
            }
            else
            {
              buf.append(c);
              reader.reset();
            }
          }
          break;
        case '*':
          if (comment)
          {
            // Inside a comment, a '*' followed by '/' ends the comment. Any other following
            // character is left to be read again.
            reader.mark(1);
            nc = (char)reader.read();
            // check next character is a comment end
            if (nc == '/')
            {
              comment = false;
            }          
            else
            {
              reader.reset();
            }
          }
          else
          {
            buf.append(c);
          }
          break;
        case '{':
          if (comment)
          {
            break;
          }
          // style selector(s) complete
          String val = buf.toString().trim();
          // check for @media
          if (val.startsWith("@media" ))
          {
            // substring(6) drops the "@media" prefix, so "@media print, screen" leaves "print,
            // screen"; the braces that follow belong to the block, not to a rule.
            media = val.substring(6).trim();
          }
          else
          {
            // Selector lists are split at commas; each part is trimmed and lowercased later, at
            // the '}'.
            names = val.split(",");
          }
          buf = new StringBuffer();
          break;
        case '}':
          if (comment)
          {
            break;
          }
          // names is non-null only between a rule's '{' and its '}'. With no open rule, a '}' must
          // close an @media block, so media is cleared.
          if (names != null)
          {
            // Rules outside @media always apply; inside one they apply only when the media text
            // contains "print" or "all" anywhere. For "@media screen { p { color: red } }" the p
            // rule is skipped, the first '}' clears names and the second clears media.
            if (media == null || media.indexOf("print") >= 0 || media.indexOf("all") >= 0)
            {
              // style complete
              Hashtable styles = parseStyle(buf.toString(),false);
    
              for (int j=0; j<names.length; j++)
              {
                // Each selector of a comma list gets the same declarations, so "h1, h2" updates
                // both "h1" and "h2".
                updateStyle(names[j].toLowerCase().trim(),styles);
              }
            }
            names = null;
          }
          else
          {
            media = null;
          }
          // Resetting here also drops any stray text between rules.
          buf = new StringBuffer();
          break;
        // Characters from '!' up to the next ';' or '}' are discarded. A ';' is kept so the
        // declaration still ends properly, and a '}' is left to close the rule.
        case '!':
          if (comment)
          {
            break;
          }
          // skip a "!..." flag up to the end of the declaration
          reader.mark(1);
          // A flag that runs to the end of the stream also ends the outer loop, since the next
          // read again returns -1.
          while ((i = reader.read()) != -1)
          {
            ic = (char)i;
            if (ic == ';')
            {
              buf.append(ic);
              break;
            } 
            if (ic == '}')
            {
              reader.reset();
              break;
            }
            // Marking before each read lets reset step back over exactly the last character read,
            // so a '}' that ends the flag is read again by the main loop.
            reader.mark(1);
          }
          break;
        default:
          // Text inside a comment is dropped; everything else, including whitespace, ':' and ';',
          // is collected for later parsing.
          if (!comment)
          {
            buf.append(c);
          }
          break;
        }
      }
    }
    catch (Exception e) { }
  }
  
  /**
   * Parse a stylesheet string. 
   * 
   * @param text The css text
   */
  public void addStyle(String text)
  {
    // Works like readStyleSheet, but on an in-memory string, using index lookahead instead of mark
    // and reset.
    text = text.trim();
    // strip an enclosing HTML comment
    if (text.startsWith("<!--") && text.endsWith("-->"))
    {
      // 4 and 3 are the lengths of "<!--" and "-->"; the strip happens only when both markers are
      // present.
      text = text.substring(4,text.length() - 3).trim();
    }
    
    StringBuffer buf = new StringBuffer();
    char c, nc;
    String[]   names = null;
    boolean    comment = false;
    String     media = null;

    for (int i=0; i<text.length(); i++)
    {
      c = text.charAt(i);
      switch(c)
      {
      case '/':
        // Inside a comment a '/' is simply ignored, with no lookahead.
        if (!comment)
        {
          // check next character is a comment start
          nc = text.charAt(i + 1);
          if (nc == '*')
          {
            comment = true;
            i++;
          }
          else
          {
            buf.append(c);
          }
        }
        break;
      case '*':
        if (comment)
        {
          // check next character is a comment end
          if (text.charAt(i + 1) == '/')
          {
            i++;
            comment = false;
          }          
        }
        else
        {
          buf.append(c);
        }
        break;
      case '{':
        if (comment)
        {
          break;
        }
        // style selector(s) complete
        String val = buf.toString().trim();
        // check for @media
        if (val.startsWith("@media" ))
        {
          // As in readStyleSheet, the media text is kept without the "@media" prefix, and the
          // block's own braces do not form a rule.
          media = val.substring(6).trim();
        }
        else
        {
          names = val.split(",");
        }
        buf = new StringBuffer();
        break;
      case '}':
        if (comment)
        {
          break;
        }
        // Same rule as in readStyleSheet: a '}' with no open rule closes an @media block.
        if (names != null)
        {
          if (media == null || media.indexOf("print") >= 0 || media.indexOf("all") >= 0)
          {
            // style complete
            Hashtable styles = parseStyle(buf.toString(),false);
  
            for (int j=0; j<names.length; j++)
            {
              updateStyle(names[j].toLowerCase().trim(),styles);
            }
          }
          names = null;
        }
        else
        {
          media = null;
        }
        buf = new StringBuffer();
        break;
      case '!':
        if (comment)
        {
          break;
        }
        // skip a "!..." flag up to the end of the declaration
        do
        {
          // Characters are skipped up to the ';' or '}' that ends the flagged declaration, and
          // then a ';' is appended. A '}' is left to close the rule.
          i++;
        } while (i < text.length() && text.charAt(i) != ';' && text.charAt(i) != '}');
        // If the scan stopped on '}', stepping back one makes the loop's increment land on that
        // '}' again, so it closes the rule.
        if (i < text.length() && text.charAt(i) == '}')
        {
          i--;
        }
        // A ';' is appended even when the flag ended at '}' or at the end of the text, so "color:
        // red !important}" gives "color: red ;" before the rule closes.
        buf.append(';');
        break;
      default:
        if (!comment)
        {
          buf.append(c);
        }
        break;
      }
    }
  }

  /** 
   * Update a style in the StyleSheetManager.
   * 
   * @param name The style name
   * @param styles The style attributes
   */
  public void updateStyle(String name, Hashtable styles)
  {
    // The selector is split at single whitespace characters: the first word picks the root map in
    // mStyles and each later word one level of nesting, so "div p" updates the map stored under
    // "p" inside the root for "div".
    String[] names = name.split("\\s");

    Hashtable origVals = getStyle(names[0]);
    // Only the root map is copied, and the stored root is replaced at the end, so a map returned
    // earlier by getStyle keeps its old top-level entries. Nested maps found on the way down are
    // shared with the old root and are updated in place.
    Hashtable updatedVals = new Hashtable(origVals);
    Hashtable updatedRoot = updatedVals;

    Hashtable parent;
    
    for (int i=1; i<names.length; i++)
    {
      parent = updatedVals;
      // A missing level is created empty and linked into its parent, so the full path exists after
      // the loop.
      updatedVals = (Hashtable)parent.get(names[i]);
      if (updatedVals == null)
      {
        updatedVals = new Hashtable();
        parent.put(names[i],updatedVals);
      }
    }
    Iterator iter = styles.keySet().iterator();
    String key;
    
    while (iter.hasNext())
    {
      key = (String)iter.next();
      Object value = styles.get(key);
      // String values are expanded from shorthand into longhand keys; any other value, such as a
      // nested map, is stored as given. Keys are taken in Hashtable order, not in declaration
      // order, and a later key overwrites an earlier one with the same name.
      if (value instanceof String)
      {
        Hashtable expanded = expandShorthandProperties(key,(String)value);
        updatedVals.putAll(expanded);
      }
      else
      {
        updatedVals.put(key,value);
      }
    }
    // Storing the copied root under the first word makes the update visible; it also creates the
    // entry for a selector seen for the first time.
    mStyles.put(names[0],updatedRoot);
  }
  
  /** 
   * Update a style in the StyleSheetManager.
   * @param name The style name
   * @param key The style attribute
   * @param value The style attribute value
   */
  public void updateStyle(String name, String key, String value)
  {
    // Single-property form of updateStyle: the same selector splitting, root copy and nesting,
    // then one expanded property merged in.
    String[] names = name.split("\\s");

    Hashtable origVals = getStyle(names[0]);
    Hashtable updatedVals = new Hashtable(origVals);
    Hashtable updatedRoot = updatedVals;

    Hashtable parent;
    
    for (int i=1; i<names.length; i++)
    {
      parent = updatedVals;
      updatedVals = (Hashtable)parent.get(names[i]);
      if (updatedVals == null)
      {
        updatedVals = new Hashtable();
        parent.put(names[i],updatedVals);
      }
    }
    // An "inherit" value expands to nothing, so the selector is still stored but gains no key.
    Hashtable expanded = expandShorthandProperties(key,value);
    updatedVals.putAll(expanded);
    mStyles.put(names[0],updatedRoot);
  }

  /**
   * Obtain the style attributes from the StyleSheetManager.
   * 
   * @param name  Style name
   * @return The attributes in a Hashtable
   */
  public Hashtable getStyle(String name)
  {
    // Returns the stored map itself, not a copy, so changes made by a caller show up in this
    // manager; an unknown name gets a fresh empty map that is not stored.
    if (mStyles.containsKey(name))
    {
      return (Hashtable)mStyles.get(name);
    }
    else
    {
      return new Hashtable();
    }
  }
  
  /**
   * Obtain the style attributes for a given style attribute value.
   * 
   * @param val The attribute value
   * @return Hashtable containing the attributes
   */
  public static Hashtable parseStyle(String val)
  {
    // this never called internally
    return parseStyle(val, true);
  }
  
  /**
   * Parses "key: value; key: value" text in three states: 0 reads a key, 1 reads a value, and 2 is
   * inside a quoted string within a value. Keys are lowercased. A declaration is kept only with a
   * non-empty key not starting with '-', a non-empty value and no error, so "-moz-x: 1" and
   * "color:" are dropped. A repeated key keeps its last value, and with expand set each kept
   * declaration goes through expandShorthandProperties.
   */
  private static Hashtable parseStyle(String val, boolean expand)
  {
    Hashtable attrs = new Hashtable();
    // Entities are decoded first, so quotes written as "&quot;" in an attribute take part in the
    // quote handling below.
    String unescapedVal = unescape(val);
    int state = 0;
    StringBuffer buf = new StringBuffer();
    String key = null, value = null;
    // bracket holds the quote character that opened the current string, so a '"' inside single
    // quotes does not close it.
    char bracket = 0;
    // error marks the declaration being read as invalid; it is cleared at the ':' that ends a key,
    // at the ';' that ends a value, and when a quoted string closes.
    boolean error = false;
    for (int i=0; i<unescapedVal.length(); i++)
    {
      char ch = unescapedVal.charAt(i);
      if (state == 0)
      {
        switch(ch)
        {
        case ':':
          // key is complete
          if (!error)
          {
            // A quote anywhere in the key text leaves key unset, so the declaration is dropped
            // when its value ends.
            key = buf.toString().trim().toLowerCase();
          }
          state = 1;
          buf = new StringBuffer();
          error = false;
          break;
        case '"':
        case '\'':
          error = true;
          break;
        case ';':
          // key/value not found
          buf = new StringBuffer();
          value = null;
          key = null;
          break;
        default:
          // Space characters inside a key are removed, so "font size" reads as "fontsize";
          // Character.isSpaceChar does not match tabs or line feeds, which the trim at the ':'
          // removes only at the ends.
          if (!Character.isSpaceChar(ch))
          {
            buf.append(ch);
          }
          break;
        }
      }
      else if (state == 1)
      {
        switch(ch)
        {
        case ';':
          // attribute is complete
          value = buf.toString().trim();
          if (!error && key != null && key.length() > 0 && !key.startsWith("-") &&
              value != null && value.length() > 0)
          {
            if (expand)
            {
              Hashtable expanded = expandShorthandProperties(key,value);
              Iterator iter = expanded.keySet().iterator();
              while (iter.hasNext())
              {
                String expkey = (String)iter.next();
                Object expval = expanded.get(expkey);
                attrs.put(expkey,expval);
              }
            }
            else
            {
              attrs.put(key,value);
            }
          } 
          buf = new StringBuffer();
          value = null;
          key = null;
          error = false;
          state = 0;
          break;
        case '"':
        case '\'':
          // An opening quote switches to state 2 and sets error, so a string that never closes
          // voids the declaration; when error is already set, the quote is kept as plain text and
          // no string is tracked.
          buf.append(ch);
          if (!error)
          {
            state = 2;
            bracket = ch;
            error = true;
          }
          break;
        // A second ':' in a value outside quotes and outside an open '(' (as in
        // "url(http://...)") invalidates the declaration.
        case ':':
          // With no parentheses both lastIndexOf calls return -1, so -1 <= -1 holds and the value
          // is marked invalid; for the text "url(http" the indexes are 3 and -1, so the ':' is
          // accepted.
          if (buf.lastIndexOf("(") <= buf.lastIndexOf(")"))
          {
            error = true;
          }
          buf.append(ch);
          break;
        default:
          buf.append(ch);
          break;
        }
      }
      else if (state == 2)
      {
        // Only the same quote character ends the string; ';' and ':' inside it are plain text, so
        // "font-family: 'a;b'" keeps "'a;b'" as one value.
        if (ch == bracket)
        {
          buf.append(ch);
          state = 1;
          error = false;
          bracket = 0;
        }
        else
        {
          buf.append(ch);
        }
      }
    }
    // The last declaration may lack a closing ';', so whatever is left is checked by the same
    // rules; an unclosed quote leaves error set and drops it, and text still in state 0 never has
    // a key.
    value = buf.toString().trim();
    if (!error && key != null && key.length() > 0 && !key.startsWith("-") &&
        value != null && value.length() > 0)
    {
      if (expand)
      {
        Hashtable expanded = expandShorthandProperties(key,value);
        Iterator iter = expanded.keySet().iterator();
        while (iter.hasNext())
        {
          String expkey = (String)iter.next();
          Object expval = expanded.get(expkey);
          attrs.put(expkey,expval);
        }
      }
      else
      {
        attrs.put(key,value);
      }
    }    
    
    return attrs;
  }

  /**
   * True if any character is a Unicode space, line or paragraph separator as Character.isSpaceChar
   * defines them; tabs and line feeds do not count.
   */
  private static boolean hasSpaceChar(String str)
  {
    for (int i=0; i<str.length(); i++)
    {
      if (Character.isSpaceChar(str.charAt(i)))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Expand the shorthand properties.
   * 
   * @param name The name of the property
   * @param value The value of the property
   * @return Hashtable of the result
   */
  public static Hashtable expandShorthandProperties(String name, String value)
  {
    // we can assume that any output attributes (keys), are lowercase already
    Hashtable attrs = new Hashtable();
    // An "inherit" value returns an empty map for any property, so nothing is added; the default
    // "inherit" for td's vertical-align therefore stores no key. The comparisons below are
    // case-sensitive, so "BACKGROUND" passes through unchanged.
    if (!"inherit".equals(value))
    {
      if ("background".equals(name))
      {
        // we should accept other things here
        String[]  values = splitValues(value);
        // parse the current value
        for (int i=0; i<values.length; i++)
        {
          // Each token is tested in turn as a color, an image, a repeat value and an attachment; a
          // later token of the same kind overwrites an earlier one, and tokens none of these
          // accept are tried as a position.
          if (isColor(values[i])) 
          {
            attrs.put("background-color",values[i]);
          }
          else if (isImage(values[i]))
          {
            attrs.put("background-image",values[i]);
          }
          else if (isRepeat(values[i]))
          {
            attrs.put("background-repeat",values[i]);
          }
          else if ("scroll".equals(values[i]) || "fixed".equals(values[i]))
          {
            attrs.put("background-attachment",values[i]);
          }
          else
          {
            // could we check for <background-position>, ie +-?, or: top, center, bottom, left, right, #%
            String val1, val2;
            val1 = values[i]; 
            val2 = null;
            // get the next bits
            if (i + 1 < values.length)
            {
              val2 = values[i + 1];
            }

            // we've got a length, percentage, or a top, bottom, center, left, or right
            String posvals = null;
            // A position starts with a percentage, length, number or left/center/right. A
            // following percentage, length or top/center/bottom is taken as its vertical part and
            // skipped by i++, so "left" then "top" gives "left top", which the background-position
            // branch turns into 0% and 0%. A first token of "top" or "bottom" matches neither test
            // and is ignored.
            if (isPercentage(val1) || HTML2FOUtil.isLength(val1) || HTML2FOUtil.isNumber(val1) ||
                "left".equals(val1) || "center".equals(val1) || "right".equals(val1))
            {
              posvals = val1;
              if (val2 != null && 
                  (isPercentage(val2) || HTML2FOUtil.isLength(val2) ||
                   "top".equals(val2) || "center".equals(val2) || "bottom".equals(val2)))
              {
                posvals = posvals + " " + val2;
                i++;
              }
              Hashtable expanded = expandShorthandProperties("background-position", posvals);
              attrs.putAll(expanded);
            }

          }
        }
      }
      else if ("background-position".equals(name))
      {
        // keywords map to horizontal and vertical percentages, other values are used as given
        String[] values = splitValues(value);
        if (values.length > 0)
        {
          // A first keyword picks a row of this table and the second its column, giving horizontal
          // and then vertical percentages: "top right" gives 100% and 0%, and a lone "top" gives
          // 50% and 0%. A keyword pair not listed, such as "top bottom", or a keyword followed by
          // a length adds no entries.
          if ("top".equals(values[0]))
          {
            if (values.length > 1)
            {
              if ("left".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "0%");
                attrs.put("background-position-vertical", "0%");
              }
              else if ("center".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "50%");
                attrs.put("background-position-vertical", "0%");
              }
              else if ("right".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "100%");
                attrs.put("background-position-vertical", "0%");
              }
            }
            else
            {
              attrs.put("background-position-horizontal", "50%");
              attrs.put("background-position-vertical", "0%");
            }
          }
          else if ("left".equals(values[0]))
          {
            if (values.length > 1)
            {
              if ("top".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "0%");
                attrs.put("background-position-vertical", "0%");
              }
              else if ("center".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "0%");
                attrs.put("background-position-vertical", "50%");
              }
              else if ("bottom".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "0%");
                attrs.put("background-position-vertical", "100%");
              }
            }
            else
            {
              attrs.put("background-position-horizontal", "0%");
              attrs.put("background-position-vertical", "50%");
            }
          }
          else if ("center".equals(values[0]))
          {
            if (values.length > 1)
            {
              if ("top".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "50%");
                attrs.put("background-position-vertical", "0%");
              }
              else if ("left".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "0%");
                attrs.put("background-position-vertical", "50%");
              }
              else if ("center".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "50%");
                attrs.put("background-position-vertical", "50%");
              }
              else if ("right".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "100%");
                attrs.put("background-position-vertical", "50%");
              }
              else if ("bottom".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "50%");
                attrs.put("background-position-vertical", "100%");
              }
            }
            else
            {
              attrs.put("background-position-horizontal", "50%");
              attrs.put("background-position-vertical", "50%");
            }
          }
          else if ("right".equals(values[0]))
          {
            if (values.length > 1)
            {
              if ("top".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "100%");
                attrs.put("background-position-vertical", "0%");
              }
              else if ("center".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "100%");
                attrs.put("background-position-vertical", "50%");
              }
              else if ("bottom".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "100%");
                attrs.put("background-position-vertical", "100%");
              }
            }
            else
            {
              attrs.put("background-position-horizontal", "100%");
              attrs.put("background-position-vertical", "50%");
            }
          }
          else if ("bottom".equals(values[0]))
          {
            if (values.length > 1)
            {
              if ("left".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "0%");
                attrs.put("background-position-vertical", "100%");
              }
              else if ("center".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "50%");
                attrs.put("background-position-vertical", "100%");
              }
              else if ("right".equals(values[1]))
              {
                attrs.put("background-position-horizontal", "100%");
                attrs.put("background-position-vertical", "100%");
              }
            }
            else
            {
              attrs.put("background-position-horizontal", "50%");
              attrs.put("background-position-vertical", "100%");
            }
          }
          else
          {
            // 2 values or a length
            attrs.put("background-position-horizontal",values[0]);
            // A first value that is not a keyword is used as given: "10px" gives horizontal 10px
            // and vertical 50%, and "10px 20%" gives 10px and 20%; a keyword in second place, as
            // in "10px top", is copied unchanged.
            if (values.length > 1)
            {
              // 2 values or a length
              attrs.put("background-position-vertical",values[1]);
            }
            else
            {
              // default
              attrs.put("background-position-vertical","50%");
            }
          }
        }
      }
      else if ("border".equals(name))
      {
        // expand out ALL the border sides
        attrs.putAll(expandShorthandProperties("border-top",value));
        // Each side is parsed from the whole value on its own, so all four sides get the same
        // color, style and width.
        attrs.putAll(expandShorthandProperties("border-left",value));
        attrs.putAll(expandShorthandProperties("border-right",value));
        attrs.putAll(expandShorthandProperties("border-bottom",value));
      }
      else if ("border-bottom".equals(name))
      {
        // we should accept other things here
        String[]  values = splitValues(value);
        // parse the current value
        for (int i=0; i<values.length; i++)
        {
          // Tokens are classed as color (or "transparent"), border style or border width; a later
          // token of the same class overwrites the earlier one, and other tokens are dropped. A
          // token accepted by isColor is never tested as a style or a width.
          if (isColor(values[i]) || "transparent".equals(values[i])) 
          {
            attrs.put("border-bottom-color",values[i]);
          }
          else if (isBorderStyle(values[i]))
          {
            attrs.put("border-bottom-style",values[i]);
          }
          else if (isBorderWidth(values[i]))
          {
            attrs.put("border-bottom-width",values[i]);
          }
          // ignore the rest
        }
      }
      else if ("border-color".equals(name))
      {
        // The whole value, unsplit, goes to HTMLUtil.getColorValue; a non-null result replaces it,
        // and that one color is set on all four sides, so a list of several colors is not spread
        // across the sides here.
        String hexVal = HTMLUtil.getColorValue(value);
        // just use 'color', don't look for others yet
        if (hexVal != null)
        {
          value = hexVal;
        }
        attrs.put("border-top-color", value);
        attrs.put("border-left-color", value);
        attrs.put("border-right-color", value);
        attrs.put("border-bottom-color", value);
      }
      else if ("border-left".equals(name))
      {
        // we should accept other things here
        String[]  values = splitValues(value);
        // parse the current value
        for (int i=0; i<values.length; i++)
        {
          // Same token classes as border-bottom, applied to the left side.
          if (isColor(values[i]) || "transparent".equals(values[i])) 
          {
            attrs.put("border-left-color",values[i]);
          }
          else if (isBorderStyle(values[i]))
          {
            attrs.put("border-left-style",values[i]);
          }
          else if (isBorderWidth(values[i]))
          {
            attrs.put("border-left-width",values[i]);
          }
          // ignore the rest
        }
      }
      else if ("border-right".equals(name))
      {
        // we should accept other things here
        String[]  values = splitValues(value);
        // parse the current value
        for (int i=0; i<values.length; i++)
        {
          // Same token classes as border-bottom, applied to the right side.
          if (isColor(values[i]) || "transparent".equals(values[i])) 
          {
            attrs.put("border-right-color",values[i]);
          }
          else if (isBorderStyle(values[i]))
          {
            attrs.put("border-right-style",values[i]);
          }
          else if (isBorderWidth(values[i]))
          {
            attrs.put("border-right-width",values[i]);
          }
          // ignore the rest
        }
      }
      else if ("border-style".equals(name))
      {
        // could be 1, 2, 3, or 4 - sigh!
        String[]  values = splitValues(value);
        // Box order for 2 to 4 tokens: 2 gives top/bottom then left/right, 3 gives top,
        // left/right, bottom, and 4 runs clockwise as top, right, bottom, left. Any other count,
        // one token or five or more, copies the whole value string to every side, so "solid" sets
        // four solid sides.
        switch (values.length)
        {
        case 2:
          attrs.put("border-top-style", values[0]);
          attrs.put("border-left-style", values[1]);
          attrs.put("border-right-style", values[1]);
          attrs.put("border-bottom-style", values[0]);
          break;
        case 3:
          attrs.put("border-top-style", values[0]);
          attrs.put("border-left-style", values[1]);
          attrs.put("border-right-style", values[1]);
          attrs.put("border-bottom-style", values[2]);
          break;
        case 4:
          attrs.put("border-top-style", values[0]);
          attrs.put("border-left-style", values[3]);
          attrs.put("border-right-style", values[1]);
          attrs.put("border-bottom-style", values[2]);
          break;
        default:
          attrs.put("border-top-style", value);
          attrs.put("border-left-style", value);
          attrs.put("border-right-style", value);
          attrs.put("border-bottom-style", value);
        break;
        }
      }
      else if ("border-spacing".equals(name))
      {
        // could be 1 or 2
        String[]  values = splitValues(value);
        // With two or more tokens the first goes to the inline-progression key and the second to
        // the block-progression key; otherwise the whole value is used for both, so the table
        // default "2pt" sets both to 2pt.
        if (values.length > 1)
        {
          attrs.put("border-separation.block-progression-direction", values[1]);
          attrs.put("border-separation.inline-progression-direction", values[0]);
        }
        else
        {
          attrs.put("border-separation.block-progression-direction", value);
          attrs.put("border-separation.inline-progression-direction", value);
        }
      }
      else if ("border-top".equals(name))
      {
        // we should accept other things here
        String[]  values = splitValues(value);
        // parse the current value
        for (int i=0; i<values.length; i++)
        {
          // Same token classes as border-bottom, applied to the top side.
          if (isColor(values[i]) || "transparent".equals(values[i])) 
          {
            attrs.put("border-top-color",values[i]);
          }
          else if (isBorderStyle(values[i]))
          {
            attrs.put("border-top-style",values[i]);
          }
          else if (isBorderWidth(values[i]))
          {
            attrs.put("border-top-width",values[i]);
          }
          // ignore the rest
        }
      }
      else if ("border-width".equals(name))
      {
        // could be 1, 2, 3, or 4 - sigh!
        String[]  values = splitValues(value);
        // Same box order as border-style; any other token count copies the whole value to every
        // side.
        switch (values.length)
        {
        case 2:
          attrs.put("border-top-width", values[0]);
          attrs.put("border-left-width", values[1]);
          attrs.put("border-right-width", values[1]);
          attrs.put("border-bottom-width", values[0]);
          break;
        case 3:
          attrs.put("border-top-width", values[0]);
          attrs.put("border-left-width", values[1]);
          attrs.put("border-right-width", values[1]);
          attrs.put("border-bottom-width", values[2]);
          break;
        case 4:
          attrs.put("border-top-width", values[0]);
          attrs.put("border-left-width", values[3]);
          attrs.put("border-right-width", values[1]);
          attrs.put("border-bottom-width", values[2]);
          break;
        default:
          attrs.put("border-top-width", value);
          attrs.put("border-left-width", value);
          attrs.put("border-right-width", value);
          attrs.put("border-bottom-width", value);
        break;
        }
      }
      else if ("cue".equals(name))
      {
        // could be 1 or 2
        String[]  values = splitValues(value);
        // Two or more tokens are split into a before value and an after value; otherwise the whole
        // value goes to both keys.
        if (values.length > 1)
        {
          attrs.put("cue-before", values[0]);
          attrs.put("cur-after", values[1]);
        }
        else
        {
          attrs.put("cue-before", value);
          attrs.put("cur-after", value);
        }
      }
      else if ("font".equals(name)) 
      {
        // <font-style> <font-variant> <font-weight> <font-size> / <line-height> <font-family>
        // ASSUME: font styles in order, font size will always come after style, variant, weight.  Weight could come first, or in last position
        // line-height and font-family are the only strings, so they should be assumed last values
        String[] values = splitValues(value);
        int i = 0;
        String val;
        // Tokens are read from the left: style, variant and weight keywords in any order up to the
        // first other token, which is taken as the size; everything after the size is the family.
        while (i < values.length)
        {
          val = values[i];
          // A system font keyword before the size ends parsing at once: "font" is set to it, and
          // later tokens, including any family, are ignored.
          if ("caption".equals(val) || "icon".equals(val) || "menu".equals(val) || 
              "message-box".equals(val) || "small-caption".equals(val) || "status-bar".equals(val))
          {
            // return immediately
            attrs.put("font", val);
            return attrs;
          }
          else if ("normal".equals(val) || "italic".equals(val) || "oblique".equals(val))
          {
            attrs.put("font-style",val);
            i++;
          }
          else if ("normal".equals(val) || "small-caps".equals(val))
          {
            attrs.put("font-variant",val);
            i++;
          }
          else if ("normal".equals(val) || "bold".equals(val) || "bolder".equals(val) ||
                   "lighter".equals(val) || (Character.isDigit(val.charAt(0)) && "00".equals(val.substring(1))))
          {
            attrs.put("font-weight",val);
            i++;
          }
          else
          {
            // check for line-height
            int x = 0;
            // A '/' after the first character splits size from line height, so "12pt/14pt" gives
            // size 12pt and line-height 14pt; splitValues keeps that text as one token only when
            // it is written without spaces.
            if ((x = val.indexOf("/")) > 0)
            {
              attrs.put("line-height",val.substring(x + 1));
              val = val.substring(0, x);
            }
            attrs.put("font-size",val);
            i++;
            // Only one size token is taken; the loop stops here and the remaining tokens go to
            // font-family.
            break;
          }
        }
        // get rest of the string
        StringBuffer ff = new StringBuffer();
        // The remaining tokens are joined with single spaces, so "Times New Roman" stays
        // "Times New Roman".
        for (;i<values.length; i++)
        {
          if (ff.length() > 0)
          {
            ff.append(' ');
          }
          // Commas stay inside tokens, so "Arial, sans-serif" splits into "Arial," and
          // "sans-serif" and is joined back to "Arial, sans-serif"; quoted names keep their
          // quotes.
          ff.append(values[i]);
        }
        // If every token was a style, variant or weight keyword, no size or family is set.
        if (ff.length() > 0)
        {
          attrs.put("font-family",ff.toString());
        }
      }
      else if ("margin".equals(name)) 
      {
        // could be 1, 2, 3, or 4 - sigh!
        String[]  values = splitValues(value);
        // Box order for margins: 2 tokens set top/bottom then right/left, 3 set top, right/left,
        // bottom, and 4 run top, right, bottom, left. Any other count uses only the first token on
        // all sides, unlike border-style, which copies the whole value; the default "1.12em 0"
        // gives top and bottom 1.12em and left and right 0.
        switch (values.length)
        {
        case 2:
          attrs.put("margin-top", values[0]);
          attrs.put("margin-bottom", values[0]);
          attrs.put("margin-right", values[1]);
          attrs.put("margin-left", values[1]);
          break;
        case 3:
          attrs.put("margin-top", values[0]);
          attrs.put("margin-bottom", values[2]);
          attrs.put("margin-right", values[1]);
          attrs.put("margin-left", values[1]);
          break;
        case 4:
          attrs.put("margin-top", values[0]);
          attrs.put("margin-bottom", values[2]);
          attrs.put("margin-right", values[1]);
          attrs.put("margin-left", values[3]);
          break;
        default:
          attrs.put("margin-top", values[0]);
          attrs.put("margin-bottom", values[0]);
          attrs.put("margin-right", values[0]);
          attrs.put("margin-left", values[0]);
        }
      }
      else if ("padding".equals(name)) 
      {
        // could be 1, 2, 3, or 4 - sigh!
        String[]  values = splitValues(value);
        // Same token counts and order as margin.
        switch (values.length)
        {
        case 2:
          attrs.put("padding-top", values[0]);
          attrs.put("padding-bottom", values[0]);
          attrs.put("padding-right", values[1]);
          attrs.put("padding-left", values[1]);
          break;
        case 3:
          attrs.put("padding-top", values[0]);
          attrs.put("padding-bottom", values[2]);
          attrs.put("padding-right", values[1]);
          attrs.put("padding-left", values[1]);
          break;
        case 4:
          attrs.put("padding-top", values[0]);
          attrs.put("padding-bottom", values[2]);
          attrs.put("padding-right", values[1]);
          attrs.put("padding-left", values[3]);
          break;
        default:
          attrs.put("padding-top", values[0]);
          attrs.put("padding-bottom", values[0]);
          attrs.put("padding-right", values[0]);
          attrs.put("padding-left", values[0]);
        }
      }
      else if ("page-break-after".equals(name))
      {
        // Values other than auto, always, avoid, left and right add no entries, so such a value
        // has no effect; avoid maps to keep-with-next "always", as in the h1 to h6 defaults.
        if ("auto".equals(value)) 
        {
          attrs.put("break-after", "auto");
          attrs.put("keep-with-next", "auto");
        }
        else if ("always".equals(value)) 
        {
          attrs.put("break-after", "page");
          attrs.put("keep-with-next", "auto");
        }
        else if ("avoid".equals(value)) 
        {
          attrs.put("break-after", "auto");
          attrs.put("keep-with-next", "always");
        }
        else if ("left".equals(value)) 
        {
          attrs.put("break-after", "even-page");
          attrs.put("keep-with-next", "auto");
        }
        else if ("right".equals(value)) 
        {
          attrs.put("break-after", "odd-page");
          attrs.put("keep-with-next", "auto");
        }
      }
      else if ("page-break-before".equals(name))
      {
        // Mirrors page-break-after, using break-before and keep-with-previous.
        if ("auto".equals(value)) 
        {
          attrs.put("break-before", "auto");
          attrs.put("keep-with-previous", "auto");
        }
        else if ("always".equals(value)) 
        {
          attrs.put("break-before", "page");
          attrs.put("keep-with-previous", "auto");
        }
        else if ("avoid".equals(value)) 
        {
          attrs.put("break-before", "auto");
          attrs.put("keep-with-previous", "always");
        }
        else if ("left".equals(value)) 
        {
          attrs.put("break-before", "even-page");
          attrs.put("keep-with-previous", "auto");
        }
        else if ("right".equals(value)) 
        {
          attrs.put("break-before", "odd-page");
          attrs.put("keep-with-previous", "auto");
        }
      }
      else if ("page-break-inside".equals(name))
      {
        // Only auto and avoid are mapped, to keep-together; any other value, "always" included,
        // adds nothing.
        if ("auto".equals(value)) 
        {
          attrs.put("keep-together", "auto");
        }
        else if ("avoid".equals(value)) 
        {
          attrs.put("keep-together", "always");
        }
      }
      else if ("pause".equals(name)) 
      {
        // could be 1 or 2
        String[]  values = splitValues(value);
        if (values.length > 1)
        {
          attrs.put("pause-before", values[0]);
          attrs.put("pause-after", values[1]);
        }
        else
        {
          attrs.put("pause-before", value);
          attrs.put("pause-after", value);
        }
      }
      else if ("position".equals(name)) 
      {
        // The value is split over two keys: relative-position carries static or relative,
        // absolute-position carries absolute or fixed, and the other key is set to its neutral
        // value; an unlisted value adds nothing.
        if ("static".equals(value))
        {
          attrs.put("relative-position", "static");
          attrs.put("absolute-position", "auto");
        }
        else if ("relative".equals(value)) 
        {
          attrs.put("relative-position", "relative");
          attrs.put("absolute-position", "auto");
        }
        else if ("absolute".equals(value)) 
        {
          attrs.put("relative-position", "static");
          attrs.put("absolute-position", "absolute");
        }
        else if ("fixed".equals(value)) 
        {
          attrs.put("relative-position", "static");
          attrs.put("absolute-position", "fixed");
        }
      }
      else if ("white-space".equals(name)) 
      {
        // Each recognised value sets four keys together; only normal, pre and nowrap are
        // recognised, so any other value adds nothing.
        if ("normal".equals(value))
        {
          attrs.put("linefeed-treatment", "treat-as-space");
          attrs.put("white-space-collapse", "true");
          attrs.put("white-space-treatment", "ignore-if-surrounding-line");
          attrs.put("wrap-option", "wrap");
        }
        else if ("pre".equals(value)) 
        {
          attrs.put("linefeed-treatment", "preserve");
          attrs.put("white-space-collapse", "false");
          attrs.put("white-space-treatment", "preserve");
          attrs.put("wrap-option", "no-wrap");
        }
        else if ("nowrap".equals(value))
        {
          attrs.put("linefeed-treatment", "treat-as-space");
          attrs.put("white-space-collapse", "true");
          attrs.put("white-space-treatment", "ignore-if-surrounding-line");
          attrs.put("wrap-option", "no-wrap");
        }
      }
      else if ("list-style".equals(name)) 
      {
        // sort this out to list-style-position, list-style-image, list-style-type
        String[]  values = splitValues(value);
        for (int i=0; i<values.length; i++)
        {
          // Each token is classed on its own: inside or outside as position, a token starting with
          // "url" as image, and anything else, including "none", as type; a later token of the
          // same class wins.
          if ("inside".equals(values[i]) || "outside".equals(values[i]))
          {
            attrs.put("list-style-position", values[i]);
          }
          else if (values[i].startsWith("url"))
          {
            attrs.put("list-style-image", values[i]);
          }
          else
          {
            attrs.put("list-style-type", values[i]);
          }
        }
      }
      else
      {
        // Any other property, each longhand included, passes through unchanged.
        attrs.put(name,value);
      }
    }
    return attrs;
  }
  
  /**
   * Default-table form of updateStyle(name, key, value): the same splitting, root copy and
   * nesting, but working on mDefaultStyles and reading it directly, since it is called only while
   * the static defaults are being built.
   */
  private static void updateDefaultStyle(String name, String key, String value)
  {
    String[] names = name.split("\\s");
    Hashtable origVals = null;
    Hashtable updatedVals = null;
    
    origVals = (Hashtable)mDefaultStyles.get(names[0]);
    if (origVals != null)
    {
      updatedVals = new Hashtable(origVals);
    }
    else
    {
      updatedVals = new Hashtable();
    }
    Hashtable updatedRoot = updatedVals;

    Hashtable parent;
    
    for (int i=1; i<names.length; i++)
    {
      parent = updatedVals;
      updatedVals = (Hashtable)parent.get(names[i]);
      if (updatedVals == null)
      {
        updatedVals = new Hashtable();
        parent.put(names[i],updatedVals);
      }
    }

    Hashtable expanded = expandShorthandProperties(key,value);
    updatedVals.putAll(expanded);

    mDefaultStyles.put(names[0],updatedRoot);
  }
  
  /**
   * Calls run in order and each merges into the earlier ones, so a later call for the same
   * selector and key wins: blockquote's margin "1.12em 0" first sets margin-left to 0, and the
   * later margin-left call changes it to 40px. The same happens for ol, ul, dir and menu.
   */
  private static synchronized void setDefaultStyles()
  {
    mDefaultStyles = new Hashtable();
    updateDefaultStyle("address","unicode-bidi","embed");
    updateDefaultStyle("blockquote","unicode-bidi","embed");
    updateDefaultStyle("dd","unicode-bidi","embed");
    updateDefaultStyle("div","unicode-bidi","embed");
    updateDefaultStyle("dl","unicode-bidi","embed");
    updateDefaultStyle("dt","unicode-bidi","embed");
    updateDefaultStyle("fieldset","unicode-bidi","embed");
    updateDefaultStyle("form","unicode-bidi","embed");
    updateDefaultStyle("frame","unicode-bidi","embed");
    updateDefaultStyle("frameset","unicode-bidi","embed");
    updateDefaultStyle("h1","unicode-bidi","embed");
    updateDefaultStyle("h2","unicode-bidi","embed");
    updateDefaultStyle("h3","unicode-bidi","embed");
    updateDefaultStyle("h4","unicode-bidi","embed");
    updateDefaultStyle("h5","unicode-bidi","embed");
    updateDefaultStyle("h6","unicode-bidi","embed");
    updateDefaultStyle("noframes","unicode-bidi","embed");
    updateDefaultStyle("ol","unicode-bidi","embed");
    updateDefaultStyle("p","unicode-bidi","embed");
    updateDefaultStyle("ul","unicode-bidi","embed");
    updateDefaultStyle("center","unicode-bidi","embed");
    updateDefaultStyle("dir","unicode-bidi","embed");
    updateDefaultStyle("hr","unicode-bidi","embed");
    updateDefaultStyle("menu","unicode-bidi","embed");
    updateDefaultStyle("pre","unicode-bidi","embed");
    
    updateDefaultStyle("th","font-weight","bolder");
    updateDefaultStyle("th","text-align","center");
    
    updateDefaultStyle("h1","font-size","2em");
    // ".67em 0" expands through margin to top and bottom .67em and left and right 0.
    updateDefaultStyle("h1","margin",".67em 0");
    updateDefaultStyle("h2","font-size","1.5em");
    updateDefaultStyle("h2","margin",".75em 0");
    updateDefaultStyle("h3","font-size","1.17em");
    updateDefaultStyle("h3","margin",".83em 0");
    updateDefaultStyle("h4","margin","1.12em 0");
    updateDefaultStyle("p","margin","1.12em 0");
    updateDefaultStyle("blockquote","margin","1.12em 0");
    updateDefaultStyle("ul","margin","1.12em 0");
    updateDefaultStyle("fieldset","margin","1.12em 0");
    updateDefaultStyle("form","margin","1.12em 0");
    updateDefaultStyle("ol","margin","1.12em 0");
    updateDefaultStyle("dl","margin","1.12em 0");
    updateDefaultStyle("dir","margin","1.12em 0");
    updateDefaultStyle("menu","margin","1.12em 0");
    updateDefaultStyle("h5","font-size",".83em");
    updateDefaultStyle("h5","margin","1.5em 0");
    updateDefaultStyle("h6","font-size",".75em");
    updateDefaultStyle("h6","margin","1.67em 0");
    
    updateDefaultStyle("h1","font-weight","bolder");
    updateDefaultStyle("h2","font-weight","bolder");
    updateDefaultStyle("h3","font-weight","bolder");
    updateDefaultStyle("h4","font-weight","bolder");
    updateDefaultStyle("h5","font-weight","bolder");
    updateDefaultStyle("h6","font-weight","bolder");
    updateDefaultStyle("b","font-weight","bolder");
    updateDefaultStyle("strong","font-weight","bolder");
    updateDefaultStyle("blockquote","margin-left","40px");
    
    updateDefaultStyle("blockquote","margin-right","40px");
    updateDefaultStyle("i","font-style","italic");
    updateDefaultStyle("cite","font-style","italic");
    updateDefaultStyle("em","font-style","italic");
    updateDefaultStyle("var","font-style","italic");
    updateDefaultStyle("address","font-style","italic");
  
    updateDefaultStyle("pre","font-family","monospace");
    updateDefaultStyle("tt","font-family","monospace");
    updateDefaultStyle("code","font-family","monospace");
    updateDefaultStyle("kbd","font-family","monospace");
    updateDefaultStyle("samp","font-family","monospace");
  
    updateDefaultStyle("pre","white-space","pre");
    updateDefaultStyle("big","font-size","120%");
    updateDefaultStyle("small","font-size","80%");
    updateDefaultStyle("sub","font-size",".83em");
    updateDefaultStyle("sup","font-size",".83em");
    updateDefaultStyle("sub","vertical-align","sub");
    updateDefaultStyle("sup","vertical-align","super");
  
    // border-spacing expands to the two border-separation keys, both set to 2pt.
    updateDefaultStyle("table","border-spacing","2pt");
    updateDefaultStyle("thead","vertical-align","middle");
    updateDefaultStyle("tbody","vertical-align","middle");
    updateDefaultStyle("tfoot","vertical-align","middle");
    // An "inherit" value expands to nothing, so this call and the two after it add no key.
    updateDefaultStyle("td","vertical-align","inherit");
    updateDefaultStyle("th","vertical-align","inherit");
    updateDefaultStyle("tr","vertical-align","inherit");
    updateDefaultStyle("s","text-decoration","line-through");
    updateDefaultStyle("strike","text-decoration","line-through");
    updateDefaultStyle("del","text-decoration","line-through");
    updateDefaultStyle("ol","margin-left","40px");
    updateDefaultStyle("ul","margin-left","40px");
    updateDefaultStyle("dir","margin-left","40px");
    updateDefaultStyle("menu","margin-left","40px");
    updateDefaultStyle("dd","margin-left","40px");
    
    updateDefaultStyle("ol","list-style-type","decimal");
    updateDefaultStyle("u","text-decoration","underline");
    updateDefaultStyle("ins","text-decoration","underline");
    updateDefaultStyle("center","text-align","center");
  
    // page-break-after "avoid" expands to break-after auto and keep-with-next always.
    updateDefaultStyle("h1","page-break-after","avoid");
    updateDefaultStyle("h2","page-break-after","avoid");
    updateDefaultStyle("h3","page-break-after","avoid");
    updateDefaultStyle("h4","page-break-after","avoid");
    updateDefaultStyle("h5","page-break-after","avoid");
    updateDefaultStyle("h6","page-break-after","avoid");
    updateDefaultStyle("ul","page-break-after","avoid");
    updateDefaultStyle("ol","page-break-after","avoid");
    updateDefaultStyle("dl","page-break-after","avoid");
    updateDefaultStyle("h1","keep-with-next","always");
    updateDefaultStyle("h2","keep-with-next","always");
    updateDefaultStyle("h3","keep-with-next","always");
    updateDefaultStyle("h4","keep-with-next","always");
    updateDefaultStyle("h5","keep-with-next","always");
    updateDefaultStyle("h6","keep-with-next","always");
  
    updateDefaultStyle("table","margin","1.12em 0");
    // Expanded once per side, through border-top, border-left, border-right and border-bottom.
    updateDefaultStyle("hr","border",".5pt inset");
    updateDefaultStyle("dfn","font-style","italic");
    // The selector has no space, so "q:before" is a root entry of its own; the content value is
    // stored as the literal text "&quot;", since this path only calls expandShorthandProperties,
    // which does not unescape.
    updateDefaultStyle("q:before","content","&quot;");
    updateDefaultStyle("q:after","content","&quot;");
  }
  
  /**
   * A value counts as a color if it is "transparent", starts with "rgb(", is '#' followed by six
   * more characters of any kind, or is changed by HTMLUtil.getColorValue; a short form such as
   * "#fff" is decided by that last test.
   */
  private static boolean isColor(String value)
  {
    if (value.equals("transparent"))
    {
      return true;
    }
    if (value.startsWith("rgb("))
    {
      return true;
    }
    if (value.startsWith("#") && value.length() == 7)
    {
      return true;
    }
    if (!HTMLUtil.getColorValue(value).equals(value))
    {
      return true;
    }
    return false;
  }
  
  /**
   * An image reference and the keyword none both count, so a "none" that isColor rejects sets
   * background-image.
   */
  private static boolean isImage(String value)
  {
    if (value.startsWith("url(") || value.equals("none"))
    {
      return true;
    }
    return false;
  }

  /**
   * Matches repeat, repeat-x, repeat-y and any other word starting with "repeat", plus no-repeat
   * and inherit.
   */
  private static boolean isRepeat(String value)
  {
    if (value.startsWith("repeat") || value.equals("no-repeat") || value.equals("inherit"))
    {
      return true;
    }
    return false;
  }

  /**
   * Only the trailing '%' is checked, so any text ending in '%' counts.
   */
  private static boolean isPercentage(String value)
  {
    if (value.endsWith("%"))
    {
      return true;
    }
    return false;
  }

  private static boolean isBorderStyle(String value)
  {
    if (value.equals("none") || value.equals("hidden") || value.equals("dotted") ||
        value.equals("dashed") || value.equals("solid") || value.equals("double") ||
        value.equals("groove") || value.equals("ridge") || value.equals("inset") ||
        value.equals("outset"))
    {
      return true;
    }
    return false;
  }
  
  /**
   * Accepts the keywords thin, medium and thick, or anything HTML2FOUtil accepts as a length or a
   * number.
   */
  private static boolean isBorderWidth(String value)
  {
    if (value.equals("thin") || value.equals("medium") || value.equals("thick") ||
        HTML2FOUtil.isLength(value) || HTML2FOUtil.isNumber(value))
    {
      return true;
    }
    return false;
  }  

  /**
   * Convert named font sizes to their point/percent equivalent.
   * 
   * @param src The name of the font size
   * @return The numeric value
   * */
  public static String convertFontSize(String src)
  {
    // Maps the absolute size keywords to fixed point sizes and larger and smaller to 120% and 80%;
    // any other input, null included, is returned unchanged.
    String size = null;
    if ("xx-small".equals(src))
    {
      size = "6pt";
    }
    else if ("x-small".equals(src))
    {
      size = "8pt";
    }
    else if ("small".equals(src))
    {
      size = "10pt";
    }
    else if ("medium".equals(src))
    {
      size = "12pt";
    }
    else if ("large".equals(src))
    {
      size = "15pt";
    }
    else if ("x-large".equals(src))
    {
      size = "18pt";
    }
    else if ("xx-large".equals(src))
    {
      size = "21pt";
    }
    else if ("larger".equals(src))
    {
      size = "120%";
    }
    else if ("smaller".equals(src))
    {
      size = "80%";
    }
    else
    {
      size = src;
    }
    return size;
  }

  /**
   * Split the values up.
   * 
   * @param values The values string
   * @return Array of values
   */
  public static String[] splitValues(String values)
  {
    Vector<String> list = new Vector<String>();
    // The alternatives match a single- or double-quoted string, a parenthesised group up to the
    // first ')', or one non-space character, so a quoted string or a group may hold spaces and
    // still count as one match.
    Pattern pattern = Pattern.compile("'[^']*'|\"[^\"]*\"|'[^']*'|\\([^\\)]*\\)|\\S");
    Matcher matcher = pattern.matcher(values);
    int start = 0;
    int end = 0;
    StringBuffer buf = new StringBuffer();
    
    while (matcher.find())
    {
      start = matcher.start();
      // Matches that touch are joined into one token, and a gap of whitespace starts a new one:
      // "1px solid rgb(0, 0, 0)" yields "1px", "solid" and "rgb(0, 0, 0)". end starts at 0, so
      // leading whitespace adds an empty first token; parseStyle passes trimmed values.
      if (end < start)
      {
        list.add(buf.toString());
        buf = new StringBuffer();
      }
      end = matcher.end();
      buf.append(values.substring(start, end));
    }
    // The last token is always added, so the result has at least one element, an empty string for
    // empty or all-space input.
    list.add(buf.toString());
    
    return list.toArray(new String[list.size()]);
  }

  /**
   * Replaces the entities gt, lt, amp, apos and quot, each with or without a trailing semicolon,
   * by their characters. Any other '&' sequence is copied through after at most four following
   * characters have been inspected, so "&nbsp;" becomes "&nbsp" followed by ";". A null argument
   * yields an empty string.
   */
  private static String unescape(String str)
  {
    StringBuffer buf = new StringBuffer();
    int i, j;
    char ch;
    boolean amp = false;
    for (i=0; str != null && i<str.length(); i++)
    {
      ch = str.charAt(i);
      if (ch == '&')
      {
        StringBuffer nbuf = new StringBuffer();
        // j counts the characters read after the '&'; names are compared only at lengths 2, 3 and
        // 4.
        for (j=1; i+j< str.length(); j++)
        {
          nbuf.append(str.charAt(i + j));
          boolean found = false;
          if (j == 2)
          {
            if (nbuf.toString().equals("gt"))
            {
              buf.append(Character.valueOf('>'));
              found = true;
            }
            else if (nbuf.toString().equals("lt"))
            {
              buf.append(Character.valueOf('<'));
              found = true;
            }
          }
          else if (j == 3)
          {
            if (nbuf.toString().equals("amp"))
            {
              buf.append(Character.valueOf('&'));
              amp = true;
              found = true;
            }
          }
          else if (j == 4)
          {
            if (nbuf.toString().equals("apos"))
            {
              buf.append(Character.valueOf('\''));
              found = true;
            }
            else if (nbuf.toString().equals("quot"))
            {
              buf.append(Character.valueOf('"'));
              found = true;
            }
          }
          if (found)
          {
            // i now points at the entity's last letter, and the outer loop's increment moves past
            // it.
            i = i + j;
            // Consumes the optional ';' that ends an entity, so both "&gt;" and "&gt" decode to
            // '>'.
            if (i + 1< str.length() && str.charAt(i + 1) == ';')
            {
              i++;
            }
            break;
          }
          else
          {
            // After four characters with no match, the '&' and those four are copied as they are
            // and skipped. If the text ends sooner, nothing is copied here and the '&' is lost,
            // while the characters after it are read again by the outer loop, so "a&b" becomes
            // "ab".
            if (j == 4)
            {
              i = i + j;
              buf.append('&');
              buf.append(nbuf.toString());
              break;
            }
          }
        }
      }
      else
      {
        buf.append(ch);
      }
    }
    // Decoding "&amp;" can form a new entity, so the whole result is decoded again. For example,
    // "&amp;lt;" becomes "&lt;" on the first pass and "<" on the second. Each extra pass only
    // happens when the previous pass decoded an "&amp".
    if (amp)
    {
      return unescape(buf.toString());
    }
    else
    {
      return buf.toString();
    }
  }

  /**
   * @return The StrictMode value
   */
  public int getStrictMode()
  {
    return mStrictMode;
  }
  
  /**
   * 
   * Set the Strict Mode value. 
   *
   * @param val STRICT_MODE_OFF (default), STRICT_MODE_WARNING, STRICT_MODE_ON
   */
  public void setStrictMode(int val)
  {
    // There is no range check, so any int is stored, including values other than the three
    // constants.
    mStrictMode = val;
  }
}
