package oracle.xdo.common.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XDOSAXParserTest {
  private static class Collect extends DefaultHandler {
    StringBuilder sb = new StringBuilder();

    public void startElement(String uri, String local, String qName, Attributes atts) {
      sb.append('<').append(qName).append(atts.getLength() > 0 ? " " + atts.getQName(0) + "=" + atts.getValue(0) : "").append('>');
    }

    public void characters(char[] ch, int start, int length) {
      sb.append(ch, start, length);
    }
  }

  /** The job: events reach the handler; characters XML does not allow are replaced, external entities read as empty. */
  @Test
  public void parsesWithConfiguredParser() throws Exception {
    String xml = "<?xml version='1.0'?><!DOCTYPE r [<!ENTITY ext SYSTEM 'file:/etc/hostname'>]>"
                 + "<r a='1'><v>x\u0001y</v><w>&ext;</w></r>";
    Collect c = new Collect();
    XDOSAXParser parser = new XDOSAXParser(new Properties());
    parser.setContentHandler(c);
    parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    assertEquals("<r a=1><v>x?y<w>", c.sb.toString());
  }

  /** A document that is not well-formed ends the parse with the parser's own exception. */
  @Test
  public void malformedDocumentFails() throws Exception {
    XDOSAXParser parser = new XDOSAXParser(null);
    parser.setContentHandler(new Collect());
    try {
      parser.parse(new InputSource(new ByteArrayInputStream("<r><v></r>".getBytes(StandardCharsets.UTF_8))));
      fail();
    } catch (SAXParseException e) {
      assertTrue(e.getLineNumber() >= 1);
    }
  }
}
