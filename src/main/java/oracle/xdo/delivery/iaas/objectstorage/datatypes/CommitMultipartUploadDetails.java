package oracle.xdo.delivery.iaas.objectstorage.datatypes;

/**
 * The parts that make up the object when a multipart upload is committed.
 */
public class CommitMultipartUploadDetails
{
  public CommitMultipartUploadPartDetails[] partsToCommit;
}
