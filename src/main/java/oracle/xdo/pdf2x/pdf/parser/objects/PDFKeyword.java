package oracle.xdo.pdf2x.pdf.parser.objects;

/**
 *  A bare word of PDF syntax that is no object of its own: content-stream operators, "obj",
 *  "stream", "xref", "trailer"...
 */
public class PDFKeyword extends PDFObject
{
  private String mKeyword;

  public PDFKeyword(String keyword)
  {
    // The keyword is kept exactly as read and written back unchanged.
    mKeyword = keyword;
  }

  public int getType()
  {
    return KEYWORD;
  }

  public PDFObject clone()
  {
    // Unlike the other clones, the object numbers are not copied, so the copy is a direct object.
    return new PDFKeyword(mKeyword);
  }

  public String toString()
  {
    return mKeyword;
  }
}
