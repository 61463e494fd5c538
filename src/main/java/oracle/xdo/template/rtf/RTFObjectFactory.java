package oracle.xdo.template.rtf;

import java.lang.reflect.Modifier;
import java.util.Hashtable;

import oracle.xdo.common.log.Logger;

/**
 * Makes the property object of an ignorable destination (a group starting with \*, whose word
 * the reader reports with the suffix "EX"). The class is named by the destination: for the
 * package p and "nameEX" it is p.RTFName (e.g. oracle.xdo.template.rtf.RTFAnnotation), or the
 * class the destination table gives; a destination nobody reads gets an object that takes and
 * drops its keywords and text.
 */
public class RTFObjectFactory
{
  /** Destinations read by a class not named after them: destination -> class (under the package) */
  private static final Hashtable DESTINATIONS = new Hashtable();

  /**
   * Every part of an annotation is an RTFAnnotation; the first keyword of its group sets which
   * part it reads.
   */
  static
  {
    String[] annotation = { "atrfstart", "atrfend", "atnid", "atnauthor", "atndate",
                            "atnref", "atnparent", "atntime", "atnicn", "annotation" };
    for (int i = 0; i < annotation.length; i++)
    {
      DESTINATIONS.put(annotation[i], "RTFAnnotation");
    }
    DESTINATIONS.put("shppict", "img.RTFImage");
  }

  public static RTFProperty getInstance(String pkg, String keywordEndingEX)
  {
    String name = keywordEndingEX.endsWith("EX") ?
                  keywordEndingEX.substring(0, keywordEndingEX.length() - 2) : keywordEndingEX;
    String cls = (String)DESTINATIONS.get(name);
    if (cls == null && name.length() > 0)
    {
      // E.g. "fooEX" gives the class RTFFoo under the package.
      cls = "RTF" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
    if (cls != null)
    {
      try
      {
        Class c = Class.forName(pkg + "." + cls);
        // A class of that name that is not a concrete RTFProperty falls through to Ignored.
        if (RTFProperty.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()))
        {
          return (RTFProperty)c.getDeclaredConstructor().newInstance();
        }
      }
      catch (ClassNotFoundException e)
      {
        // a destination nobody reads
      }
      catch (Exception e)
      {
        // Any other failure to make the object is logged, and the destination is ignored.
        Logger.log(e, Logger.EXCEPTION);
      }
    }
    // A new Ignored is made per call; an empty name also ends here.
    return new Ignored(name);
  }

  /**
   * The contents of a destination that is not read: its keywords and text are taken and
   * dropped.
   */
  public static class Ignored extends RTFProperty
  {
    protected String mName;

    public Ignored(String name)
    {
      mName = name;
    }

    public boolean parseDefaultKeyword(String keyword)
    {
      return true;
    }

    public boolean parseDefaultKeyword(String keyword, int parameter)
    {
      return true;
    }

    public boolean parseText(String text)
    {
      return true;
    }

    public String toString()
    {
      return "\\*\\" + mName;
    }
  }
}
