/*
 * Checks FOTemplate's abbreviated FO output. Flag 1 moves repeated inline attributes into named
 * attribute sets held in a template called at the top of fo:root; flag 3 writes them back inline.
 * Both merge adjacent runs that are alike. The last test compiles an RTF template to a stylesheet
 * file and reloads it. It reads back its parameters and field names, adds a block, writes it again
 * and runs it on sample data.
 */
package oracle.xdo.template.rtf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.xml.XSLTWrapper;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
    // A and B carry the same bold Arial attributes; C differs only by italics.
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
    // The abbreviated output is parsed back into a DOM so it can be queried by tag name.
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
    // A and B are merged into one "AB" inline, so two inlines remain, and font-weight moves from
    // the inline into its set.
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
    // i_2 builds on i_0 and declares only the one attribute that differs, font-style.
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

    // With flag 3 no sets are written, yet A and B are still merged and each inline carries its
    // own attributes again.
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

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A stylesheet compiled from an RTF template, reloaded from its file, gives its parameters
   * (not the _XDO ones) and field names, takes a new block and is written out again.
   */
  @Test
  public void reloadedStylesheetIsIntrospectedAndWrittenAgain() throws Exception
  {
    // The RTF declares two parameters, one with the default 'EAST', then uses $P_REGION and the
    // data field NAME.
    String rtf = "{\\rtf1\\ansi\\pard <?param:P_REGION;'EAST'?><?param:P_YEAR?>Region <?$P_REGION?>: <?NAME?>\\par}";
    RTFTemplateParser parser = new RTFTemplateParser(new Properties());
    new RTFReader(new ByteArrayInputStream(rtf.getBytes(StandardCharsets.ISO_8859_1))).parse(parser);
    parser.finish();
    File file = tmp.newFile("template.xsl");
    PrintWriter pw = new PrintWriter(file, "UTF-8");
    // The compiled stylesheet is written to a UTF-8 file so the FOTemplate(File) constructor can
    // reload it.
    parser.getTemplate().writeFO(pw);
    pw.close();

    FOTemplate t = new FOTemplate(file);
    XMLElement root = (XMLElement)t.getDocument().getDocumentElement();
    // The parameters come back in declaration order. The table maps each name to its default as
    // written, quotes included.
    assertEquals(Arrays.asList("P_REGION", "P_YEAR"), FOTemplate.generateUserDefinedParametersInOriginalOrder(root));
    Hashtable params = FOTemplate.generateUserDefinedParameters(root);
    assertEquals(2, params.size());
    assertEquals("'EAST'", params.get("P_REGION"));
    assertArrayEquals(new String[] { "", "NAME" }, FOTemplate.generateXMLBasedFieldNames(root));

    Element block = FOTemplate.createFOBlockElement(t.getDocument());
    block.appendChild(t.getDocument().createTextNode("Added"));
    t.getBodyElement().appendChild(block);
    StringWriter xsl = new StringWriter();
    t.writeFO(new PrintWriter(xsl));
    ByteArrayOutputStream fo = new ByteArrayOutputStream();
    // The rewritten stylesheet runs on sample data: P_REGION takes its default, NAME comes from
    // the data, and the added block must follow that text.
    new XSLTWrapper(new Properties()).transform(new ByteArrayInputStream("<D><NAME>Acme</NAME></D>".getBytes(StandardCharsets.UTF_8)),
      new ByteArrayInputStream(xsl.toString().getBytes(StandardCharsets.UTF_8)), fo);
    String s = fo.toString("UTF-8");
    assertTrue(s, s.contains("Region EAST: Acme") && s.indexOf("Acme") < s.indexOf(">Added<"));
  }
}
