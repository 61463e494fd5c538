package oracle.xdo.template.rtf.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import oracle.xdo.template.rtf.RTFReader;
import oracle.xdo.template.rtf.basic.RTFText;

import org.junit.Test;

/**
 * The header groups of an RTF document, filled by the reader's events as a template parser
 * passes them on: each destination group of the header goes to the group of that name.
 */
public class RTFHeaderGroupsTest
{
  private static final String RTF =
    "{\\rtf1\\ansi\\ansicpg1252\\deff0"
    + "{\\fonttbl{\\f0\\froman\\fcharset0 Times New Roman;}{\\f1\\fswiss Arial{\\*\\panose 020b0604020202020204};}{\\f2\\fcharset204 Arial Cyr;}}\r\n"
    + "{\\colortbl;\\red255\\green0\\blue0;\\red0\\green0\\blue128;}\r\n"
    + "{\\stylesheet{\\ql\\fs24\\snext0 Normal;}{\\s1\\fi-360\\li720\\b\\fs32\\sbasedon0\\snext0 heading 1;}"
    + "{\\*\\cs10\\additive Default Paragraph Font;}}\r\n"
    + "{\\*\\listtable{\\list\\listtemplateid5{\\listlevel\\levelnfc0{\\leveltext\\'02\\'00.;}{\\levelnumbers\\'01;}\\fi-360\\li720 }"
    + "{\\listlevel\\levelnfc4{\\leveltext\\'02\\'01);}{\\levelnumbers\\'01;}\\fi-360\\li1440 }{\\listname ;}\\listid77}}\r\n"
    + "{\\*\\listoverridetable{\\listoverride\\listid77\\listoverridecount0\\ls1}}\r\n"
    + "{\\info{\\title Caf\\'e9 \\u8364\\'80 report}{\\author Ann}\\version3}\r\n"
    + "{\\*\\userprops{\\propname Owner}\\proptype30{\\staticval Treasury}}\r\n"
    + "\\paperw11906 Body\\f2 \\'cf\\'f0\\'e8\\par}";

  private final RTFFontGroup         mFonts = new RTFFontGroup();
  private final RTFColorGroup        mColors = new RTFColorGroup();
  private final RTFStyleSheetGroup   mStyles = new RTFStyleSheetGroup();
  private final RTFListGroup         mLists = new RTFListGroup();
  private final RTFListOverrideGroup mOverrides = new RTFListOverrideGroup();
  private final RTFInfoGroup         mInfo = new RTFInfoGroup();
  private final RTFUserPropGroup     mUserProps = new RTFUserPropGroup();

  @Test
  public void readsTheHeaderGroups() throws Exception
  {
    final StringBuilder body = new StringBuilder();
    new RTFReader(new ByteArrayInputStream(RTF.getBytes(StandardCharsets.US_ASCII))).parse(new RTFReader.Handler()
    {
      int depth = 0;
      int groupDepth = 0;
      boolean opened = false;
      RTFGroup group = null;

      public void begingroup()
      {
        depth++;
        if (group != null)
          group.begingroup();
        else
          opened = true;
      }

      public void endgroup()
      {
        if (group != null && depth == groupDepth)
          group = null;
        else if (group != null)
          group.endgroup();
        depth--;
        opened = false;
      }

      public void keyword(String word)
      {
        if (!route(word) && group != null)
          group.handleKeyword(word);
      }

      public void keyword(String word, int parameter)
      {
        if (!route(word) && group != null)
          group.handleKeyword(word, parameter);
      }

      public void text(String text)
      {
        if (group != null)
          group.handleText(text);
        else if (depth == 1)
          body.append(text);
      }

      private boolean route(String word)
      {
        if (!opened || group != null)
          return false;
        if ("*".equals(word))
          return true;
        opened = false;
        for (RTFGroup g : new RTFGroup[] { mFonts, mColors, mStyles, mLists, mOverrides, mInfo, mUserProps })
        {
          if (g.getGroupName().equals(word))
          {
            group = g;
            groupDepth = depth;
            return true;
          }
        }
        return false;
      }
    });

    // \\'hh bytes come as codes 0-255 and are decoded with the code page of the font
    assertEquals("Body\u00cf\u00f0\u00e8", body.toString());
    int charset = ((RTFFont) mFonts.getFonts().get("2")).getFcharset();
    assertEquals("\u041f\u0440\u0438", RTFText.convertString(body.substring(4), 1049, "windows-1252", charset));
    assertEquals("Arial", ((RTFFont) mFonts.getFonts().get("1")).getFontName());

    // \cf1 is the first color after the automatic one
    assertEquals(2, mColors.getColors().size());
    RTFColor navy = (RTFColor) mColors.getColors().elementAt(1);
    assertEquals("#000080", navy.toHexString());
    assertEquals("#ffffff", RTFColor.getMSHexColorString(navy.intDefaultValue()));

    // a style replays its formatting on the paragraph or list that uses it
    RTFList target = new RTFList();
    assertEquals("heading 1", mStyles.applyStyleSheet("s1", target));
    assertEquals(-360, target.getFi());
    assertEquals(720, target.getLi());
    assertEquals(0, ((RTFStyleSheet) mStyles.getStyleSheets().get("s1")).getSbasedon());
    assertEquals(222, ((RTFStyleSheet) mStyles.getStyleSheets().get("s0")).getSbasedon());
    assertEquals("Default Paragraph Font", ((RTFStyleSheet) mStyles.getStyleSheets().get("cs10")).getStyleSheetName());
    assertEquals("", mStyles.applyStyleSheet("s9", target));

    // \ls1 \ilvl1: the second level of list 77
    RTFList level = mOverrides.getListByOverrideId(mLists, mStyles, 1, 1);
    assertEquals(4, level.getLevelnfc());
    assertEquals(1440, level.getLi());
    assertEquals("\u0002\u0001);", level.getLevelText());
    assertNull(mOverrides.getListByOverrideId(mLists, mStyles, 2, 0));

    assertEquals("Caf\u00e9 \u20ac report", mInfo.getInfoByName("title").getText());
    assertEquals("{\\version3 }", mInfo.getInfoByName("version").toString());
    assertEquals("Treasury", mUserProps.getProperties().get("Owner"));
  }
}
