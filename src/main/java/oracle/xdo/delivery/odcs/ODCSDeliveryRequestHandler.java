/*
 * Builds a client from the request's URL, user, password and optional timeout, resolves the target
 * folder path to a folder id, then uploads the content, either from a File or from an InputStream.
 * Failures reported by the client as DeliveryException become a status and message on the request
 * and are not rethrown.
 */
package oracle.xdo.delivery.odcs;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * Uploads the document to the folder ODCS_FOLDER_NAME under the name ODCS_FILE_NAME. The folder
 * is looked up by name among the user's top-level folders; "a/b" names folder b inside folder a.
 * Status 0 when the file is stored, 16 when the folder does not exist, 12 when the service
 * refuses or cannot be reached.
 */
public class ODCSDeliveryRequestHandler implements DeliveryRequestHandler, ODCSPropertyDefinitions
{
  public void submitRequest(DeliveryRequest pRequest) throws DeliveryException
  {
    ODCSDeliveryRequest request = (ODCSDeliveryRequest) pRequest;
    DeliveryUtil.log(this, "submitRequest(): Called", 1, request.getProperties());
    // Each outcome below replaces status 15. It remains only if an exception other than a
    // DeliveryException leaves the method.
    request.setStatus(15);
    // A missing timeout defaults to 0, and AbstractRestClient sets no timeouts unless the value is
    // above 0.
    ODCSClient client = new ODCSClientImpl(new ODCSConnParams(request.getStringProperty(ODCS_URL),
      request.getStringProperty(ODCS_USERNAME), request.getStringProperty(ODCS_PASSWORD),
      request.getIntegerProperty(ODCS_TIMEOUT, 0).intValue()));
    String folderName = request.getStringProperty(ODCS_FOLDER_NAME);
    String fileName = request.getStringProperty(ODCS_FILE_NAME);
    String contentType = request.getStringProperty(CONTENT_TYPE);
    try
    {
      String folderId = findFolder(client, folderName);
      if (folderId == null)
      {
        request.setStatus(16);
        request.setStatusMessage("Folder not found: " + folderName);
        // This return also skips the exit log line, since nothing was uploaded.
        return;
      }
      Object doc = request.getProperty("CONTENT:InputStream");
      ODCSResponseBeanFactory.StatusResponse res;
      // Despite its key name, the content property may hold a File; each kind goes to the matching
      // uploadFile overload.
      if (doc instanceof File)
      {
        res = client.uploadFile((File) doc, contentType, fileName, folderId);
      }
      else
      {
        res = client.uploadFile((InputStream) doc, contentType, fileName, folderId);
      }
      request.setStatus(0);
      // A null response still counts as success, and the message then falls back to the file name.
      request.setStatusMessage("Uploaded: " + (res == null ? fileName : String.valueOf(res.getDetails())));
    }
    catch (DeliveryException e)
    {
      request.setStatus(12);
      request.setStatusMessage(e.getMessage());
      DeliveryUtil.log(this, e, 4, request.getProperties());
    }
    DeliveryUtil.log(this, "submitRequest(): Exiting", 1, request.getProperties());
  }

  private String findFolder(ODCSClient pClient, String pPath) throws DeliveryException
  {
    // Example: "sales/q1" splits into ["sales","q1"]; the id of "sales" comes from the user's
    // top-level map, then that folder's children are searched for a folder named "q1".
    String[] names = pPath.split("/");
    Map<String, String> top = pClient.getItemDetailsByUser();
    String id = top == null ? null : top.get(names[0]);
    for (int i = 1; i < names.length && id != null; i++)
    {
      List<ODCSResponseBeanFactory.ResourceDetails> items = pClient.getResourceDetailsList(id);
      // Reset so that a level with no matching folder ends the loop with null; if several entries
      // match, the last one wins.
      id = null;
      for (int j = 0; items != null && j < items.size(); j++)
      {
        ODCSResponseBeanFactory.ResourceDetails item = items.get(j);
        if ("folder".equalsIgnoreCase(item.getType()) && names[i].equals(item.getName()))
        {
          id = item.getId();
        }
      }
    }
    return id;
  }

  public void updateRequestStatus(DeliveryRequest pRequest) throws DeliveryException
  {
  }
}
