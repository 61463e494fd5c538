package oracle.xdo.template.pdf.object;

/**
 *  A content stream object built up from operator lines.
 */
public class Contents
{
  private String mHeader;
  private StringBuffer mContent = new StringBuffer();

  /**
   *  header: "n g obj".
   */
  public Contents(String header)
  {
    mHeader = header;
  }

  public void addContent(String content)
  {
    mContent.append(content).append("\r\n");
  }

  public String toString()
  {
    return mHeader + "\r\n<< /Length " + mContent.length() + " >>\r\nstream\r\n" + mContent
      + "\r\nendstream\r\nendobj\r\n";
  }
}
