package oracle.xdo.delivery.ssh2.util;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Reads the SSH wire types (RFC 4251 section 5) from a byte array: uint32, uint64, string, mpint.
 * A value running past the end of the data is an IOException.
 */
public class ByteArrayReader extends ByteArrayInputStream
{
  public ByteArrayReader(byte[] pData)
  {
    super(pData);
  }

  /**
   * Reads only the pLength bytes from pOffset on, and available() counts only those.
   */
  public ByteArrayReader(byte[] pData, int pOffset, int pLength)
  {
    super(pData, pOffset, pLength);
  }

  /**
   * A big-endian uint32, as a long.
   */
  public long readInt() throws IOException
  {
    byte[] b = readBytes(4);
    // The first byte is widened to long before the shift, so FF FF FF FF gives 4294967295, not -1.
    return ((long) (b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
  }

  public UnsignedInteger32 readUINT32() throws IOException
  {
    return new UnsignedInteger32(readInt());
  }

  public UnsignedInteger64 readUINT64() throws IOException
  {
    return new UnsignedInteger64(readBytes(8));
  }

  /**
   * A string: uint32 length, then that many bytes.
   */
  public byte[] readBinaryString() throws IOException
  {
    long len = readInt();
    // Checked before the cast to int, so a length above the int range can never wrap to a negative
    // count.
    if (len > available())
    {
      throw new EOFException("String of " + len + " bytes runs past the end of the data");
    }
    return readBytes((int) len);
  }

  /**
   * A string as UTF-8 text.
   */
  public String readString() throws IOException
  {
    return new String(readBinaryString(), StandardCharsets.UTF_8);
  }

  /**
   * An mpint: a string holding the two's complement big-endian value.
   */
  public BigInteger readBigInteger() throws IOException
  {
    byte[] b = readBinaryString();
    // A zero mpint has no bytes, and new BigInteger on an empty array throws.
    return b.length == 0 ? BigInteger.ZERO : new BigInteger(b);
  }

  public boolean readBoolean() throws IOException
  {
    // Any nonzero byte is true.
    return readBytes(1)[0] != 0;
  }

  private byte[] readBytes(int pLength) throws IOException
  {
    // Checked first, so a short read never returns a partly filled array.
    if (pLength > available())
    {
      throw new EOFException("Needs " + pLength + " bytes, " + available() + " left");
    }
    byte[] b = new byte[pLength];
    read(b, 0, pLength);
    return b;
  }
}
