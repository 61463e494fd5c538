/*
 * Converts small RTF fragments through RTFTestTemplate and checks the XSL-FO they produce:
 * character formatting, tab stops and leaders, paragraph spacing and borders, fields, annotations,
 * skipped destinations and embedded objects. Most tests call convert and then inspect either the
 * DOM nodes the helper exposes as mFlow and mBlock or the serialized FO string. Two tests instead
 * parse a paragraph with read and call getTransformedFO themselves on a second block, to see what
 * a paragraph carries from one block to the next. Lengths are given in twips in the RTF and
 * checked in points, at 20 twips to the point.
 */
package oracle.xdo.template.rtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Element;

public class RTFParagraphTest
{
  /**
   * Returns the first fo:leader anywhere in the flow; with none, item(0) is null, so callers that
   * use the result need a leader to exist.
   */
  private static Element leader(RTFTestTemplate t)
  {
    return (Element)t.mFlow.getElementsByTagName("fo:leader").item(0);
  }

  @Test
  public void boldTextIsABoldInlineInTheParagraphBlock() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // The group around \b limits bold to "Hello"; family and size come from the template defaults,
    // as no \f or \fs keyword is given.
    String fo = t.convert("{\\b Hello}\\par ");
    Element inline = (Element)t.mBlock.getElementsByTagName("fo:inline").item(0);
    assertEquals("bold", inline.getAttribute("font-weight"));
    assertEquals("Arial", inline.getAttribute("font-family"));
    assertEquals("12.0pt", inline.getAttribute("font-size"));
    assertTrue(fo, fo.contains(">Hello</fo:inline>"));
  }

  @Test
  public void tabToADotLeaderStopFillsTheRestOfTheLineWithDots() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // \tldot gives a dot leader to the stop set by the following \tx, at 2880 twips or 144pt.
    t.convert("\\tldot\\tx2880 Name\\tab Value\\par ");
    Element leader = leader(t);
    assertEquals("dots", leader.getAttribute("leader-pattern"));
    // "Name" is 4 x 120 twips wide, so the leader runs from 480 to the stop at 2880 twips
    assertEquals("120.0pt", leader.getAttribute("leader-length"));
    // The block keeps its stops as type:position:leader, so the same stop is written as 144.0pt.
    assertEquals("left:144.0pt:dots", t.mBlock.getAttribute("xdofo:tab-stops"));
    // The text after \tab comes after the leader in document order.
    assertTrue(t.xml(t.mFlow).indexOf("Value") > t.xml(t.mFlow).indexOf("fo:leader"));
  }

  @Test
  public void rightTabLeaderIsShortenedByTheTextAfterIt() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // \tqr makes the stop a right tab, so the text after the tab is also taken off the leader.
    t.convert("\\tqr\\tx4320 A\\tab 123\\par ");
    // 4320 - 120 ("A") - 360 ("123") twips: the text ends at the stop
    assertEquals("192.0pt", leader(t).getAttribute("leader-length"));
    // The 3840 twips left over make 192pt; the leader carries no tab-type attribute.
    assertFalse(leader(t).hasAttribute("xdofo:tab-type"));
  }

  @Test
  public void tabPastTheRightMarginWrapsToANewBlock() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // A stop at 20000 twips, 1000pt, is past the right margin: no leader is made and the text goes
    // into a further block.
    t.convert("\\tx20000 A\\tab B\\par ");
    assertEquals(0, t.mFlow.getElementsByTagName("fo:leader").getLength());
    assertTrue(t.mFlow.getElementsByTagName("fo:block").getLength() >= 2);
  }

  @Test
  public void spacingKeywordsBeforeTheIndentKeepTheirValues() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // The spacing keywords come before \li and \ri to show that those do not reset them; \sb240 is
    // 12pt and \sl360 with \slmult1 is multiple spacing of 18pt.
    t.convert("\\sb240\\sl360\\slmult1\\li720\\ri360 Spaced\\par ");
    assertEquals("12.0pt", t.mBlock.getAttribute("padding-top"));
    assertEquals("multiple:18.0pt", t.mBlock.getAttribute("xdofo:line-spacing"));
    assertEquals("41.4pt", t.mBlock.getAttribute("start-indent"));
  }

  @Test
  public void paragraphBorderSetsSideStyleWidthColorAndSpace() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // \brdrt picks the top side, and the keywords after it apply to that side: \brdrw15 is 0.75pt,
    // color 1 resolves to the value checked below, and \brsp40 gives 2pt written as padding-top.
    t.convert("\\brdrt\\brdrdb\\brdrw15\\brdrcf1\\brsp40 Total\\par ");
    assertEquals("double", t.mBlock.getAttribute("border-top-style"));
    assertEquals("0.75pt", t.mBlock.getAttribute("border-top-width"));
    assertEquals("#ff0000", t.mBlock.getAttribute("border-top-color"));
    assertEquals("2.0pt", t.mBlock.getAttribute("padding-top"));
    // Only the named side gets a border.
    assertFalse(t.mBlock.hasAttribute("border-bottom-style"));
  }

  @Test
  public void boxBorderDrawsItsTopOnlyOnce() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // read parses the fragment without writing it, so getTransformedFO can be called for more than
    // one block.
    RTFParagraph p = t.read("\\box\\brdrs One\\par ");
    p.getTransformedFO(t.mDoc, t.mFlow, t.mBlock);
    assertEquals("solid", t.mBlock.getAttribute("border-top-style"));
    Element next = FOTemplate.createFOBlockElement(t.mDoc);
    t.mFlow.appendChild(next);
    // More text goes into the same paragraph, which still has its \box border, before it is
    // written to the second block.
    p.parseText("Two");
    p.getTransformedFO(t.mDoc, t.mFlow, next);
    // The second block gets no top border, though it keeps its sides, so the two blocks read as
    // one box.
    assertFalse(next.hasAttribute("border-top-style"));
    assertEquals("solid", next.getAttribute("border-left-style"));
  }

  @Test
  public void bordersDoNotCarryToTheBlockCopiedForTheNextParagraph() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    t.convert("\\brdrb\\brdrs One\\par ");
    assertEquals("solid", t.mBlock.getAttribute("border-bottom-style"));
    // After \par the converter appends a copy of the block for the next paragraph, and that copy
    // still holds the borders.
    Element next = (Element)t.mFlow.getLastChild();
    assertEquals("solid", next.getAttribute("border-bottom-style"));
    RTFParagraph p = t.read("Two\\par ");
    // Writing a paragraph without border keywords into the copied block removes both style and
    // width.
    p.getTransformedFO(t.mDoc, t.mFlow, next);
    assertFalse(next.hasAttribute("border-bottom-style"));
    assertFalse(next.hasAttribute("border-bottom-width"));
  }

  @Test
  public void pageFieldsWritePageNumberAndPageCount() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // The fldrslt parts hold cached results; they are not written, as the check for 9 shows.
    String fo = t.convert("Page {\\field{\\*\\fldinst { PAGE }}{\\fldrslt {1}}} of "
                          + "{\\field{\\*\\fldinst NUMPAGES }{\\fldrslt 9}}\\par ");
    assertTrue(fo, fo.contains("<fo:page-number/>"));
    // NUMPAGES becomes a citation of the id in RTFTextToken.LAST_PAGE_ID.
    assertTrue(fo, fo.contains("<fo:page-number-citation ref-id=\"" + RTFTextToken.LAST_PAGE_ID + "\"/>"));
    assertFalse(fo, fo.contains(">9<"));
    // Both page elements keep their places between the literal text.
    assertTrue(fo, fo.indexOf("Page") < fo.indexOf("page-number/") &&
               fo.indexOf(" of") < fo.indexOf("page-number-citation"));
  }

  @Test
  public void pageNumberKeywordBecomesATokenTheFilterWrites() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // \chpgn gives the same page-number element as the PAGE field.
    String fo = t.convert("Page \\chpgn\\par ");
    assertTrue(fo, fo.contains("<fo:page-number/>"));
  }

  @Test
  public void formTextFieldHandsItsHelpStatementToTheFilter() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // With \ffownhelp, the field's help text is written in place of its result; the FO string
    // shows it escaped, and the result 12345 is dropped.
    String fo = t.convert("{\\field{\\*\\fldinst { FORMTEXT }{{\\*\\formfield{\\fftype0\\ffownhelp"
                          + "{\\*\\ffname Text1}{\\*\\ffhelptext <?INVOICE_NUM?>}}}}}"
                          + "{\\fldrslt {12345}}}\\par ");
    assertTrue(fo, fo.contains("&lt;?INVOICE_NUM?&gt;"));
    assertFalse(fo, fo.contains("12345"));
  }

  @Test
  public void checkboxFieldChoosesItsGlyphByTheCondition() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    String fo = t.convert("{\\field{\\*\\fldinst { FORMCHECKBOX }{\\*\\formfield{\\fftype1\\ffres25"
                          + "{\\*\\ffhelptext <?PAID='Y'?>}}}}{\\fldrslt }}\\par ");
    assertTrue(fo, fo.contains("<xsl:when test=\"PAID='Y'\">\u2612</xsl:when>"));
    assertTrue(fo, fo.contains("<xsl:otherwise>\u2610</xsl:otherwise>"));
    assertTrue(fo, fo.contains("font-family=\"Albany WT J\""));
  }

  @Test
  public void hyperlinkFieldIsABasicLinkAroundItsResult() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // The quoted target becomes the url() of external-destination, and the fldrslt text becomes
    // the link content.
    String fo = t.convert("{\\field{\\*\\fldinst HYPERLINK \"http://example.com/a\" }"
                          + "{\\fldrslt {Site}}}\\par ");
    assertTrue(fo, fo.contains("<fo:basic-link external-destination=\"url(http://example.com/a)\">Site</fo:basic-link>"));
  }

  /** A unicode character in a field marks only itself: the text after the field keeps its font's code page. */
  @Test
  public void unicodeCharacterInAFieldMarksOnlyItself() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // Adds font 1 with charset 204, a Cyrillic code page, to the font table before converting.
    t.getFontGroup().begingroup();
    t.getFontGroup().handleKeyword("f", 1);
    t.getFontGroup().handleKeyword("fcharset", 204);
    t.getFontGroup().handleText("Arial Cyr;");
    t.getFontGroup().endgroup();
    String fo = t.convert("\\f1 {\\field{\\*\\fldinst HYPERLINK \"http://example.com/a\" }"
                          + "{\\fldrslt {\\u8364?}}}\\'e9\\par ");
    assertTrue(fo, fo.contains("\u20ac</fo:basic-link>") && fo.contains("\u0439"));
  }

  @Test
  public void annotationCommentWithStatementReplacesTheTextItCovers() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // \atrfstart and \atrfend mark "John" as the range of annotation 1, and \atnref 1 ties the
    // annotation to it; because its text is a statement, the statement replaces that range.
    String fo = t.convert("Name: {\\*\\atrfstart 1}John{\\*\\atrfend 1}{\\*\\atnid AB}\\chatn"
                          + "{\\*\\annotation{\\*\\atnref 1} <?CUSTOMER_NAME?>} done\\par ");
    assertTrue(fo, fo.contains("&lt;?CUSTOMER_NAME?&gt;"));
    assertFalse(fo, fo.contains("John"));
    assertTrue(fo, fo.indexOf("Name:") < fo.indexOf("CUSTOMER_NAME") && fo.indexOf("CUSTOMER_NAME") < fo.indexOf("done"));
  }

  @Test
  public void annotationWithoutStatementKeepsItsText() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // An annotation whose text is no statement keeps the covered text and is not written itself.
    String fo = t.convert("{\\*\\atrfstart 1}John{\\*\\atrfend 1}{\\*\\annotation check spelling}\\par ");
    assertTrue(fo, fo.contains("John"));
    assertFalse(fo, fo.contains("spelling"));
  }

  @Test
  public void unreadDestinationsAreDropped() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // The bookmark destinations are dropped with their names, while the text around them stays.
    String fo = t.convert("A{\\*\\bkmkstart mark}B{\\*\\bkmkend mark}C\\par ");
    assertFalse(fo, fo.contains("mark"));
    assertTrue(fo, fo.contains("A") && fo.contains("B") && fo.contains("C"));
  }

  @Test
  public void embeddedObjectShowsItsResultPicture() throws Exception
  {
    RTFTestTemplate t = new RTFTestTemplate();
    // The object's data is not drawn; the picture in \result is, as a base64 PNG data URI.
    String fo = t.convert("{\\object\\objemb\\objw400\\objh400{\\*\\objclass Paint.Picture}"
                          + "{\\*\\objdata 01050000020000000b000000}{\\result {\\pict\\pngblip\\picw2\\pich2"
                          + "\\picwgoal400\\pichgoal200 " + RTFTestTemplate.pngHex(2, 2) + "}}}\\par ");
    Element image = (Element)t.mBlock.getElementsByTagName("fo:external-graphic").item(0);
    assertTrue(fo, image.getAttribute("src").startsWith("url('data:image/png;base64,iVBOR"));
    // The size follows \picwgoal and \pichgoal, 400 and 200 twips, giving 20pt by 10pt; \objw and
    // \objh would give 20pt both ways.
    assertEquals("20.0pt", image.getAttribute("content-width"));
    assertEquals("10.0pt", image.getAttribute("content-height"));
  }
}
