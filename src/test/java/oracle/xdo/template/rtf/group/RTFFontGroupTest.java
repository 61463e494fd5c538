/*
 * Drives RTFFontGroup with the events of a \fonttbl, meaning group starts, keywords, text and
 * group ends. The tests check which keywords the group accepts and what the recorded fonts hold.
 */
package oracle.xdo.template.rtf.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RTFFontGroupTest
{
  @Test
  public void keywordsReachTheFontSetters()
  {
    // {\fonttbl{\f1\fswiss\fcharset204\fprq2 Arial Cyr;}{\f0\froman Times New Roman;}}
    RTFFontGroup g = new RTFFontGroup();
    g.begingroup();
    assertTrue(g.handleKeyword("f", 1));
    assertTrue(g.handleKeyword("fswiss"));
    assertTrue(g.handleKeyword("fcharset", 204));
    assertTrue(g.handleKeyword("fprq", 2));
    // The font name comes in two text events, which are joined, and the semicolon ends it, giving
    // "Arial Cyr".
    g.handleText("Arial ");
    g.handleText("Cyr;");
    // words without a setter are left to the font, which does not take them
    assertFalse(g.handleKeyword("panose"));
    assertFalse(g.handleKeyword("fbias", 1));
    g.endgroup();
    g.begingroup();
    g.handleKeyword("f", 0);
    g.handleKeyword("froman");
    g.handleText("Times New Roman;");
    g.endgroup();

    RTFFont f = (RTFFont)g.getFonts().get("1");
    assertEquals("Arial Cyr", f.getFontName());
    assertEquals("swiss", f.getFontFamily());
    assertEquals(204, f.getFcharset());
    assertEquals("Arial", f.toFontString());
    // Lookup by name returns the font number, here the 0 from \f0.
    assertEquals(0, g.findFontByName("Times New Roman"));
  }

  @Test
  public void fontKeywordsMayStandDirectlyInTheTable()
  {
    // {\fonttbl\f0\fswiss Arial;}
    RTFFontGroup g = new RTFFontGroup();
    // No begingroup comes first here, yet the keywords are still accepted.
    assertTrue(g.handleKeyword("f", 0));
    assertTrue(g.handleKeyword("fswiss"));
    g.handleText("Arial;");
  }
}
