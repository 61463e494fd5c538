package oracle.xdo.template.pdf.object;

import oracle.xdo.template.pdf.scalable.PDFObject;

/**
 *  A page tree node object text.
 */
public class Pages extends PDFObject
{
  private Pages(String objText)
  {
    super(objText);
  }

  public static Object createInstance(String objText)
  {
    return new Pages(objText);
  }

  /**
   *  Append the node ref ("n g R") whose object text is kidText; its pages are counted in.
   */
  public void addKid(String ref, String kidText)
  {
    String kids = get("/Kids");
    put("/Kids", kids == null ? "[" + ref + "]" : kids.substring(0, kids.lastIndexOf(']')) + " " + ref + "]");
    // A kid without /Count is a page and counts 1. A node adds its whole count, so 3 plus a node
    // of 4 gives 7.
    String kidCount = new Pages(kidText).get("/Count");
    int count = get("/Count") == null ? 0 : Integer.parseInt(get("/Count"));
    put("/Count", String.valueOf(count + (kidCount == null ? 1 : Integer.parseInt(kidCount))));
  }

  public void setParent(String ref)
  {
    put("/Parent", ref);
  }
}
