package oracle.xdo.delivery.iaas.objectstorage.datatypes;

/**
 * An error reply of the object storage service (JSON body of a failed request).
 */
public class Error
{
  public String code;
  public String message;
}
