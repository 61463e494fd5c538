package oracle.xdo.common.xml;

import java.io.InputStream;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xml.parser.v2.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML schema and collects the names of the elements it declares (xs:element with a
 * name attribute, global or local), in document order and without repeats.
 */
public class XMLSchemaParser extends DefaultHandler
{
  private static final String NAMESPACE_XSD = "http://www.w3.org/2001/XMLSchema";

  /**
   * The list keeps document order. contains() is a linear scan, so n names take on the order of n²
   * comparisons.
   */
  private Vector mNames = new Vector();

  /**
   * Parses the schema at once; a schema that cannot be read is logged and gives the names found
   * before the error.
   */
  public XMLSchemaParser(InputStream in)
  {
    try
    {
      SAXParser parser = new SAXParser();
      parser.setContentHandler(this);
      parser.parse(in);
    }
    catch (Exception e)
    {
      // Names collected before the error are kept in mNames.
      Logger.log(this, "Failed to parse the XML schema: " + e.getMessage(), Logger.ERROR);
    }
  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException
  {
    if (NAMESPACE_XSD.equals(uri) && "element".equals(localName))
    {
      // References (xs:element ref=...) have no name attribute and are skipped.
      String name = atts.getValue("name");
      if (name != null && name.length() > 0 && !mNames.contains(name))
        mNames.addElement(name);
    }
  }

  /**
   * This returns the live list, not a copy.
   */
  public Vector getElementNames()
  {
    return mNames;
  }
}
