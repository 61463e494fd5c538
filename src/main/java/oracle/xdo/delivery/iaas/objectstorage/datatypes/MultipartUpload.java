package oracle.xdo.delivery.iaas.objectstorage.datatypes;

/**
 * A multipart upload in progress.
 */
public class MultipartUpload
{
  public String uploadId;
  public String object;
  /**
   * This is kept as the text the service sends and is not parsed into a date.
   */
  public String timeCreated;
}
