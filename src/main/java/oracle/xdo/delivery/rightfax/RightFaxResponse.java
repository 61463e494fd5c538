/*
 * Base for parsed replies from the fax server. The constructor parses the whole input stream into
 * a DOM document with secure processing on, entity reference expansion off and external entities
 * resolved to empty input. Subclasses read fields from mDoc through getElementContent and turn
 * timestamps into Dates with parseRFDateTime. The stream is kept so dumpMessage can read the raw
 * reply again.
 */
package oracle.xdo.delivery.rightfax;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xdo.delivery.DeliveryUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class RightFaxResponse
{
  private InputStream mIn;
  /**
   * Null when parser configuration failed; subclass constructors dereference it at once.
   */
  protected Document mDoc;

  public class CustomResolver implements EntityResolver
  {
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException,IOException
    {
      return new InputSource(); // return an empty InputSource to prevent resolution of external stuff
    }
  }

  public RightFaxResponse(InputStream inXml) throws SAXException, IOException
  {
    mIn = inXml;
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    String feature = null;
    try
    {
      feature = "http://javax.xml.XMLConstants/feature/secure-processing"; 
      dbf.setFeature(feature, true);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder builder = dbf.newDocumentBuilder();
      builder.setEntityResolver(new CustomResolver());
      mDoc = builder.parse(new InputSource(mIn));      
    }
    catch (ParserConfigurationException pce)
    {
      // The failure is only logged, so construction returns with mDoc left null.
      DeliveryUtil.log(this, "XML parser does not support feature " + feature, 5, null);
    }    
  }

  public String dumpMessage()
  {
    StringBuffer sb = new StringBuffer();
    try {
      // Rereading needs a stream that supports reset; otherwise the exception is printed and an
      // empty string is returned.
      mIn.reset();
      byte[] buf = new byte[256];
      int len;
      while ((len = mIn.read(buf)) != -1) {
          sb.append(new String(buf, 0, len, "utf-8"));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return sb.toString();
  }

  protected static String getElementContent(Element e, String tagName)
  {
    NodeList nl = e.getElementsByTagName(tagName);
    Node n = nl.item(0);
    // Takes the first matching descendant and its first child; a missing tag or an empty element
    // leads to a NullPointerException.
    Node content = n.getFirstChild();
    return content.getNodeValue();
  }

  protected static Date parseRFDateTime(String dateStr)
  {

    // YYYY-MM-DD HH24:MI:SS
    if (dateStr == null || dateStr.length() != 19) return null;
    // Calendar months are zero-based, hence the minus one; milliseconds are not set, so they keep
    // the current time's value, and the default time zone applies.
    Calendar cal = Calendar.getInstance();
    cal.set(Integer.parseInt(dateStr.substring(0,4)),
            Integer.parseInt(dateStr.substring(5,7)) - 1,
            Integer.parseInt(dateStr.substring(8,10)),
            Integer.parseInt(dateStr.substring(11,13)),
            Integer.parseInt(dateStr.substring(14,16)),
            Integer.parseInt(dateStr.substring(17)));
    return cal.getTime();
  }

}
