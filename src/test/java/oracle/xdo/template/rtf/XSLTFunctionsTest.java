/*
 * Calls the static XSLTFunctions helpers directly and checks padding, searching, date and number
 * formatting, exact decimal arithmetic, per-context variables and sequences, block filling and
 * character translation. Variables and sequences are kept per context name in ThreadContext, which
 * is why that test clears it first. The last test builds a layout stylesheet with FOTemplate and
 * runs it with XSLTWrapper on a small XML input with a German run locale. It then checks the
 * combined output of the formatting and variable functions as the stylesheet calls them.
 */
package oracle.xdo.template.rtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Properties;

import oracle.xdo.common.util.ThreadContext;
import oracle.xdo.common.xml.XSLTWrapper;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Test;
import org.w3c.dom.Element;

public class XSLTFunctionsTest
{
  @Test
  public void padsAndCutsToTheFieldLength()
  {
    assertEquals("00042", XSLTFunctions.lpad("42", 5, "0"));
    // An empty pad string pads with spaces.
    assertEquals("AB   ", XSLTFunctions.rpad("AB", 5, ""));
    // The pad string repeats from its start and is cut, so three missing characters take "xyx".
    assertEquals("xyxAB", XSLTFunctions.lpad("AB", 5, "xy"));
    // a value longer than the field keeps its first characters
    assertEquals("ABC", XSLTFunctions.lpad("ABCDEF", 3, "0"));
    assertEquals("ABC", XSLTFunctions.rpad("ABCDEF", 3, " "));
    // A length of 0 gives the empty string.
    assertEquals("", XSLTFunctions.rpad("AB", 0, " "));
    // byte lengths: a two-byte letter in UTF-8 that does not fit whole is left out
    assertEquals("\u00e9\u00e9 ", XSLTFunctions.rpadb("\u00e9\u00e9\u00e9", 5, " ", "UTF-8"));
    // Above, three é need 6 bytes, two fit in 4 and one space reaches 5; here one é takes 2 bytes
    // and two spaces fill up to 4.
    assertEquals("  \u00e9", XSLTFunctions.lpadb("\u00e9", 4, " ", "UTF-8"));
  }

  @Test
  public void findsTheNthOccurrence()
  {
    String s = "aaabbbcccaaabbbcccaaa";
    // Positions count from 1: "bbb" starts at 4 and 13, so from position 3 the second match is 13
    // and a fourth gives 0.
    assertEquals(4, XSLTFunctions.instr(s, "bbb", 1, 1));
    assertEquals(13, XSLTFunctions.instr(s, "bbb", 3, 2));
    assertEquals(0, XSLTFunctions.instr(s, "bbb", 3, 4));
    // A negative start searches back from the end, so the first match found is the last one, at
    // 13.
    assertEquals(13, XSLTFunctions.instr(s, "bbb", -1, 1));
    assertEquals(0, XSLTFunctions.instr(s, "zzz", 1, 1));
  }

  @Test
  public void readsAndWritesDatesInMasks()
  {
    assertEquals("20051225", XSLTFunctions.ora_format_date("2005-12-25", "YYYYMMDD"));
    // Without an input mask an XSD date or dateTime is read; Mon gives the capitalized short month
    // and HH24 the 24-hour clock.
    assertEquals("25-Dec-05 14:05", XSLTFunctions.ora_format_date("2005-12-25T14:05:09", "DD-Mon-YY HH24:MI"));
    // DAY gives the upper-case weekday, and HH with AM gives the 12-hour clock, so 14:05 becomes
    // 02PM.
    assertEquals("SUNDAY 02PM", XSLTFunctions.ora_format_date("2005-12-25T14:05:09", "DAY HHAM"));
    // text that is no XSD date is read in the mask (or in the input mask)
    assertEquals("12/25/2005", XSLTFunctions.ora_format_date("12/25/2005", "MM/DD/YYYY"));
    assertEquals("2005.12.25", XSLTFunctions.ora_format_date("25-DEC-2005", "YYYY.MM.DD", "DD-MON-YYYY"));
    // 12:30 AM is half past midnight, so it becomes 00:30.
    assertEquals("00:30", XSLTFunctions.ora_format_date("12:30 AM", "HH24:MI", "HH:MI AM"));
    // Text that fits neither an XSD date nor the mask comes back unchanged.
    assertEquals("not a date", XSLTFunctions.ora_format_date("not a date", "YYYYMMDD"));
    // Counting whole days crosses month and year ends, and a February without a leap day.
    assertEquals("2006-01-02", XSLTFunctions.increase_date("2005-12-25", 8));
    assertEquals("2005-02-28", XSLTFunctions.decrease_date("2005-03-01", 1));
    assertEquals("1,234.50", XSLTFunctions.to_char("1234.5", "9,999.99"));
  }

