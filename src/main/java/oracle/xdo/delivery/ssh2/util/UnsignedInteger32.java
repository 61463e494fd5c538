/*
 * Holds an SSH uint32 in a long; the constructor rejects values outside 0 to MAX_VALUE, so every
 * instance stays in range.
 */
package oracle.xdo.delivery.ssh2.util;

/**
 * An SSH uint32: a value from 0 to 2^32-1, kept in a long.
 */
public class UnsignedInteger32
{
  public static final long MAX_VALUE = 0xFFFFFFFFL;

  private long mValue;

  public UnsignedInteger32(long pValue)
  {
    if (pValue < 0 || pValue > MAX_VALUE)
    {
      throw new NumberFormatException(pValue + " is not an unsigned 32-bit value");
    }
    mValue = pValue;
  }

  /**
   * Values above 2^31-1 come back negative, e.g. 4294967295 gives -1.
   */
  public int intValue()
  {
    return (int) mValue;
  }

  public long longValue()
  {
    return mValue;
  }

  public boolean equals(Object pOther)
  {
    return pOther instanceof UnsignedInteger32 && ((UnsignedInteger32) pOther).mValue == mValue;
  }

  /**
   * Uses the same cast as intValue, so equal values hash alike.
   */
  public int hashCode()
  {
    return (int) mValue;
  }

  public String toString()
  {
    return Long.toString(mValue);
  }
}
