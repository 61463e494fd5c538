package oracle.xdo.delivery.ssh2.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Writes the SSH wire types (RFC 4251 section 5) into a growing byte array.
 */
public class ByteArrayWriter extends ByteArrayOutputStream
{
  public ByteArrayWriter()
  {
    super();
  }

  /**
   * Overridden so that writing a byte array needs no IOException handling.
   */
  public void write(byte[] pData)
  {
    write(pData, 0, pData.length);
  }

  /**
   * A big-endian uint32 (the low 32 bits of the value).
   */
  public void writeInt(long pValue)
  {
    // write(int) keeps the low 8 bits, so 0x01020304 goes out as 01 02 03 04 and a value above
    // 2^32 keeps its low 32 bits.
    write((int) (pValue >>> 24));
    write((int) (pValue >>> 16));
    write((int) (pValue >>> 8));
    write((int) pValue);
  }

  public void writeUINT32(UnsignedInteger32 pValue)
  {
    writeInt(pValue.longValue());
  }

  public void writeUINT64(UnsignedInteger64 pValue)
  {
    write(pValue.toByteArray());
  }

  /**
   * A string: uint32 length, then the bytes; null is written as an empty string.
   */
  public void writeBinaryString(byte[] pData)
  {
    if (pData == null)
    {
      writeInt(0);
      return;
    }
    writeInt(pData.length);
    write(pData);
  }

  /**
   * A string in UTF-8.
   */
  public void writeString(String pText)
  {
    writeBinaryString(pText == null ? null : pText.getBytes(StandardCharsets.UTF_8));
  }

  public void writeBoolean(boolean pValue)
  {
    write(pValue ? 1 : 0);
  }

  /**
   * An mpint: the two's complement big-endian value as a string; zero has no bytes.
   */
  public void writeBigInteger(BigInteger pValue)
  {
    // toByteArray is the minimal two's complement form. 128 becomes 00 80, and the leading zero
    // keeps it positive.
    writeBinaryString(pValue.signum() == 0 ? new byte[0] : pValue.toByteArray());
  }
}
