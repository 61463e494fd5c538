/*
 * Hands out consecutive integers, beginning at the number given to the constructor.
 */
package oracle.xdo.common.util;

public class SequentialNumber
{
  private int mNextNum = 0;

  public SequentialNumber(int intialNumber)
  {
    mNextNum = intialNumber;
  }

  public int next()
  {
    // Post-increment returns the current value first: starting at 5 yields 5, then 6.
    return mNextNum++;
  }
}
