/*
 * Builds the ordered levels of each list, filed by \listid, with mLevel as the group depth: depth
 * 1 is a \list group and depth 2 a \listlevel group. Each depth-1 group starts a new vector. A
 * \listlevel keyword starts an RTFList that takes the keywords and text that follow. Closing that
 * group appends the RTFList, and closing the \list group files the vector, replacing any list with
 * the same id.
 */
package oracle.xdo.template.rtf.group;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The list table: {\*\listtable{\list\listtemplateid1{\listlevel\levelnfc0...{\leveltext..;}
 * {\levelnumbers..;}\fi-360\li720}...{\listname ;}\listid7}}. Each \list keeps its levels (one
 * RTFList per \listlevel, in order) under its \listid.
 */
public final class RTFListGroup extends RTFGroup
{
  public static final String PROPERTY_NAME = "listtableEX";

  protected Hashtable mLists = new Hashtable(10);
  protected Vector    mLevels = null;
  protected int       mListId = 0;
  protected RTFList   mCurrentLevel = null;

  public RTFListGroup()
  {
    super(PROPERTY_NAME);
    mLevel = 0;
  }

  /**
   * The levels of the list with that \listid, or null.
   */
  public Vector getLevels(int listId)
  {
    return (Vector) mLists.get(Integer.valueOf(listId));
  }

  public void handleText(String text)
  {
    if (mCurrentLevel != null)
      mCurrentLevel.parseText(text);
  }

  public boolean handleKeyword(String keyword)
  {
    if (mLevel == 2 && "listlevel".equals(keyword))
    {
      mCurrentLevel = new RTFList();
      return true;
    }
    if (mCurrentLevel != null)
      return mCurrentLevel.parseKeyword(keyword);
    return true;
  }

  public boolean handleKeyword(String keyword, int parameter)
  {
    if (mLevel == 1 && "listid".equals(keyword))
    {
      mListId = parameter;
      return true;
    }
    if (mCurrentLevel != null)
      return mCurrentLevel.parseKeyword(keyword, parameter);
    return true;
  }

  public void begingroup()
  {
    mLevel++;
    if (mLevel == 1)
    {
      mLevels = new Vector(9);
      mListId = 0;
    }
  }

  public void endgroup()
  {
    // The depth is tested before the decrement, so this matches the close of the \listlevel group
    // itself. Deeper groups such as {\leveltext ..} close at depth 3 and keep feeding the same
    // RTFList.
    if (mLevel == 2 && mCurrentLevel != null)
    {
      mLevels.addElement(mCurrentLevel);
      mCurrentLevel = null;
    }
    else if (mLevel == 1 && mLevels != null)
    {
      mLists.put(Integer.valueOf(mListId), mLevels);
      mLevels = null;
    }
    mLevel--;
  }
}
