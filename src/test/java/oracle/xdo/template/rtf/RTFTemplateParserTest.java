package oracle.xdo.template.rtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import oracle.xdo.common.xml.XSLTWrapper;
import oracle.xdo.template.RTFProcessor;

import org.junit.Test;

/**
 * The statements of RTF templates, each compiled and run on data.
 */
public class RTFTemplateParserTest
{
  /**
   * AMT is 10, 5, 7 and KIND is A, B, A. The counts, sorts and groups below rely on these values.
   */
  private static final String DATA = "<DATA><TITLE>Lines</TITLE>"
    + "<LINE><NAME>Bolts</NAME><AMT>10</AMT><KIND>A</KIND></LINE>"
    + "<LINE><NAME>Nuts</NAME><AMT>5</AMT><KIND>B</KIND></LINE>"
    + "<LINE><NAME>Screws</NAME><AMT>7</AMT><KIND>A</KIND></LINE></DATA>";

  /**
   * Wraps the body in an RTF header with fonts f0 and f1 and compiles it to XSL. ISO-8859-1 maps
   * each char of the text to one byte.
   */
  private static String xsl(String body) throws Exception
  {
    String rtf = "{\\rtf1\\ansi\\ansicpg1252\\deff0{\\fonttbl{\\f0\\froman Times New Roman;}{\\f1\\fswiss Arial;}}\n" + body + "}";
    RTFProcessor p = new RTFProcessor(new ByteArrayInputStream(rtf.getBytes(StandardCharsets.ISO_8859_1)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.setOutput(out);
    p.process();
    return out.toString("UTF-8");
  }

  /**
   * Runs the compiled XSL on DATA, and the tests compare only the resulting text.
   */
  private static String fo(String body) throws Exception
  {
    ByteArrayOutputStream fo = new ByteArrayOutputStream();
    new XSLTWrapper(new Properties()).transform(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)),
      new ByteArrayInputStream(xsl(body).getBytes(StandardCharsets.UTF_8)), fo);
    // the text of the FO, one space for each element boundary
    return fo.toString("UTF-8").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
  }

  /** Loop over paragraphs: the statement-only paragraphs add no lines; sort keys order the items. */
  @Test
  public void forEachWithSortRepeatsTheParagraphsBetween() throws Exception
  {
    // Sorting descending by number, 10, 7, 5 gives Bolts, Screws, Nuts. Paragraphs holding only a
    // statement write no line.
    String s = fo("\\pard <?TITLE?>\\par\\pard <?for-each:LINE?>\\par"
      + "\\pard <?sort:AMT;'descending';data-type='number'?>Item <?NAME?>\\par\\pard <?end for-each?>\\par"
      + "\\pard End\\par");
    assertEquals("Lines Item Bolts Item Screws Item Nuts End", s);
  }

  @Test
  public void forEachGroupGivesOneItemPerKey() throws Exception
  {
    // Groups come in first-seen order: A holds Bolts and Screws, and B holds Nuts.
    assertEquals("A:2; B:1;", fo("\\pard <?for-each-group:LINE;KIND?><?KIND?>:<?count(current-group())?>; "
      + "<?end for-each-group?>\\par"));
  }

  @Test
  public void ifKeepsTheTextOnlyWhenTheTestHolds() throws Exception
  {
    // Three LINEs make the first test hold. No AMT is over 100, so "no" is dropped.
    assertEquals("x yes z", fo("\\pard x <?if:count(.//LINE)=3?>yes<?end if?><?if:.//AMT>100?>no<?end if?> z\\par"));
  }

  /** A statement from one run or line to another takes only what lies between its start and end. */
  @Test
  public void statementAcrossRunsTakesOnlyWhatLiesBetween() throws Exception
  {
    // The bold run between if and end if is dropped with it, and the text outside stays.
    assertEquals("x y", fo("\\pard x <?if:.//AMT>100?>{\\b big}<?end if?> y\\par"));
    // The template is called before it is defined. The defining paragraph writes nothing itself,
    // so T appears once.
    assertEquals("T Bolts Nuts Screws", fo("\\pard <?call-template:t?>\\par\\pard <?for-each:LINE?><?NAME?> \\par"
      + "\\pard <?end for-each?>\\par\\pard <?template:t?>T<?end template?>\\par"));
    // The when opens inside a bold group and ends after it. With AMT over 6, Bolts (10) and Screws
    // (7) are big and Nuts (5) is small.
    assertEquals("big small big", fo("\\pard <?for-each:LINE?><?choose:?>{\\b <?when:AMT>6?>big<?end when?>}"
      + "<?otherwise:?>small<?end otherwise?><?end choose?> <?end for-each?>\\par"));
  }

