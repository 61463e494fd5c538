/*
 * Parses a sample XML file into a DataModel and compiles XPath expressions against it with
 * XPathPaserCompiler. Descendant steps such as .//NAME are rewritten into explicit paths that the
 * model proves equivalent, and both forms are then run through XSLTWrapper over the same data to
 * show they produce the same output. A name the data does not contain stays as written and is
 * reported as missing, and a malformed expression throws ParseException.
 */
package oracle.xdo.template.fo.xml2xsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.xdo.common.xml.XSLTWrapper;
import oracle.xdo.template.rtf.xpath2.ParseException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class XPathPaserCompilerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Two invoices under ROWSET/INVOICES; the first has two lines (10 and 5) and the second has one
   * (7), so the descendant searches have more than one match to resolve.
   */
  private static final String DATA = "<ROWSET><HEAD><TITLE>T</TITLE></HEAD><INVOICES>"
    + "<INVOICE><NUM>1</NUM><CUST><NAME>Ann</NAME></CUST><LINE><AMT>10</AMT></LINE><LINE><AMT>5</AMT></LINE></INVOICE>"
    + "<INVOICE><NUM>2</NUM><CUST><NAME>Bob</NAME></CUST><LINE><AMT>7</AMT></LINE></INVOICE></INVOICES></ROWSET>";

  /**
   * The document is parsed from a file URI, and the DataModel is read from the parser afterwards.
   */
  private DataModel model() throws Exception
  {
    File xml = tmp.newFile("data.xml");
    Files.write(xml.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
    DocumentParser parser = new DocumentParser();
    parser.parse(new InputSource(xml.toURI().toString()), null);
    return parser.getDataModel();
  }

  /**
   * Wraps the two expressions in a stylesheet that outputs one i element per node selected by
   * forEach, so two expressions can be compared by the output they produce.
   */
  private static String transform(String forEach, String valueOf) throws Exception
  {
    String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:template match='/'><out><xsl:for-each select='" + forEach + "'><i>"
      + "<xsl:value-of select='" + valueOf + "'/></i></xsl:for-each></out></xsl:template></xsl:stylesheet>";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XSLTWrapper(null).transform(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)),
                                    new ByteArrayInputStream(xsl.getBytes(StandardCharsets.UTF_8)), out);
    return out.toString("UTF-8");
  }

  @Test
  public void descendantSearchesBecomePathsWithTheSameResult() throws Exception
  {
    DataModel model = model();
    XPathPaserCompiler compiler = new XPathPaserCompiler(model);
    // The top context holds only the model's root item, at level 1.
    XSLContext top = new XSLContext(null, new ItemData[] { model.getRootItem() }, 1);

    CompilerObj loop = compiler.parse(".//INVOICE", top);
    // Every INVOICE in the data lies under /ROWSET/INVOICES, so the descendant search becomes that
    // single absolute path.
    assertEquals("/ROWSET/INVOICES/INVOICE", loop.toString());
    // A loop body context is built from the items the compiled loop selects, one level deeper.
    XSLContext inLoop = new XSLContext(top, loop.getItemData(true), 2);
    CompilerObj value = compiler.parse("concat(.//NAME, sum(.//AMT), count(//LINE[.//AMT > 6]))", inLoop);
    // Inside an INVOICE, .//NAME becomes ./CUST/NAME and .//AMT becomes ./LINE/AMT; //LINE becomes
    // an absolute path, while the .//AMT inside its predicate is left as written.
    assertEquals("concat(./CUST/NAME, sum(./LINE/AMT), count(/ROWSET/INVOICES/INVOICE/LINE[.//AMT > 6]))",
                 value.toString());
    // Both versions produce the same text when run over the data, which is the real check that the
    // rewrite did not change the result.
    assertEquals(transform(".//INVOICE", "concat(.//NAME, sum(.//AMT), count(//LINE[.//AMT > 6]))"),
                 transform(loop.toString(), value.toString()));

    // a name the data does not hold stays as written and is reported
    assertEquals(".//MISSING", compiler.parse(".//MISSING", inLoop).toString());
    // The unknown name is recorded by its last step, without the .// prefix.
    assertEquals("MISSING", compiler.getMissingItems()[0]);
  }

  @Test
  public void malformedExpressionIsAParseException() throws Exception
  {
    XPathPaserCompiler compiler = new XPathPaserCompiler(model());
    try
    {
      // The predicate and bracket are never closed; the context is empty because the parse should
      // fail before any item is needed.
      compiler.parse(".//INVOICE[NUM = ", new XSLContext(null, new ItemData[0], 1));
      fail();
    }
    catch (ParseException e)
    {
      // the optimizer logs it and keeps the expression as written
    }
  }
}
