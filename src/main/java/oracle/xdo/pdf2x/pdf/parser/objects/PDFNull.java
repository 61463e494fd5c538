/*
 * Represents the PDF null object, which writes as "null" and clones with its object and generation
 * numbers.
 */
package oracle.xdo.pdf2x.pdf.parser.objects;

/**
 *  The PDF null object.
 */
public class PDFNull extends PDFObject
{
  public PDFNull()
  {
  }

  public int getType()
  {
    return NULL;
  }

  public PDFObject clone()
  {
    PDFNull n = new PDFNull();
    n.mObjNo = mObjNo;
    n.mGenNo = mGenNo;
    return n;
  }

  public String toString()
  {
    return "null";
  }
}
