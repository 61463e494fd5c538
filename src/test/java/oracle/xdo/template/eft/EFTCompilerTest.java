package oracle.xdo.template.eft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import oracle.xdo.template.EFTGeneratorProcessor;
import oracle.xdo.template.eft.func.ParseException;

import org.junit.Test;

public class EFTCompilerTest
{
  private static final String DATA = "<Batch><Payment><Payee>Acme</Payee><Amount>12.34</Amount></Payment>"
    + "<Payment><Payee> Northwind  Traders Inc </Payee><Amount>995</Amount></Payment></Batch>";

  /**
   * An eText RTF template (setup table, a header record, a level of detail records, a trailer)
   * compiles to a stylesheet that the EFT generator turns into the fixed-position file.
   */
  @Test
  public void rtfTemplateToEftFile() throws Exception
  {
    String rtf = "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}{\\info{\\title eText}}\\pard Setup\\par "
      + row("<TEMPLATE TYPE>", "FIXED_POSITION") + row("<NEW RECORD CHARACTER>", "Carriage Return")
      + row("<CASE CONVERSION>", "UPPER")
      + "\\pard Sequences\\par "
      + row("<DEFINE SEQUENCE>", "FileSeq") + row("<START AT>", "7") + row("<END DEFINE SEQUENCE>", "FileSeq")
      + "\\pard Header\\par "
      + row("<POSITION>", "<LENGTH>", "<FORMAT>", "<PAD>", "<DATA>", "<COMMENTS>")
      + row("<NEW RECORD>", "Header") + row("1", "1", "Alpha", "", "'h'", "record type")
      + row("2", "3", "Number", "", "SEQUENCE_NUMBER(FileSeq)", "") + row("5", "2", "Number", "", "COUNT(Payment)", "")
      + "\\pard Detail\\par "
      + row("<LEVEL>", "Payment") + row("<SORT DESCENDING NUMBER>", "Amount")
      + row("<POSITION>", "<LENGTH>", "<FORMAT>", "<PAD>", "<DATA>", "<COMMENTS>")
      + row("<NEW RECORD>", "Detail") + row("1", "12", "Alpha", "R, '.'", "Payee", "")
      + row("13", "9", "Number, ###0.00", "L, '0'", "Amount * 2 + 1", "")
      + row("<END LEVEL>", "Payment")
      + "\\pard Trailer\\par "
      + row("<POSITION>", "<LENGTH>", "<FORMAT>", "<PAD>", "<DATA>", "<COMMENTS>")
      + row("<NEW RECORD>", "Trailer") + row("<DISPLAY CONDITION>", "SUM(Amount) > 1000")
      + row("1", "1", "Alpha", "", "'t'", "") + row("2", "10", "Number, #,##0.00", "L, ' '", "SUM(Amount)", "")
      + "}";
    ByteArrayOutputStream xsl = new ByteArrayOutputStream();
    EFTCompiler.compile(new ByteArrayInputStream(rtf.getBytes(StandardCharsets.ISO_8859_1)), xsl);

    EFTGeneratorProcessor p = new EFTGeneratorProcessor();
    p.loadXML(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)));
    p.loadXSL(new ByteArrayInputStream(xsl.toByteArray()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.process(out);
    assertEquals("H00702\r\nNORTHWIND TR001991.00\r\nACME........000025.68\r\nT  1,007.34\r\n", out.toString("UTF-8"));
  }

  private static String row(String... cells)
  {
    StringBuffer sb = new StringBuffer("\\trowd");
    for (int i = 0; i < cells.length; i++)
      sb.append("\\cellx").append(1000 * (i + 1));
    sb.append("\\pard\\intbl ");
    for (int i = 0; i < cells.length; i++)
      sb.append(cells[i]).append("\\cell ");
    return sb.append("\\row ").toString();
  }
}
