package oracle.xdo.template.rtf.extra;

import java.util.HashMap;
import java.util.Vector;

import oracle.xdo.template.rtf.RTFTextTokenTypes;
import oracle.xdo.template.rtf.util.ContextPool;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The attribute sets taken off the elements of one kind (blocks, inlines, cells...) of a
 * generated template, in the order they were registered.
 */
public class RTFAttributeSetCollection extends Vector
{
  /**
   * A second registration under the same name replaces the entry here, but both sets stay in the
   * vector.
   */
  private final HashMap mByName = new HashMap(40);

  public RTFAttributeSetCollection()
  {
    super(20);
  }

  /**
   * Takes the FO properties off the element into a new set of that name. Only plain FO
   * properties move: not the id, not extension (prefixed) attributes, not values computed at
   * run time ({...}). Returns null when the element has none.
   */
  public RTFAttributeSet registerAttributeSet(String name, Element e)
  {
    NamedNodeMap attrs = e.getAttributes();
    RTFAttributeSet set = null;

    for (int i = 0; i < attrs.getLength(); i++)
    {
      Attr a = (Attr)attrs.item(i);
      String an = a.getName();
      String av = a.getValue();
      // Skipped: prefixed names (a ':'), namespace declarations, the id, which must stay unique
      // per element, and values holding '{', which are evaluated at run time.
      if (an.indexOf(':') >= 0 || an.startsWith("xmlns") || "id".equals(an) || av.indexOf('{') >= 0)
      {
        continue;
      }
      if (set == null)
      {
        set = new RTFAttributeSet(name);
      }
      set.addAttribute(an, av);
    }

    if (set != null)
    {
      // Removal waits until the loop is done because the NamedNodeMap is live. Removing while
      // indexing through it would skip attributes.
      for (int i = 0; i < set.mNames.size(); i++)
      {
        e.removeAttribute((String)set.mNames.elementAt(i));
      }
      addElement(set);
      mByName.put(name, set);
    }
    return set;
  }

  /**
   * Makes a set equal to an earlier one an alias of it, and a set holding all properties of an
   * earlier one (at least two) an extension of the largest such.
   */
  public void generateIncrementalList()
  {
    HashMap byKey = new HashMap(size() * 2 + 1);
    Vector plain = new Vector(size());

    for (int i = 0; i < size(); i++)
    {
      RTFAttributeSet set = (RTFAttributeSet)elementAt(i);
      // The key is taken before setBase drops properties, so equality is over the full property
      // list, in any order.
      String key = set.getKey();
      RTFAttributeSet same = (RTFAttributeSet)byKey.get(key);
      if (same != null)
      {
        set.setAlias(same);
        continue;
      }

      RTFAttributeSet base = null;
      for (int j = 0; j < plain.size(); j++)
      {
        RTFAttributeSet cand = (RTFAttributeSet)plain.elementAt(j);
        // A base has at least two properties and strictly fewer than this set. The largest wins,
        // and on a tie the earlier one stays. Only plain sets are candidates, so extensions never
        // chain.
        if (cand.size() >= 2 && cand.size() < set.size() &&
            (base == null || cand.size() > base.size()) && set.contains(cand))
        {
          base = cand;
        }
      }
      // Extensions are keyed too, so a later equal set aliases an extension.
      byKey.put(key, set);
      if (base != null)
      {
        set.setBase(base);
      }
      else
      {
        plain.addElement(set);
      }
    }
  }

  public RTFAttributeSet getAttributeSet(String name)
  {
    return (RTFAttributeSet)mByName.get(name);
  }

  /**
   * The attribute sets of the sub templates the document uses (kept on it in the context
   * pool); an empty collection when there are none.
   */
  public static RTFAttributeSetCollection getSubAttributeSetCollection(XMLDocument doc)
  {
    Object col = ContextPool.getContext(doc, RTFTextTokenTypes.SUB_ATTRIBUTE_SETS);
    // Anything else in the pool gives a fresh empty collection, and what is added to it is not
    // kept on the document.
    return (col instanceof RTFAttributeSetCollection)
           ? (RTFAttributeSetCollection)col : new RTFAttributeSetCollection();
  }
}
