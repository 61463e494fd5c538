/*
 * Holds a PDF name with its leading slash, so names built with or without the slash compare and
 * hash equal by the same text.
 */
package oracle.xdo.pdf2x.pdf.parser.objects;

/**
 *  PDF name, kept with its leading slash ("/Type").
 */
public class PDFName extends PDFObject
{
  private String mName;

  public PDFName(String name)
  {
    // Only a missing slash is added: "Type" and "/Type" both become "/Type".
    mName = name.startsWith("/") ? name : "/" + name;
  }

  public int getType()
  {
    return NAME;
  }

  public PDFObject clone()
  {
    PDFName n = new PDFName(mName);
    n.mObjNo = mObjNo;
    n.mGenNo = mGenNo;
    return n;
  }

  public boolean equals(Object o)
  {
    return (o instanceof PDFName) && ((PDFName)o).mName.equals(mName);
  }

  public int hashCode()
  {
    return mName.hashCode();
  }

  public String toString()
  {
    return mName;
  }
}
