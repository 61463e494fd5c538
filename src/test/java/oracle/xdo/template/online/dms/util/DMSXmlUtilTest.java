package oracle.xdo.template.online.dms.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamWriter;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.junit.Test;

public class DMSXmlUtilTest
{
  @Test
  public void textWithInvalidCharactersIsWrittenAsParsableXml() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLStreamWriter xsw = DMSXmlUtil.createXmlStreamWriter(out);
    xsw.writeStartDocument("UTF-8", "1.0");
    xsw.writeStartElement("block");
    DMSXmlUtil.renderText(xsw, "A\u0001B\u0002 \u00e9", false);
    xsw.writeEndElement();
    xsw.writeEndDocument();
    xsw.flush();
    XMLDocument doc = DMSXmlUtil.parse(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("A?B? \u00e9", doc.getDocumentElement().getTextContent());
  }

  @Test
  public void pathHelpersAndChildLookups() throws Exception
  {
    assertEquals("/DATA/ROW", DMSXmlUtil.parent("/DATA/ROW/AMOUNT"));
    assertEquals("AMOUNT", DMSXmlUtil.element("/DATA/ROW/AMOUNT"));
    String xml = "<report><table id='t1'><Property key='width' value='10px'/></table><table id='t2'/></report>";
    XMLDocument doc = DMSXmlUtil.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    XMLElement root = (XMLElement)doc.getDocumentElement();
    assertEquals(2, DMSXmlUtil.getChildrenByTagName("table", root).size());
    XMLElement t1 = DMSXmlUtil.getFirstChildByTagName("table", root);
    assertEquals("t1", t1.getAttribute("id"));
    assertEquals("10px", DMSXmlUtil.getPropertyValue(t1, "width"));
  }
}
