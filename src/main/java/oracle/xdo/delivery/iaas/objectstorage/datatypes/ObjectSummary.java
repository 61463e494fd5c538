package oracle.xdo.delivery.iaas.objectstorage.datatypes;

/**
 * One object of an object listing.
 */
public class ObjectSummary
{
  public String name;
}
