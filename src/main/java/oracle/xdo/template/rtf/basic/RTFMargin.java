package oracle.xdo.template.rtf.basic;

import oracle.xdo.template.rtf.RTFProperty;

/**
 * Page size and margins of the document (\paperw \paperh \margl \margr \margt \margb, in twips);
 * the defaults are those of RTF: letter paper, 1.25in left and right, 1in top and bottom.
 */
public class RTFMargin extends RTFProperty
{
  /**
   * In twips (1440 per inch), 12240 x 15840 is 8.5in x 11in, 1800 is 1.25in and 1440 is 1in.
   */
  protected int mPaperw = 12240;
  protected int mPaperh = 15840;
  protected int mMargl = 1800;
  protected int mMargr = 1800;
  protected int mMargt = 1440;
  protected int mMargb = 1440;

  public void setPaperw(int value)
  {
    mPaperw = value;
  }

  public void setPaperh(int value)
  {
    mPaperh = value;
  }

  public void setMargl(int value)
  {
    mMargl = value;
  }

  public void setMargr(int value)
  {
    mMargr = value;
  }

  public void setMargt(int value)
  {
    mMargt = value;
  }

  public void setMargb(int value)
  {
    mMargb = value;
  }

  /**
   * The width between the left and right margins, in twips.
   */
  public int getBodyWidth()
  {
    // With the defaults, 12240 - 1800 - 1800 = 8640 twips (6in). Nothing here keeps the result
    // positive.
    return mPaperw - mMargl - mMargr;
  }
}