  /** Dates and numbers in SQL masks and in spreadsheet masks. */
  @Test
  public void formatDateAndNumberUseTheMask() throws Exception
  {
    // 'DD-MON-YYYY' is an SQL mask and 'dddd, MMMM d, yyyy' a spreadsheet one. In '9G990D00', G is
    // the group separator and D the decimal one, so 1234.5 gives 1,234.50.
    assertEquals("05-MAR-2024 Tuesday, March 5, 2024 10.00 1,234.50",
      fo("\\pard <?format-date:'2024-03-05';'DD-MON-YYYY'?> <?format-date:'2024-03-05';'dddd, MMMM d, yyyy'?> "
         + "<?format-number:AMT;'#,##0.00'?> <?format-number:1234.5;'9G990D00'?>\\par"));
  }

  /** choose/when/otherwise across paragraphs, inside a loop: the first when that holds wins. */
  @Test
  public void chooseTakesTheFirstWhenThatHolds() throws Exception
  {
    // Bolts also meets AMT>1, but only the first when that holds is taken.
    String s = fo("\\pard <?for-each:LINE?><?NAME?>\\par\\pard <?choose:?>\\par\\pard <?when:AMT>6?>big\\par"
      + "\\pard <?end when?><?when:AMT>1?>small\\par\\pard <?end when?><?otherwise:?>none\\par"
      + "\\pard <?end otherwise?><?end choose?>\\par\\pard <?end for-each?>\\par");
    assertEquals("Bolts big Nuts small Screws big", s);
  }

  @Test
  public void variablesAndNamedTemplates() throws Exception
  {
    // n = count(.//LINE) = 3, and the named template is called before its definition.
    String s = fo("\\pard <?variable:n;count(.//LINE)?>Count <?$n?>\\par\\pard <?call-template:foot?>\\par"
      + "\\pard <?template:foot?>Footer <?TITLE?><?end template?>\\par");
    assertEquals("Count 3 Footer Lines", s);
  }

