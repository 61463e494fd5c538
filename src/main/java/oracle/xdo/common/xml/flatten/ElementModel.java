package oracle.xdo.common.xml.flatten;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One element path (or attribute of it) of the data file, as found by the first parse: how often
 * it occurs, at most how many times within one parent element, and which sibling paths came before
 * it within a parent.
 */
class ElementModel
{
  private final String mNsUri;
  private final String mLocalName;
  private final String mQName;
  private final String mXPath;
  private final ElementModel mParent;
  private final int mDepth;
  private final boolean mIsAttribute;
  /** Children by qualified name (namespace URI and local name), in order of first occurrence. */
  private final LinkedHashMap<String, ElementModel> mChildren = new LinkedHashMap<String, ElementModel>();

  int mUsageCount = 0;
  int mMaxRepeat = 0;
  /** Set when some occurrence held text (whitespace counts unless spaces are trimmed). */
  boolean mHasValue = false;
  /** Sibling paths that started before this one within some parent element. */
  final HashSet<ElementModel> mPrecededBy = new HashSet<ElementModel>();

  ElementModel(String nsUri, String localName, String qName, ElementModel parent, boolean isAttribute)
  {
    // An empty namespace URI is kept as null.
    mNsUri = (nsUri != null && nsUri.length() > 0) ? nsUri : null;
    mLocalName = localName;
    mQName = qName;
    mParent = parent;
    mIsAttribute = isAttribute;
    // A model without a parent has depth 0; each level below adds one.
    mDepth = (parent == null) ? 0 : parent.mDepth + 1;
    String step = isAttribute ? "@" + qName : qName;
    // The parentless model adds no step of its own to its children: with D under it, an attribute
    // id of D's child item reads "/D/item/@id".
    mXPath = (parent == null || parent.isRoot()) ? "/" + step : parent.mXPath + "/" + step;
  }

  boolean isRoot()
  {
    return mParent == null;
  }

  boolean isAttribute()
  {
    return mIsAttribute;
  }

  /** An element without child elements (its attributes do not count). */
  boolean isLeaf()
  {
    if (mIsAttribute)
      return true;
    for (ElementModel child : mChildren.values())
    {
      if (!child.mIsAttribute)
        return false;
    }
    return true;
  }

  ElementModel getOrCreateChild(String nsUri, String localName, String qName, boolean isAttribute)
  {
    // The "@" prefix keeps an attribute and a child element of the same name apart.
    String key = (isAttribute ? "@" : "") + Utils.getQualifiedName(nsUri, localName);
    ElementModel child = mChildren.get(key);
    if (child == null)
    {
      child = new ElementModel(nsUri, localName, qName, this, isAttribute);
      mChildren.put(key, child);
    }
    return child;
  }

  /** The child path, or null when there is none. */
  ElementModel getChild(String nsUri, String localName, boolean isAttribute)
  {
    // Lookup only; nothing is created.
    return mChildren.get((isAttribute ? "@" : "") + Utils.getQualifiedName(nsUri, localName));
  }

  List<ElementModel> getChildren()
  {
    // A copy; changing the list does not change the model.
    return new ArrayList<ElementModel>(mChildren.values());
  }

  ElementModel getParent()
  {
    return mParent;
  }

  int getDepth()
  {
    return mDepth;
  }

  String getLocalName()
  {
    return mLocalName;
  }

  String getQName()
  {
    return mQName;
  }

  String getQualifiedName()
  {
    return Utils.getQualifiedName(mNsUri, mLocalName);
  }

  String getXPath()
  {
    return mXPath;
  }

  /** True when this is the given model or lies below it. */
  boolean isWithin(ElementModel ancestor)
  {
    // Compares by identity and counts the model itself.
    for (ElementModel m = this; m != null; m = m.mParent)
    {
      if (m == ancestor)
        return true;
    }
    return false;
  }

  /** Adds this and every model below it to list, depth first. */
  void collect(List<ElementModel> list)
  {
    // Pre-order: each model comes before its children, which follow in order of first occurrence.
    list.add(this);
    for (ElementModel child : mChildren.values())
      child.collect(list);
  }
}
