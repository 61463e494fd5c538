/*
 * Checks XPathRender, which rewrites the XPath expressions in an FOTemplate's XSL attributes into
 * a spaced, normalised form. Paths used as single values (value-of selects, string-function
 * arguments, arithmetic operands) are wrapped as (path)[1]. It also checks that process() reports
 * a malformed expression through an XDOException naming the attribute, that XPathParser rejects
 * incomplete input, and that field names are taken from the name tokens of the value-of
 * expressions.
 */
package oracle.xdo.template.rtf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import oracle.xdo.XDOException;
import oracle.xdo.template.rtf.FOTemplate;
import oracle.xdo.template.rtf.xpath.ParseException;
import oracle.xdo.template.rtf.xpath.XPathParser;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Test;
import org.w3c.dom.Element;

public class XPathRenderTest
{
  /** A stylesheet as an RTF template makes it: a loop, a condition and field values. */
  private static FOTemplate template(String test, String value)
  {
    // newSection gives the template the body element that the loop is appended under.
    FOTemplate t = new FOTemplate();
    t.newSection();
    XMLDocument doc = t.getDocument();
    Element loop = FOTemplate.createXSLElement(doc, "for-each");
    loop.setAttribute("select", ".//INVOICE");
    t.getBodyElement().appendChild(loop);
    Element cond = FOTemplate.createXSLElement(doc, "if");
    cond.setAttribute("test", test);
    loop.appendChild(cond);
    Element field = FOTemplate.createXSLValueOfElement(doc, value);
    // generateXMLBasedFieldNames reads the field names from this attribute.
    field.setAttribute("xdofo:field-name", value);
    cond.appendChild(field);
    return t;
  }

  @Test
  public void rendersTemplateExpressionsWithXslt10Meaning() throws Exception
  {
    FOTemplate t = template("AMOUNT>1000 and xdoxslt:ifelse($_XDOCTX,1,2)=1", "CUSTOMER/NAME");
    // process rewrites the template document's expressions; getXMLDocument returns the result that
    // is read below.
    XPathRender render = new XPathRender(t.getDocument());
    render.process();
    XMLDocument doc = render.getXMLDocument();

    Element loop = (Element)doc.getElementsByTagName("xsl:for-each").item(0);
    Element cond = (Element)doc.getElementsByTagName("xsl:if").item(0);
    Element field = (Element)doc.getElementsByTagName("xsl:value-of").item(0);
    // A for-each select is a node-set, so it keeps its form without a wrapper.
    assertEquals(".//INVOICE", loop.getAttribute("select"));
    // Inside a test the comparison operands stay plain paths; only spacing is added, including
    // after commas.
    assertEquals("AMOUNT > 1000 and xdoxslt:ifelse($_XDOCTX, 1, 2) = 1", cond.getAttribute("test"));
    // value-of takes one value, so its path is wrapped to mean its first node.
    assertEquals("(CUSTOMER/NAME)[1]", field.getAttribute("select"));

    // paths given to string functions and arithmetic stand for their first node
    assertEquals("concat((FIRST)[1], ' ', (@last)[1])", XPathRender.render("concat(FIRST,' ',@last)", false));
    // The argument of sum stays a node-set, while TAX, used as an operand, is wrapped.
    assertEquals("sum(LINE/AMOUNT) - (TAX)[1] * 2", XPathRender.render("sum(LINE/AMOUNT)-TAX*2", false));
    assertEquals("-($v/QTY)[1] div 2", XPathRender.render("-$v/QTY div 2", false));
    assertEquals("count(ROW[AMOUNT != '']) > 0", XPathRender.render("count(ROW[AMOUNT!=''])>0", true));
    // A whole union is wrapped once, not each branch, and the predicate [1] inside it is left
    // alone.
    assertEquals("(child::A[1]/B | C//*)[1]", XPathRender.render("child::A[1]/B|C//*", true));
    assertEquals("(/)[1]", XPathRender.render("/", true));
    // XPath 2.0 forms
    assertEquals("if(AMOUNT > 0) then (AMOUNT)[1] * 2 else 0", XPathRender.render("if (AMOUNT>0) then AMOUNT*2 else 0", false));
    assertEquals("for $r in ROW return ($r/QTY)[1] * 2", XPathRender.render("for $r in ROW return $r/QTY*2", false));
    assertEquals("some $r in ROW satisfies $r/QTY = 0", XPathRender.render("some $r in ROW satisfies $r/QTY=0", true));
    assertEquals("(A union B except C)[1]", XPathRender.render("A union B except C", true));
    // an expression rendered again stays as it is
    assertEquals("concat((FIRST)[1], ' ', (@last)[1])",
                 XPathRender.render("concat((FIRST)[1], ' ', (@last)[1])", false));
  }

  @Test
  public void reportsMalformedExpressions() throws Exception
  {
    // The test expression ends right after the operator.
    FOTemplate t = template("AMOUNT >", "NAME");
    try
    {
      new XPathRender(t.getDocument()).process();
      fail("malformed test accepted");
    }
    catch (XDOException e)
    {
      // The message starts with the element and attribute, followed by the parser's description.
      assertTrue(e.getMessage(), e.getMessage().startsWith("xsl:if test: Expression ends where a step is expected"));
    }

    // Each expression is cut short or has a token that cannot stand there, such as if without else
    // or for without return. The empty string is rejected too.
    String[] bad = { "ROW[1", "concat('a' 'b')", "'open", "A !B", "foo::bar", "$", "A and", "",
                     "if (A) then B", "for $x in ROW" };
    for (int i = 0; i < bad.length; i++)
    {
      try
      {
        // The parser is called directly here, so the failure comes as ParseException, not
        // XDOException.
        new XPathParser(new StringReader(bad[i])).parse();
        fail("accepted: " + bad[i]);
      }
      catch (ParseException e)
      {
        // expected
      }
    }
  }

  @Test
  public void fieldNamesComeFromTheNameTokens() throws Exception
  {
    FOTemplate t = template("true()", "INVOICE_NUM");
    // This field is added to the body after the loop, so it comes later in document order.
    Element f = FOTemplate.createXSLValueOfElement(t.getDocument(), "sum(LINE_AMOUNT)");
    f.setAttribute("xdofo:field-name", "sum(LINE_AMOUNT)");
    t.getBodyElement().appendChild(f);
    // Names come in document order. For a function call, the name token inside it is returned, not
    // the whole expression.
    String[] names = FOTemplate.generateXMLBasedFieldNames(t.getRootElement());
    assertEquals(2, names.length);
    assertEquals("INVOICE_NUM", names[0]);
    assertEquals("LINE_AMOUNT", names[1]);
  }
}
