package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A link destination: the array [page /XYZ left top null] as an object of its own. Links and
 * outlines refer to it directly, or, when a PDF named destination is used, by its link ID
 * through the catalog's /Dests dictionary.
 */
public class PDFLinkDest extends PDFObject
{
  private String mLinkID;
  private PDFPage mPage;
  private float mX;
  private float mY;
  private boolean mUsePDFNameDest;

  /**
   * @param x left of the view in PDF user space
   * @param y top of the view in PDF user space
   */
  public PDFLinkDest(int objNo, int genNo, String linkID, PDFPage page, float x, float y,
                     boolean usePDFNameDest)
  {
    mObjNo = objNo;
    mGenNo = genNo;
    mLinkID = linkID;
    mPage = page;
    mX = x;
    mY = y;
    mUsePDFNameDest = usePDFNameDest;
  }

  public String getLinkID()
  {
    return mLinkID;
  }

  public boolean getUsePDFNameDest()
  {
    return mUsePDFNameDest;
  }

  public PDFPage getPage()
  {
    return mPage;
  }

  /**
   * The entry of this destination in the catalog's /Dests dictionary, or null when it is not
   * a named destination.
   */
  public String getNamedDestination()
  {
    // Without a link ID, or when not named, callers refer to the object directly.
    if (!mUsePDFNameDest || mLinkID == null)
      return null;
    return "/" + toName(mLinkID) + " " + getIDString() + "R";
  }

  /** Writes a link ID as PDF name characters (#xx for delimiters, blanks and non-ASCII). */
  static String toName(String id)
  {
    StringBuffer sb = new StringBuffer(id.length());
    for (int i = 0; i < id.length(); i++) {
      char c = id.charAt(i);
      // Printable ASCII is kept, except delimiters and '#', which itself starts an escape.
      if (c > 0x20 && c < 0x7f && "()<>[]{}/%#".indexOf(c) < 0) {
        sb.append(c);
      } else {
        // Non-ASCII characters become their UTF-8 bytes, e.g. 'é' is "#C3#A9".
        byte[] b = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (int j = 0; j < b.length; j++) {
          String h = Integer.toHexString(b[j] & 0xff).toUpperCase();
          // Always two hex digits, e.g. space is "#20" and tab is "#09".
          sb.append('#').append(h.length() == 1 ? "0" + h : h);
        }
      }
    }
    return sb.toString();
  }

  public long output(OutputStream out) throws IOException
  {
    printL(getIDString() + "obj");
    // A null zoom in /XYZ keeps the reader's current zoom.
    printL("[" + mPage.getIDString() + "R /XYZ " + nf2s(mX) + " " + nf2s(mY) + " null]");
    printL("endobj");
    byte[] bytes = getBytes();
    out.write(bytes);
    return bytes.length;
  }
}
