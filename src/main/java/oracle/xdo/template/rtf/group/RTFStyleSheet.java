package oracle.xdo.template.rtf.group;

import java.util.Vector;

import oracle.xdo.template.rtf.RTFProperty;

/**
 * One style of the style sheet: its number (\s paragraph, \cs character, \ts table, \ds section
 * style; "s0" when none is given), its base style, its name (the text before ';') and the
 * formatting control words, kept to be replayed on a paragraph or list that uses the style.
 */
public final class RTFStyleSheet extends RTFProperty
{
  /**
   * Control words that describe the style itself and are not replayed.
   */
  private static final String[] STYLE_ONLY = {
    "snext", "slink", "sautoupd", "shidden", "ssemihidden", "sqformat", "spriority", "sunhideused",
    "slocked", "spersonal", "scompose", "sreply", "additive", "styrsid", "*" };

  protected String mKey = "s0";
  protected int    mSbasedon = 222;
  protected StringBuffer mName = new StringBuffer(20);
  protected boolean mNameDone = false;
  protected Vector mKeywords = new Vector(20);

  public void setS(int value)
  {
    // Each \s, \cs, \ts or \ds replaces the key, so the last one read counts.
    mKey = "s" + value;
  }

  public void setCs(int value)
  {
    mKey = "cs" + value;
  }

  public void setCsEX(int value)
  {
    setCs(value);
  }

  public void setTs(int value)
  {
    mKey = "ts" + value;
  }

  public void setTsEX(int value)
  {
    setTs(value);
  }

  public void setDs(int value)
  {
    mKey = "ds" + value;
  }

  public void setSbasedon(int value)
  {
    mSbasedon = value;
  }

  /**
   * The number of the base style; 222 when there is none.
   */
  public int getSbasedon()
  {
    return mSbasedon;
  }

  public String getStyleSheetName()
  {
    return mName.toString().trim();
  }

  /**
   * The key of the style in the style sheet ("s1", "cs10"...).
   */
  public String getKey()
  {
    return mKey;
  }

  public boolean parseDefaultKeyword(String keyword)
  {
    // Kept in the order read, so apply() replays them the same way and a later keyword wins over
    // an earlier one on the target.
    if (!isStyleOnly(keyword))
      mKeywords.addElement(keyword);
    return true;
  }

  public boolean parseDefaultKeyword(String keyword, int parameter)
  {
    // Stored as {name, Integer}; apply() relies on exactly this shape to tell it apart from a bare
    // name.
    if (!isStyleOnly(keyword))
      mKeywords.addElement(new Object[] { keyword, Integer.valueOf(parameter) });
    return true;
  }

  public boolean parseText(String text)
  {
    // The name may arrive in several pieces. It grows until the first ';', and text after that, in
    // this call or later ones, is ignored. Example: "heading" then " 1;x" gives "heading 1" after
    // trimming.
    if (!mNameDone)
    {
      int end = text.indexOf(';');
      mName.append(end < 0 ? text : text.substring(0, end));
      mNameDone = end >= 0;
    }
    return true;
  }

  /**
   * Replays the formatting control words of the style on target.
   */
  public void apply(RTFProperty target)
  {
    for (int i = 0; i < mKeywords.size(); i++)
    {
      Object k = mKeywords.elementAt(i);
      if (k instanceof String)
        target.parseKeyword((String) k);
      else
        target.parseKeyword((String) ((Object[]) k)[0], ((Integer) ((Object[]) k)[1]).intValue());
    }
  }

  private static boolean isStyleOnly(String keyword)
  {
    for (String s : STYLE_ONLY)
      if (s.equals(keyword))
        return true;
    return false;
  }
}