  @Test
  public void computesExactly()
  {
    // Surrounding spaces and a sign are allowed; letters and empty text are not.
    assertTrue(XSLTFunctions.is_numeric(" -12.5 "));
    assertFalse(XSLTFunctions.is_numeric("12a"));
    assertFalse(XSLTFunctions.is_numeric(""));
    // assertEquals uses BigDecimal.equals, which also compares scale, so exact sums like 0.1 + 0.2
    // must come out as 0.3 with scale 1.
    assertEquals(new BigDecimal("0.3"), XSLTFunctions.add("0.1", "0.2"));
    assertEquals(new BigDecimal("10.13"), XSLTFunctions.round("10.12556723", 2));
    // Negative digits round left of the point: 1249 to hundreds is 1200.
    assertEquals(new BigDecimal("1200"), XSLTFunctions.round("1249", -2));
    // decimal_part gives the fraction digits as a positive number, while integer_part keeps the
    // sign.
    assertEquals(new BigDecimal("345"), XSLTFunctions.decimal_part("-12.345"));
    assertEquals(new BigDecimal("-12"), XSLTFunctions.integer_part("-12.345"));
    assertEquals(new BigDecimal("0.25"), XSLTFunctions.div("1", "4"));
    // Unreadable text gives a Double NaN, while grouped text parses to a BigDecimal.
    assertEquals(Double.valueOf(Double.NaN), XSLTFunctions.to_number("abc"));
    assertEquals(new BigDecimal("1234.5"), XSLTFunctions.to_number("1,234.5"));
    assertEquals("FF", XSLTFunctions.convert_base("255", "10", "16"));
  }

  @Test
  public void divisionByZeroGivesXPathValues()
  {
    // Division by zero returns XPath doubles instead of throwing: the dividend's sign picks the
    // infinity, 0/0 is NaN, and an empty divisor counts as zero.
    assertEquals(Double.valueOf(Double.POSITIVE_INFINITY), XSLTFunctions.div("5", "0"));
    assertEquals(Double.valueOf(Double.NEGATIVE_INFINITY), XSLTFunctions.div("-5", ""));
    assertEquals(Double.valueOf(Double.NaN), XSLTFunctions.div("0", "0"));
  }

  @Test
  public void keepsVariablesAndSequencesPerContext()
  {
    // the tables of the contexts live in the thread's context
    ThreadContext.clear();
    // Clearing first keeps variables set by earlier tests on this thread out; append_to extends
    // c1's X, and c2's X stays separate.
    XSLTFunctions.set_variable("c1", "X", "a");
    XSLTFunctions.append_to("c1", "X", "b");
    XSLTFunctions.set_variable("c2", "X", "other");
    assertEquals("ab", XSLTFunctions.get_variable("c1", "X"));
    // An unknown variable reads as the empty string.
    assertEquals("", XSLTFunctions.get_variable("c1", "MISSING"));
    // a sequence starts at its start value, else at 1, and counts up
    XSLTFunctions.set_variable("c1", "SEQ_START_S", "100");
    // The start value is the variable SEQ_START_ plus the sequence name in the same context, so
    // c2's sequence S starts at 1.
    assertEquals(100, XSLTFunctions.sequence_number("c1", "S"));
    assertEquals(101, XSLTFunctions.sequence_number("c1", "S"));
    assertEquals(1, XSLTFunctions.sequence_number("c2", "S"));
  }

  @Test
  public void fillsTheLastBlock()
  {
    // 5 records in blocks of 4: three filler records complete the second block
    assertEquals("99|99|99|", XSLTFunctions.fill_block("9", 2, 5, 4, "|"));
    // With 8 records both blocks are full and nothing is added; above, each filler repeats "9" to
    // width 2 and ends with the separator.
    assertEquals("", XSLTFunctions.fill_block("9", 2, 8, 4, "|"));
    // Each character of the from string maps to the one at the same place in the to string.
    assertEquals("A-Z", XSLTFunctions.ora_translate("a.z", "az.", "AZ-"));
    // A from character with no counterpart, here ".", is removed.
    assertEquals("AZ", XSLTFunctions.ora_translate("a.z", "az.", "AZ"));
  }

