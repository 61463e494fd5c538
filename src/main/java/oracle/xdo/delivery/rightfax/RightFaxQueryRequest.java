/*
 * Builds the XML query that asks the server for the status of one outbound fax, identified by the
 * unique ID given to the constructor, and prints it to the caller's stream. The tree is
 * XML_FAX_QUERY, then QUERIES, then QUERY with faxtype OUTBOUND, which holds UNIQUE_ID.
 */
package oracle.xdo.delivery.rightfax;

import java.io.OutputStream;

import oracle.xdo.delivery.DeliveryException;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class RightFaxQueryRequest implements RightFaxRequest
{

  private String mUniqueID = null;

  public RightFaxQueryRequest(String uniqueId)
  {
    mUniqueID = uniqueId;
  }

  public void writeRequest(OutputStream out) throws DeliveryException {

    XMLDocument doc = new XMLDocument();
    doc.setVersion("1.0");
    doc.setEncoding("UTF-8");
    Element elFaxQuery = doc.createElement("XML_FAX_QUERY");
    Element elQueries = doc.createElement("QUERIES");
    Element elQuery = doc.createElement("QUERY");

    elFaxQuery.appendChild(elQueries);
    elQueries.appendChild(elQuery);
    doc.appendChild(elFaxQuery);

    elQuery.setAttribute("faxtype","OUTBOUND");

    Element elem;

    elem = doc.createElement("UNIQUE_ID");
    // The null check runs before printing, so a missing ID writes nothing to the stream.
    if (mUniqueID == null) throw new DeliveryException("missing required parameter: UNIQUE_ID");
    elem.appendChild(doc.createTextNode(mUniqueID));
    elQuery.appendChild(elem);

    try {
      doc.print(out);
    } catch (Exception e) {
      throw new DeliveryException(e);
    }

  }

}
