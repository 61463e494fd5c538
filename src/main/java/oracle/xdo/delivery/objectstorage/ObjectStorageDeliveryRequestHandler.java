/*
 * Uploads one piece of content to Oracle Object Storage Cloud as a single named object, and checks
 * connectivity by listing containers. Both submitRequest and testConnection first make sure the
 * request carries an auth token. They fetch one through ObjectStorageAuthClient only when the
 * token property is unset, and store it back on the request so later calls on the same request
 * reuse it. submitRequest then normalizes the directory and file name, reads content, type,
 * length, expiry and metadata from the request properties, and hands them to ObjectStorageClient.
 * The outcome is recorded on the request as a numeric status and, on failure, a status message
 * before the exception is rethrown.
 */
package oracle.xdo.delivery.objectstorage;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * DeliveryRequestHandler implementation for Oracle Object Storage Cloud
 */
public class ObjectStorageDeliveryRequestHandler
  implements DeliveryRequestHandler
{
  public ObjectStorageDeliveryRequestHandler() {
    super();
  }

  public void submitRequest(DeliveryRequest pRequest) throws DeliveryException {
    ObjectStorageDeliveryRequest request = null;
    try {
      request = (ObjectStorageDeliveryRequest)pRequest;
      // Status 15 is set before any work and stays only if an ObjectStorageException arrives with
      // a code below 400; success and every other failure path overwrite it.
      request.setStatus(15);

      DeliveryUtil.log(this, "submitRequest(): Called", 1,
                       request.getProperties());

      // A token already on the request, for example from an earlier call, skips the login round
      // trip.
      if (request.getProperty(ObjectStoragePropertyDefinitions.OSC_AUTH_TOKEN) == null) {
        DeliveryUtil.log(this, "submitRequest(): Retrieving auth token",
                         1, request.getProperties());
        ObjectStorageAuthClient authClient =
          new ObjectStorageAuthClient(request);
        String token = authClient.authenticate();

        // A null token raises DeliveryException, which the DeliveryException handler below turns
        // into status 19 before rethrowing.
        if (token == null)
          throw new DeliveryException("Failed to retrieve authentication token.  Please check username and password.");
        else {
          request.addProperty(ObjectStoragePropertyDefinitions.OSC_AUTH_TOKEN, token);
          DeliveryUtil.log(this,
                           "submitRequest(): Auth token retrieved.",
                           1, request.getProperties());
        }
      }

      ObjectStorageClient client = new ObjectStorageClient(request);
      String container = request.getStringProperty(ObjectStoragePropertyDefinitions.OSC_CONTAINER);
      String remoteDirectory =
        request.getStringProperty(ObjectStoragePropertyDefinitions.OSC_REMOTE_DIRECTORY);
      String remoteFileName =
        request.getStringProperty(ObjectStoragePropertyDefinitions.OSC_REMOTE_FILENAME);

      DeliveryUtil.log(this,
                       "submitRequest(): Request properties : container=" +
                       container + ", remoteDirectory=" + remoteDirectory +
                       ", remoteFileName=" + remoteFileName,
                       1, request.getProperties());
      // These four loops strip every leading and trailing slash, not just one: "//reports/q1/"
      // becomes "reports/q1" and "/out.pdf" becomes "out.pdf", while slashes inside the value are
      // kept.
      for (; (remoteDirectory != null) &&
             remoteDirectory.startsWith("/");
           remoteDirectory = remoteDirectory.substring(1))
        ;
      for (; (remoteDirectory != null) &&
             remoteDirectory.endsWith("/");
           remoteDirectory =
               remoteDirectory.substring(0, remoteDirectory.length() -
                                         1))
        ;
      for (; (remoteFileName != null) && remoteFileName.startsWith("/");
           remoteFileName = remoteFileName.substring(1))
        ;
      for (; (remoteFileName != null) && remoteFileName.endsWith("/");
           remoteFileName =
               remoteFileName.substring(0, remoteFileName.length() - 1))
        ;
      DeliveryUtil.log(this,
                       "submitRequest(): Updated properties : container=" +
                       container + ", remoteDirectory=" + remoteDirectory +
                       ", remoteFileName=" + remoteFileName,
                       1, request.getProperties());

      // The parts are joined with exactly one slash, so directory "reports/q1" and file "out.pdf"
      // give "reports/q1/out.pdf", while a null or empty directory gives just "out.pdf".
      String objectName =
        ((remoteDirectory != null && remoteDirectory.length() > 0) ? remoteDirectory + "/" : "") +
        remoteFileName;
      InputStream is =
        (InputStream)request.getProperty("CONTENT:InputStream");
      // Length stays -1 when no CONTENT_LENGTH property is set; otherwise the integer property is
      // widened to long.
      long length =
        -1L;
      if (request.getProperty("CONTENT_LENGTH:Integer") != null)
        length =
            request.getIntegerProperty("CONTENT_LENGTH:Integer");
      String contentType =
        request.getStringProperty("CONTENT_TYPE:String");
      Date deleteAt =
        (Date)request.getProperty(ObjectStoragePropertyDefinitions.OSC_DELETE_AT);
      Hashtable metadata =
        (Hashtable)request.getProperty(ObjectStoragePropertyDefinitions.OSC_OBJECT_METADATA);

      DeliveryUtil.log(this,
                       "submitRequest(): Uploading object : container=" +
                       container + ", objectName=" + objectName +
                       ", available input=" + is.available() +
                       ", length=" + length + ", contentType=" +
                       contentType + ", deleteAt=" +
                       (deleteAt != null ? deleteAt : "") + ", metadata=" +
                       (metadata != null ? metadata.toString() : ""),
                       1, request.getProperties());

      // Expiry date and metadata may be null and are passed through exactly as read from the
      // request.
      client.uploadObject(container, objectName, is, length, contentType,
                          deleteAt, metadata);

      request.setStatus(0);
      DeliveryUtil.log(this, "submitRequest(): Upload completed",
                       1, request.getProperties());
    } catch (UnauthorizedException uae) {
      DeliveryUtil.log(this, uae, 4, request.getProperties());
      request.setStatus(17);
      request.setStatusMessage(uae.getStatusMessage());
      throw uae;
    } catch (ObjectStorageException ose) {
      DeliveryUtil.log(this, ose, 4, request.getProperties());

      // Server-side codes map to 12 and client-side codes to 16: 503 gives 12 and 404 gives 16. A
      // code below 400, including the 0 left by the message-only constructors, keeps status 15.
      if (ose.getStatusCode() >= 500)
        request.setStatus(12);
      else if (ose.getStatusCode() >= 400)
        request.setStatus(16);

      request.setStatusMessage(ose.getStatusMessage());
      throw ose;
    } catch (DeliveryException de) {
      // Reached by the null-token error and by other DeliveryExceptions; the message is prefixed
      // to form the status text.
      DeliveryUtil.log(this, de, 4, request.getProperties());
      request.setStatus(19);
      request.setStatusMessage("Failed : Internal error : " +
                               de.getMessage());
      throw de;
    } catch (Throwable e) {
      // Any other failure, such as an IOException from available(), is logged, marked 19 and
      // wrapped so the caller receives a DeliveryException.
      DeliveryUtil.log(this, e, 4, request.getProperties());
      request.setStatus(19);
      request.setStatusMessage("Failed : Internal error : " +
                               e.getMessage());
      throw new DeliveryException(e);
    }

    DeliveryUtil.log(this, "submitRequest(): Exiting submitRequest()",
                     1, request.getProperties());
  }

  public void updateRequestStatus(DeliveryRequest pRequest) throws DeliveryException {
  }

  /**
   * Returns true once the container listing completes; this method never returns false, so
   * failures surface only as exceptions from authentication or listContainers. Unlike
   * submitRequest, it sets no status on the request.
   */
  public boolean testConnection(DeliveryRequest pRequest) throws DeliveryException {
    ObjectStorageDeliveryRequest request = (ObjectStorageDeliveryRequest)pRequest;
    
    DeliveryUtil.log(this, "testConnection(): Called", 1,
                     request.getProperties());
    
    if(request.getProperty(ObjectStoragePropertyDefinitions.OSC_AUTH_TOKEN)==null) {
      DeliveryUtil.log(this, "testConnection(): Retrieving auth token", 1,
                       request.getProperties());
      ObjectStorageAuthClient authClient =
        new ObjectStorageAuthClient(request);
      String token = authClient.authenticate();
      
      if (token == null)
        throw new DeliveryException("Failed to retrieve authentication token.  Please check username and password.");
      else {
        request.addProperty(ObjectStoragePropertyDefinitions.OSC_AUTH_TOKEN, token);
        DeliveryUtil.log(this, "testConnection(): Auth token retrieved.", 1,
                         request.getProperties());
      }
    }

    DeliveryUtil.log(this, "testConnection(): Try calling container listing API to test connection",
                     1,
                     request.getProperties());
    ObjectStorageClient client = new ObjectStorageClient(request);
    // The container names are only logged; making the call is itself the connection check.
    String[] containers = client.listContainers();
    DeliveryUtil.log(this, "testConnection(): Successfully called container listing API.  Containers=" + Arrays.toString(containers),
                     1,
                     request.getProperties());

    return true;
  }
}
