/*
 * Checks the eText compiler end to end. Each test spells an RTF template as a chain of table rows
 * built by row and compiles it with EFTCompiler.compile into a stylesheet held in a byte buffer.
 * It then hands that stylesheet and an XML document to an EFTGeneratorProcessor and compares the
 * text written. The processor is given loadXML and loadXSL before process. Most tests go through
 * run, which does these steps and decodes as UTF-8; the others repeat them inline, and
 * templateErrors expects compile itself to throw ParseException.
 */
package oracle.xdo.template.eft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.template.EFTGeneratorProcessor;
import oracle.xdo.template.eft.func.ParseException;

import org.junit.Test;

public class EFTCompilerTest
{
  /**
   * Two payments for the first test. The second payee has a leading space, a double space and a
   * trailing space, and the expected record shows them collapsed before the 12-character cut.
   */
  private static final String DATA = "<Batch><Payment><Payee>Acme</Payee><Amount>12.34</Amount></Payment>"
    + "<Payment><Payee> Northwind  Traders Inc </Payee><Amount>995</Amount></Payment></Batch>";

  /**
   * An eText RTF template (setup table, a header record, a level of detail records, a trailer)
   * compiles to a stylesheet that the EFT generator turns into the fixed-position file.
   */
  @Test
  public void rtfTemplateToEftFile() throws Exception
  {
    // Trace of the expected output. The header is 'h' upper-cased to H, FileSeq starting at 7 in
    // three digits (007), and COUNT(Payment) of 2 in two digits (02). Details sort by Amount
    // descending, so 995 comes first: 995 * 2 + 1 = 1991 is written as 1991.00, left-padded with
    // '0' to 9. Acme is padded right with '.' to 12, and 12.34 * 2 + 1 = 25.68 becomes 000025.68.
    // SUM(Amount) is 1007.34, above 1000, so the trailer is written, with 1,007.34 left-padded
    // with spaces to 10.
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
      + row("12", "4", "Number", "", "MESSAGE_LENGTH", "file length")
      + "}";
    ByteArrayOutputStream xsl = new ByteArrayOutputStream();
    // ISO-8859-1 is one byte per character, so the ASCII control words of the RTF reach the
    // compiler unchanged.
    EFTCompiler.compile(new ByteArrayInputStream(rtf.getBytes(StandardCharsets.ISO_8859_1)), xsl);

    EFTGeneratorProcessor p = new EFTGeneratorProcessor();
    p.loadXML(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)));
    p.loadXSL(new ByteArrayInputStream(xsl.toByteArray()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.process(out);
    // Each record, the trailer included, ends with \r\n because the setup table sets the new
    // record character to Carriage Return; the tests without that row expect \n.
    assertEquals("H00702\r\nNORTHWIND TR001991.00\r\nACME........000025.68\r\nT  1,007.340056\r\n", out.toString("UTF-8"));
  }

  /**
   * A delimited template: a defined level groups the payments by payee, the payments of each group
   * are its inner level, and a defined concatenation joins the invoice numbers of a payment.
   */
  @Test
  public void delimitedTemplateWithGroupsAndConcatenation() throws Exception
  {
    // Trace: PayeeGroup groups the payments by Payee into Acme (10 and 7) and Bolt (5), and each
    // group record is the payee cut to its maximum length of 3. Each payment record joins the
    // amount, a literal comma and InvNums, which is the Num values of its invoices joined by ';'.
    // The payment of 7 has no invoices, so its record ends with the comma. The fields of a record
    // are written one after another, with no separator of their own.
    String rtf = "{\\rtf1\\ansi "
      + row("<TEMPLATE TYPE>", "DELIMITER_BASED")
      + "\\pard\\par " + row("<DEFINE LEVEL>", "PayeeGroup") + row("<BASE LEVEL>", "Payment")
      + row("<GROUPING CRITERIA>", "Payee") + row("<END DEFINE LEVEL>", "PayeeGroup")
      + "\\pard\\par " + row("<DEFINE CONCATENATION>", "InvNums") + row("<BASE LEVEL>", "Invoice")
      + row("<ELEMENT>", "Num") + row("<DELIMITER>", ";") + row("<END DEFINE CONCATENATION>", "InvNums")
      + "\\pard\\par " + row("<LEVEL>", "PayeeGroup")
      + row("<MAXIMUM LENGTH>", "<FORMAT>", "<DATA>", "<COMMENTS>")
      + row("<NEW RECORD>", "Group") + row("3", "Alpha", "Payee", "")
      + "\\pard\\par " + row("<LEVEL>", "Payment")
      + row("<MAXIMUM LENGTH>", "<FORMAT>", "<DATA>", "<COMMENTS>")
      + row("<NEW RECORD>", "Pay") + row("5", "Number", "Amount", "") + row("", "Alpha", "','", "")
      + row("20", "Alpha", "InvNums", "")
      + row("<END LEVEL>", "Payment") + row("<END LEVEL>", "PayeeGroup") + "}";
    ByteArrayOutputStream xsl = new ByteArrayOutputStream();
    EFTCompiler.compile(new ByteArrayInputStream(rtf.getBytes(StandardCharsets.ISO_8859_1)), xsl);

    EFTGeneratorProcessor p = new EFTGeneratorProcessor();
    p.loadXML(new ByteArrayInputStream(("<R><Payment><Payee>Acme</Payee><Amount>10</Amount><Invoice><Num>A1</Num>"
      + "</Invoice><Invoice><Num>A2</Num></Invoice></Payment><Payment><Payee>Bolt</Payee><Amount>5</Amount>"
      + "<Invoice><Num>B1</Num></Invoice></Payment><Payment><Payee>Acme</Payee><Amount>7</Amount></Payment></R>")
      .getBytes(StandardCharsets.UTF_8)));
    p.loadXSL(new ByteArrayInputStream(xsl.toByteArray()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.process(out);
    assertEquals("Acm\n10,A1;A2\n7,\nBol\n5,B1\n", out.toString("UTF-8"));
  }

  /**
   * The setup table's output character set encodes the file and its number separators format
   * the number fields.
   */
  @Test
  public void setupTableSetsCharacterSetAndSeparators() throws Exception
  {
    // The separators swap their usual roles, so the mask #.##0,00 formats 1234.5 as 1.234,50,
    // left-padded with a space to 9. Café fills 4 of its 5 places and gets one trailing space.
    String rtf = "{\\rtf1\\ansi " + row("<TEMPLATE TYPE>", "FIXED_POSITION")
      + row("<OUTPUT CHARACTER SET>", "iso-8859-1") + row("<NUMBER THOUSANDS SEPARATOR>", ".")
      + row("<NUMBER DECIMAL SEPARATOR>", ",") + "\\pard\\par " + row("<LEVEL>", "Payment")
      + row("<POSITION>", "<LENGTH>", "<FORMAT>", "<PAD>", "<DATA>") + row("<NEW RECORD>", "D")
      + row("1", "5", "Alpha", "", "Payee") + row("6", "9", "Number, #.##0,00", "L, ' '", "Amount")
      + row("<END LEVEL>", "Payment") + "}";
    ByteArrayOutputStream xsl = new ByteArrayOutputStream();
    EFTCompiler.compile(new ByteArrayInputStream(rtf.getBytes(StandardCharsets.ISO_8859_1)), xsl);

    EFTGeneratorProcessor p = new EFTGeneratorProcessor();
    p.loadXML(new ByteArrayInputStream("<R><Payment><Payee>Caf\u00e9</Payee><Amount>1234.5</Amount></Payment></R>"
      .getBytes(StandardCharsets.UTF_8)));
    p.loadXSL(new ByteArrayInputStream(xsl.toByteArray()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.process(out);
    // The output is decoded as ISO-8859-1, the set the template names, so é reads back as one
    // character.
    assertEquals("Caf\u00e9  1.234,50\n", out.toString("ISO-8859-1"));
  }

  /**
   * TO_CHECK_NUMBER writes the amount in words in the stylesheet's locale.
   */
  @Test
  public void checkAmountInWords() throws Exception
  {
    // A maximum length of 60 holds the whole phrase, so the expected text shows 123.45 fully in
    // words, upper case, with the cents also in words.
    String rtf = "{\\rtf1\\ansi " + row("<TEMPLATE TYPE>", "DELIMITER_BASED") + row("<LEVEL>", "Payment")
      + row("<MAXIMUM LENGTH>", "<FORMAT>", "<DATA>") + row("<NEW RECORD>", "D")
      + row("60", "Alpha", "TO_CHECK_NUMBER(Amount, 'USD', 'CASE_UPPER', 'DECIMAL_STYLE_WORD')")
      + row("<END LEVEL>", "Payment") + "}";
    ByteArrayOutputStream xsl = new ByteArrayOutputStream();
    EFTCompiler.compile(new ByteArrayInputStream(rtf.getBytes(StandardCharsets.ISO_8859_1)), xsl);

    EFTGeneratorProcessor p = new EFTGeneratorProcessor();
    p.loadXML(new ByteArrayInputStream("<R><Payment><Amount>123.45</Amount></Payment></R>".getBytes(StandardCharsets.UTF_8)));
    p.loadXSL(new ByteArrayInputStream(xsl.toByteArray()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.process(out);
    assertEquals("ONE HUNDRED TWENTY-THREE AND FORTY-FIVE\n", out.toString("UTF-8"));
  }

  /**
   * Faults of the template are reported, not compiled into a broken stylesheet.
   */
  @Test
  public void templateErrors() throws Exception
  {
    // The five faulty templates are an unknown function, an unclosed parenthesis, an unclosed
    // string literal, an END LEVEL with no LEVEL before it, and a LEVEL never ended. The first
    // three share the field header and record row, so only the data cell differs.
    String header = row("<POSITION>", "<LENGTH>", "<FORMAT>", "<PAD>", "<DATA>") + row("<NEW RECORD>", "R");
    String[] bad = { header + row("1", "5", "Alpha", "", "NOSUCH(Payee)"), header + row("1", "5", "Alpha", "", "(Payee"),
                     header + row("1", "5", "Alpha", "", "'open"), row("<END LEVEL>", "Payment"),
                     row("<LEVEL>", "Payment") };
    for (int i = 0; i < bad.length; i++)
    {
      try
      {
        // Each template is wrapped in its own minimal RTF group. Only ParseException counts as the
        // expected failure; any other exception propagates and fails the test.
        EFTCompiler.compile(new ByteArrayInputStream(("{\\rtf1 " + bad[i] + "}").getBytes(StandardCharsets.ISO_8859_1)),
                            new ByteArrayOutputStream());
        // Reached only when compile returned normally; the index tells which template was
        // accepted.
        fail("template " + i + " compiled");
      }
      catch (ParseException e)
      {
        // expected
      }
    }
  }

  /**
   * RECORD_LENGTH gives the length of its fixed-position record.
   */
  @Test
  public void recordLength() throws Exception
  {
    // The record is 3 + 5 = 8 characters, so RECORD_LENGTH writes 008 in its Number field, and
    // Acme gets one space to fill its 5.
    String rtf = "{\\rtf1 " + row("<LEVEL>", "Payment") + row("<POSITION>", "<LENGTH>", "<FORMAT>", "<PAD>", "<DATA>")
      + row("<NEW RECORD>", "D") + row("1", "3", "Number", "", "RECORD_LENGTH") + row("4", "5", "Alpha", "", "Payee")
      + row("<END LEVEL>", "Payment") + "}";
    assertEquals("008Acme \n", run(rtf, "<R><Payment><Payee>Acme</Payee></Payment></R>"));
  }

  /**
   * OUTPUT LENGTH MODE BYTE counts the field lengths in bytes of the output character set; an
   * output holding one of the INVALID CHARACTERS fails the run.
   */
  @Test
  public void byteLengthAndInvalidCharacters() throws Exception
  {
    String rtf = "{\\rtf1 " + row("<OUTPUT LENGTH MODE>", "BYTE") + row("<INVALID CHARACTERS>", "#~")
      + row("<LEVEL>", "Payment") + row("<POSITION>", "<LENGTH>", "<FORMAT>", "<PAD>", "<DATA>")
      + row("<NEW RECORD>", "D") + row("1", "6", "Alpha", "", "Payee") + row("7", "1", "Alpha", "", "'|'")
      + row("<END LEVEL>", "Payment") + "}";
    // In BYTE mode the 6-place field is counted in bytes. Café is 4 characters but 5 bytes in
    // UTF-8, the encoding run decodes with, so one space pads it to 6 before the '|' field.
    assertEquals("Caf\u00e9 |\n", run(rtf, "<R><Payment><Payee>Caf\u00e9</Payee></Payment></R>"));
    try
    {
      // A~B holds '~', one of the two invalid characters, so process has to throw; the message is
      // checked for the quoted character.
      run(rtf, "<R><Payment><Payee>A~B</Payee></Payment></R>");
      fail("an invalid character was written");
    }
    catch (XDORuntimeException e)
    {
      assertTrue(e.getMessage(), e.getMessage().indexOf("'~'") >= 0);
    }
  }

  /**
   * A sequence starts again at its start value past its MAXIMUM; with INCREMENT BASIS LEVEL the
   * records of one instance of its level share a number.
   */
  @Test
  public void sequenceMaximumAndIncrementBasis() throws Exception
  {
    // Trace: S starts at 8 with maximum 9 and counts per level instance, so both records of a
    // payment share a number and the third payment goes from 9 back to 8. T has no START AT and
    // counts per record. The output shows T starting at 1 and wrapping after its maximum of 2,
    // giving 1 and 2 in the two records of every payment.
    String rtf = "{\\rtf1 " + row("<DEFINE SEQUENCE>", "S") + row("<START AT>", "8") + row("<MAXIMUM>", "9")
      + row("<INCREMENT BASIS>", "LEVEL") + row("<END DEFINE SEQUENCE>", "S") + row("<DEFINE SEQUENCE>", "T")
      + row("<MAXIMUM>", "2") + row("<INCREMENT BASIS>", "RECORD") + row("<END DEFINE SEQUENCE>", "T")
      + row("<LEVEL>", "Payment") + row("<POSITION>", "<LENGTH>", "<FORMAT>", "<PAD>", "<DATA>")
      + row("<NEW RECORD>", "A") + row("1", "1", "Number", "", "SEQUENCE_NUMBER(S)")
      + row("2", "1", "Number", "", "SEQUENCE_NUMBER(T)") + row("<NEW RECORD>", "B")
      + row("1", "1", "Number", "", "SEQUENCE_NUMBER(S)") + row("2", "1", "Number", "", "SEQUENCE_NUMBER(T)")
      + row("<END LEVEL>", "Payment") + "}";
    assertEquals("81\n82\n91\n92\n81\n82\n", run(rtf, "<R><Payment/><Payment/><Payment/></R>"));
  }

  /**
   * A defined variable starts at its VALUE, again at each instance of its RESET AT LEVEL; records
   * add to it (ADDTOVAR) and read it by its name.
   */
  @Test
  public void defineVariable() throws Exception
  {
    // Trace: Total starts at 100 and resets at each Batch. The first ADDTOVAR field writes the
    // added 5 as 05, and Total then reads 105 as 0105; the second payment adds 7 for 112. The next
    // batch starts again at 100, so adding 1 gives 101.
    String rtf = "{\\rtf1 " + row("<DEFINE VARIABLE>", "Total") + row("<VALUE>", "100")
      + row("<RESET AT LEVEL>", "Batch") + row("<END DEFINE VARIABLE>", "Total") + row("<LEVEL>", "Batch")
      + row("<LEVEL>", "Payment") + row("<POSITION>", "<LENGTH>", "<FORMAT>", "<PAD>", "<DATA>")
      + row("<NEW RECORD>", "P") + row("1", "2", "Number", "", "ADDTOVAR('Total', Amount)")
      + row("3", "4", "Number", "", "Total") + row("<END LEVEL>", "Payment") + row("<END LEVEL>", "Batch") + "}";
    assertEquals("050105\n070112\n010101\n", run(rtf, "<R><Batch><Payment><Amount>5</Amount></Payment><Payment>"
      + "<Amount>7</Amount></Payment></Batch><Batch><Payment><Amount>1</Amount></Payment></Batch></R>"));
  }

  /**
   * A filler block ends with records of its filler character that make the number of its records
   * a multiple of the block size.
   */
  @Test
  public void fillerBlock() throws Exception
  {
    // Two 3-character records with a block size of 4 leave two records to fill. Each is written as
    // three 9s, the filler character repeated to the record length.
    String rtf = "{\\rtf1 " + row("<BEGIN FILLER BLOCK>", "B") + row("<FILLER CHARACTER>", "9")
      + row("<BLOCK SIZE>", "4") + row("<LEVEL>", "Payment") + row("<POSITION>", "<LENGTH>", "<FORMAT>", "<PAD>", "<DATA>")
      + row("<NEW RECORD>", "P") + row("1", "3", "Alpha", "", "Payee") + row("<END LEVEL>", "Payment")
      + row("<END FILLER BLOCK>", "B") + "}";
    assertEquals("A  \nB  \n999\n999\n", run(rtf, "<R><Payment><Payee>A</Payee></Payment><Payment><Payee>B</Payee></Payment></R>"));
  }

  /**
   * The rows of a REPLACE CHARACTERS block replace their first text by their second in the output,
   * before it is checked for invalid characters.
   */
  @Test
  public void replaceCharacters() throws Exception
  {
    // Replacement runs before the invalid-character check, so the & parsed from &amp; becomes and,
    // and the record passes although & is listed as invalid.
    String rtf = "{\\rtf1 " + row("<INVALID CHARACTERS>", "&") + row("<REPLACE CHARACTERS>", "")
      + row("&", "and") + row("<END REPLACE CHARACTERS>", "") + row("<LEVEL>", "Payment")
      + row("<MAXIMUM LENGTH>", "<FORMAT>", "<DATA>") + row("<NEW RECORD>", "P") + row("20", "Alpha", "Payee")
      + row("<END LEVEL>", "Payment") + "}";
    assertEquals("Smith and Co\n", run(rtf, "<R><Payment><Payee>Smith &amp; Co</Payee></Payment></R>"));
  }

  /**
   * The IF ... THEN ... ELSIF ... ELSE ... END IF statement and the infix IN list.
   */
  @Test
  public void ifStatementAndInList() throws Exception
  {
    // The three payments take each branch in turn: 500 passes the first test, the ACH payment of 5
    // matches the IN list, and the CHECK one falls to ELSE.
    String rtf = "{\\rtf1 " + row("<LEVEL>", "Payment") + row("<MAXIMUM LENGTH>", "<FORMAT>", "<DATA>")
      + row("<NEW RECORD>", "P")
      + row("3", "Alpha", "IF Amount > 100 THEN 'BIG' ELSIF Method IN ('WIRE', 'ACH') THEN 'EFT' ELSE 'CHK' END IF")
      + row("<END LEVEL>", "Payment") + "}";
    assertEquals("BIG\nEFT\nCHK\n", run(rtf, "<R><Payment><Amount>500</Amount></Payment><Payment><Amount>5</Amount>"
      + "<Method>ACH</Method></Payment><Payment><Amount>5</Amount><Method>CHECK</Method></Payment></R>"));
  }

  /**
   * Two sort rows sort by the first, then by the second; a record with a display condition and
   * plain fields is written only where the condition holds.
   */
  @Test
  public void sortRowsInOrderAndDisplayCondition() throws Exception
  {
    // Sorting by Payee, then numerically by Amount, orders the payments A 2, A 5, A 10, B 7; a
    // text sort would put 10 before 5. The condition Amount > 3 then drops A 2.
    String rtf = "{\\rtf1 " + row("<LEVEL>", "Payment") + row("<SORT ASCENDING>", "Payee")
      + row("<SORT ASCENDING NUMBER>", "Amount") + row("<POSITION>", "<LENGTH>", "<FORMAT>", "<PAD>", "<DATA>")
      + row("<NEW RECORD>", "P") + row("<DISPLAY CONDITION>", "Amount > 3") + row("1", "1", "Alpha", "", "Payee")
      + row("2", "2", "Number", "", "Amount") + row("<END LEVEL>", "Payment") + "}";
    assertEquals("A05\nA10\nB07\n", run(rtf, "<R><Payment><Payee>B</Payee><Amount>7</Amount></Payment><Payment>"
      + "<Payee>A</Payee><Amount>10</Amount></Payment><Payment><Payee>A</Payee><Amount>5</Amount></Payment>"
      + "<Payment><Payee>A</Payee><Amount>2</Amount></Payment></R>"));
  }

  /**
   * RTRIM and LTRIM strip only the trailing or leading spaces: runs of spaces between words stay.
   */
  @Test
  public void trimsKeepRunsOfSpacesBetweenWords() throws Exception
  {
    // Both expressions leave Acme   Oslo, 11 characters with the inner run of three spaces kept,
    // which is padded on the right with '.' to 14.
    String rtf = "{\\rtf1 " + row("<LEVEL>", "Payment") + row("<POSITION>", "<LENGTH>", "<FORMAT>", "<PAD>", "<DATA>")
      + row("<NEW RECORD>", "P") + row("1", "14", "Alpha", "R, '.'", "RTRIM(Payee || '   ' || City || '  ')")
      + row("15", "14", "Alpha", "R, '.'", "LTRIM('  ' || Payee || '   ' || City)") + row("<END LEVEL>", "Payment") + "}";
    assertEquals("Acme   Oslo...Acme   Oslo...\n",
                 run(rtf, "<R><Payment><Payee>Acme</Payee><City>Oslo</City></Payment></R>"));
  }

  /**
   * Compiles rtf, runs the stylesheet over xml and returns the output decoded as UTF-8. Compile
   * and processing errors propagate to the caller.
   */
  private static String run(String rtf, String xml) throws Exception
  {
    ByteArrayOutputStream xsl = new ByteArrayOutputStream();
    EFTCompiler.compile(new ByteArrayInputStream(rtf.getBytes(StandardCharsets.ISO_8859_1)), xsl);
    EFTGeneratorProcessor p = new EFTGeneratorProcessor();
    p.loadXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    p.loadXSL(new ByteArrayInputStream(xsl.toByteArray()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.process(out);
    return out.toString("UTF-8");
  }

  /**
   * Builds one RTF table row. \trowd opens the row definition, and each \cellx sets a cell's right
   * edge at 1000 twips times its position. \intbl puts the text in the table, \cell ends each
   * cell's text and \row closes the row. Cell texts are inserted as given, so a backslash or brace
   * in one would be read as RTF.
   */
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
