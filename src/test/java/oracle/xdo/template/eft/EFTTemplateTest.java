/*
 * Builds an eText stylesheet in code with EFTTemplate and the XSLFunction builders, prints it, and
 * runs it in EFTGeneratorProcessor on two payments. Settings and namespaces are added to the
 * ContextPool for the document before any function is appended. Once the loop and trailer are
 * built, finalizeTemplate, computeMessageLength and outputFinalMessage are called in that order.
 */
package oracle.xdo.template.eft;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.template.EFTGeneratorProcessor;
import oracle.xdo.template.eft.func.SqlExpComponent;
import oracle.xdo.template.eft.func.XSLFunction;
import oracle.xdo.template.rtf.util.ContextPool;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Test;
import org.w3c.dom.Element;

public class EFTTemplateTest
{
  /**
   * A stylesheet laid down by the eText template and its expression builders (as the template
   * compiler joins them) runs in the EFT generator.
   */
  @Test
  public void builtStylesheetGeneratesRecords() throws Exception
  {
    EFTTemplate t = new EFTTemplate();
    XMLDocument doc = t.getDocument();
    Hashtable settings = new Hashtable();
    // Carriage return is chosen as the record break; the expected output shows CR LF after each
    // record.
    settings.put(EFTTextTokenTypes.EFT_NEW_RECORD_CHARACTER, "carriage return");
    // record breaks go into the message, as the records do
    settings.put("MESSAGE", Boolean.TRUE);
    ContextPool.addContext(doc, 7, settings);
    ContextPool.addContext(doc, EFTTextTokenTypes.ADDITIONAL_NAMESPACES, new Hashtable());

    Element body = t.getRootTemplate();
    Element loop = XSLFunction.appendForEach(doc, body, ".//Payment");
    // RPAD Payee to 12 with '.': Acme becomes Acme........ The second payee comes out as Northwind
    // Tr, with its outer spaces trimmed, its double space collapsed and the rest cut at 12.
    build("RPAD", loop, "f1", new SqlExpComponent("Payee", 2000), new SqlExpComponent("12", 23),
          new SqlExpComponent("'.'", 34));
    // Rounding to 1 decimal turns 12.34 into 12.3; 995 stays 995.
    build("ROUND", loop, "f2", new SqlExpComponent("Amount", 2000), new SqlExpComponent("1", 23));
    // The rounded value is referenced by its name f2 and padded to 8 with '0': 000012.3 and
    // 00000995.
    build("LPAD", loop, "f3", new SqlExpComponent("f2", 6000), new SqlExpComponent("8", 23),
          new SqlExpComponent("'0'", 34));
    XSLFunction.appendValueOf(doc, loop,
      "xdoxslt:append_to($_XDOCTX, 'MESSAGE', concat($f1, $f3))");
    // Called once per Payment, after that record's text.
    XSLFunction.appendCall(doc, loop, EFTTextTokenTypes.RECORD_BREAK_TEMPLATE_NAME);
    // trailer: the total of all amounts (XPath 1.0 expressions: sum of the normalized values, a
    // text given to format-number)
    build("SUM", body, "t1", new SqlExpComponent("Amount", 2000));
    // 12.34 + 995 = 1007.34, formatted with #,##0.00 as 1,007.34.
    build("FORMAT_NUMBER", body, "t2", new SqlExpComponent("t1", 6000), new SqlExpComponent("'#,##0.00'", 34),
          new SqlExpComponent("''", 34));
    XSLFunction.appendValueOf(doc, body, "xdoxslt:append_to($_XDOCTX, 'MESSAGE', concat('T', $t2))");
    t.finalizeTemplate();
    t.computeMessageLength();
    t.outputFinalMessage();

    StringWriter xsl = new StringWriter();
    doc.print(new PrintWriter(xsl));

    EFTGeneratorProcessor p = new EFTGeneratorProcessor();
    p.loadXML(new ByteArrayInputStream(("<Batch><Payment><Payee>Acme</Payee><Amount>12.34</Amount></Payment>"
      + "<Payment><Payee> Northwind  Traders Inc </Payee><Amount>995</Amount></Payment></Batch>")
      .getBytes(StandardCharsets.UTF_8)));
    p.loadXSL(new ByteArrayInputStream(xsl.toString().getBytes(StandardCharsets.UTF_8)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.process(out);
    // There is no record break after the trailer, because the break call is made only inside the
    // loop.
    assertEquals("Acme........000012.3\r\nNorthwind Tr00000995\r\nT1,007.34", out.toString("UTF-8"));
  }

  private static void build(String function, Element parent, String name, SqlExpComponent... operands)
    throws Exception
  {
    Vector params = new Vector();
    for (SqlExpComponent c : operands)
      params.addElement(c);
    // The builder adds its XSL under parent with the name given, which later expressions use as
    // $name, as with $f1 and $f3.
    XSLFunction.getFunction(function).create((XMLDocument) parent.getOwnerDocument(), parent, params, name);
  }
}
