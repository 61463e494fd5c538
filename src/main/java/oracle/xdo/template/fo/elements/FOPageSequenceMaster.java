/*
 * Chooses the simple page master name of each page of a sequence. The outer select walks the
 * sub-sequence specifiers in order, each covering repeats() pages, and hands the page to the one
 * whose range holds its index; pages past every range go to the last specifier. An alternatives
 * specifier then takes the first conditional reference whose page-position and odd-or-even both
 * match. The master registers itself by master-name with its layout-master-set at init.
 */
package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.util.Convert;

/**
 * fo:page-sequence-master and its sub-sequence specifiers (single-page-master-reference,
 * repeatable-page-master-reference, repeatable-page-master-alternatives with
 * conditional-page-master-reference), which choose the master of each page.
 */
public class FOPageSequenceMaster extends FOObject
{
  /** One specifier or conditional reference; mKind is its element name. */
  public static class Ref extends FOObject
  {
    String mKind;

    public Ref(String kind)
    {
      mKind = kind;
    }

    /** Pages the specifier covers. */
    int repeats()
    {
      if (mKind.equals("single-page-master-reference"))
        return 1;
      // A missing maximum-repeats counts as no-limit, that is Integer.MAX_VALUE pages.
      String v = mProperties.getProperty(AttrKey.FO_MAXIMUM_REPEATS, "no-limit");
      return v.equals("no-limit") ? Integer.MAX_VALUE : Convert.convertInt(v);
    }

    boolean matches(int index, int pageNumber, boolean last)
    {
      String pos = mProperties.getProperty(AttrKey.FO_PAGE_POSITION, "any");
      String oe = mProperties.getProperty(AttrKey.FO_ODD_OR_EVEN, "any");
      // rest means neither first nor last; only means first and last at once.
      boolean posOk = pos.equals("any") || pos.equals("first") && index == 0
        || pos.equals("last") && last || pos.equals("rest") && index > 0 && !last
        || pos.equals("only") && index == 0 && last;
      boolean oeOk = oe.equals("any") || oe.equals("odd") && pageNumber % 2 == 1
        || oe.equals("even") && pageNumber % 2 == 0;
      return posOk && oeOk;
    }

    String select(int index, int pageNumber, boolean last)
    {
      if (!mKind.equals("repeatable-page-master-alternatives"))
        return mProperties.getProperty(AttrKey.FO_MASTER_REFERENCE);
      for (int i = 0; i < mChildren.size(); i++)
      {
        Ref c = (Ref) mChildren.elementAt(i);
        if (c.matches(index, pageNumber, last))
          return c.mProperties.getProperty(AttrKey.FO_MASTER_REFERENCE);
      }
      // If nothing matched, tries again as if the page were not last: on a final page with only
      // first and rest conditions, the first pass fails and rest matches here.
      for (int i = 0; i < mChildren.size(); i++)
      {
        Ref c = (Ref) mChildren.elementAt(i);
        if (c.matches(index, pageNumber, false))
          return c.mProperties.getProperty(AttrKey.FO_MASTER_REFERENCE);
      }
      // null makes FOLayoutMasterSet fall back to its first simple page master.
      return null;
    }
  }

  public void init(FOObject parentObj, SimpleProperties prop)
  {
    super.init(parentObj, prop);
    if (parentObj instanceof FOLayoutMasterSet)
      ((FOLayoutMasterSet) parentObj).register(mProperties.getProperty(AttrKey.FO_MASTER_NAME), this);
  }

  /** The master name for page index of the sequence. */
  public String select(int index, int pageNumber, boolean last)
  {
    int used = 0;
    Ref lastRef = null;
    for (int i = 0; i < mChildren.size(); i++)
    {
      Ref r = (Ref) mChildren.elementAt(i);
      lastRef = r;
      int n = r.repeats();
      // The long cast keeps used + n from wrapping when n is Integer.MAX_VALUE. With a single
      // reference then one of 3 repeats, index 0 takes the first, 1 to 3 the second, and 4 on go
      // to the second again through lastRef.
      if (index < used + (long) n)
        return r.select(index, pageNumber, last);
      used += n;
    }
    return lastRef == null ? null : lastRef.select(index, pageNumber, last);
  }
}
