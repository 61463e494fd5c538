package oracle.xdo.delivery.iaas.objectstorage.datatypes;

/**
 * One part to commit: its number (from 1) and the entity tag the upload of the part returned.
 */
public class CommitMultipartUploadPartDetails
{
  /**
   * Part numbers start at 1. Each must pair with the etag returned for that part's upload.
   */
  public int partNum;
  public String etag;
}
