/*
 * Converts RTF templates with RTFProcessor and checks the results. A layout template yields an XSL
 * stylesheet whose FO output, made by XSLTWrapper from sample data, is inspected, and FOProcessor
 * also renders it as a PDF. An eText template yields exactly the bytes EFTCompiler produces. A
 * space between separately formatted runs survives. Every conversion goes through convert, which
 * sets the de-DE locale.
 */
package oracle.xdo.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import oracle.xdo.common.xml.XSLTWrapper;
import oracle.xdo.template.eft.EFTCompiler;

import org.junit.Test;

public class RTFProcessorTest
{
  /**
   * Page width 11906 twips / 20 = 595.3 points. Color 2 is red, green and blue 200 = 0xc8, used as
   * the shading of the first header cell. The header table has one row, and one repeated row runs
   * for-each LINE.
   */
  static final String TEMPLATE = "{\\rtf1\\ansi\\ansicpg1252\\deff0{\\fonttbl{\\f0\\froman Times New Roman;}"
    + "{\\f1\\fswiss Arial;}}{\\colortbl;\\red0\\green0\\blue0;\\red200\\green200\\blue200;}"
    + "{\\stylesheet{\\ql\\fs24 Normal;}}\\paperw11906\\paperh16838\\margl1134\\margr1134\n"
    + "{\\header\\pard\\plain\\f1\\fs18 Report header\\par}\n"
    + "\\pard\\plain\\f1\\fs32\\b <?TITLE?>\\par\n"
    + "\\pard\\plain\\f0 Customer: {\\b <?CUSTOMER?>}\\par\n"
    + "\\trowd\\trgaph108\\clbrdrb\\brdrs\\brdrw10\\clcbpat2\\cellx3000\\clbrdrb\\brdrs\\brdrw10\\cellx6000\n"
    + "\\pard\\intbl\\plain\\b Item\\cell Amount\\cell\\row\n"
    + "\\trowd\\trgaph108\\cellx3000\\cellx6000\n"
    + "\\pard\\intbl\\plain <?for-each:LINE?><?NAME?>\\cell <?AMT?><?end for-each?>\\cell\\row\n"
    + "\\pard\\plain Total: <?sum(.//AMT)?>\\par}";

  /**
   * Three LINE elements with amounts 10 + 5 + 7 = 22, the expected total.
   */
  static final String DATA = "<DATA><TITLE>Invoice 42</TITLE><CUSTOMER>Acme Corp</CUSTOMER>"
    + "<LINE><NAME>Bolts</NAME><AMT>10</AMT></LINE><LINE><NAME>Nuts</NAME><AMT>5</AMT></LINE>"
    + "<LINE><NAME>Screws</NAME><AMT>7</AMT></LINE></DATA>";

  static byte[] convert(String rtf) throws Exception
  {
    RTFProcessor p = new RTFProcessor(new ByteArrayInputStream(rtf.getBytes(StandardCharsets.ISO_8859_1)));
    Properties config = new Properties();
    // The value is written as an XPath string literal. The stylesheet then declares _XDOLOCALE
    // with the default de-DE.
    config.setProperty("xslt._XDOLOCALE", "'de-DE'");
    p.setConfig(config);
    ByteArrayOutputStream xsl = new ByteArrayOutputStream();
    p.setOutput(xsl);
    p.process();
    return xsl.toByteArray();
  }

