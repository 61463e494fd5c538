/*
 * Round-trips a report definition through XDOXLIFFUtil and a data model through XDMXLIFFUtil. Each
 * test parses the source XML and extracts XLIFF, then reads the trans-units by id through
 * CommonXLIFFUtil. It fills every target with translate, applies the XLIFF back and matches exact
 * markup in the printed result. The parse and print helpers use the XDK DOM parser and UTF-8 on
 * both sides, so assertions can compare literal strings.
 */
package oracle.xdo.common.xliff;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Hashtable;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.junit.Test;
import org.w3c.dom.NodeList;

public class XLIFFUtilTest {
  /**
   * Builds a DOM from an in-memory string; the parser's document is only read after parse has
   * returned.
   */
  private static XMLDocument parse(String xml) throws Exception {
    DOMParser parser = new DOMParser();
    parser.parse(new StringReader(xml));
    return parser.getDocument();
  }

  private static String print(XMLDocument doc) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Serializes and decodes with the same charset, so non-ASCII text would survive into the
    // compared string.
    doc.print(out, "UTF-8");
    return out.toString("UTF-8");
  }

  /** Puts a translation into every target: "fr:" + source. */
  private static void translate(XMLDocument xliff) {
    NodeList units = xliff.getElementsByTagName("trans-unit");
    for (int i = 0; i < units.getLength(); i++) {
      XMLElement u = (XMLElement) units.item(i);
      // Assumes each trans-unit has a source and a target child: item(0) of an empty list is null,
      // and the cast or the setTextContent call would then fail.
      String source = ((XMLElement) u.getChildrenByTagName("source").item(0)).getText();
      u.getChildrenByTagName("target").item(0).setTextContent("fr:" + source);
    }
  }

  /** The job for a report definition: template and parameter labels out to XLIFF, translations back in. */
  @Test
  public void reportDefinitionRoundTrip() throws Exception {
    XMLDocument xdo = parse("<report><description>Sales</description>"
      + "<templates><template url='inv.rtf' label='Invoice'/><template url='n.rtf' label='2024'/></templates>"
      + "<parameters><parameter id='P CUST' label='Customer'/><parameter id='P_X'/></parameters></report>");
    XDOXLIFFUtil util = new XDOXLIFFUtil();
    XMLDocument xliff = util.extractXLIFF(xdo);

    String text = print(xliff);
    assertTrue(text, text.contains("datatype=\"bipxdo\""));
    // The table is keyed by trans-unit id, which is a type prefix plus the attribute that
    // identifies the item.
    Hashtable<String, TransUnit> units = CommonXLIFFUtil.XLIFF2TransUnits(xliff);
    // labels with no letter and missing labels give no unit
    assertEquals(2, units.size());
    assertEquals("Invoice", units.get("tmp_inv.rtf").getSourceValue());
    // The id encodes the space in "P CUST" as '+', giving "pip_P+CUST". Before translation the
    // target already holds the source text.
    assertEquals("Customer", units.get("pip_P+CUST").getTargetValue());

    translate(xliff);
    // The description unit is built in a separate document. DOM requires importNode before a node
    // from one document can be appended to another.
    XMLElement desc = (XMLElement) parse("<file><body><trans-unit id='rd'><source>Sales</source>"
      + "<target>Les ventes</target></trans-unit></body></file>").getElementsByTagName("trans-unit").item(0);
    xliff.getElementsByTagName("body").item(0).appendChild(xliff.importNode(desc, true));
    util.applyXLIFF(xdo, xliff);
    text = print(xdo);
    assertTrue(text, text.contains("<template label=\"fr:Invoice\" url=\"inv.rtf\"/>"));
    // "2024" produced no unit, so applying the XLIFF leaves its label as it was.
    assertTrue(text, text.contains("<template label=\"2024\" url=\"n.rtf\"/>"));
    assertTrue(text, text.contains("<parameter id=\"P CUST\" label=\"fr:Customer\"/>"));
    assertTrue(text, text.contains("<description>Les+ventes</description>"));
  }

  /** The job for a data model: group, element and parameter labels. */
  @Test
  public void dataModelRoundTrip() throws Exception {
    XMLDocument xdm = parse("<dataModel><output><group name='G 1' label='Orders'>"
      + "<element name='AMT' label='Amount'/><element name='ID'/></group></output>"
      + "<parameters><parameter name='P_FROM'>\n  <date label='Date from'/></parameter></parameters></dataModel>");
    XDMXLIFFUtil util = new XDMXLIFFUtil();
    XMLDocument xliff = util.extractXLIFF(xdm);
    assertTrue(print(xliff).contains("datatype=\"bipxdm\""));
    Hashtable<String, TransUnit> units = CommonXLIFFUtil.XLIFF2TransUnits(xliff);
    assertEquals(3, units.size());
    // The group name "G 1" becomes "gip_G+1", the same space-to-plus rule as for parameters.
    assertEquals("Orders", units.get("gip_G+1").getSourceValue());
    assertEquals("Date from", units.get("pip_P_FROM").getSourceValue());

    translate(xliff);
    // applyXLIFF returns the updated document, which is printed directly.
    String text = print(util.applyXLIFF(xdm, xliff));
    assertTrue(text, text.contains("<group label=\"fr:Orders\" name=\"G 1\">"));
    // The element with no label gains none, and the labelled sibling keeps its position.
    assertTrue(text, text.contains("<element label=\"fr:Amount\" name=\"AMT\"/><element name=\"ID\"/>"));
    assertTrue(text, text.contains("<date label=\"fr:Date from\"/>"));
  }
}
