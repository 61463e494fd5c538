/*
 * Checks the stream decoders on inputs built in place. Flate is tested by round trip and on a
 * truncated stream; LZW, ASCII85 and hex on fixed encodings; run length and the PNG and TIFF
 * predictors on small hand-made rows.
 */
package oracle.xdo.common.pdf.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Test;

public class FilterTest
{
  private static byte[] b(String s) throws IOException
  {
    // ISO-8859-1 turns each char below 256 into one byte of the same value, so the test strings
    // stand for raw bytes.
    return s.getBytes("iso8859-1");
  }

  @Test
  public void flateDecodesWhatItEncodes()
  {
    // The fixed seed gives the same data on every run. The first 20000 bytes are then overwritten
    // with a repeating 0..6 pattern, so the stream has both a compressible part and a random part.
    byte[] data = new byte[50000];
    new Random(7).nextBytes(data);
    for (int i = 0; i < 20000; i++) data[i] = (byte)(i % 7);
    byte[] enc = DeflateFilter.deflate(data);
    assertArrayEquals(data, InflateFilter.inflate(enc));
    // a stream cut short gives what was decoded up to the cut
    byte[] cut = new byte[enc.length / 2];
    System.arraycopy(enc, 0, cut, 0, cut.length);
    byte[] part = InflateFilter.inflate(cut);
    // Only the bytes the decoder produced are compared, so any output length passes as long as it
    // is a prefix of the data.
    byte[] head = new byte[part.length];
    System.arraycopy(data, 0, head, 0, head.length);
    assertArrayEquals(head, part);
  }

  @Test
  public void lzwDecodesTheSpecificationExample() throws IOException
  {
    // PDF 1.7, 7.4.4.2: "-----A---B" with early change
    byte[] enc = { (byte)0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, (byte)0x85, 0x01 };
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new LZWDecoder().decode(enc, out);
    assertEquals("-----A---B", out.toString("iso8859-1"));
  }

  @Test
  public void ascii85AndHexDecodeWhatOtherToolsWrite() throws IOException
  {
    // from Python's base64.a85encode(..., adobe=True)
    byte[] a85 = b("<~:ddbqAnc('ATDiQ+@/pn8P(m!+EDCCDIal3EbTIm!!!!B~>");
    assertEquals("PDF filters: ASCII85 round trip\0\0\0\0!",
                 new String(new ASCII85Decoder().decode(stripA85Prefix(a85)), "iso8859-1"));
    // In ASCII85 "z" is a group of four zero bytes, so "z~>" must decode to exactly four zeros.
    assertArrayEquals(new byte[] { 0, 0, 0, 0 }, new ASCII85Decoder().decode(b("z~>")));
    try
    {
      // '{' lies outside the ASCII85 digit range '!' to 'u', so decode must throw an IOException.
      new ASCII85Decoder().decode(b("ab{cd~>"));
      fail("bad character accepted");
    } catch (IOException expected)
    {
    }
    // white space skipped, an odd last digit is followed by 0
    assertArrayEquals(new byte[] { 0x48, 0x65, 0x6C, 0x6C, 0x6F, 0x70 },
                      new ASCIIHexDecoder().decode(b("48 65\n6c6C 6F7>")));
  }

  private static byte[] stripA85Prefix(byte[] a)
  {
    byte[] r = new byte[a.length - 2];
    System.arraycopy(a, 2, r, 0, r.length);
    return r;
  }

  @Test
  public void runLengthCopiesRepeatsAndStops()
  {
    // The length byte 2 copies the next 3 bytes, "abc". 254 repeats 'x' 257 - 254 = 3 times. 128
    // ends the data, so the trailing 'z' never appears.
    byte[] enc = { 2, 'a', 'b', 'c', (byte)254, 'x', (byte)128, 'z' };
    assertEquals("abcxxx", new String(new RunLengthDecoder().decode(enc)));
  }

  @Test
  public void predictorsUndoPngRowFiltersAndTiff()
  {
    // two rows of 3 one-byte pixels: Sub then Up, then Average and Paeth
    byte[] png = { 1, 10, 5, 5,   2, 1, 1, 1,   3, 4, 4, 4,   4, 1, 1, 1 };
    // Row 1 (Sub) gives 10, 10+5=15 and 15+5=20. Row 2 (Up) adds the row above, giving 11, 16 and
    // 21. Row 3 (Average) adds floor((left+up)/2): 4+5=9, 4+12=16 and 4+18=22. Row 4 (Paeth) picks
    // the byte above each time: 1+9=10, 1+16=17 and 1+22=23.
    byte[] out = Predictor.unfilter(png, 12, 1, 8, 3, 1);
    assertArrayEquals(new byte[] { 10, 15, 20,  11, 16, 21,  9, 16, 22,  10, 17, 23 }, out);
    // TIFF predictor 2 with 2 colours: differences along the row per colour
    byte[] tiff = { 1, 2, 1, 1, 1, 1 };
    // The pixels are (1,2), (1,1) and (1,1). Each colour adds its own previous value, giving 1,2,3
    // and 2,3,4, which interleave to 1,2,2,3,3,4.
    assertArrayEquals(new byte[] { 1, 2, 2, 3, 3, 4 }, Predictor.unfilter(tiff, 2, 2, 8, 3, 1));
    // predictor 1 leaves the data
    assertArrayEquals(png, Predictor.unfilter(png, 1, 1, 8, 3, 1));
  }
}