  /** A page break before each item but the first. */
  @Test
  public void splitByPageBreakBreaksBetweenItems() throws Exception
  {
    // Three items get a break before the second and the third, which makes two breaks.
    String x = xsl("\\pard <?for-each:LINE?>\\par\\pard <?NAME?>\\par\\pard <?split-by-page-break:?>\\par"
      + "\\pard <?end for-each?>\\par");
    ByteArrayOutputStream fo = new ByteArrayOutputStream();
    new XSLTWrapper(new Properties()).transform(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)),
      new ByteArrayInputStream(x.getBytes(StandardCharsets.UTF_8)), fo);
    // The number of split parts minus one counts the occurrences.
    assertEquals(2, fo.toString("UTF-8").split("break-before=\"page\"").length - 1);
  }

  @Test
  public void importAndParameterGoToTheStylesheet() throws Exception
  {
    // xsl:import must come first among the top-level elements, ahead of params and templates. imp
    // > 0 because the root element precedes it.
    String x = xsl("\\pard <?import:file:///tmp/sub.xsl?><?param:who;'me'?>Hi <?$who?>\\par");
    int imp = x.indexOf("<xsl:import href=\"file:///tmp/sub.xsl\"/>");
    assertTrue(imp > 0 && imp < x.indexOf("<xsl:param") && x.indexOf("<xsl:param") < x.indexOf("<xsl:template"));
    assertTrue(x.contains("<xsl:param name=\"who\" select=\"'me'\"/>"));
  }

  /** A statement cut into two runs of text, and typographic quotes in a statement. */
  @Test
  public void statementSplitOverRuns() throws Exception
  {
    // "<?TI" and "TLE?>" sit in two groups and must be joined. \'91 and \'92 are cp1252 curly
    // single quotes, read as plain ones, and the first LINE of KIND A is Bolts.
    assertEquals("Lines Bolts", fo("\\pard {\\b <?TI}{TLE?>} <?.//LINE[KIND=\\'91A\\'92][1]/NAME?>\\par"));
  }

  /**
   * A comment (Word annotation) holding statements stands for the text it covers; one without
   * statements keeps that text.
   */
  @Test
  public void commentWithStatementsReplacesTheTextItCovers() throws Exception
  {
    // %1$d is the comment id and %2$s its text.
    String comment = "{\\*\\atrfend %1$d}{\\*\\atnid AB}{\\*\\atnauthor AB}\\chatn"
      + "{\\*\\annotation{\\*\\atnref %1$d}\\pard\\plain %2$s}";
    assertEquals("Title: Lines . Name: John .", fo("\\pard Title: {\\*\\atrfstart 1}sample"
      + String.format(comment, 1, "<?TITLE?>") + ". Name: {\\*\\atrfstart 2}John"
      + String.format(comment, 2, "check spelling") + ".\\par"));
  }

  /** Nested tables (\itap) and list items with their label. */
  @Test
  public void nestedTablesAndLists() throws Exception
  {
    // The outer table holds, at \itap2, a table inside its first cell, followed by the empty block
    // the cell keeps. The list label \'95 is the cp1252 bullet, written as U+2022.
    String x = xsl("{\\*\\listtable{\\list\\listtemplateid1{\\listlevel\\levelnfc23{\\leveltext \\'01\\'95;}"
      + "\\fi-360\\li720}\\listid7}}{\\*\\listoverridetable{\\listoverride\\listid7\\ls1}}"
      + "\\trowd\\cellx4000\\cellx8000\\pard\\intbl Outer\\cell"
      + "\\pard\\intbl\\itap2 Inner\\nestcell{\\*\\nesttableprops\\trowd\\cellx2000\\nestrow}{\\nonesttables\\par}"
      + "\\pard\\intbl\\itap1\\cell\\row"
      + "\\pard\\ls1\\fi-360\\li720{\\listtext \\'95\\tab}Point\\par");
    assertEquals(2, x.split("<fo:table ").length - 1);
    assertTrue(x.matches("(?s).*<fo:table-cell[^>]*><fo:table .*Inner.*</fo:table><fo:block/></fo:table-cell>.*"));
    assertTrue(x.matches("(?s).*<fo:list-item-label[^>]*><fo:block[^>]*><fo:inline[^>]*>\u2022</fo:inline>.*"
                         + "<fo:list-item-body[^>]*><fo:block[^>]*>.*Point.*"));
  }

  /**
   * A loop in one cell repeats the row when the cell is the whole row, else it repeats in the
   * cell; header rows go to the table header.
   */
  @Test
  public void loopInOneCellAndHeaderRows() throws Exception
  {
    // A one-cell row with a loop repeats the row, one row per LINE. In a two-cell row the loop
    // repeats inside the cell.
    String s = fo("\\trowd\\trhdr\\cellx3000\\pard\\intbl Head\\cell\\row"
      + "\\trowd\\cellx3000\\pard\\intbl <?for-each:LINE?><?NAME?><?end for-each?>\\cell\\row"
      + "\\trowd\\cellx3000\\cellx6000\\pard\\intbl <?for-each:LINE?><?NAME?>,<?end for-each?>\\cell x\\cell\\row"
      + "\\pard\\par");
    assertEquals("Head Bolts Nuts Screws Bolts,Nuts,Screws, x", s);
    // \trhdr rows go to fo:table-header, ahead of the body.
    String x = xsl("\\trowd\\trhdr\\cellx3000\\pard\\intbl Head\\cell\\row\\trowd\\cellx3000\\pard\\intbl Body\\cell\\row");
    assertTrue(x.matches("(?s).*<fo:table-header><fo:table-row>.*Head.*</fo:table-header><fo:table-body>.*Body.*"));
  }

  /**
   * The columns are the spaces between all cell edges: a wider cell spans columns, a cell merged
   * with the one above makes that one span the rows.
   */
  @Test
  public void mergedCellsSpanColumnsAndRows() throws Exception
  {
    // Cell edges at 3000 and 6000 twips make two 150pt columns, and Wide spans both. \clvmgf
    // starts a vertical merge and \clvmrg continues it, so Tall spans two rows and the continuing
    // cell is not written, leaving 4 cells.
    String x = xsl("\\trowd\\cellx6000\\pard\\intbl Wide\\cell\\row"
      + "\\trowd\\clvmgf\\cellx3000\\cellx6000\\pard\\intbl Tall\\cell b\\cell\\row"
      + "\\trowd\\clvmrg\\cellx3000\\cellx6000\\pard\\intbl\\cell c\\cell\\row\\pard\\par");
    assertEquals(2, x.split("<fo:table-column column-width=\"150.0pt\"/>").length - 1);
    assertTrue(x.matches("(?s).*<fo:table-cell number-columns-spanned=\"2\"[^>]*>.*Wide.*"));
    assertTrue(x.matches("(?s).*<fo:table-cell number-rows-spanned=\"2\"[^>]*>.*Tall.*"));
    assertEquals(4, x.split("<fo:table-cell ").length - 1);
  }

  /** Page size, margins and a first page header of a section; the page count. */
  @Test
  public void sectionGivesPageMastersAndHeaders() throws Exception
  {
    // 12000 x 16000 twips is 600 x 800pt, and \headery720 gives 36pt of header extent. \titlepg
    // with \headerf gives a first-page header. NUMPAGES cites _XDOLASTPAGE, an empty block at the
    // end of the flow.
    String x = xsl("\\sectd\\pgwsxn12000\\pghsxn16000\\margtsxn1440\\headery720\\titlepg"
      + "{\\headerf\\pard First\\par}{\\header\\pard Other\\par}"
      + "{\\footer\\pard {\\field{\\*\\fldinst NUMPAGES}{\\fldrslt 1}}\\par}\\pard Body\\par");
    assertTrue(x.contains("<fo:page-number-citation ref-id=\"_XDOLASTPAGE\"/>"));
    assertTrue(x.contains("<fo:block id=\"_XDOLASTPAGE\"/></fo:flow>"));
    assertTrue(x.contains("page-width=\"600.0pt\"") && x.contains("page-height=\"800.0pt\""));
    assertTrue(x.contains("<fo:region-before extent=\"36.0pt\" region-name=\"region-header-fp\"/>"));
    assertTrue(x.matches("(?s).*<fo:static-content flow-name=\"region-header-fp\">.*First.*</fo:static-content>.*"));
    assertTrue(x.contains("page-position=\"first\""));
  }
}
