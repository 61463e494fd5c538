package oracle.xdo.template.fo.xml2xsd;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX content handler that builds the data model of the unique element paths of a document and
 * counts how often each one occurs.
 */
class ItemContentHandler extends DefaultHandler
{
  /** The model built from the parsed elements. */
  DataModel mDataModel = new DataModel();

  /** Parse status; DocumentParser saves it before a parse and restores it after a good one. */
  boolean mStatus = true;

  public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException
  {
    // Without namespace processing the local name comes empty, so it is taken from qName after any
    // prefix.
    if (localName == null || localName.length() == 0)
    {
      int colon = qName.indexOf(':');
      localName = colon < 0 ? qName : qName.substring(colon + 1);
    }
    // The current item is the parent; the item pushed next is the parent of the nested elements.
    ItemData item = mDataModel.getOrCreate(uri, localName, qName, mDataModel.getCurrentItem());
    // Counted once per occurrence in the document.
    item.incUsageCount();
    mDataModel.pushItem(item);
  }

  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    ItemData item = mDataModel.getCurrentItem();
    // An item is popped only while one is open.
    if (item != null)
    {
      mDataModel.popItem(item);
    }
  }
}
