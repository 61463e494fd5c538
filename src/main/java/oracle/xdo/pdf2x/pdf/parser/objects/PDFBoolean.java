/*
 * Wraps a PDF true or false value. clone keeps the value and the object and generation numbers,
 * and toString gives the keyword that output writes.
 */
package oracle.xdo.pdf2x.pdf.parser.objects;

/**
 *  PDF boolean ("true" or "false").
 */
public class PDFBoolean extends PDFObject
{
  private boolean mValue;

  public PDFBoolean(boolean value)
  {
    mValue = value;
  }

  public boolean getValue()
  {
    return mValue;
  }

  public int getType()
  {
    return BOOLEAN;
  }

  public PDFObject clone()
  {
    PDFBoolean b = new PDFBoolean(mValue);
    b.mObjNo = mObjNo;
    b.mGenNo = mGenNo;
    return b;
  }

  public String toString()
  {
    return mValue ? "true" : "false";
  }
}
