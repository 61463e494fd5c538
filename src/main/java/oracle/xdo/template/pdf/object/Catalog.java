package oracle.xdo.template.pdf.object;

import oracle.xdo.template.pdf.scalable.PDFObject;

/**
 *  The document catalog object text.
 */
public class Catalog extends PDFObject
{
  /**
   * Instances are made only through createInstance.
   */
  private Catalog(String objText)
  {
    super(objText);
  }

  public static Object createInstance(String objText)
  {
    return new Catalog(objText);
  }

  /**
   *  The reference "n g R" of the page tree root.
   */
  public String getPages()
  {
    // Null when the catalog has no /Pages entry.
    return get("/Pages");
  }
}
