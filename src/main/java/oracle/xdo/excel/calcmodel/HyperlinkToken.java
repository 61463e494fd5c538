package oracle.xdo.excel.calcmodel;

/**
 * The value of a HYPERLINK formula: the link target and the text the cell shows.
 */
public class HyperlinkToken
{
  private final String mURL;
  private final String mText;

  public HyperlinkToken(String url, String text)
  {
    mURL = url;
    mText = text;
  }

  public String getURL()
  {
    return mURL;
  }

  public String getText()
  {
    return mText;
  }

  /**
   * Returns the shown text, not the URL, so converting the value to a string gives what the cell
   * displays.
   */
  public String toString()
  {
    return mText;
  }
}