  @Test
  public void formatsNumbersAndAmounts()
  {
    // Sections split by ";" serve positive, negative and zero values; the negative one brings its
    // own parentheses instead of a minus, and .567 rounds to .57.
    assertEquals("(1,234.57)", XSLTFunctions.ms_format_number("-1234.567", "#,##0.00;(#,##0.00)"));
    assertEquals("-", XSLTFunctions.ms_format_number("0", "0.00;(0.00);\"-\""));
    // % multiplies by 100, so 0.256 shows as 25.6%.
    assertEquals("25.6%", XSLTFunctions.ms_format_number("0.256", "0.0%"));
    assertEquals("Qty: 12", XSLTFunctions.ms_format_number("12", "\"Qty: \"0"));
    // Text that is no number comes back unchanged.
    assertEquals("abc", XSLTFunctions.ms_format_number("abc", "0.00"));
    // The de-DE locale swaps the group and decimal separators.
    assertEquals("1.234.567,89", XSLTFunctions.xdo_format_number_l("1234567.891", "#,##0.00", "de-DE"));
    assertEquals("ONE THOUSAND TWO HUNDRED FIFTY AND 50/100",
                 XSLTFunctions.toCheckNumber("en-US", "1250.5", "USD", "CASE_UPPER"));
    // With an empty case argument the words get initial capitals, and DECIMAL_STYLE_WORD writes
    // the cents 07 as a word.
    assertEquals("One Million Twenty-One And Seven",
                 XSLTFunctions.toCheckNumber("en-US", "1000021.07", "USD", "", "DECIMAL_STYLE_WORD"));
    // no decimals in yen
    assertEquals("one hundred one", XSLTFunctions.toCheckNumber("ja-JP", "100.6", "JPY", "CASE_LOWER"));
    // every letter after a non-letter starts a word, as in a spreadsheet's PROPER
    assertEquals("Mc Donald'S Bar-B-Q", XSLTFunctions.init_cap("mc DONALD'S bar-b-q"));
  }

  /**
   * A layout stylesheet as the template builder lays it down starts its formatter from the _XDO
   * parameters ($_XDOXSLTCTX) and formats with the locale of the run.
   */
  @Test
  public void layoutStylesheetFormatsInTheRunLocale() throws Exception
  {
    // newSection and createGlobalParameters set up the body and the _XDO parameters that the
    // select expressions below use.
    FOTemplate t = new FOTemplate();
    t.newSection();
    t.createGlobalParameters();
    XMLDocument doc = t.getDocument();
    Element block = FOTemplate.createFOBlockElement(doc);
    t.getBodyElement().appendChild(block);
    // Each select formats the input with a different function, and the '|' literals separate the
    // results in the output.
    String[] selects = {
      "xdoxslt:xdo_format_number($_XDOXSLTCTX, string(.//AMT), '9G999D99')", "'|'",
      "xdoxslt:ms_format_number($_XDOXSLTCTX, string(.//AMT), '#,##0.0')", "'|'",
      "xdoxslt:ms_format_date($_XDOXSLTCTX, string(.//D), 'dddd d MMMM yyyy')", "'|'",
      "xdoxslt:xdo_format_date($_XDOXSLTCTX, string(.//D), 'DD.MM.YYYY')", "'|'" };
    for (String select : selects)
      block.appendChild(FOTemplate.createXSLValueOfElement(doc, select));
    Element each = FOTemplate.createXSLElement(doc, "for-each");
    each.setAttribute("select", ".//AMT");
    // The loop runs once for each of the two AMT nodes and adds 1 to N in context $_XDOCTX,
    // writing nothing itself.
    each.appendChild(FOTemplate.createXSLValueOfElement(doc, "xdoxslt:offset_variable($_XDOCTX, 'N', '1')"));
    block.appendChild(each);
    block.appendChild(FOTemplate.createXSLValueOfElement(doc, "xdoxslt:get_variable($_XDOCTX, 'N')"));
    StringWriter xsl = new StringWriter();
    // writeFO serializes the built template as the stylesheet text.
    t.writeFO(new PrintWriter(xsl));

    Properties props = new Properties();
    // The run locale and the context name reach _XDOLOCALE and _XDOCTX through these properties.
    props.setProperty("xslt._XDOLOCALE", "'de-DE'");
    props.setProperty("xslt._XDOCTX", "'layout-test'");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XSLTWrapper(props).transform(
      new ByteArrayInputStream("<R><AMT>1234567.891</AMT><AMT>5</AMT><D>2026-12-12</D></R>".getBytes("UTF-8")),
      new ByteArrayInputStream(xsl.toString().getBytes("UTF-8")), out);
    // German separators appear in both number formats, with #,##0.0 rounding to one decimal; the
    // day and month names are German; and N reads 2 after the loop.
    assertTrue(out.toString("UTF-8"),
               out.toString("UTF-8").contains("1.234.567,89|1.234.567,9|Samstag 12 Dezember 2026|12.12.2026|2<"));
  }
}
