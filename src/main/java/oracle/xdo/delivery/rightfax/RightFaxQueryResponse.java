/*
 * Reads the server's reply to a status query: the parent constructor parses the XML, and this
 * class keeps the first FAXSTATUS element it finds. Each getter looks up a child of that element
 * by tag name and returns its text, parsed to an int or a Date where the field is numeric or a
 * timestamp. Nothing is cached, so every call searches the element again.
 */
package oracle.xdo.delivery.rightfax;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RightFaxQueryResponse extends RightFaxResponse
{
  private Element mStatusElem;

  public RightFaxQueryResponse(InputStream inXml) throws SAXException, IOException, ParserConfigurationException
  {
    super(inXml);
    NodeList nl = mDoc.getElementsByTagName("FAXSTATUS");
    // If the reply has no FAXSTATUS element, item(0) gives null and every getter then fails with a
    // NullPointerException.
    mStatusElem = (Element)nl.item(0);
  }

  public int getStatusCode()
  {
    // Integer.parseInt throws NumberFormatException on non-numeric text; the same holds for every
    // int getter here.
    return Integer.parseInt(getElementContent(mStatusElem,"STATUS_CODE"));
  }

  public String getStatusMessage()
  {
    return getElementContent(mStatusElem,"STATUS_MSG");
  }

  public int getErrorCode()
  {
    return Integer.parseInt(getElementContent(mStatusElem,"ERROR_CODE"));
  }

  public int getDisposition()
  {
    return Integer.parseInt(getElementContent(mStatusElem,"DISPOSITION"));
  }

  public int getTermStat()
  {
    return Integer.parseInt(getElementContent(mStatusElem,"TERMSTAT"));
  }

  public String getOwnerId()
  {
    return getElementContent(mStatusElem,"OWNER_ID");
  }

  public String getToFaxNum()
  {
    return getElementContent(mStatusElem,"TO_FAXNUM");
  }

  public String getToContactNum()
  {
    return getElementContent(mStatusElem,"TO_CONTACTNUM");
  }

  public String getToName()
  {
    return getElementContent(mStatusElem,"TO_NAME");
  }

  public String getToCompany()
  {
    return getElementContent(mStatusElem,"TO_COMPANY");
  }

  public String getToCityState()
  {
    return getElementContent(mStatusElem,"TO_CITYSTATE");
  }

  public String getFromName()
  {
    return getElementContent(mStatusElem,"FROM_NAME");
  }

  public String getFromPhoneNum()
  {
    return getElementContent(mStatusElem,"FROM_PHONENUM");
  }

  public String getBillInfo1()
  {
    return getElementContent(mStatusElem,"BILLINFO1");
  }

  public String getBillInfo2()
  {
    return getElementContent(mStatusElem,"BILLINFO2");
  }

  public Date getCreateDateTime()
  {
    // Returns null unless the text is exactly 19 characters in the YYYY-MM-DD HH24:MI:SS layout.
    return parseRFDateTime(getElementContent(mStatusElem,"CREATE_DATETIME"));
  }

  public int getSendTime()
  {
    return Integer.parseInt(getElementContent(mStatusElem,"SENDTIME"));
  }

  public String getRemoteId()
  {
    return getElementContent(mStatusElem,"REMOTEID");
  }

  public Date getSendDateTime()
  {
    return parseRFDateTime(getElementContent(mStatusElem,"SEND_DATETIME"));
  }

  public int getSendChannel()
  {
    return Integer.parseInt(getElementContent(mStatusElem,"SEND_CHANNEL"));
  }

  public int getCustom1()
  {
    return Integer.parseInt(getElementContent(mStatusElem,"CUSTOM1"));
  }

}
