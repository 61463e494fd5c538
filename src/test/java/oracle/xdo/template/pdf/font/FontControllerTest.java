/*
 * Checks one FontController against standard Type1 metrics, then maps Helvetica to a TrueType file
 * and follows it through TrueType use. The font counts as TrueType only once a resource name and
 * object key are added; after that its widths change, and glyph lookups fill one subset per alias.
 * Assume skips the test where the font file is absent.
 */
package oracle.xdo.template.pdf.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import oracle.xdo.common.font.subset.PDFTTFSubset;

import org.junit.Assume;
import org.junit.Test;

/**
 *  Metrics of standard and substituted fonts, and the TrueType subsets made for text.
 */
public class FontControllerTest
{
  @Test
  public void standardAndSubstitutedFonts() throws Exception
  {
    String ttf = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    Assume.assumeTrue(new File(ttf).isFile());
    FontController fc = new FontController();
    assertTrue(fc.isAdobeType1Font("Times-Roman"));
    assertFalse(fc.isAdobeType1Font("Arial"));
    // Helvetica: "1" is 556/1000 em, ascent 718
    assertEquals(11.12f, fc.getTextWidth("Helvetica", "11", 10), 0.001);
    // Two "1" glyphs at 10 pt: 2 × 556 / 1000 × 10 = 11.12; the ascent is 718 / 1000 × 10 = 7.18.
    assertEquals(7.18f, fc.getAscent("Helvetica", 10), 0.01);

    FontValue v = new FontValue();
    v.fontType = "truetype";
    v.fontPath = ttf;
    fc.mapFont("Helvetica", v);
    assertFalse("no resource name given yet", fc.isTTFUsed("Helvetica"));
    fc.addTTFNameInfo("Helvetica", "/xdoFont1", new Integer(40));
    assertTrue(fc.isTTFUsed("Helvetica"));
    // After the mapping, widths come from the TrueType file, not the Helvetica metrics.
    assertNotEquals(11.12f, fc.getTextWidth("Helvetica", "11", 10), 0.01);
    assertEquals(new Integer(40), fc.getTTFKey("Helvetica"));
    assertEquals("/xdoFont1", fc.getTTFAliasName("Helvetica"));
    assertNull(fc.getTTFKey("Courier"));

    assertTrue(fc.getNewTTFSubsetTable().isEmpty());
    String glyphs = (String)fc.getGlyfID("Helvetica", "AB");
    assertEquals(8, glyphs.length());
    PDFTTFSubset subset = (PDFTTFSubset)fc.getNewTTFSubsetTable().get("/xdoFont1");
    fc.getGlyfID("Helvetica", "C");
    // A second lookup for the same font adds to the existing subset instead of starting a new one.
    assertSame(subset, fc.getNewTTFSubsetTable().get("/xdoFont1"));
    assertEquals("/xdoFont1", fc.getNewTTFTable().getKey(0));
    assertEquals(new Integer(40), ((FontAlias)fc.getNewTTFTable().getObject(0)).fontKey);
    fc.cleanup();
  }
}
