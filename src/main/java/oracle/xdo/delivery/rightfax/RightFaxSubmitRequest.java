/*
 * Builds the XML fax submission from a property table and an optional document stream, then prints
 * it to the caller's stream. Every element is created in one namespace through createElement. The
 * root holds SENDER with the sender fields and RF_USER, DESTINATIONS with a single FAX carrying
 * the recipient fields, then an optional COVER_TEXT and, when a stream was given, an ATTACHMENT
 * whose DATA is the base64-encoded document. Required values are checked while the tree is built,
 * before anything is printed, so a missing one leaves the output stream untouched.
 */
package oracle.xdo.delivery.rightfax;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.delivery.DeliveryException;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class RightFaxSubmitRequest implements RightFaxRequest, RightFaxPropertyDefinitions
{

  /**
   * Namespace given to every element made through createElement; attributes and text are added
   * without a namespace.
   */
  public static final String RF_SUB_NS = "x-schema:XML_FAX_SUBMIT.xsd";
  /**
   * Keyed by the property constants; every value read is cast to String, so a non-String value
   * throws ClassCastException.
   */
  private Hashtable mProps;
  private InputStream mInput;
  
  /**
   * Creates an element in the RF_SUB_NS namespace by calling
   * createElementNS through reflection.
   */
  public static Element createElement(XMLDocument document, String tagName) throws DeliveryException
  {
    try
    {
      // Looks up createElementNS(String, String) on the document's runtime class; any lookup or
      // invocation failure is wrapped in a DeliveryException.
      Method method = document.getClass().getMethod("createElementNS", new Class[] {String.class, String.class});
      return (Element) method.invoke(document, new Object[] {RF_SUB_NS, tagName});
    }
    catch (Exception e)
    {
      throw new DeliveryException(e);
    }    
  }
  
  /**
   * With a stream, writeRequest adds an ATTACHMENT holding its base64 content.
   */
  public RightFaxSubmitRequest(InputStream in, Hashtable props)
  {
    mInput = in;
    mProps = props;
  }

  /**
   * Without a stream, no ATTACHMENT element is written.
   */
  public RightFaxSubmitRequest(Hashtable props)
  {
    mProps = props;
  }

  public void writeRequest(OutputStream out) throws DeliveryException {

    XMLDocument doc = new XMLDocument();
    doc.setVersion("1.0");
    doc.setEncoding("UTF-8");
    Element elem;

    Element elSubmit = createElement(doc, "XML_FAX_SUBMIT");
    elSubmit.setAttribute("stylesheet","XML_FAX_SUBMIT.xslt");
    Element elSender = createElement(doc, "SENDER");
    Element elDestinations = createElement(doc, "DESTINATIONS");
    Element elFax = createElement(doc, "FAX");

    elDestinations.appendChild(elFax);

    elSubmit.appendChild(elSender);
    elSubmit.appendChild(elDestinations);
    doc.appendChild(elSubmit);

    // Optional sender fields are appended in this fixed order whatever the table's order, each
    // only when its key maps to a non-null value.
    if (mProps.get(RIGHTFAX_SENDER_FROM_NAME) != null)
    {
      elem = createElement(doc, "FROM_NAME");
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_SENDER_FROM_NAME)));
      elSender.appendChild(elem);
    }

    if (mProps.get(RIGHTFAX_SENDER_EMPID) != null)
    {
      elem = createElement(doc, "EMP_ID");
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_SENDER_EMPID)));
      elSender.appendChild(elem);
    }

    if (mProps.get(RIGHTFAX_SENDER_FROM_COMPANY) != null)
    {
      elem = createElement(doc, "FROM_COMPANY");
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_SENDER_FROM_COMPANY)));
      elSender.appendChild(elem);
    }

    if (mProps.get(RIGHTFAX_SENDER_FROM_DEPARTMENT) != null)
    {
      elem = createElement(doc, "FROM_DEPARTMENT");
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_SENDER_FROM_DEPARTMENT)));
      elSender.appendChild(elem);
    }

    if (mProps.get(RIGHTFAX_SENDER_FROM_PHONE) != null)
    {
      elem = createElement(doc, "FROM_PHONE");
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_SENDER_FROM_PHONE)));
      elSender.appendChild(elem);
    }

    if (mProps.get(RIGHTFAX_SENDER_RETURN_EMAIL) != null)
    {
      elem = createElement(doc, "RETURN_EMAIL");
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_SENDER_RETURN_EMAIL)));
      elSender.appendChild(elem);
    }

    if (mProps.get(RIGHTFAX_SENDER_BILLINFO1) != null)
    {
      elem = createElement(doc, "BILLINFO1");
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_SENDER_BILLINFO1)));
      elSender.appendChild(elem);
    }

    if (mProps.get(RIGHTFAX_SENDER_BILLINFO2) != null)
    {
      elem = createElement(doc, "BILLINFO2");
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_SENDER_BILLINFO2)));
      elSender.appendChild(elem);
    }

    // RF_USER is always the last child of SENDER; a missing value aborts the build with a
    // DeliveryException.
    elem = createElement(doc, "RF_USER");
    String rfuser = (String)mProps.get(RIGHTFAX_SENDER_RFUSER);
    if (rfuser == null) throw new DeliveryException("missing required parameter: RIGHTFAX_SENDER_RFUSER");
    elem.appendChild(doc.createTextNode(rfuser));
    elSender.appendChild(elem);

    // The to-number is always the first child of FAX, ahead of the optional recipient fields.
    elem = createElement(doc, "TO_FAXNUM");
    String faxToNumber = (String)mProps.get(RIGHTFAX_FAX_TO_NUMBER);
    if (faxToNumber == null) throw new DeliveryException("missing required parameter; RIGHTFAX_FAX_TO_NUMBER");
    elem.appendChild(doc.createTextNode(faxToNumber));
    elFax.appendChild(elem);

    if (mProps.get(RIGHTFAX_FAX_TO_NAME) != null)
    {
      elem = createElement(doc, "TO_NAME");
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_FAX_TO_NAME)));
      elFax.appendChild(elem);
    }

    if (mProps.get(RIGHTFAX_FAX_TO_COMPANY) != null)
    {
      elem = createElement(doc, "TO_COMPANY");
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_FAX_TO_COMPANY)));
      elFax.appendChild(elem);
    }

    if (mProps.get(RIGHTFAX_FAX_TO_ALTNUMBER) != null)
    {
      elem = createElement(doc, "ALT_FAX_NUM");
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_FAX_TO_ALTNUMBER)));
      elFax.appendChild(elem);
    }

    if (mProps.get(RIGHTFAX_FAX_TO_CONTACTNUMBER) != null)
    {
      elem = createElement(doc, "TO_CONTACTNUM");
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_FAX_TO_CONTACTNUMBER)));
      elFax.appendChild(elem);
    }

    if (mProps.get(RIGHTFAX_FAX_COVERSHEET) != null)
    {
      elem = createElement(doc, "COVERSHEET");
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_FAX_COVERSHEET)));
      elFax.appendChild(elem);
    }

    if (mProps.get(RIGHTFAX_COVERTEXT) != null)
    {
      // <COVER_TEXT type="text" encoding="base64">QWRkaXRpb25hbCBwYWdlKHMpLg==</COVER_TEXT>
      elem = createElement(doc, "COVER_TEXT");
      // The text is inserted as given; nothing here encodes it, so an encoding attribute must
      // describe text the caller already encoded.
      elem.appendChild(doc.createTextNode((String)mProps.get(RIGHTFAX_COVERTEXT)));
      if (mProps.get(RIGHTFAX_COVERTEXT_TYPE) != null) elem.setAttribute("type",(String)mProps.get(RIGHTFAX_COVERTEXT_TYPE));
      if (mProps.get(RIGHTFAX_COVERTEXT_ENCODING) != null) elem.setAttribute("encoding",(String)mProps.get(RIGHTFAX_COVERTEXT_ENCODING));
      // COVER_TEXT is attached to the root, after DESTINATIONS, not to FAX.
      elSubmit.appendChild(elem);
    }

    if (mInput != null)
    {
      Element elAttachment = createElement(doc, "ATTACHMENT");
      // ATTACHMENT also goes on the root, after any COVER_TEXT; DATA is attached to it only once
      // encoding succeeds.
      elSubmit.appendChild(elAttachment);
      Element elData = createElement(doc, "DATA");
      // The type comes from RIGHTFAX_DOCTYPE; the encoding is always BASE64, matching the encoding
      // done below.
      elData.setAttribute("type", (String) mProps.get(RIGHTFAX_DOCTYPE));
      elData.setAttribute("encoding", "BASE64");

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      try {
        Base64Util.encode(mInput, bout);
        bout.flush();
        bout.close();
        // The whole encoded document is buffered in memory; base64 output is ASCII, so reading it
        // back as UTF-8 leaves it unchanged.
        elData.appendChild(doc.createTextNode(bout.toString("utf-8")));
        elAttachment.appendChild(elData);
      } catch (Exception e) {
        throw new DeliveryException(e);
      }
    }

    try {
      // Print errors are wrapped in a DeliveryException as well.
      doc.print(out);
    } catch (Exception e) {
      throw new DeliveryException(e);
    }

  }

}
