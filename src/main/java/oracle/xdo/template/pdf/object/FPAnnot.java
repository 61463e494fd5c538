package oracle.xdo.template.pdf.object;

import oracle.xdo.template.pdf.scalable.PDFObject;

/**
 *  The widget part of a form field object text: a field merged with its widget loses the
 *  field's own entries and becomes the widget of that field (its /Parent); a plain widget
 *  stays as it is.
 */
public class FPAnnot extends PDFObject
{
  private static final String[] FIELD_KEYS = { "/FT", "/T", "/TU", "/TM", "/Ff", "/V", "/DV",
    "/Kids", "/Opt", "/TI", "/I", "/MaxLen", "/DS", "/RV" };

  public FPAnnot(String objText)
  {
    super(objText);
    // Only a merged field and widget, one with /T or /FT, is changed.
    if (get("/T") != null || get("/FT") != null)
    {
      for (int i = 0; i < FIELD_KEYS.length; i++)
        mDict.remove(FIELD_KEYS[i]);
      // The widget's /Parent points at this object's own number, which stays with the field part.
      put("/Parent", getRef());
    }
  }

  public String get(String key)
  {
    return super.get(key);
  }

  public void setParent(String ref)
  {
    put("/Parent", ref);
  }
}
