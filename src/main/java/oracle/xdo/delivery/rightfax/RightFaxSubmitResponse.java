/*
 * Reads the server's reply to a fax submission, keeping the first FAX element and reading its
 * unique_id attribute and status children.
 */
package oracle.xdo.delivery.rightfax;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RightFaxSubmitResponse extends RightFaxResponse
{
  private Element mFaxElem;

  public RightFaxSubmitResponse(InputStream inXml) throws SAXException, IOException, ParserConfigurationException
  {
    super(inXml);
    NodeList nl = mDoc.getElementsByTagName("FAX");
    // With no FAX element this stays null and every getter throws NullPointerException.
    mFaxElem = (Element)nl.item(0);
  }

  // UNIQUE_ID
  public String getUniqueId()
  {
    // By DOM rules getAttribute returns an empty string when the attribute is absent.
    return mFaxElem.getAttribute("unique_id");
  }

  public int getStatusCode()
  {
    return Integer.parseInt(getElementContent(mFaxElem,"STATUS_CODE"));
  }

  public String getStatusMessage()
  {
    return getElementContent(mFaxElem,"STATUS_MSG");
  }
}
