package oracle.xdo.pdf2x.common.fonts;

import static org.junit.Assert.*;

import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.File;

import org.junit.Test;

import oracle.xdo.common.font.TrueTypeFont;

/** Glyph outlines of a TrueType font (fonts-dejavu-core) as Java2D shapes, checked against the JDK's. */
public class TTFToShapeTest {
  private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

  /** The job: the outline of a simple and of a composite glyph at a size and resolution. */
  @Test
  public void glyphShapes() throws Exception {
    TrueTypeFont ttf = new TrueTypeFont(DEJAVU, 0);
    TTFToShape shapes = new TTFToShape(ttf);
    java.awt.Font awt = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File(DEJAVU));
    // 36 pt at 144 dpi: 72 pixels per em
    java.awt.Font awt72 = awt.deriveFont(72f);
    FontRenderContext frc = new FontRenderContext(null, true, true);
    for (String s : new String[] { "g", "\u00c0" }) {
      // The arguments are glyph index, point size and dpi: 36 * 144 / 72 = 72 pixels per em.
      Shape shape = shapes.getShape(ttf.charToIndex(s.charAt(0)), 36f, 144);
      // An AWT font at size 72 with no transform also gives 72 units per em, with y pointing down,
      // so the bounds compare directly.
      Rectangle2D expected = awt72.createGlyphVector(frc, s).getOutline().getBounds2D();
      Rectangle2D got = shape.getBounds2D();
      // Allowed difference is 0.05 pixel on each edge.
      assertEquals(s, expected.getMinX(), got.getMinX(), 0.05);
      assertEquals(s, expected.getMinY(), got.getMinY(), 0.05);
      assertEquals(s, expected.getMaxX(), got.getMaxX(), 0.05);
      assertEquals(s, expected.getMaxY(), got.getMaxY(), 0.05);
    }
    // the space has no outline
    assertNull(shapes.getShape(ttf.charToIndex(' '), 36f, 144));
  }

  /** A composite glyph made of the same simple glyph twice: U+01C1 is two U+01C0 bars. */
  @Test
  public void compositeUsingOneGlyphTwice() throws Exception {
    TrueTypeFont ttf = new TrueTypeFont(DEJAVU, 0);
    TTFToShape shapes = new TTFToShape(ttf);
    Rectangle2D bar = shapes.getShape(ttf.charToIndex('\u01c0'), 36f, 144).getBounds2D();
    Rectangle2D bars = shapes.getShape(ttf.charToIndex('\u01c1'), 36f, 144).getBounds2D();
    assertEquals(bar.getHeight(), bars.getHeight(), 0.05);
    // The second bar is placed apart from the first, so the total width exceeds two bars.
    assertTrue(bars.getWidth() > 2 * bar.getWidth());
  }
}
