package oracle.xdo.template.rtf.basic;

/**
 * A paragraph border: started by the side keyword (\brdrt \brdrb \brdrl \brdrr, \box for all
 * four, \brdrbtw between paragraphs of the same borders, \brdrbar outside), followed by its
 * style, width, color and space.
 */
public class RTFParagraphBorder extends RTFBorder
{
  /**
   * Indexed by the SIDE_* constants. Sides are only ever set, so the keywords of one border add
   * up.
   */
  protected boolean[] mSides = new boolean[4];

  /**
   * Whether the keyword starts a new paragraph border.
   */
  public static boolean isBorderStart(String keyword)
  {
    return "brdrt".equals(keyword) || "brdrb".equals(keyword) || "brdrl".equals(keyword) ||
           "brdrr".equals(keyword) || "box".equals(keyword) || "brdrbtw".equals(keyword) ||
           "brdrbar".equals(keyword);
  }

  public void setBrdrt()
  {
    mSides[SIDE_TOP] = true;
  }

  public void setBrdrb()
  {
    mSides[SIDE_BOTTOM] = true;
  }

  public void setBrdrl()
  {
    mSides[SIDE_LEFT] = true;
  }

  public void setBrdrr()
  {
    mSides[SIDE_RIGHT] = true;
  }

  public void setBox()
  {
    // Sets every side, adding to any side set before.
    for (int i = 0; i < mSides.length; i++)
    {
      mSides[i] = true;
    }
  }

  /** A border between paragraphs is drawn below each of them */
  public void setBrdrbtw()
  {
    mSides[SIDE_BOTTOM] = true;
  }

  /** A bar beside the paragraph is drawn on its left */
  public void setBrdrbar()
  {
    mSides[SIDE_LEFT] = true;
  }

  protected boolean[] getSides()
  {
    // Returns the array itself, so a caller's change shows in this border.
    return mSides;
  }
}
