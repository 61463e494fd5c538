package oracle.xml.parser.v2;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParserTest {
  private static final String DOC =
    "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
    + "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">\n"
    + "  <fo:flow name=\"body\">\n    <fo:block>caf\u00e9 &amp; <![CDATA[<tea>]]></fo:block>\n"
    + "    <fo:block>second</fo:block>\n  </fo:flow>\n</fo:root>\n";

  private static XMLDocument parse(String xml) throws Exception {
    DOMParser p = new DOMParser();
    p.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1)));
    return p.getDocument();
  }

  /** The job: parse, query by XPath and by tag name, edit, print, parse what was printed. */
  @Test
  public void parseQueryEditPrint() throws Exception {
    XMLDocument doc = parse(DOC);
    XMLElement root = (XMLElement) doc.getDocumentElement();
    // whitespace-only text is dropped by default: the first child is the element
    XMLElement flow = (XMLElement) root.getFirstChild();
    assertEquals("body", flow.getAttribute("name"));
    assertEquals(2, flow.getChildrenByTagName("fo:block").getLength());
    NodeList blocks = doc.selectNodes("//fo:block");
    assertEquals(2, blocks.getLength());
    assertEquals("caf\u00e9 & <tea>", ((XMLElement) blocks.item(0)).getText());
    Node second = root.selectSingleNode("fo:flow/fo:block[2]", new NSResolver() {
      public String resolveNamespacePrefix(String prefix) {
        return "fo".equals(prefix) ? "http://www.w3.org/1999/XSL/Format" : null;
      }
    });
    assertEquals("second", second.getTextContent());

    root.setAttribute("xmlns:xsl", "http://www.w3.org/1999/XSL/Transform");
    XMLElement attr = (XMLElement) doc.createElement("xsl:attribute");
    attr.setAttribute("name", "a\"b");
    attr.addText("x < y");
    flow.appendChild(attr);
    flow.appendChild(new XMLText(" end"));
    // a node of another document is taken over when appended
    XMLDocument other = parse("<other><item/></other>");
    flow.appendChild(other.getDocumentElement().getFirstChild());
    // an element made with a namespace gets its declaration when printed
    flow.appendChild(doc.createElementNS("urn:n", "n:last"));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    doc.print(out);
    String text = out.toString("ISO-8859-1");
    assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"));
    assertTrue(text, text.contains("<xsl:attribute name=\"a&quot;b\">x &lt; y</xsl:attribute> end<item/><n:last xmlns:n=\"urn:n\"/>"));

    XMLDocument again = parse(text);
    assertEquals(6, ((XMLElement) again.getDocumentElement().getFirstChild()).getChildNodes().getLength());
    assertEquals("caf\u00e9 & <tea>", ((XMLElement) again.selectSingleNode("//fo:block")).getText());
  }

  @Test
  public void malformedDocumentGivesXMLParseException() throws Exception {
    try {
      parse("<a>\n<b></a>");
      fail();
    } catch (XMLParseException e) {
      assertEquals(2, e.getLineNumber());
    }
  }

  /** Settings the callers rely on, errors and the node classes the factories make. */
  @Test
  public void parserRules() throws Exception {
    // whitespace kept on request
    DOMParser dp = new DOMParser();
    dp.setPreserveWhitespace(true);
    dp.parse(new StringReader("<a> <b/></a>"));
    assertEquals(Node.TEXT_NODE, dp.getDocument().getDocumentElement().getFirstChild().getNodeType());

    // illegal characters replaced when asked, under either package prefix
    String bad = "<a>x\u0001y</a>";
    try {
      new DOMParser().parse(new StringReader(bad));
      fail();
    } catch (XMLParseException expected) {
    }
    dp = new DOMParser();
    dp.setXMLProperty("oracle.xdo11g.parser.replaceIllegalChars", Boolean.TRUE);
    dp.parse(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8)));
    assertEquals("x?y", ((XMLElement) dp.getDocument().getDocumentElement()).getText());

    // a handler's own SAXException reaches the caller as thrown
    final SAXException stop = new SAXException("stop");
    SAXParser sp = new SAXParser();
    sp.setContentHandler(new DefaultHandler() {
      public void startElement(String uri, String ln, String qn, Attributes atts) throws SAXException {
        if ("b".equals(qn))
          throw stop;
      }
    });
    try {
      sp.parse(new ByteArrayInputStream("<a><b/></a>".getBytes(StandardCharsets.UTF_8)));
      fail();
    } catch (SAXException e) {
      assertSame(stop, e);
    }

    // SAX1 handler: qualified names, namespace declarations as attributes, whitespace dropped
    final List<String> seen = new ArrayList<String>();
    sp = new SAXParser();
    sp.setDocumentHandler(new HandlerBase() {
      public void startElement(String name, AttributeList atts) {
        seen.add(name + atts.getLength() + atts.getValue("xmlns:p"));
      }

      public void characters(char[] ch, int start, int len) {
        seen.add("'" + new String(ch, start, len) + "'");
      }
    });
    sp.parse(new ByteArrayInputStream("<p:a xmlns:p=\"u\">\n <b>t</b></p:a>".getBytes(StandardCharsets.UTF_8)));
    assertEquals("[p:a1u, b0null, 't']", seen.toString());

    // bad XPath
    try {
      parse("<a/>").selectNodes("//[");
      fail();
    } catch (XSLException expected) {
    }

    // copies and the other package's documents make their own node classes
    XMLDocument copy = (XMLDocument) parse("<a><b/></a>").cloneNode(true);
    assertTrue(copy.getDocumentElement().getFirstChild() instanceof XMLElement);
    oracle.xdo11g.parser.v2.DOMParser p11 = new oracle.xdo11g.parser.v2.DOMParser();
    p11.parse(new StringReader("<a/>"));
    assertTrue(p11.getDocument().createElement("b") instanceof oracle.xdo11g.parser.v2.XMLElement);
  }
}
