package oracle.xdo.template.rtf.group;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The list override table: {\*\listoverridetable{\listoverride\listid7\listoverridecount0\ls1}}.
 * A paragraph names its list by the override number (\ls); each override points at a list of the
 * list table.
 */
public final class RTFListOverrideGroup extends RTFGroup
{
  public static final String PROPERTY_NAME = "listoverridetableEX";

  protected Hashtable mListIds = new Hashtable(10);
  protected int       mListId = 0;
  protected int       mLs = 0;

  public RTFListOverrideGroup()
  {
    super(PROPERTY_NAME);
    mLevel = 0;
  }

  /**
   * The level ilvl (0-based) of the list that override ls points at; null when there is none.
   * Styles of the list are applied by the caller.
   */
  public RTFList getListByOverrideId(RTFListGroup lists, RTFStyleSheetGroup styles, int ls, int ilvl)
  {
    Integer listId = (Integer) mListIds.get(Integer.valueOf(ls));
    if (listId == null || lists == null)
      return null;
    Vector levels = lists.getLevels(listId.intValue());
    if (levels == null || levels.size() == 0)
      return null;
    // ilvl is clamped to the levels there are: 12 on a nine-level list gives index 8, and a
    // negative ilvl gives 0.
    return (RTFList) levels.elementAt(Math.max(0, Math.min(ilvl, levels.size() - 1)));
  }

  public void handleText(String text)
  {
  }

  public boolean handleKeyword(String keyword)
  {
    return true;
  }

  public boolean handleKeyword(String keyword, int parameter)
  {
    // Only keywords of the {\listoverride} group itself count; keywords in deeper groups are
    // ignored.
    if (mLevel == 1)
    {
      if ("listid".equals(keyword))
        mListId = parameter;
      else if ("ls".equals(keyword))
        mLs = parameter;
    }
    return true;
  }

  public void begingroup()
  {
    mLevel++;
    if (mLevel == 1)
    {
      mListId = 0;
      mLs = 0;
    }
  }

  public void endgroup()
  {
    if (mLevel == 1)
      mListIds.put(Integer.valueOf(mLs), Integer.valueOf(mListId));
    mLevel--;
  }
}
