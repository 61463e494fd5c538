package oracle.xdo.template.rtf.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class HexInputStreamTest
{
  private static byte[] read(String hex) throws IOException
  {
    HexInputStream in = new HexInputStream(new ByteArrayInputStream(hex.getBytes("ISO-8859-1")));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reads until read returns -1.
    for (int c; (c = in.read()) >= 0; )
      out.write(c);
    return out.toByteArray();
  }

  /**
   * Two hex digits make a byte, in either case, across line breaks; an odd digit at the end is
   * an error.
   */
  @Test
  public void decodesHexPairsAcrossWhiteSpace() throws Exception
  {
    // Line breaks and the space inside "C d" are skipped, so the digits pair as 01 d7 CD 00.
    assertArrayEquals(new byte[] { 0x01, (byte) 0xd7, (byte) 0xCD, 0x00 }, read("01d7\r\nC d00\n"));
    try
    {
      // Three digits leave the last one unpaired, which must throw IOException.
      read("0a1");
      fail();
    }
    catch (IOException expected)
    {
    }
  }
}
