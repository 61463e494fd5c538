/*
 * Collects content stream operator lines, each ending in CRLF, and renders them as a complete
 * indirect stream object. The stream is either deflated with /FlateDecode or left plain, and
 * /Length gives the stream size.
 */
package oracle.xdo.template.pdf.object;

import oracle.xdo.common.pdf.filter.DeflateFilter;

/**
 *  A content stream object built up from operator lines.
 */
public class Contents
{
  private String mHeader;
  private StringBuffer mContent = new StringBuffer();
  /**
   * False when built with the single-argument constructor.
   */
  private boolean mCompress;

  /**
   *  header: "n g obj".
   */
  public Contents(String header)
  {
    mHeader = header;
  }

  /**
   *  header: "n g obj"; compress: the stream is written deflated.
   */
  public Contents(String header, boolean compress)
  {
    mHeader = header;
    mCompress = compress;
  }

  public void beginText()
  {
    addContent("BT");
  }

  public void endText()
  {
    addContent("ET");
  }

  public void addContent(String content)
  {
    mContent.append(content).append("\r\n");
  }

  public String toString()
  {
    if (mCompress)
    {
      try
      {
        // The deflated bytes are turned into text through ISO-8859-1, one character per byte, so
        // data.length() is the byte count used for /Length.
        String data = new String(DeflateFilter.deflate(mContent.toString().getBytes("ISO-8859-1")),
                                 "ISO-8859-1");
        return mHeader + "\r\n<< /Length " + data.length() + " /Filter /FlateDecode >>\r\nstream\r\n"
          + data + "\r\nendstream\r\nendobj\r\n";
      } catch (java.io.UnsupportedEncodingException e)
      {
        throw new IllegalStateException(e);
      }
    }
    // /Length is the buffer's character count, which includes the CRLF after the last line.
    return mHeader + "\r\n<< /Length " + mContent.length() + " >>\r\nstream\r\n" + mContent
      + "\r\nendstream\r\nendobj\r\n";
  }
}
