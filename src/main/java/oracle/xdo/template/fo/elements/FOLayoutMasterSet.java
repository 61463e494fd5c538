package oracle.xdo.template.fo.elements;

import java.util.Hashtable;

import oracle.xdo.template.fo.datatype.SimpleProperties;

/**
 * fo:layout-master-set: the simple page masters and page sequence masters by name.
 */
public class FOLayoutMasterSet extends FOObject
{
  private Hashtable<String, FOObject> mMasters = new Hashtable<String, FOObject>();

  public void init(FOObject parentObj, SimpleProperties prop)
  {
    super.init(parentObj, prop);
    // The root finds the master set through this field.
    if (parentObj instanceof FORoot)
      ((FORoot) parentObj).mMasterSet = this;
  }

  public void register(String name, FOObject master)
  {
    // Null names are dropped; a later master with the same name replaces the earlier one.
    if (name != null)
      mMasters.put(name, master);
  }

  /**
   * The simple page master for page index (0 = first of the sequence) of the master named name,
   * whose number is pageNumber; last tells whether it is the sequence's last page.
   */
  public FOSimplePageMaster getPageMaster(String name, int index, int pageNumber, boolean last)
  {
    FOObject m = name == null ? null : mMasters.get(name);
    if (m instanceof FOSimplePageMaster)
      return (FOSimplePageMaster) m;
    if (m instanceof FOPageSequenceMaster)
    {
      // A sequence master picks a simple master name from the page's index, number and whether it
      // is last.
      String ref = ((FOPageSequenceMaster) m).select(index, pageNumber, last);
      FOObject s = ref == null ? null : mMasters.get(ref);
      if (s instanceof FOSimplePageMaster)
        return (FOSimplePageMaster) s;
    }
    // Falls back to any simple page master; Hashtable order is undefined, so with several the
    // choice is unspecified.
    for (FOObject o : mMasters.values())
      if (o instanceof FOSimplePageMaster)
        return (FOSimplePageMaster) o;
    // Thrown only when no simple page master exists at all.
    throw new ReferenceNotFoundException("page master '" + name + "' is not defined.");
  }
}
