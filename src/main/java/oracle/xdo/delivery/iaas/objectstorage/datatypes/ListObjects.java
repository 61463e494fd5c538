package oracle.xdo.delivery.iaas.objectstorage.datatypes;

/**
 * A page of an object listing: the objects, the name prefixes (with a delimiter), and the name to
 * start the next page with (null on the last page).
 */
public class ListObjects
{
  public ObjectSummary[] objects;
  public String[] prefixes;
  public String nextStartWith;
}
