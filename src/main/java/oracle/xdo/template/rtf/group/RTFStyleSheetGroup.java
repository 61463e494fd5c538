package oracle.xdo.template.rtf.group;

import java.util.Hashtable;

import oracle.xdo.template.rtf.RTFProperty;

/**
 * The style sheet: {\stylesheet{\ql\fs24 Normal;}{\s1\b\fs32\sbasedon0 heading 1;}...}. Each
 * group at the first level is one style, kept under its key ("s0", "s1", "cs10"); deeper groups
 * (key codes, ignorable destinations) are skipped.
 */
public final class RTFStyleSheetGroup extends RTFGroup
{
  public static final String PROPERTY_NAME = "stylesheet";

  protected Hashtable     mStyleSheets = new Hashtable(20);
  protected RTFStyleSheet mCurrent = null;

  public RTFStyleSheetGroup()
  {
    super(PROPERTY_NAME);
    mLevel = 0;
  }

  public Hashtable getStyleSheets()
  {
    return mStyleSheets;
  }

  /**
   * Replays the style name ("s1") on target and gives the style's name ("heading 1"); "" when
   * the style sheet has no such style.
   */
  public String applyStyleSheet(String name, RTFProperty target)
  {
    RTFStyleSheet ss = (RTFStyleSheet) mStyleSheets.get(name);
    if (ss == null)
      return "";
    // Only this style's own keywords are replayed; its \sbasedon style is not applied here.
    ss.apply(target);
    return ss.getStyleSheetName();
  }

  public void handleText(String text)
  {
    // Text and keywords of deeper groups are dropped, so key codes cannot enter a style's name or
    // formatting.
    if (mLevel == 1 && mCurrent != null)
      mCurrent.parseText(text);
  }

  public boolean handleKeyword(String keyword)
  {
    if (mLevel == 1 && mCurrent != null)
      return mCurrent.parseKeyword(keyword);
    return true;
  }

  public boolean handleKeyword(String keyword, int parameter)
  {
    if (mLevel == 1 && mCurrent != null)
      return mCurrent.parseKeyword(keyword, parameter);
    return true;
  }

  public void begingroup()
  {
    mLevel++;
    if (mLevel == 1)
      mCurrent = new RTFStyleSheet();
  }

  public void endgroup()
  {
    if (mLevel == 1 && mCurrent != null)
    {
      // A later style with the same key replaces the earlier one, and every style without a number
      // shares "s0".
      mStyleSheets.put(mCurrent.getKey(), mCurrent);
      mCurrent = null;
    }
    mLevel--;
  }
}
