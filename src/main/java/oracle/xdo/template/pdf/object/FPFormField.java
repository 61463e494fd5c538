package oracle.xdo.template.pdf.object;

import oracle.xdo.template.pdf.scalable.PDFObject;

/**
 *  The field part of a form field object text: a field merged with its widget loses the
 *  widget's entries (see FPAnnot for the other part), and widgets can be added as kids.
 */
public class FPFormField extends PDFObject
{
  static final String[] WIDGET_KEYS = { "/Type", "/Subtype", "/Rect", "/Contents", "/P", "/NM",
    "/M", "/F", "/AP", "/AS", "/Border", "/C", "/StructParent", "/OC", "/H", "/MK", "/A", "/AA",
    "/BS" };

  /**
   *  @throws IllegalArgumentException when the text is not a dictionary object
   */
  public FPFormField(String objText)
  {
    super(objText);
    // A field with kids keeps all its entries; only a merged field loses the widget ones.
    if (get("/Kids") == null)
      for (int i = 0; i < WIDGET_KEYS.length; i++)
        mDict.remove(WIDGET_KEYS[i]);
  }

  public void addKid(String ref)
  {
    String kids = get("/Kids");
    // Appends inside the existing array: "[1 0 R]" and "5 0 R" give "[1 0 R 5 0 R]".
    put("/Kids", kids == null ? "[" + ref + "]" : kids.substring(0, kids.lastIndexOf(']')) + " " + ref + "]");
  }
}
