package oracle.xdo.delivery.ssh2;

import java.io.ByteArrayOutputStream;

  /**
   * An helper class for writing ASN.1 sequence to a byte buffer.
   */
  public class SimpleASNWriter
  {

    /**
     * Bytes build up in order of writing; nothing is ever reset or removed.
     */
    private ByteArrayOutputStream mData = new ByteArrayOutputStream();

    /**
     * Writes a single byte to the buffer.
     */
    public void writeByte(int b)
    {
      mData.write(b);
    }

    /**
     * Writes and array of bytes directly to the buffer.
     * The array length is written as an ASN.1 encoded integer
     * followed by the actual array.
     */
    public void writeData(byte[] b)
    {
      // The length prefix uses the definite-length form written by writeLength.
      writeLength(b.length);
      mData.write(b, 0, b.length);
    }

    /**
     * Writes a variable length integer using the ASN.1 encoding.
     * Does not include the tag byte.
     */
    public void writeLength(int length)
    {
      // Lengths under 128 take one byte. Longer ones take 0x80 plus a byte count, then the
      // big-endian bytes, so 300 becomes 82 01 2C.
      if (length < 128)
      {
        mData.write(length);
      }
      else if (length < 256)
      {
        // write() keeps only the low eight bits, so every shifted value contributes exactly one
        // byte.
        mData.write(0x81);
        mData.write(length);
      }
      else if (length < 65536)
      {
        mData.write(0x82);
        mData.write(length >>> 8);
        mData.write(length);
      }
      else if (length < 16777216)
      {
        mData.write(0x83);
        mData.write(length >>> 16);
        mData.write(length >>> 8);
        mData.write(length);
      }
      else
      {
        // A negative length lands here and is written as four bytes of its two's complement form.
        mData.write(0x84);
        mData.write(length >>> 24);
        mData.write(length >>> 16);
        mData.write(length >>> 8);
        mData.write(length);
      }
    }

    /**
     * Returns all the data collected in this sequence.
     */
    public byte[] toByteArray()
    {
      return mData.toByteArray();
    }

  }
