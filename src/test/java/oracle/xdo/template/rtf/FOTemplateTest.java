package oracle.xdo.template.rtf;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FOTemplateTest
{
  /** a paragraph of three runs: two alike, the third the same in italics */
  private static FOTemplate template(int extractFlag)
  {
    FOTemplate t = new FOTemplate();
    t.newSection();
    t.setExtractAttributes(extractFlag);
    t.setSubAttributeSet(new Vector());
    XMLDocument doc = t.getDocument();
    Element block = FOTemplate.createFOBlockElement(doc);
    block.setAttribute("font-size", "12.0pt");
    t.getBodyElement().appendChild(block);
    String[] texts = { "A", "B", "C" };
    for (int i = 0; i < texts.length; i++)
    {
      Element inline = FOTemplate.createFOElement(doc, "inline");
      inline.setAttribute("font-weight", "bold");
      inline.setAttribute("font-family", "Arial");
      if (i == 2)
      {
        inline.setAttribute("font-style", "italic");
      }
      inline.appendChild(doc.createTextNode(texts[i]));
      block.appendChild(inline);
    }
    return t;
  }

  private static XMLDocument write(FOTemplate t) throws Exception
  {
    StringWriter sw = new StringWriter();
    t.writeAbbreviatedFO(new PrintWriter(sw));
    DOMParser p = new DOMParser();
    p.parse(new StringReader(sw.toString()));
    return p.getDocument();
  }

  @Test
  public void attributeSetsGoToATemplate() throws Exception
  {
    XMLDocument doc = write(template(1));

    NodeList inlines = doc.getElementsByTagName("fo:inline");
    assertEquals(2, inlines.getLength());
    Element ab = (Element)inlines.item(0);
    Element c = (Element)inlines.item(1);
    assertEquals("AB", ab.getTextContent());
    assertEquals("i_0", ab.getAttribute("xdofo:use-attribute-sets"));
    assertEquals("i_2", c.getAttribute("xdofo:use-attribute-sets"));
    assertEquals("", ab.getAttribute("font-weight"));

    // blocks b_0 (the header's background block) and b_1, inlines i_0 and i_2 (i_1 is i_0)
    NodeList sets = doc.getElementsByTagName("xdofo:attribute-set");
    assertEquals(4, sets.getLength());
    Element i2 = (Element)sets.item(3);
    assertEquals("i_2", i2.getAttribute("name"));
    assertEquals("i_0", i2.getAttribute("xdofo:use-attribute-sets"));
    assertEquals(1, i2.getElementsByTagName("xdofo:attribute").getLength());
    Element tmpl = (Element)i2.getParentNode();
    assertEquals("_XDOATTRIBUTESET", tmpl.getAttribute("name"));
    // called at the top of fo:root
    Element call = (Element)doc.getElementsByTagName("fo:root").item(0).getFirstChild();
    assertEquals("xsl:call-template", call.getTagName());
  }

  @Test
  public void attributeSetsMergeBack() throws Exception
  {
    XMLDocument doc = write(template(3));

    assertEquals(0, doc.getElementsByTagName("xdofo:attribute-set").getLength());
    NodeList inlines = doc.getElementsByTagName("fo:inline");
    assertEquals(2, inlines.getLength());
    Element ab = (Element)inlines.item(0);
    Element c = (Element)inlines.item(1);
    assertEquals("AB", ab.getTextContent());
    assertEquals("bold", ab.getAttribute("font-weight"));
    assertEquals("Arial", c.getAttribute("font-family"));
    assertEquals("italic", c.getAttribute("font-style"));
    assertEquals("", c.getAttribute("xdofo:use-attribute-sets"));
    assertEquals("12.0pt", ((Element)c.getParentNode()).getAttribute("font-size"));
  }
}
