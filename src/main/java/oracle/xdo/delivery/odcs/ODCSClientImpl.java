/*
 * Talks to a content server's REST documents API through Apache Commons HttpClient, using the base
 * URL and the _GET/_POST helpers inherited from AbstractRestClient. Listing sends a GET for either
 * the root folder listing or one folder's items, requires status 200, and turns the JSON body into
 * ResourceDetails through a shared ODCSJsonConverter. getItemDetailsByUser reduces that root
 * listing to a map from folder name to id. Both uploads send a two-part multipart POST, with a
 * JSON part naming the parent folder and a part holding the file bytes. They accept 200 or 201 and
 * convert the body into a StatusResponse holding the file details and the HTTP status. Failures
 * are logged and rethrown as DeliveryException.
 */
package oracle.xdo.delivery.odcs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.xdo.common.log.Logger;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.odcs.ODCSResponseBeanFactory.FileDetails;
import oracle.xdo.delivery.odcs.ODCSResponseBeanFactory.ItemList;
import oracle.xdo.delivery.odcs.ODCSResponseBeanFactory.ResourceDetails;
import oracle.xdo.delivery.odcs.ODCSResponseBeanFactory.StatusResponse;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class ODCSClientImpl extends AbstractRestClient implements ODCSClient{

  private static final String UPLOAD_FILE_API = "/documents/api/1.1/files/data";
  
  /**
   * Fixed query asking for items sorted by name ascending, at most 50 from offset 0; it is used
   * for the root listing.
   */
  private static final String GET_FOLDERS_API = "/documents/api/1.1/folders/items?orderby=name:asc&limit=50&offset=0";
  
  /**
   * The #folderId# placeholder is replaced with the folder id by getResourceDetailsList.
   */
  private static final String GET_FOLDER_ITEMS_API = "/documents/api/1.1/folders/#folderId#/items";
  
  private ODCSJsonConverter responseConverter = new ODCSJsonConverter(false);

  public ODCSClientImpl(ODCSConnParams params) {
    super(params);
  }
  
  @Override
  public Map<String,String> getItemDetailsByUser() throws DeliveryException{
    // An empty id selects the root listing query rather than one folder's items.
    List<ResourceDetails> resDetList = getResourceDetailsList("");
    if (resDetList != null) {
        Map<String, String> foldermap = new HashMap<String, String>();
        for (ResourceDetails details : resDetList) {
          if ("folder".equalsIgnoreCase(details.getType())) {
            // The type matches "folder" in any letter case and other entries are skipped; when two
            // folders share a name, the one listed later overwrites the earlier id.
            foldermap.put(details.getName(), details.getId());
          }
        }
        return foldermap;
    }
    // null is returned whenever the listing itself returned null.
    return null;
  }
  
  @Override
  public List<ResourceDetails> getResourceDetailsList(String folderId) throws DeliveryException {
    String apiStr = GET_FOLDERS_API;
    // A null or empty id lists the root; otherwise an id of "F1" yields
    // /documents/api/1.1/folders/F1/items.
    if(folderId!=null && !folderId.isEmpty()){
      apiStr = GET_FOLDER_ITEMS_API.replace("#folderId#", folderId);
    }
    apiStr = getAPIBaseFqdn() + apiStr;
    Logger.log("ODCSClientImpl.getResourceDetailsList():::apiStr="+apiStr, Logger.STATEMENT);
    GetMethod getRequest = new GetMethod(apiStr);
    int status = -32;
    String response = null;
    try {
      status = _GET(getRequest);
      // Only 200 counts as success; the Exception thrown here is caught just below and rewrapped
      // as a DeliveryException whose message carries the status.
      if ((status != 200)) {
        Logger.log("error message from ODCS server: status=" + status+", error message=" +getRequest.getResponseBodyAsString(), Logger.EXCEPTION);
        throw new Exception(
          "Failed to get ODCS/CEC resource details list, status=" + status);
      }
      response = getRequest.getResponseBodyAsString();
    } catch (Exception e) {
      Logger.log("Exception while fetching folders information from Content and Experience server", e, Logger.EXCEPTION);
      throw new DeliveryException("Exception while fetching folders information from Content and Experience server. "
                                    +e.getMessage());
    }  

    if(response!=null){
      // The JSON body is mapped onto ItemList, and only its item list is returned.
      ItemList resDetails =  responseConverter.converttoObject(response, ItemList.class);
      return resDetails.getItems();
    }
    return null;
  }
  
  @Override
  public StatusResponse uploadFile(InputStream dataStream, String fileType,
                                   String fileName, String parentId) throws DeliveryException{
    byte[] data = null;
    PostMethod postMethod = new PostMethod(getAPIBaseFqdn() + UPLOAD_FILE_API);
    StringPart stringPart = createStringPartToUpload(parentId);

    try {
        // The whole stream is buffered in memory before sending, so the upload needs heap at least
        // the size of the content.
        data  = convertTobyteArray(dataStream);
    } catch (IOException IoX) {
      Logger.log("Failed to convert byte to array. ", IoX, Logger.EXCEPTION);
      throw new DeliveryException(IoX);
    }
    Logger.log("ODCSClientImpl.uploadFile():::data size="+(data==null?0:data.length), Logger.STATEMENT);
    ByteArrayPartSource byteSource = new ByteArrayPartSource(fileName, data);

    // The file part is named primaryFile and sent as application/octet-stream with UTF-8, while
    // the File overload uses ISO-8859-1.
    FilePartODCS filePart = new FilePartODCS("primaryFile", byteSource, "application/octet-stream", "UTF-8");

    Part[] parts = { stringPart, filePart };

    postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));

    int status = -32;

    String response = null;
    try {
      status = _POST(postMethod);
      // Both 200 and 201 count as success here, unlike the listing, which requires 200.
      if ((status != 200) && (status != 201)) {
        Logger.log("failed to upload file to Content and Experience Server, status=" + status+", error message=" +postMethod.getResponseBodyAsString(), Logger.EXCEPTION);
        throw new Exception("failed to upload file to Content and Experience Server, status=" + status);
      }
      response = postMethod.getResponseBodyAsString();
    } catch (Exception e) {
      Logger.log("Exception in Document Cloud Services during upload file", e, Logger.EXCEPTION);
      throw new DeliveryException("Exception in Document Cloud Services during upload file. " + e.getMessage());
    } finally{
      // The connection is released on success and failure alike, after the body has already been
      // read into response.
      postMethod.releaseConnection();
    } 
    if (response != null) {
      StatusResponse statusResponse = new StatusResponse();
      FileDetails resDetails = responseConverter.converttoObject(response, FileDetails.class);
      statusResponse.setDetails(resDetails);
      // The HTTP status, 200 or 201 at this point, is stored as the client error code.
      statusResponse.setClientErrorCode(status);
      return statusResponse;
    }
    
    return null;
  }

  private StringPart createStringPartToUpload(String parentId) {
    // Puts the parent id into a small JSON object: "F1" gives {"parentID": "F1" }.
    return new StringPart("jsonInputParameters", "{\"parentID\": \"#folderid#\" }".replaceAll("#folderid#", parentId));
  }

  /**
   * Reads in 65535-byte chunks until read returns -1 and leaves the stream open, so closing it
   * stays with the caller.
   */
  private byte[] convertTobyteArray(InputStream dataStream) throws IOException {
    ByteArrayOutputStream bis = new ByteArrayOutputStream();
    byte[] buffer = new byte[65535];
    int len;
    while ((len = dataStream.read(buffer)) != -1) {
      bis.write(buffer, 0, len);
    }
    bis.flush();
    return bis.toByteArray();
  }

  @Override
  public StatusResponse uploadFile(File data, String fileType, String fileName, String parentId)
    throws DeliveryException {
    PostMethod postMethod = new PostMethod(getAPIBaseFqdn() + UPLOAD_FILE_API);
    StringPart stringPart = createStringPartToUpload(parentId);
    
    FilePart filePart = null;
    try {
      // The File is handed to FilePart as it is, rather than read into a byte array here as the
      // stream overload does.
      filePart = new FilePart("primaryFile", data,"application/octet-stream","ISO-8859-1");
    } catch (FileNotFoundException e1) {
      e1.printStackTrace();
    }
    Part[] parts = { stringPart, filePart };
    postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));

    int status = -32;
    String response = null;
    try {
      status = _POST(postMethod);
      if ((status != 200) && (status != 201)) {
        Logger.log("failed to upload file to Content and Experience Server, status=" + status+", error message=" +postMethod.getResponseBodyAsString() , Logger.EXCEPTION);
        throw new Exception("failed to upload file to Content and Experience Server, status=" + status);
      }
      response = postMethod.getResponseBodyAsString();
    } catch (Exception e) {
      Logger.log("Exception in Document Cloud Services during upload file", e, Logger.EXCEPTION);
      // The message prefix differs from the stream overload's, though the status handling is the
      // same.
      throw new DeliveryException("Error occurred during ODCS Processing."+e.getMessage());
    } finally{
      postMethod.releaseConnection();
    }
    if (response != null) {
      StatusResponse statusResponse = new StatusResponse();
      FileDetails resDetails = responseConverter.converttoObject(response, FileDetails.class);
      statusResponse.setDetails(resDetails);
      statusResponse.setClientErrorCode(status);
      return statusResponse;
    }
    return null;
  }
}
