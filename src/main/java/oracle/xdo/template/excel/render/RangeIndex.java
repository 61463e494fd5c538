package oracle.xdo.template.excel.render;

/**
 * The count of copies made of a name, for the suffix of the next copy.
 */
public class RangeIndex
{
  private String mName;
  /**
   * Starts at 0, so the first copy reads 0 before any increase.
   */
  private int mIndex;

  public RangeIndex(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  public int getRangeIndex()
  {
    return mIndex;
  }

  public void increaseRangeIndex()
  {
    mIndex++;
  }
}