  /**
   * A layout template becomes a stylesheet that gives the data as XSL-FO: fields, the header,
   * one table row per data row, and a PDF through the FO processor; the configured locale is
   * the stylesheet's default.
   */
  @Test
  public void layoutTemplateGivesFoOfTheData() throws Exception
  {
    byte[] xsl = convert(TEMPLATE);
    assertTrue(new String(xsl, StandardCharsets.UTF_8).contains("<xsl:param name=\"_XDOLOCALE\">de-DE</xsl:param>"));
    ByteArrayOutputStream fo = new ByteArrayOutputStream();
    new XSLTWrapper(new Properties()).transform(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)),
                                                new ByteArrayInputStream(xsl), fo);
    String s = fo.toString("UTF-8");
    assertTrue(s.contains("Report header"));
    assertTrue(s.contains(">Invoice 42<"));
    assertTrue(s.contains("Acme Corp"));
    assertTrue(s.contains("Total: 22"));
    // One header row plus three data rows makes four; split yields one more piece than there are
    // matches, hence the -1.
    assertEquals(4, s.split("<fo:table-row").length - 1);
    assertTrue(s.indexOf(">Bolts<") < s.indexOf(">Nuts<") && s.indexOf(">Nuts<") < s.indexOf(">Screws<"));
    assertTrue(s.contains("page-width=\"595.3pt\""));
    assertTrue(s.contains("background-color=\"#c8c8c8\""));

    FOProcessor fp = new FOProcessor();
    fp.setData(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)));
    fp.setTemplate(new ByteArrayInputStream(xsl));
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    fp.setOutput(pdf);
    fp.generate();
    // Only the first five bytes are decoded, enough to see the %PDF header.
    assertTrue(new String(pdf.toByteArray(), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
  }

  /**
   * A template whose setup table names the TEMPLATE TYPE is an eText template: it is compiled by
   * the eText compiler.
   */
  @Test
  public void eTextTemplateGoesToTheETextCompiler() throws Exception
  {
    // A setup table names FIXED_POSITION, and then one Payment level holds one Detail record:
    // position 1, length 5, Alpha, from Payee.
    String rtf = "{\\rtf1\\ansi \\trowd\\cellx2000\\cellx4000\\pard\\intbl <TEMPLATE TYPE>\\cell FIXED_POSITION"
      + "\\cell\\row\\pard\\par\\trowd\\cellx2000\\cellx4000\\pard\\intbl <LEVEL>\\cell Payment\\cell\\row"
      + "\\trowd\\cellx1000\\cellx2000\\cellx3000\\cellx4000\\cellx5000\\pard\\intbl <POSITION>\\cell <LENGTH>\\cell"
      + " <FORMAT>\\cell <PAD>\\cell <DATA>\\cell\\row\\trowd\\cellx2000\\cellx4000\\pard\\intbl <NEW RECORD>\\cell"
      + " Detail\\cell\\row\\trowd\\cellx1000\\cellx2000\\cellx3000\\cellx4000\\cellx5000\\pard\\intbl 1\\cell 5"
      + "\\cell Alpha\\cell \\cell Payee\\cell\\row\\trowd\\cellx2000\\cellx4000\\pard\\intbl <END LEVEL>\\cell"
      + " Payment\\cell\\row}";
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    EFTCompiler.compile(new ByteArrayInputStream(rtf.getBytes(StandardCharsets.ISO_8859_1)), expected);
    // Byte-for-byte equal to the compiler's own output.
    assertArrayEquals(expected.toByteArray(), convert(rtf));
    // A layout template still yields an FO stylesheet.
    assertTrue(new String(convert(TEMPLATE), StandardCharsets.UTF_8).contains("fo:root"));
  }

  /**
   * A space between runs of other formats is kept: whitespace alone in a stylesheet is dropped
   * unless it is written as xsl:text.
   */
  @Test
  public void spaceBetweenRunsIsKept() throws Exception
  {
    // One space is alone in its own group between the bold and italic runs, and another lies
    // between the two fields.
    byte[] xsl = convert("{\\rtf1\\ansi \\pard {\\b Hello}{ }{\\i world}<?A?> <?B?>\\par}");
    ByteArrayOutputStream fo = new ByteArrayOutputStream();
    new XSLTWrapper(new Properties()).transform(new ByteArrayInputStream("<D><A>1</A><B>2</B></D>".getBytes(StandardCharsets.UTF_8)),
                                                new ByteArrayInputStream(xsl), fo);
    // Tags are stripped so only text remains; fields A and B give 1 and 2.
    String s = fo.toString("UTF-8").replaceAll("<[^>]*>", "");
    assertTrue(s, s.contains("Hello world1 2"));
  }
}
