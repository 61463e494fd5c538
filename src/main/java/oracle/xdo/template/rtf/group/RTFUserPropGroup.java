/*
 * Collects the document's custom properties from reader events: \propname or \staticval picks the
 * buffer that later text goes to. Closing the \staticval group stores the pair, with the name
 * trimmed and the value as read, and then clears both buffers. A later property with the same name
 * replaces the earlier one, and keywords with parameters such as \proptype are ignored.
 */
package oracle.xdo.template.rtf.group;

import java.util.Hashtable;

/**
 * The document's custom properties (the userprops destination: {\propname Title}\proptype30
 * {\staticval My title}...), kept as name to value.
 */
public final class RTFUserPropGroup extends RTFGroup
{
  public static final String PROPERTY_NAME = "userpropsEX";

  protected Hashtable    mProperties = new Hashtable(10);
  protected String       mTarget = null;
  protected StringBuffer mName = new StringBuffer();
  protected StringBuffer mValue = new StringBuffer();

  public RTFUserPropGroup()
  {
    super(PROPERTY_NAME);
    mLevel = 0;
  }

  public Hashtable getProperties()
  {
    return mProperties;
  }

  public void handleText(String text)
  {
    if ("propname".equals(mTarget))
      mName.append(text);
    else if ("staticval".equals(mTarget))
      mValue.append(text);
  }

  public boolean handleKeyword(String keyword)
  {
    if ("propname".equals(keyword) || "staticval".equals(keyword))
      mTarget = keyword;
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
    if ("staticval".equals(mTarget))
    {
      mProperties.put(mName.toString().trim(), mValue.toString());
      mName.setLength(0);
      mValue.setLength(0);
    }
    mTarget = null;
    mLevel--;
  }
}
