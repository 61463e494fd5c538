package oracle.xdo.template.rtf.img.wmf2svg;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.Test;

public class WMF2SVGConverterTest
{
  private final ByteArrayOutputStream mRecords = new ByteArrayOutputStream();
  private int mMaxRecord = 0;

  /**
   * The record handlers draw a metafile: text in the selected font and text color, a polyline
   * with the selected pen, and a brush made after a deleted object takes its handle.
   */
  @Test
  public void convertsAMetafileWithTheRecordHandlers() throws Exception
  {
    record(0x020C, 1000, 2000);                       // SETWINDOWEXT height width
    record(0x02FA, 0, 20, 0, 0, 0x00FF);              // CREATEPENINDIRECT blue -> handle 0
    record(0x012D, 0);                                // SELECTOBJECT
    record(0x02FB, 200, 0, 0, 0, 700, 0, 0, 0, 0, 'A' | 'r' << 8, 'i' | 'a' << 8, 'l');  // bold Arial -> 1
    record(0x012D, 1);
    record(0x0209, 0x0080, 0);                        // SETTEXTCOLOR red 0x80
    record(0x0521, 2, 'H' | 'i' << 8, 500, 100);      // TEXTOUT "Hi" at x 100, y 500
    record(0x01F0, 0);                                // DELETEOBJECT the pen
    record(0x02FC, 1, 0, 0, 0);                       // CREATEBRUSHINDIRECT hollow -> handle 0
    record(0x012D, 0);
    record(0x0325, 3, 100, 100, 1000, 900, 1900, 100); // POLYLINE
    record(0x0000);

    ByteArrayOutputStream wmf = new ByteArrayOutputStream();
    int[] placeable = { 0xCDD7, 0x9AC6, 0, 0, 0, 2000, 1000, 1440, 0, 0 };
    int checksum = 0;
    for (int w : placeable)
    {
      word(wmf, w);
      checksum ^= w;
    }
    word(wmf, checksum);
    int size = (18 + mRecords.size()) / 2;
    for (int w : new int[] { 1, 9, 0x0300, size & 0xffff, size >> 16, 2, mMaxRecord, 0, 0 })
      word(wmf, w);
    mRecords.writeTo(wmf);

    StringWriter svg = new StringWriter();
    WMF2SVGConverter c = new WMF2SVGConverter(new ByteArrayInputStream(wmf.toByteArray()), svg, 360f, 360f);
    c.process();
    String s = svg.toString();
    assertTrue(s, s.startsWith("<svg width=\"100.0pt\" height=\"50.0pt\""));
    assertTrue(s, s.contains("<text style=\"font-family: Arial; font-size: 10.0; font-weight: bold; fill: #800000\""
                             + " x=\"5.0\" y=\"25.0\">Hi</text>"));
    // the pen stays selected after it is deleted; the new brush is hollow
    assertTrue(s, s.contains("<g style=\"stroke: #0000FF; stroke-width: 1.0; fill: none; stroke-linecap: round\">"
                             + "<path d=\" M 5.0,5.0 L50.0,45.0 L95.0,5.0\"/></g>"));
    assertTrue(s, s.trim().endsWith("</svg>"));
  }

  private void record(int function, int... params)
  {
    int size = 3 + params.length;
    mMaxRecord = Math.max(mMaxRecord, size);
    word(mRecords, size & 0xffff);
    word(mRecords, size >> 16);
    word(mRecords, function);
    for (int p : params)
      word(mRecords, p);
  }

  private static void word(ByteArrayOutputStream out, int w)
  {
    out.write(w & 0xff);
    out.write((w >> 8) & 0xff);
  }
}
