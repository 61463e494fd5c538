package oracle.xdo.common.xml.flatten;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * First parse of FlattenXML: builds the DataModel of the data file (element and attribute paths,
 * occurrences, repeats within a parent, order of siblings). Checks for a cancel at each element.
 */
class DataModelBuilder extends DefaultHandler
{
  /** Parse status; FlattenXML saves it before a parse and puts it back after a clean one. */
  public boolean mStatus = true;
  public DataModel mDataModel = new DataModel();

  private final FlattenXML mFlattenXML;
  private boolean mTrimSpaces = false;

  /** Per open element: how often each child path occurred in it so far. */
  private final ArrayList<HashMap<ElementModel, Integer>> mChildCounts = new ArrayList<HashMap<ElementModel, Integer>>();
  private final StringBuilder mText = new StringBuilder();

  DataModelBuilder(FlattenXML flattenXML)
  {
    mFlattenXML = flattenXML;
  }

  /** With trimming, text of spaces only does not count as a value. */
  public void setTrimSpaces(boolean trim)
  {
    mTrimSpaces = trim;
  }

  @Override
  public void startDocument()
  {
    mDataModel = new DataModel();
    mChildCounts.clear();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
  {
    mFlattenXML.checkAndThrowCancelledException();
    // A parser without namespace support leaves the local name empty; the part of qName after any
    // prefix is used, or all of it when there is no colon.
    if (localName == null || localName.length() == 0)
      localName = qName.substring(qName.indexOf(':') + 1);
    ElementModel parent = mDataModel.getCurrentItem();
    ElementModel item = mDataModel.getOrCreate(uri, localName, qName, parent);
    item.mUsageCount++;
    // Only the document element has no open parent; it counts as occurring once.
    if (!mChildCounts.isEmpty())
    {
      HashMap<ElementModel, Integer> siblings = mChildCounts.get(mChildCounts.size() - 1);
      Integer count = siblings.get(item);
      int n = (count == null) ? 1 : count.intValue() + 1;
      // The set is read before this occurrence is counted, so on a repeat the path is already in
      // it and lands in its own mPrecededBy.
      item.mPrecededBy.addAll(siblings.keySet());
      siblings.put(item, Integer.valueOf(n));
      if (n > item.mMaxRepeat)
        item.mMaxRepeat = n;
    }
    else if (item.mMaxRepeat == 0)
      item.mMaxRepeat = 1;
    for (int i = 0; i < atts.getLength(); i++)
    {
      String aqName = atts.getQName(i);
      // Namespace declarations are not data and get no path.
      if (aqName.equals("xmlns") || aqName.startsWith("xmlns:"))
        continue;
      String alocal = atts.getLocalName(i);
      if (alocal == null || alocal.length() == 0)
        alocal = aqName.substring(aqName.indexOf(':') + 1);
      ElementModel attr = item.getOrCreateChild(atts.getURI(i), alocal, aqName, true);
      attr.mUsageCount++;
      // An attribute occurs at most once per element.
      attr.mMaxRepeat = 1;
      if (atts.getValue(i).length() > 0)
        attr.mHasValue = true;
    }
    // endElement removes this map again, so pushes and pops stay paired with the nesting.
    mChildCounts.add(new HashMap<ElementModel, Integer>());
    mDataModel.pushItem(item);
    // Text is cleared at each start and end, so the text that reaches endElement is only what
    // follows the last child.
    mText.setLength(0);
  }

  @Override
  public void characters(char[] ch, int start, int length)
  {
    mText.append(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName)
  {
    ElementModel item = mDataModel.getCurrentItem();
    // No open item means there is no start to match; the counts stack is left as it is.
    if (item == null)
      return;
    String text = mTrimSpaces ? mText.toString().trim() : mText.toString();
    if (text.length() > 0)
      item.mHasValue = true;
    mText.setLength(0);
    mChildCounts.remove(mChildCounts.size() - 1);
    mDataModel.popItem(item);
  }
}
