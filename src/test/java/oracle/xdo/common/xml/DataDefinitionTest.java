/*
 * Checks that DataDefinition reads element names out of an XML Schema. getElementNames is null
 * before parsing, and after parseXMLSchema it lists each declared name once, in order.
 */
package oracle.xdo.common.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DataDefinitionTest {
  /** The job: the element names a schema declares, global and local, once each, in order. */
  @Test
  public void elementNamesOfSchema() {
    String xsd = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
      + "<xs:element name='ROWSET'><xs:complexType><xs:sequence>"
      + "<xs:element name='ROW' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
      + "<xs:element name='NAME' type='xs:string'/><xs:element ref='AMOUNT'/></xs:sequence>"
      + "<xs:attribute name='id'/></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element>"
      + "<xs:element name='AMOUNT' type='xs:decimal'/><xs:element name='NAME' type='xs:string'/></xs:schema>";
    DataDefinition dd = new DataDefinition();
    assertNull(dd.getElementNames());
    dd.parseXMLSchema(new ByteArrayInputStream(xsd.getBytes(StandardCharsets.UTF_8)));
    // NAME is declared both inside ROW and globally but is listed once. AMOUNT, reached by ref and
    // by its global declaration, also appears once. The attribute id is not an element and is
    // absent.
    assertArrayEquals(new String[] { "ROWSET", "ROW", "NAME", "AMOUNT" }, dd.getElementNames());
  }
}
