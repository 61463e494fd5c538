package oracle.xdo.template.rtf.img;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.Test;

public class WMF2SVGTranscoderTest
{
  private final ByteArrayOutputStream mRecords = new ByteArrayOutputStream();
  private int mMaxRecord = 0;

  /**
   * A placeable metafile of 2000 x 1000 units at 1440 units per inch (100 x 50 pt) drawing a
   * rectangle with a red pen and a green brush becomes an SVG of that size with the rectangle
   * in points.
   */
  @Test
  public void convertsAMetafileToSVG() throws Exception
  {
    record(0x020B, 0, 0);                  // SETWINDOWORG y x
    record(0x020C, 1000, 2000);            // SETWINDOWEXT height width
    record(0x02FA, 0, 20, 0, 0x00FF, 0);   // CREATEPENINDIRECT solid, width 20, red
    record(0x012D, 0);                     // SELECTOBJECT
    record(0x02FC, 0, 0xFF00, 0, 0);       // CREATEBRUSHINDIRECT solid green
    record(0x012D, 1);
    record(0x041B, 900, 1900, 100, 100);   // RECTANGLE bottom right top left
    record(0x0000);                        // EOF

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
    int[] header = { 1, 9, 0x0300, size & 0xffff, size >> 16, 2, mMaxRecord, 0, 0 };
    for (int w : header)
      word(wmf, w);
    mRecords.writeTo(wmf);

    StringWriter svg = new StringWriter();
    new WMF2SVGTranscoder(new ByteArrayInputStream(wmf.toByteArray()), svg, 360f, 360f).parseWMF();
    String s = svg.toString();
    assertTrue(s, s.startsWith("<svg width=\"100.0pt\" height=\"50.0pt\" viewBox=\"0 0 100.0 50.0\">"));
    assertTrue(s, s.contains("stroke: #FF0000"));
    assertTrue(s, s.contains("fill: #00FF00"));
    assertTrue(s, s.contains("<rect x=\"5.0\" y=\"5.0\" w=\"90.0\" h=\"40.0\"/>"));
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
