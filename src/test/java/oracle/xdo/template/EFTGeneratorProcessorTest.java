/*
 * Runs an eText-style stylesheet through EFTGeneratorProcessor and checks the exact output bytes
 * of a fixed-position file. It also checks the FILE sequence number kept across two runs of the
 * same processor and the context parameter passed to the stylesheet. The last test checks that a
 * stylesheet which does not compile makes process throw XDORuntimeException. Data and stylesheet
 * are loaded again before each process call.
 */
package oracle.xdo.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import oracle.xdo.XDORuntimeException;

import org.junit.Test;

public class EFTGeneratorProcessorTest
{
  /**
   * The batch has two payments: one payee with accented letters, and one longer than the 20-column
   * payee field.
   */
  private static final String XML =
    "<?xml version='1.0' encoding='ISO-8859-1'?><Batch><BatchId>B17</BatchId><BatchDate>2026-12-12</BatchDate>"
    + "<Payment><Payee>Caf\u00e9 Lumi\u00e8re</Payee><Amount>1250.5</Amount></Payment>"
    + "<Payment><Payee>Northwind Traders Incorporated</Payee><Amount>99</Amount></Payment></Batch>";

  // an eText stylesheet as the template compiler lays it out: text output, $_XDOCTX, the message
  // built in a context variable and written at the end
  private static final String XSL =
    "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
    + " xmlns:xdoxslt='http://www.oracle.com/XSL/Transform/java/oracle.xdo.template.rtf.XSLTFunctions'>"
    + "<xsl:output method='text' encoding='ISO-8859-1'/>"
    + "<xsl:param name='_XDOCTX' select=\"'#'\"/>"
    + "<xsl:param name='ORIGIN' select=\"'none'\"/>"
    + "<xsl:template match='/'>"
    + "<xsl:value-of select=\"xdoxslt:set_variable($_XDOCTX, 'MESSAGE', string(''))\"/>"
    + "<xsl:for-each select='Batch'>"
    + "<xsl:value-of select=\"xdoxslt:append_to($_XDOCTX, 'MESSAGE', concat('H', xdoxslt:rpad(string(BatchId), number(5), string(' ')),"
    + " xdoxslt:ora_format_date(xdoxslt:sOne(.//BatchDate), string('YYYYMMDD')),"
    + " xdoxslt:lpad(string(xdoxslt:sequence_number($_XDOCTX, 'FILE')), number(4), string('0')),"
    + " xdoxslt:rpad($ORIGIN, number(4), string('*')), xdoxslt:chr(string(13)), xdoxslt:chr(string(10))))\"/>"
    + "<xsl:for-each select='Payment'>"
    + "<xsl:variable name='amt' select='xdoxslt:round(xdoxslt:multiple(xdoxslt:to_number(xdoxslt:normalize_string($_XDOCTX, .//Amount)), 100))'/>"
    + "<xsl:value-of select=\"xdoxslt:set_variable($_XDOCTX, 'TOTAL', xdoxslt:add(xdoxslt:get_variable($_XDOCTX, 'TOTAL'), $amt))\"/>"
    + "<xsl:value-of select=\"xdoxslt:append_to($_XDOCTX, 'MESSAGE', concat('D', xdoxslt:rpad(xdoxslt:convert_case(string(Payee), string('UPPER')), number(20), string(' ')),"
    + " xdoxslt:lpad(string($amt), number(10), string('0')), xdoxslt:chr(string(13)), xdoxslt:chr(string(10))))\"/>"
    + "</xsl:for-each>"
    + "<xsl:value-of select=\"xdoxslt:append_to($_XDOCTX, 'MESSAGE', concat('T', xdoxslt:lpad(string(count(Payment)), number(6), string('0')),"
    + " xdoxslt:lpad(string(xdoxslt:get_variable($_XDOCTX, 'TOTAL')), number(12), string('0'))))\"/>"
    + "</xsl:for-each>"
    + "<xsl:value-of select=\"xdoxslt:get_variable($_XDOCTX, 'MESSAGE')\"/>"
    + "</xsl:template></xsl:stylesheet>";

  @Test
  public void generatesFixedPositionFileAndKeepsSequence() throws Exception
  {
    EFTGeneratorProcessor p = new EFTGeneratorProcessor();
    // FILE starts at 41. The header prints the next value, 0042, and the processor then reports
    // 42.
    p.setSequenceNumber("FILE", "41");
    // ORIGIN replaces the stylesheet's default 'none'; padding it to 4 with '*' gives NY**.
    p.setContextParam("ORIGIN", "NY");
    p.loadXML(new ByteArrayInputStream(XML.getBytes(StandardCharsets.ISO_8859_1)));
    p.loadXSL(new StringReader(XSL));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.process(out);

    // Header: H, B17 padded to 5, the date as YYYYMMDD, 0042, NY**. Details: 1250.5 × 100 = 125050
    // and 99 × 100 = 9900, each padded to 10; the second payee is cut to 20 columns. Trailer: 2
    // payments padded to 6, then 125050 + 9900 = 134950 padded to 12.
    String expected = "HB17  202612120042NY**\r\n"
      + "DCAF\u00c9 LUMI\u00c8RE        0000125050\r\n"
      + "DNORTHWIND TRADERS IN0000009900\r\n"
      + "T000002000000134950";
    // the output character set of xsl:output: one byte per accented letter
    assertArrayEquals(expected.getBytes(StandardCharsets.ISO_8859_1), out.toByteArray());
    assertEquals("42", p.getSequenceNumber("FILE"));
    assertEquals("NY", p.getContextParam("ORIGIN"));

    // the next run continues the sequence; data read as text keeps its letters whatever its
    // declaration says
    p.loadXML(new StringReader(XML));
    p.loadXSL(new StringReader(XSL));
    // Clears the first run's bytes so the comparison below sees only the second run.
    out.reset();
    p.process(out);
    // The sequence advances from the 42 stored by the first run.
    assertEquals("43", p.getSequenceNumber("FILE"));
    assertArrayEquals(expected.replace("0042", "0043").getBytes(StandardCharsets.ISO_8859_1), out.toByteArray());
  }

  @Test
  public void brokenTemplateFailsTheRun()
  {
    EFTGeneratorProcessor p = new EFTGeneratorProcessor();
    p.loadXML(new StringReader(XML));
    // An unclosed '(' in a select keeps the stylesheet from compiling.
    p.loadXSL(new StringReader(XSL.replace("</xsl:template>", "<xsl:value-of select='('/></xsl:template>")));
    try
    {
      p.process(new ByteArrayOutputStream());
      // Reached only if process returns normally.
      fail("a stylesheet that does not compile must fail the run");
    }
    catch (XDORuntimeException e)
    {
      // expected
    }
  }
}
