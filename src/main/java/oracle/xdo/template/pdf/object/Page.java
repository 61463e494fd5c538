package oracle.xdo.template.pdf.object;

import java.util.Hashtable;

import oracle.xdo.template.pdf.scalable.PDFObject;

/**
 *  A page object text whose content streams can be added to.
 */
public class Page extends PDFObject
{
  private Hashtable mStorage;

  private Page(String objText, Hashtable storage)
  {
    super(objText);
    mStorage = storage;
  }

  /**
   *  storage holds the other objects, to read a /Contents array kept as an object of its own.
   */
  public static Object createInstance(String objText, Hashtable storage)
  {
    return new Page(objText, storage);
  }

  /**
   *  Draw the stream ref ("n g R") before the page's own contents.
   */
  public void addContentToFirst(String ref)
  {
    // Streams are drawn in array order, so this one goes under the page's own content.
    put("/Contents", "[" + ref + " " + contents() + "]");
  }

  /**
   *  Draw the stream ref ("n g R") after the page's own contents.
   */
  public void addContent(String ref)
  {
    put("/Contents", "[" + contents() + " " + ref + "]");
  }

  /** The page's content references, without brackets. */
  private String contents()
  {
    String c = get("/Contents");
    if (c == null)
      return "";
    // A single stream is kept as its reference. An array held in an object of its own is inlined.
    if (!c.startsWith("["))
    {
      // a reference to a stream, or to an array object
      Object target = mStorage.get(Integer.valueOf(c.substring(0, c.indexOf(' '))));
      String body = target instanceof String ? (String)target : null;
      // A missing or empty target is treated as a stream reference.
      if (body == null || body.length() == 0)
        return c;
      body = body.substring(body.indexOf("obj") + 3).trim();
      if (!body.startsWith("["))
        return c;
      c = body.substring(0, body.indexOf(']') + 1);
    }
    // Strips the brackets. A page without contents gives "", so the new array holds only the new
    // reference.
    return c.substring(1, c.length() - 1).trim();
  }
}
