package oracle.xdo.template.rtf;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.util.ContextPool;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/**
 * Base of the objects that collect the properties of an RTF group (font, list level, paragraph,
 * shape...). A control word reaches parseKeyword: the word \foo calls the public method setFoo()
 * of the subclass, \foo12 calls setFoo(12); a word with no such setter goes to
 * parseDefaultKeyword. Text goes to parseText; the depth of nested groups is kept in mLevel.
 */
public abstract class RTFProperty implements Cloneable
{
  /**
   * The extension object (field, shape, picture...) that receives the keywords and text of the
   * group being read, while there is one.
   */
  protected RTFProperty mExt;

  /**
   * Depth of groups opened inside this property's group.
   */
  protected int mLevel;

  /**
   * Setters found by keyword, per class: key "class#keyword" or "class#keyword#int".
   */
  private static final Hashtable SETTERS = new Hashtable(200);
  /**
   * Marks a cached miss, since a Hashtable cannot hold null; a keyword with no setter is looked up
   * only once per class.
   */
  private static final Object NO_SETTER = new Object();

  public boolean parseKeyword(String keyword)
  {
    Method m = findSetter(keyword, false);
    if (m != null)
    {
      invoke(m, null);
      return true;
    }
    return parseDefaultKeyword(keyword);
  }

  public boolean parseKeyword(String keyword, int parameter)
  {
    Method m = findSetter(keyword, true);
    if (m != null)
    {
      // Reflection unboxes the Integer for setFoo(int).
      invoke(m, new Object[] { Integer.valueOf(parameter) });
      return true;
    }
    return parseDefaultKeyword(keyword, parameter);
  }

  /**
   * Called for a keyword the subclass has no setter for; returns whether it was used.
   */
  public boolean parseDefaultKeyword(String keyword)
  {
    return false;
  }

  public boolean parseDefaultKeyword(String keyword, int parameter)
  {
    return false;
  }

  /**
   * Text of the group; returns whether it was used.
   */
  public boolean parseText(String text)
  {
    return false;
  }

  public void begingroup()
  {
    mLevel++;
  }

  public void endgroup()
  {
    mLevel--;
  }

  /**
   * Whether keywords and text currently go to an extension object.
   */
  public boolean inExtension()
  {
    return mExt != null;
  }

  protected void warning(String s)
  {
    Logger.log(this, s, Logger.EVENT);
  }

  private Method findSetter(String keyword, boolean withParameter)
  {
    if (keyword == null || keyword.length() == 0)
    {
      return null;
    }
    Class cls = getClass();
    // The class is part of the key because subclasses have different setters; "#int" keeps
    // setFoo() and setFoo(int) apart.
    String key = cls.getName() + "#" + keyword + (withParameter ? "#int" : "");
    Object m = SETTERS.get(key);
    if (m == null)
    {
      // E.g. "fs" becomes setFs.
      String name = "set" + Character.toUpperCase(keyword.charAt(0)) + keyword.substring(1);
      try
      {
        // getMethod finds public methods only, inherited ones included.
        m = withParameter ? cls.getMethod(name, new Class[] { Integer.TYPE })
                          : cls.getMethod(name, new Class[0]);
      }
      catch (NoSuchMethodException e)
      {
        m = NO_SETTER;
      }
      SETTERS.put(key, m);
    }
    return (m == NO_SETTER) ? null : (Method)m;
  }

  private void invoke(Method m, Object[] args)
  {
    try
    {
      m.invoke(this, args);
    }
    catch (InvocationTargetException e)
    {
      // The setter's own exception is rethrown as is; a checked one is wrapped in a
      // RuntimeException.
      Throwable t = e.getTargetException();
      if (t instanceof RuntimeException)
      {
        throw (RuntimeException)t;
      }
      throw new RuntimeException(t);
    }
    catch (IllegalAccessException e)
    {
      // a public method of a class the reflection cannot reach
      Logger.log(this, e, Logger.EXCEPTION);
    }
  }

  /**
   * Twips (1/20 pt) as an FO length, e.g. 108 gives "5.4pt".
   */
  public static final String twipToPointString(int twip)
  {
    // Float division keeps fractions: 1440 gives "72.0pt", 10 gives "0.5pt".
    return String.valueOf(twip / 20.0f) + "pt";
  }

  /**
   * Half points (as in \fs) as an FO length, e.g. 24 gives "12.0pt".
   */
  public static final String doublePointToPointString(int value)
  {
    return String.valueOf(value / 2.0f) + "pt";
  }

  public static final String doublePointToPointString(float value)
  {
    return String.valueOf(value / 2.0f) + "pt";
  }

  /**
   * Objects shared by the builders while one document is made ("parser", "paragraph", "line",
   * "lastblock"); null when not set.
   */
  public static final Object getRuntimeObj(XMLDocument doc, String name)
  {
    // One table per document, kept in that document's ContextPool entry.
    Hashtable objs = (Hashtable)ContextPool.getContext(doc, RTFTextTokenTypes.RUNTIME_OBJECTS);
    return (objs == null) ? null : objs.get(name);
  }

  public static final void setRuntimeObj(XMLDocument doc, String name, Object obj)
  {
    Hashtable objs = (Hashtable)ContextPool.getContext(doc, RTFTextTokenTypes.RUNTIME_OBJECTS);
    if (objs == null)
    {
      objs = new Hashtable(10);
      ContextPool.addContext(doc, RTFTextTokenTypes.RUNTIME_OBJECTS, objs);
    }
    // Setting null removes the entry, as a Hashtable takes no null values.
    if (obj == null)
    {
      objs.remove(name);
    }
    else
    {
      objs.put(name, obj);
    }
  }

  /**
   * Prints the element when statement logging is on.
   */
  public static final void output(Element e)
  {
    if (Logger.isEnabled(Logger.STATEMENT))
    {
      forceOutput(e);
    }
  }

  /**
   * Prints the element as XML on standard output.
   */
  public static final void forceOutput(Element e)
  {
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      StringWriter sw = new StringWriter();
      t.transform(new DOMSource(e), new StreamResult(sw));
      System.out.println(sw.toString());
    }
    catch (Exception ex)
    {
      Logger.log(ex, Logger.EXCEPTION);
    }
  }
}
