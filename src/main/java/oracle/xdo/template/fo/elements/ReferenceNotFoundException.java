package oracle.xdo.template.fo.elements;

/**
 * A formatting object refers to something (attribute set, page master, id) that is not defined.
 */
public class ReferenceNotFoundException extends RuntimeException
{
  /**
   * Unchecked; FOPageSequence throws it when fo:root has no layout-master-set.
   */
  public ReferenceNotFoundException(String msg)
  {
    super(msg);
  }
}
