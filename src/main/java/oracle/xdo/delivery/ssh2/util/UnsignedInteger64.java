package oracle.xdo.delivery.ssh2.util;

import java.math.BigInteger;

/**
 * An SSH uint64: a value from 0 to 2^64-1 (file offsets and sizes).
 */
public class UnsignedInteger64
{
  public static final BigInteger MAX_VALUE = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

  private BigInteger mValue;

  public UnsignedInteger64(BigInteger pValue)
  {
    if (pValue.signum() < 0 || pValue.compareTo(MAX_VALUE) > 0)
    {
      throw new NumberFormatException(pValue + " is not an unsigned 64-bit value");
    }
    mValue = pValue;
  }

  /**
   * A negative long is rejected, so values of 2^63 and above need the BigInteger or byte
   * constructor.
   */
  public UnsignedInteger64(long pValue)
  {
    this(BigInteger.valueOf(pValue));
  }

  /**
   * From the eight big-endian bytes of the wire form.
   */
  public UnsignedInteger64(byte[] pBytes)
  {
    // Signum 1 reads the bytes as unsigned, so eight FF bytes give 2^64-1. More than eight bytes
    // can exceed MAX_VALUE and are rejected.
    this(new BigInteger(1, pBytes));
  }

  public long longValue()
  {
    // Above 2^63-1 this wraps negative; toByteArray still gets the right low 64 bits from it.
    return mValue.longValue();
  }

  public BigInteger bigIntValue()
  {
    return mValue;
  }

  /**
   * The eight big-endian bytes of the wire form.
   */
  public byte[] toByteArray()
  {
    byte[] b = new byte[8];
    long v = mValue.longValue();
    for (int i = 7; i >= 0; i--)
    {
      // Lowest byte last: 1 becomes 00 00 00 00 00 00 00 01.
      b[i] = (byte) v;
      v >>>= 8;
    }
    return b;
  }

  public boolean equals(Object pOther)
  {
    return pOther instanceof UnsignedInteger64 && ((UnsignedInteger64) pOther).mValue.equals(mValue);
  }

  public int hashCode()
  {
    return mValue.hashCode();
  }

  public String toString()
  {
    return mValue.toString();
  }
}
