/*
 * Writes the /MarkInfo dictionary as one indirect object holding only the /Marked flag, and
 * returns the number of bytes written.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The mark information dictionary of a tagged PDF (catalog /MarkInfo).
 */
public class PDFMarkInfo extends PDFObject
{
  /**
   * Defaults to true, which marks the content as tagged.
   */
  private boolean mMarked = true;

  public PDFMarkInfo(int objNo, int genNo)
  {
    mObjNo = objNo;
    mGenNo = genNo;
  }

  public void setMarked(boolean marked)
  {
    mMarked = marked;
  }

  public long output(OutputStream out) throws IOException
  {
    printL(getIDString() + "obj");
    printL("<< /Marked " + (mMarked ? "true" : "false") + " >>");
    printL("endobj");
    byte[] bytes = getBytes();
    out.write(bytes);
    return bytes.length;
  }
}
