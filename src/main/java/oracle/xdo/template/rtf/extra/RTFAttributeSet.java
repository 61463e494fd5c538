package oracle.xdo.template.rtf.extra;

import java.util.Enumeration;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/**
 * A named set of FO properties taken off an element of a generated template. A set that equals
 * an earlier one is an alias of it; a set that holds all properties of an earlier one keeps only
 * the properties it adds and refers to the earlier one as its base.
 */
public class RTFAttributeSet
{
  protected String mName;

  /**
   * Property names and values, in the element's order.
   */
  protected Vector mNames = new Vector(8);
  protected Vector mValues = new Vector(8);

  /**
   * The earlier set this one equals (then it writes nothing of its own)
   */
  protected RTFAttributeSet mAlias;

  /**
   * The earlier set this one extends
   */
  protected RTFAttributeSet mBase;

  public RTFAttributeSet(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  public void addAttribute(String name, String value)
  {
    mNames.addElement(name);
    mValues.addElement(value);
  }

  public int size()
  {
    return mNames.size();
  }

  public String getAttribute(String name)
  {
    int i = mNames.indexOf(name);
    return (i < 0) ? null : (String)mValues.elementAt(i);
  }

  /**
   * The reference an element writes in xdofo:use-attribute-sets.
   */
  public String getReferenceAsString()
  {
    return (mAlias != null) ? mAlias.getReferenceAsString() : mName;
  }

  /**
   * Puts the properties of the set (its base's first) on the element.
   */
  public void setAttributes(Element e)
  {
    if (mAlias != null)
    {
      mAlias.setAttributes(e);
      return;
    }
    if (mBase != null)
    {
      mBase.setAttributes(e);
    }
    for (int i = 0; i < mNames.size(); i++)
    {
      e.setAttribute((String)mNames.elementAt(i), (String)mValues.elementAt(i));
    }
  }

  /**
   * The set as an xdofo:attribute-set element (with an xdofo:attribute per property), or null
   * for an alias, which has no definition of its own.
   */
  public Element getAttributeSet(XMLDocument doc)
  {
    if (mAlias != null)
    {
      return null;
    }
    Element set = doc.createElement("xdofo:attribute-set");
    set.setAttribute("name", mName);
    if (mBase != null)
    {
      set.setAttribute("xdofo:use-attribute-sets", mBase.getReferenceAsString());
    }
    for (int i = 0; i < mNames.size(); i++)
    {
      Element attr = doc.createElement("xdofo:attribute");
      attr.setAttribute("name", (String)mNames.elementAt(i));
      attr.appendChild(doc.createTextNode((String)mValues.elementAt(i)));
      set.appendChild(attr);
    }
    return set;
  }

  /**
   * Whether the set holds every property of other with the same value.
   */
  protected boolean contains(RTFAttributeSet other)
  {
    for (int i = 0; i < other.mNames.size(); i++)
    {
      if (!other.mValues.elementAt(i).equals(getAttribute((String)other.mNames.elementAt(i))))
      {
        return false;
      }
    }
    return true;
  }

  protected void setAlias(RTFAttributeSet set)
  {
    mAlias = set;
  }

  /**
   * Makes this set extend base: the properties base has are dropped from this one.
   */
  protected void setBase(RTFAttributeSet base)
  {
    for (Enumeration en = base.mNames.elements(); en.hasMoreElements(); )
    {
      int i = mNames.indexOf(en.nextElement());
      mNames.removeElementAt(i);
      mValues.removeElementAt(i);
    }
    mBase = base;
  }

  /**
   * Whether other sets may alias or extend this one: it is neither an alias nor an extension.
   */
  protected boolean isPlain()
  {
    return mAlias == null && mBase == null;
  }

  /**
   * The properties as one text, equal for equal sets.
   */
  protected String getKey()
  {
    StringBuffer sb = new StringBuffer(64);
    java.util.TreeMap sorted = new java.util.TreeMap();
    for (int i = 0; i < mNames.size(); i++)
    {
      sorted.put(mNames.elementAt(i), mValues.elementAt(i));
    }
    for (Object k : sorted.keySet())
    {
      sb.append(k).append('=').append(sorted.get(k)).append('\u0001');
    }
    return sb.toString();
  }
}
