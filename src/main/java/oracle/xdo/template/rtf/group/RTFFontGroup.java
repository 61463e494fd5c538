package oracle.xdo.template.rtf.group;

import java.util.Enumeration;
import java.util.Hashtable;

public final class RTFFontGroup extends RTFGroup
{
  public static final String PROPERTY_NAME="fonttbl";

  /**
   * Font Collection
   */
  protected Hashtable mFonts;

  /**
   * Set while an ignorable ("*") group is being skipped
   */
  protected boolean mOmit=false;

  /**
   * Current Font Property
   */
  protected RTFFont mCurrentFont=new RTFFont();

  /**
   * Create the empty Group.
   */
  public RTFFontGroup()
  {
    super(PROPERTY_NAME);
    mFonts=new Hashtable(10);
    mLevel=0;
  }

  /**
   * Get the collection of fonts.
   * @return the collection fonts.
   */
  public Hashtable getFonts()
  {
    return mFonts;
  }

  /**
   * Text goes to the current font only at level 1. Text at other levels is dropped with a warning,
   * and text inside a skipped group is ignored.
   */
  public void handleText(String text)
  {
    if( !mOmit )
    {
      if( mLevel != 1 )
      {
        warning("Wrong place of the text");
      }
      else
      {
        mCurrentFont.parseText(text);
      }
    }
  }

  public boolean handleKeyword(String keyword)
  {
    if( !mOmit )
    {
      // "*" marks an ignorable group; everything up to the next endgroup is skipped. While
      // skipping, keywords still return true.
      if( "*".equals( keyword ) )
        omitGroup();
      else
        return mCurrentFont.parseKeyword(keyword);
    }
    return true;
  }

  public boolean handleKeyword(String keyword, int parameter)
  {
    if( !mOmit )
    {
      return mCurrentFont.parseKeyword(keyword, parameter);
    }
    return true;
  }

  protected void omitGroup()
  {
    mOmit=true;
  }

  /**
   *
   * Get Font ID by the font name.
   * @param name - font name
   * @return the font ID.
   */
  public int findFontByName( String name )
  {
    // Hashtable order is unspecified, so with duplicate names any match may be returned. Returns
    // -1 when no font has the name.
    Enumeration fonts=mFonts.elements();
    RTFFont f=null;
    while( fonts.hasMoreElements() )
    {
      f=(RTFFont)fonts.nextElement();
      if( name.equals( f.getFontName() ) )
      {
        return f.getF();
      }
    }
    return -1;
  }

  /**
   * Only the first nested level creates a new font; deeper groups share it.
   */
  public void begingroup()
  {
    mLevel++;
    if( mLevel < 2 )
      mCurrentFont=new RTFFont();
  }

  public void endgroup()
  {
    if( mLevel==1 )
    {
      // Fonts are keyed by their \f number as a string. A later font with the same number replaces
      // the earlier one, and a font without \f is stored under "-1".
      mFonts.put(String.valueOf(mCurrentFont.getF()), mCurrentFont);
    }
    // Skipping ends at any endgroup, including a nested one.
    mOmit=false;
    mLevel--;
  }

  /**
   * @return current creating Font.
   */
  public RTFFont getCurrentFont()
  {
    return mCurrentFont;
  }


}
