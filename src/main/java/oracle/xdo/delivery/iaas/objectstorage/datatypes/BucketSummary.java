package oracle.xdo.delivery.iaas.objectstorage.datatypes;

/**
 * One bucket of a bucket listing.
 */
public class BucketSummary
{
  public String name;
}
