package oracle.xdo.pdf2x.pdf2pcl;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 *  The raster row compressions of PCL: run-length (mode 1), TIFF PackBits (mode 2) and delta
 *  row (mode 3) give back the row.
 */
public class PDF2PCLUtilsTest
{
  /** PCL mode 1: pairs of (repeat count - 1, byte). */
  private static byte[] runLengthDecode(byte[] enc)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The count byte is read unsigned, so one pair yields 1 to 256 bytes. An odd-length input
    // throws.
    for (int i = 0; i < enc.length; i += 2)
      for (int k = 0; k <= (enc[i] & 0xff); k++)
        out.write(enc[i + 1]);
    return out.toByteArray();
  }

  @Test
  public void rowCompressionsGiveTheRowBack() throws Exception
  {
    byte[] row = new byte[400];
    for (int i = 0; i < row.length; i++)
      row[i] = (byte)(i < 300 ? -1 : i % 3);
    byte[] prev = row.clone();
    // prev differs from row at offsets 5 and 20 only, so the delta row holds two changes.
    prev[5] = 7;
    prev[20] = 7;

    // {1, 1} is two 1s and {0, 2} one 2.
    assertArrayEquals(new byte[] { 1, 1, 0, 2 }, PDF2PCLUtils.runLengthEncode(new byte[] { 1, 1, 2 }));
    assertArrayEquals(row, runLengthDecode(PDF2PCLUtils.runLengthEncode(row)));
    assertArrayEquals(row, PDF2PCLUtils.tiffDecode(PDF2PCLUtils.tiffEncode(row)));
    assertArrayEquals(row, PDF2PCLUtils.deltaRowDecode(PDF2PCLUtils.deltaRowEncode(row, prev), prev));
  }

  /** Delta row: an offset of 31 or more is written as 31 followed by the rest in extra bytes. */
  @Test
  public void deltaRowOffsetOf31HasAnExtensionByte() throws Exception
  {
    byte[] prev = new byte[400];
    byte[] row = prev.clone();
    row[31] = 5;
    assertArrayEquals(new byte[] { 31, 0, 5 }, PDF2PCLUtils.deltaRowEncode(row, prev));
    // Later changes far from the first, so the offsets need extension bytes again.
    row[63] = 6;
    row[350] = 7;
    assertArrayEquals(row, PDF2PCLUtils.deltaRowDecode(PDF2PCLUtils.deltaRowEncode(row, prev), prev));
  }
}
