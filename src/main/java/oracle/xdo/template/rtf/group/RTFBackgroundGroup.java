/*
 * Gathers the name and value of each shape property of the page background from the reader's
 * keywords, text and group ends. A \sp keyword clears both buffers, and \sn or \sv picks the
 * buffer that later text goes to. Closing the \sv group stores the trimmed pair, so a later
 * property with the same name replaces an earlier one.
 */
package oracle.xdo.template.rtf.group;

import java.util.Hashtable;

/**
 * The page background: {\*\background{\shp{\*\shpinst{\sp{\sn fillColor}{\sv 15792880}}...}}}.
 * The shape properties (\sn name, \sv value) of the background shape are kept by name.
 */
public final class RTFBackgroundGroup extends RTFGroup
{
  public static final String PROPERTY_NAME = "backgroundEX";

  protected Hashtable    mProperties = new Hashtable(10);
  protected String       mTarget = null;
  protected StringBuffer mName = new StringBuffer();
  protected StringBuffer mValue = new StringBuffer();

  public RTFBackgroundGroup()
  {
    super(PROPERTY_NAME);
    mLevel = 0;
  }

  /**
   * The background shape's properties (e.g. "fillColor" -> "15792880", a COLORREF).
   */
  public Hashtable getProperties()
  {
    return mProperties;
  }

  public void handleText(String text)
  {
    if ("sn".equals(mTarget))
      mName.append(text);
    else if ("sv".equals(mTarget))
      mValue.append(text);
  }

  public boolean handleKeyword(String keyword)
  {
    if ("sn".equals(keyword) || "sv".equals(keyword))
      mTarget = keyword;
    else if ("sp".equals(keyword))
    {
      mName.setLength(0);
      mValue.setLength(0);
    }
    return true;
  }

  public boolean handleKeyword(String keyword, int parameter)
  {
    return true;
  }

  public void begingroup()
  {
    mLevel++;
  }

  public void endgroup()
  {
    // Closing the \sn group only clears mTarget, so the name is still in its buffer here. A pair
    // whose name is empty is dropped.
    if ("sv".equals(mTarget) && mName.length() > 0)
      mProperties.put(mName.toString().trim(), mValue.toString().trim());
    mTarget = null;
    mLevel--;
  }
}
