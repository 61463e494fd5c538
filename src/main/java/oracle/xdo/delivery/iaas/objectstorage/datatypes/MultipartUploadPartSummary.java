package oracle.xdo.delivery.iaas.objectstorage.datatypes;

/**
 * One uploaded part of a multipart upload.
 */
public class MultipartUploadPartSummary
{
  public String etag;
}
