/*
 * Marks an unauthorized Object Storage failure so the handler can catch it ahead of other
 * ObjectStorageExceptions and give it its own status.
 */
package oracle.xdo.delivery.objectstorage;

import oracle.xdo.delivery.http.HTTPResponse;

/**
 * Exception object for 401 response.
 */
public class UnauthorizedException extends ObjectStorageException
{
  public UnauthorizedException(String s) {
    super(s);
  }

  public UnauthorizedException(Exception e) {
    super(e);
  }
  
  public UnauthorizedException(HTTPResponse res) {
    super(res);
  }
}
