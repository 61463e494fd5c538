package oracle.xdo.svg.obj;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import oracle.xdo.svg.PDFTextString;

import org.junit.Test;

public class SVGTextPathTest
{
  /** Path data to PDF operators, in output coordinates (scale 2, offset 10, 20). */
  @Test
  public void pathCommands()
  {
    SVGPath p = new SVGPath();
    // The compact arc flags "0110" read as large-arc 0, sweep 1, end point 10 0.
    p.setPathData("M0,0 h10 v5 H0 q5 5 10 0 a5 5 0 0110 0 L30 0z");
    // x' = 2x + 10, y' = 2y + 20: (0, 0) → (10, 20), (10, 0) → (30, 20). The radius 5 arc becomes
    // radius 10, drawn as two quarter curves with 10 × 0.5523 = 5.523 (30 - 5.523 = 24.477).
    p.setTransform(2, 2, 10, 20);
    assertEquals("10 20 m\n30 20 l\n30 30 l\n10 30 l\n"
      + "16.667 36.667 23.333 36.667 30 30 c\n"
      + "30 24.477 34.477 20 40 20 c\n45.523 20 50 24.477 50 30 c\n"
      + "70 20 l\nh\n", p.getPathCommands());
  }

  /**
   * Text along a path turning a corner: the characters that fit on the first segment form
   * one run along it; the one that does not fit spans the corner, from its start on the first
   * segment to its end on the second; the rest runs along the second, turned by 90 degrees.
   */
  @Test
  public void textAlongPath()
  {
    SVGTextPath p = new SVGTextPath();
    p.setPathData("M0 0 L100 0 L100 100");
    p.appendTranscodedString();
    assertEquals(200.0, p.getTotalLength(), 1e-9);
    // Five widths of 30: a, b and c end at 90 on the first segment. d runs from 90 to 120 and ends
    // at (100, 20), so its angle is atan(20 / 10) = atan(2). e starts at (100, 20) on the second
    // segment.
    Vector runs = p.createTextStrings("abcde".toCharArray(), new float[] {30, 30, 30, 30, 30},
                                      false, 0.0, null, "0 0 0");
    assertEquals(3, runs.size());
    PDFTextString r1 = (PDFTextString) runs.get(0), r2 = (PDFTextString) runs.get(1);
    PDFTextString r3 = (PDFTextString) runs.get(2);
    assertEquals("abc", r1.getText());
    assertEquals(0.0, r1.getRotate(), 1e-9);
    assertEquals(0.0, r1.getX(), 1e-9);
    assertEquals("d", r2.getText());
    assertEquals(90.0, r2.getX(), 1e-9);
    assertEquals(Math.atan(2), r2.getRotate(), 1e-9);
    assertEquals("e", r3.getText());
    assertEquals(Math.PI / 2, r3.getRotate(), 1e-9);
    assertEquals(100.0, r3.getX(), 1e-9);
    assertEquals(20.0, r3.getY(), 1e-9);

    // right to left: the runs are taken from the end of the text, each in text order
    runs = p.createTextStrings("abcde".toCharArray(), new float[] {30, 30, 30, 30, 30},
                               true, 0.0, null, "0 0 0");
    assertEquals(3, runs.size());
    assertEquals("cde", ((PDFTextString) runs.get(0)).getText());
    assertEquals("b", ((PDFTextString) runs.get(1)).getText());
    assertEquals("a", ((PDFTextString) runs.get(2)).getText());
  }
}
