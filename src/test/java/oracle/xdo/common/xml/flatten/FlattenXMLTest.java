/*
 * Exercises FlattenXML, which turns hierarchical XML into one row per repeating element, written
 * as CSV or flat XML. The tests drive it through main, whose options write files beside the input,
 * and through setConfig, setData, setOutput and setOutputType followed by process. They check
 * header columns built from ancestor attributes and values, and numbered columns for repeated
 * children. They also cover CSV quoting and formula prefixing, row caps, choosing the flat element
 * and its errors, parse failures, and cancellation in either parse.
 */
package oracle.xdo.common.xml.flatten;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import oracle.xdo.XDOException;
import oracle.xdo.template.ProcessCancelledException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlattenXMLTest
{
  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  /** Header values, a repeated value, a value after the rows (TOTAL), text a spreadsheet would run. */
  private static final String INVOICES =
      "<?xml version=\"1.0\"?>\n"
    + "<DATA run=\"42\">\n"
    + "  <INVOICE id=\"1\">\n"
    + "    <CUSTOMER><NAME>Acme, Inc.</NAME><PHONE>555</PHONE><PHONE>556</PHONE></CUSTOMER>\n"
    + "    <LINE><ITEM> bolt </ITEM><QTY>10</QTY></LINE>\n"
    + "    <LINE><ITEM>=HYPERLINK(\"http://x\")</ITEM><QTY>-5</QTY></LINE>\n"
    + "    <TOTAL>5</TOTAL>\n"
    + "  </INVOICE>\n"
    + "  <INVOICE id=\"2\">\n"
    + "    <CUSTOMER><NAME>Bob \"B\"</NAME><PHONE>777</PHONE></CUSTOMER>\n"
    + "    <LINE><ITEM>gear</ITEM><QTY>2</QTY></LINE>\n"
    + "    <TOTAL>2</TOTAL>\n"
    + "  </INVOICE>\n"
    + "</DATA>\n";

  private File write(String name, String content) throws IOException
  {
    // Inputs go in the rule's folder, so the output names main derives from them land there too.
    File f = new File(mTmp.getRoot(), name);
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private static String read(File f) throws IOException
  {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Settings are applied before process runs. null properties are accepted, as the malformed-data
   * test relies on.
   */
  private static byte[] flatten(String xml, int outType, Properties props) throws XDOException
  {
    FlattenXML fx = new FlattenXML();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    fx.setConfig(props);
    fx.setData(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    fx.setOutput(out);
    fx.setOutputType(outType);
    fx.process();
    return out.toByteArray();
  }

  @Test
  public void mainWritesCsvWithRowCapAndFlatXml() throws Exception
  {
    File data = write("inv.xml", INVOICES);
    String path = data.getPath();
    // Two jobs in one call: CSV capped at two rows, and flat XML with INVOICE chosen after "::".
    // "-max:0" does not mean zero rows: the XML still holds the second invoice.
    FlattenXML.main(new String[] {"-csv", "-max:2", path, "-xml", "-max:0", path + "::INVOICE"});

    String csv = read(new File(mTmp.getRoot(), "inv_out.csv"));
    // Trace: run and id come from attributes. PHONE repeats twice at most, giving PHONE_1 and
    // PHONE_2. TOTAL follows the lines in the data but is a header column before ITEM and QTY. The
    // cap stops after invoice 1's two LINE rows. The leading '=' value gets an apostrophe and
    // doubled quotes; the file starts with a BOM and uses CRLF.
    assertEquals("\uFEFFrun,id,NAME,PHONE_1,PHONE_2,TOTAL,ITEM,QTY\r\n"
               + "42,1,\"Acme, Inc.\",555,556,5,\" bolt \",10\r\n"
               + "42,1,\"Acme, Inc.\",555,556,5,\"'=HYPERLINK(\"\"http://x\"\")\",-5\r\n", csv);

    String xml = read(new File(mTmp.getRoot(), "inv_out.xml"));
    // Each INVOICE becomes one element holding its own values, with the ancestor attribute run
    // copied in as a child.
    assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DATA>\n<INVOICE>\n<run>42</run>\n<id>1</id>\n"));
    // The second invoice has one phone, so PHONE_2 is an empty element; quotes in text are escaped
    // as &quot;.
    assertTrue(xml, xml.contains("<NAME>Bob &quot;B&quot;</NAME>\n<PHONE_1>777</PHONE_1>\n<PHONE_2/>\n"));
    // With INVOICE as the row, its repeated LINE children are numbered: ITEM_1, QTY_1, then
    // ITEM_2.
    assertTrue(xml, xml.contains("<ITEM_1> bolt </ITEM_1>\n<QTY_1>10</QTY_1>\n<ITEM_2>"));
    assertTrue(xml, xml.endsWith("</INVOICE>\n</DATA>\n"));

    String info = read(new File(mTmp.getRoot(), "inv_info.txt"));
    // Beside the data, inv_info.txt lists /DATA/INVOICE marked as the row with 2 in brackets, and
    // inv.log records the rows written.
    assertTrue(info, info.contains("/DATA/INVOICE [2] (row)\n"));
    assertTrue(read(new File(mTmp.getRoot(), "inv.log")).contains("Rows written: 2\n"));
  }

  @Test
  public void apiTakesDelimiterBomTrimAndRowCapSettings() throws Exception
  {
    Properties props = new Properties();
    // With ';' as the separator, "Acme, Inc." is still quoted.
    props.setProperty(FlattenXML.DELIMITER_CHAR, ";");
    // With the BOM off, the first line starts directly with the header.
    props.setProperty("csv-output-bom", "false");
    // Trimming turns " bolt " into a bare bolt with no quotes.
    props.setProperty("flattenxml-trim-whitespaces", "true");
    // Choosing LINE makes all three lines rows, including invoice 2's single line, whose PHONE_2
    // is empty.
    props.setProperty(FlattenXML.FLAT_ELEMENT, "LINE");
    props.setProperty("flattenxml-max-rows", "abc"); // not a number: no cap
    String csv = new String(flatten(INVOICES, FlattenXML.OUT_TYPE_CSV, props), StandardCharsets.UTF_8);
    // String.split drops the trailing empty string after the last CRLF, leaving exactly four
    // lines.
    String[] lines = csv.split("\r\n");
    assertArrayEquals(new String[] {
        "run;id;NAME;PHONE_1;PHONE_2;TOTAL;ITEM;QTY",
        "42;1;\"Acme, Inc.\";555;556;5;bolt;10",
        "42;1;\"Acme, Inc.\";555;556;5;\"'=HYPERLINK(\"\"http://x\"\")\";-5",
        "42;2;\"Bob \"\"B\"\"\";777;;2;gear;2"}, lines);
  }

  @Test
  public void outputEncodingAndAmbiguousOrMissingFlatElement() throws Exception
  {
    // N sits at both /R/A/N and /R/B/N, so its bare name cannot pick a flat element.
    String data = "<R><A><N>\u00e9\u20ac</N></A><B><N>x</N></B></R>";
    FlattenXML fx = new FlattenXML();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    fx.setData(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
    fx.setOutput(out);
    // é fits ISO-8859-1 and is written as a single byte. The euro sign does not fit, so it is
    // written as &#8364;, and the declaration names the encoding.
    fx.setOutputEncoding("ISO-8859-1");
    // The full path settles the ambiguity. The row element is named N, its own value becomes A_N,
    // and the other N becomes B_N, written first.
    fx.setFlatRootElement("/R/A/N");
    fx.process();
    assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<R>\n<N>\n<B_N>x</B_N>\n<A_N>\u00e9&#8364;</A_N>\n</N>\n</R>\n",
                 new String(out.toByteArray(), StandardCharsets.ISO_8859_1));

    Properties props = new Properties();
    props.setProperty(FlattenXML.FLAT_ELEMENT, "N");
    try
    {
      flatten(data, FlattenXML.OUT_TYPE_XML, props);
      fail("N is at two paths");
    }
    catch (XDOException e)
    {
      // The message lists every matching path, separated by spaces.
      assertEquals("Flat element 'N' is not unique, give one of: /R/A/N /R/B/N", e.getMessage());
    }
    props.setProperty(FlattenXML.FLAT_ELEMENT, "Q");
    try
    {
      flatten(data, FlattenXML.OUT_TYPE_XML, props);
      fail("no Q");
    }
    catch (XDOException e)
    {
      // A name found at no path fails with its own message instead of yielding empty output.
      assertEquals("Flat element 'Q' is not in the data file.", e.getMessage());
    }
  }

  @Test
  public void malformedDataFailsTheParse() throws Exception
  {
    try
    {
      // The end tag does not match its start tag; the message starts with a fixed prefix whatever
      // the parser reports.
      flatten("<A><B>1</A>", FlattenXML.OUT_TYPE_CSV, null);
      fail("malformed");
    }
    catch (XDOException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to parse XML data file"));
    }
  }

  @Test
  public void cancelStopsEitherParse() throws Exception
  {
    final FlattenXML fx = new FlattenXML();
    // A cancel made before process still takes effect, and the run stops at the first parse.
    fx.cancelProcess();
    fx.setData(write("a.xml", "<R><ROW><A>1</A></ROW></R>"));
    fx.setOutput(new ByteArrayOutputStream());
    try
    {
      fx.process();
      fail("cancelled before the first parse");
    }
    catch (ProcessCancelledException e)
    {
      assertTrue(e.getMessage().startsWith("FlattenXML was cancelled"));
    }

    StringBuilder sb = new StringBuilder("<R>");
    // Twenty thousand rows make the output span many buffers, so a cancel raised at the first
    // write leaves most of it unwritten.
    for (int i = 0; i < 20000; i++)
      sb.append("<ROW><A>").append(i).append("</A><B>value ").append(i).append("</B></ROW>");
    File big = write("big.xml", sb.append("</R>").toString());
    final FlattenXML fx2 = new FlattenXML();
    final boolean[] closed = new boolean[1];
    final int[] written = new int[1];
    // cancels when the first buffer of output arrives, i.e. during the second parse
    OutputStream out = new OutputStream()
    {
      public void write(int b)
      {
        write(new byte[] {(byte) b}, 0, 1);
      }

      public void write(byte[] b, int off, int len)
      {
        // Only the first write cancels; written keeps counting bytes so the test can see how far
        // output got.
        if (written[0] == 0)
          fx2.cancelProcess();
        written[0] += len;
      }

      public void close()
      {
        closed[0] = true;
      }
    };
    fx2.setData(big);
    fx2.setOutput(out);
    fx2.setOutputType(FlattenXML.OUT_TYPE_CSV);
    try
    {
      fx2.process();
      fail("cancelled in the second parse");
    }
    catch (ProcessCancelledException e)
    {
      // This exception comes from the second parse, and its message names DocLoader rather than
      // FlattenXML.
      assertTrue(e.getMessage().startsWith("DocLoader was cancelled"));
    }
    // The output stream is closed even though the run was cancelled.
    assertTrue(closed[0]);
    // The run stopped early: fewer bytes were written than half the data file's size, yet at least
    // one buffer arrived.
    assertTrue(written[0] < big.length() / 2);
    assertFalse(written[0] == 0);
  }
}
