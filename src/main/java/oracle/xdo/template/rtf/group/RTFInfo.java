/*
 * Holds one info property. The first keyword becomes its name, with an optional parameter, later
 * keywords go to mSubInfoProps, and text is appended. setUpr suspends all of this until setUdEX,
 * and toString writes the property back as an RTF group.
 */
package oracle.xdo.template.rtf.group;

import java.util.Vector;

import oracle.xdo.template.rtf.RTFProperty;

public
final
class RTFInfo
      extends RTFProperty
{
  protected String mName;
  
  protected boolean mHasParameter;
  
  protected int mParameter;
  
  protected StringBuffer mText;

  protected Vector mSubInfoProps=null;

  /**
   * While true, keywords and text are rejected with false and leave the object unchanged.
   */
  protected boolean mIgnore=false;
  
  public RTFInfo()
  {
    mText = new StringBuffer(20);
    mName = null;
    mHasParameter = false;
    mParameter = 0;
    mSubInfoProps = new Vector(3);
  }
  
  public String getName()
  {
    return mName;
  }
  
  public boolean hasParameter()
  {
    return mHasParameter;
  }
  
  public int getParameter()
  {
    return mParameter;
  }
  
  public String getText()
  {
    return mText.toString();
  }

  public Vector getSubInfoProps()
  {
    return mSubInfoProps;
  }

  public void setUpr()
  {
    mIgnore=true;
  }
  
  public void setUdEX()
  {
    mIgnore=false;
  }

  public boolean parseDefaultKeyword(String name)
  {
    if( !mIgnore )
    {
      if( mName != null )
      {
        // Plain keywords are stored as String and parameterized ones as RTFParamKeyword; toString
        // tells them apart by type.
        mSubInfoProps.addElement(name);
      }
      else
      {
        mName = name;
        mHasParameter = false;
      }
      return true;
    }
    return false;
  }
  
  public boolean parseDefaultKeyword(String name, int value)
  {
    if( !mIgnore )
    {
      if( mName != null )
      {
        mSubInfoProps.addElement(new RTFParamKeyword(name, value));
      }
      else
      {
        mName = name;
        mParameter = value;
        mHasParameter = true;
      }
      return true;
    }
    return false;
  }
  
  public boolean parseText(String text)
  {
    if( !mIgnore )
    {
      mText.append(text);
      return true;
    }
    else
    {
      return false;
    }
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer(20);
    // Text is always written after a space: name "title" with text "Report" gives "{\title
    // Report}", and name "version" with parameter 3 and no text gives "{\version3 }".
    sb.append("{")
        .append("\\")
        .append(mName)
        .append(mHasParameter ? String.valueOf(mParameter) : "");
    for( int i=0;i<mSubInfoProps.size();i++ )
    {
      Object prop = mSubInfoProps.elementAt(i);
      if( prop instanceof String )
      {
        sb.append("\\").append(prop);
      }
      else
      {
        sb.append(prop);
      }
    }
    if( mText != null )
    {
      sb.append(" ").append(mText.toString());
    }
    sb.append("}");
    return sb.toString();
  }  
}
