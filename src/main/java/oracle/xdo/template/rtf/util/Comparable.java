package oracle.xdo.template.rtf.util;

/**
 * Order of two objects for ObjectSorter: negative when o1 comes first, 0 when equal, positive
 * when o2 comes first.
 */
public interface Comparable
{
  /**
   * Only the sign of the result counts; with 0 the two elements keep their input order.
   */
  public int compare(Object o1, Object o2);
}
