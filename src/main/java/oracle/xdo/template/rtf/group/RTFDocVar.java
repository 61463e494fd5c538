/*
 * Holds one document variable: a name taken from the first keyword it receives and text built up
 * from every non-null text piece. toString writes that text back as an RTF fragment.
 */
package oracle.xdo.template.rtf.group;

import oracle.xdo.template.rtf.RTFProperty;

public
final
class RTFDocVar
      extends RTFProperty
{
  /**
   * Document Variable name
   */
  protected String mName;
  
  /**
   * Document Variable text
   */
  protected StringBuffer mText;
  
  public RTFDocVar()
  {
    mText = new StringBuffer(20);
    mName = null;
  }
  
  public String getName()
  {
    return mName;
  }
  
  public String getText()
  {
    return mText.toString();
  }
  
  public boolean parseDefaultKeyword(String name)
  {
    // Only the first keyword names the variable; later keywords, with or without a parameter, are
    // accepted but dropped.
    if( mName == null )
    {
      mName = name;
    }
    return true;
  }
  
  public boolean parseDefaultKeyword(String name, int value)
  { 
    if( mName == null )
    {
      mName = name;
    }
    return true;
  }
  
  public boolean parseText(String text)
  {
    if( text != null )
    {
      mText.append(text);
      return true;
    }
    else
    {
      return false;
    }
  }

  public void begingroup()
  {
  }

  public void endroup()
  {
  }

  /**
   * Output starts with a space and ends with "}", so text "abc" gives " abc}".
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer(20);
    if( mText != null )
    {
      sb.append(" ").append(mText.toString());
    }
    sb.append("}");
    return sb.toString();
  }
}
