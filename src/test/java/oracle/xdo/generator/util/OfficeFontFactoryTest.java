package oracle.xdo.generator.util;

import static org.junit.Assert.*;

import org.junit.Test;

import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.FontMetrics;
import oracle.xdo.common.font.Helvetica;
import oracle.xdo.common.font.TrueTypeFont;

/** Fonts by family and style from font properties (fonts-dejavu-core, fonts-wqy-microhei). */
public class OfficeFontFactoryTest {
  private static final String DIR = "/usr/share/fonts/truetype/";

  /** The job: register fonts as the properties name them, then measure text in a family, style and size. */
  @Test
  public void fontsFromProperties() throws Exception {
    OfficeFontFactory f = new OfficeFontFactory();
    // Keys are "font.", family, style and weight; values are "truetype." followed by the font
    // path.
    f.registerFont("font.DejaVu.normal.normal", "truetype." + DIR + "dejavu/DejaVuSans.ttf");
    f.registerFont("font.DejaVu.normal.bold", "truetype." + DIR + "dejavu/DejaVuSans-Bold.ttf");
    f.registerFont("font.wqy.*.*", "truetype." + DIR + "wqy/wqy-microhei.ttc(1)");

    Font plain = f.getFont("dejavu", 0, 10f);
    FontMetrics fm = plain.getMetrics("Hello");
    assertEquals(new TrueTypeFont(DIR + "dejavu/DejaVuSans.ttf", 0).getWidth("Hello", 10f), fm.mWidth, 1e-4f);
    // Ascent is 1901 font units over 2048 per em, at 10 pt: 1901 / 2048 * 10 ≈ 9.28.
    assertEquals(1901f / 2048 * 10, fm.mAscent, 1e-4f);
    // The family name is matched ignoring case, and the same family, style and size give back the
    // same instance.
    assertSame(plain, f.getFont("DEJAVU", 0, 10f));
    assertEquals("DejaVu Sans Bold", ((TrueTypeFont) f.getFont("DejaVu", 1, 10f).getBaseFont()).getFullName());
    // the wildcard registers all four styles; (1) picks the second font of the collection
    assertTrue(f.isRegistered("WQY", 3));
    // Style 3 comes from the wildcard entry, which loads font 1 of the collection.
    TrueTypeFont mono = (TrueTypeFont) f.getFont("wqy", 3, 12f).getBaseFont();
    assertTrue(mono.getFamilyName(), mono.getFamilyName().contains("Mono"));
    // a family not configured gets Helvetica metrics; a Type1 entry is not registered
    f.registerFont("font.Times.normal.normal", "type1.Times-Roman");
    assertFalse(f.isRegistered("Times", 0));
    assertTrue(f.getFont("Times", 0, 10f).getBaseFont() instanceof Helvetica);
  }
}
