/*
 * Checks a document into a content server through RIDC with a single CHECKIN_UNIVERSAL service
 * call. submitRequest validates the URL and credentials, creates the client and user context, and
 * then asks getDataBinder to turn the request properties, any WCCMetadata and the
 * CONTENT:InputStream payload into binder fields plus a primary file. After the call it copies the
 * returned dDocName back onto the request and builds the status message from the response's
 * StatusCode and StatusMessage. The client, the context and any file stream opened for the upload
 * are kept in instance fields for the length of a submission.
 */
package oracle.xdo.delivery.wcc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.stellent.ridc.protocol.jaxws.JaxWSClient;
import oracle.stellent.ridc.protocol.jaxws.JaxWSClientConfig;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.MissingRequiredPropertyException;

public class WCCDeliveryRequestHandler 
implements DeliveryRequestHandler, WCCPropertyDefinitions
{
    private IdcClient mIdcClient = null;
    private IdcContext mUserContext = null;
    private WCCMetadata mMetadata = null;
    /**
     * Holds whatever CONTENT:InputStream carried, either a File or an InputStream; only a File
     * causes the handler to open a stream of its own.
     */
    private Object mPrimaryFile = null;
    /**
     * Set only when getDataBinder opened the stream from a File. The finally block in
     * submitRequest closes and clears it, so a caller-supplied InputStream is left open for the
     * caller.
     */
    private InputStream mPrimaryStream = null;
    private static String IDC_SERVICES = "IdcService";
    private static String IDC_SERVICES_CHECKIN_UNIVERSAL = "CHECKIN_UNIVERSAL";
    
    /**
     * Does nothing; status changes happen only inside submitRequest.
     */
    public void updateRequestStatus() throws DeliveryException {
      
    }    
    
    public void updateRequestStatus(DeliveryRequest pRequest) throws DeliveryException 
    {

    }
    
    public void submitRequest(DeliveryRequest pRequest) throws DeliveryException 
    {
        // Any request that is not a WCCDeliveryRequest fails this cast before any status is set.
        WCCDeliveryRequest request = (WCCDeliveryRequest) pRequest;
        DeliveryUtil.log(this, "submitRequest(): called", 1, request.getProperties());
        // Only the success path later replaces this status with 0, so it remains if an exception
        // escapes.
        request.setStatus(15);
        
        try 
        {
          String connetionURL = (String)request.getProperties().get(WCC_URL);
          String userid = (String)request.getProperties().get(WCC_USERNAME);
          String passwd = (String)request.getProperties().get(WCC_PASSWORD);
          
          if(connetionURL == null || connetionURL.equals(""))
          {
            throw new MissingRequiredPropertyException("Required property missing. Property name :[" + WCC_URL + "]");
          }
          
          // The lowercase "http" prefix also matches https. Other URL schemes may omit
          // credentials, and in that case the IdcContext below is built with null values.
          if(connetionURL.toLowerCase().startsWith("http") && (userid == null || passwd == null))
          {
            throw new MissingRequiredPropertyException("Required property missing. Property name :[" + WCC_USERNAME + "|" + WCC_PASSWORD + "]");
          }
          
          IdcClientManager manager = new IdcClientManager();
          mIdcClient =  manager.createClient(connetionURL);

          // JAX-WS clients get the username-token client security policy in addition to the
          // http.library setting; all other clients get only http.library.
          if(mIdcClient instanceof JaxWSClient)
          {
            JaxWSClient jaxwsClient = (JaxWSClient)mIdcClient;
            JaxWSClientConfig jaxwsConfig =(JaxWSClientConfig) jaxwsClient.getConfig();
            jaxwsConfig.setProperty("http.library", "oracle");
            jaxwsConfig.setClientSecurityPolicy("oracle/wss_username_token_client_policy");
          }
          else
          {
            mIdcClient.getConfig().setProperty("http.library", "oracle");
          }
       
          //Create new IDC User Context
          mUserContext = new IdcContext(
              userid,
              passwd
          );
          
          // mMetadata is assigned only here, for logging. getDataBinder reads the metadata from
          // the request again, so the check-in does not depend on logging being enabled.
          if(request.getProperties().get("LOG_INSTANCE:XDOLog") != null)
          {
              mMetadata = (WCCMetadata)request.getProperties().get(WCC_METADATA);
              if(mMetadata != null)
              {
                  DeliveryUtil.log(this, "WCC " + "submitRequest():" + printProperties(mMetadata), 1, request.getProperties());
              }
          }
          
          // Building the binder may open a file stream, so it sits inside the try and the finally
          // block can close that stream.
          DataBinder binder = getDataBinder(request);
          
          ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);

          DataBinder responseData = response.getResponseAsBinder();

          // Status 0 is set as soon as the response is parsed; the StatusCode in the response is
          // only copied into the message and is not tested here.
          request.setStatus(0);
          String contentId = responseData.getLocal("dDocName");
          DeliveryUtil.log(this, "submitRequest(): Content checked in with ID: "+ contentId, 1, request.getProperties());

          // The content ID is written back only when the caller gave none. After a first check-in,
          // resubmitting the same request sends this dDocName from getDataBinder and checks in a
          // new revision of the same content.
          if(contentId != null && !contentId.isEmpty() && (String)request.getProperties().get(WCC_CONTENT_ID) == null ){
            request.addProperty(WCC_CONTENT_ID, contentId);
          }
          
          String statusCode = (String)responseData.getLocalData().get("StatusCode");
          String statusMsg = (String)responseData.getLocalData().get("StatusMessage");
          // For example, StatusCode "0" and StatusMessage "OK" produce "Status Code:0 -
          // Status:OK"; a missing entry appears as null.
          request.setStatusMessage("Status Code:"+statusCode+ " - Status:" + statusMsg);


          if(request.getProperties().get("LOG_INSTANCE:XDOLog") != null)
          {
              DeliveryUtil.log(this, "WCC submitRequest():" + dataBinderToString(responseData), 1, request.getProperties());
          }          
        }

        catch(IOException e)
        {
          throw new DeliveryException(e);
        }
        catch (IdcClientException e) 
        {
          throw new DeliveryException(e);
        }
        finally
        {
          // A failure to close is ignored. Resetting the field to null keeps a later submission
          // from closing this stream a second time.
          if (mPrimaryStream != null)
          {
            try
            {
              mPrimaryStream.close();
            }
            catch (IOException e)
            {
            }
            mPrimaryStream = null;
          }
        }

    }
    
    /**
     * Builds the CHECKIN_UNIVERSAL binder. Fields are added in this order: fixed document fields,
     * author and account, comments, the optional content ID, custom metadata, file names, the
     * primary file and the folder path. Opening a File here can throw FileNotFoundException, which
     * submitRequest wraps in a DeliveryException.
     */
    private DataBinder getDataBinder(WCCDeliveryRequest request) throws IOException
    {
      DataBinder binder = mIdcClient.createBinder();
      binder.putLocal(IDC_SERVICES, IDC_SERVICES_CHECKIN_UNIVERSAL);
      binder.putLocal(WCC_DOC_TYPE, (String)request.getProperties().get(WCC_DOC_TYPE));
      binder.putLocal(WCC_DOC_TITLE, (String)request.getProperties().get(WCC_DOC_TITLE));
      binder.putLocal(WCC_SECURITY_GROUP, (String)request.getProperties().get(WCC_SECURITY_GROUP));
      // WCC_REV_LEVEL is the request key "dRevLabel:String", so it has to be mapped by hand to the
      // bare binder field name.
      binder.putLocal("dRevLabel", (String)request.getProperties().get(WCC_REV_LEVEL));

      
      //DocAuthor- Use the Account name provided for connection as doc author
      String wcc_author = (String)request.getProperties().get(WCC_USERNAME);
      binder.putLocal(WCC_DOC_AUTHOR, wcc_author);
      
      //Account defaults to empty when not provided
      String wcc_account = (String)request.getProperties().get(WCC_DOC_ACCOUNT);
      // A null or empty account becomes "", so the dDocAccount field is always sent.
      if(wcc_account == null || wcc_account.length() <= 0)
      {
        wcc_account = "";
      }
      binder.putLocal(WCC_DOC_ACCOUNT, wcc_account);
      
      //Comment
      binder.putLocal(WCC_COMMENTS, (String)request.getProperties().get(WCC_COMMENTS));
      
      //If a content ID exists, check in as a new revision of that content.
      String wcc_contentid = (String)request.getProperties().get(WCC_CONTENT_ID);
      if(wcc_contentid != null && !wcc_contentid.isEmpty()) {
        binder.putLocal(WCC_CONTENT_ID, wcc_contentid);
        binder.putLocal("isForceCheckout", "1");        
      }
      
      if(request.getProperties().get(WCC_METADATA) != null)
      {
        WCCMetadata wccMetadata = (WCCMetadata)request.getProperties().get(WCC_METADATA);
        
        String key = null;
        String val = null;

        // Metadata entries are put after the standard fields, in the Hashtable's unspecified
        // enumeration order. A metadata key equal to one set above, such as dDocTitle, is put
        // again with the metadata value.
        Enumeration e = wccMetadata.getDocuemntProperties().keys();
        while (e.hasMoreElements())
        {
            key = (String) e.nextElement();
            val = (String) wccMetadata.getDocuemntProperties().get(key);

            binder.putLocal(key, val);

        }
      }
      else
      {
        DeliveryUtil.log(this, "submitRequest(): No Custom Metadata Found!!", 1, request.getProperties());
      }
      
      //Set file (Primary attachment)
      String fileName = (String)request.getProperties().get(WCC_FILE_NAME);
      // The same file name goes into both original-name fields and also names the TransferFile
      // below.
      binder.putLocal("dOriginalName", fileName);
      binder.putLocal("dWebOriginalName", fileName);
      
               
      //Setting file.
      mPrimaryFile = request.getProperty("CONTENT:InputStream");
      if (mPrimaryFile != null) 
      {
          // A File's length is known, so the TransferFile gets an exact size. If the file does not
          // exist, the FileInputStream constructor throws before the file is attached.
          if (mPrimaryFile instanceof File) 
          {
              // Content: a java.io.File object
              long contentLenght = ((File) mPrimaryFile).length();
              // This stream is opened here and closed once the request has been sent.
              InputStream instream = new FileInputStream((File) mPrimaryFile);
              mPrimaryStream = instream;

              binder.addFile(WCC_PRIMARY_FILE, new TransferFile(instream, fileName, contentLenght));
          } 
          //Content: a java.io.InputStream object
          else if (mPrimaryFile instanceof InputStream) 
          {
              // A length of -1 is passed because a stream's size is unknown. Content of any type
              // other than File or InputStream is skipped, and no file is attached.
              binder.addFile(WCC_PRIMARY_FILE, new TransferFile((InputStream) mPrimaryFile, fileName, -1L));
          }

      }
      
      //Folder Path where to save content
      String wcc_folder_path = (String)request.getProperties().get(WCC_FOLDER_PATH);
      // The folder field is added only when it is non-empty, so an empty value sends no
      // dCollectionPath at all.
      if(wcc_folder_path != null && !wcc_folder_path.isEmpty()) {
        binder.putLocal(WCC_FOLDER_PATH, wcc_folder_path);
      }
      return binder;  
    }
    
   
    
    /**
     * Dump DataBinder
     */
    private String dataBinderToString (DataBinder binder)
    {
      StringBuilder sb = new StringBuilder();      
      sb.append("DataBinder.LocalData[After checked in] \n");

      if (!binder.getLocalData().isEmpty())
      {
          // The TreeMap sorts keys in natural String order, where uppercase letters come first, so
          // "StatusCode" is listed before "dDocName".
          Map<String, String> sortedMap = new TreeMap<String, String>(binder.getLocalData());
          for (Map.Entry<String, String> entry : sortedMap.entrySet())
          {
              sb.append("\t\t").append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
          }
      }
      else
      {
          sb.append("\t\tnone\n");
      }
      return sb.toString();
    }
    
    /**
     * Lists the metadata in Hashtable enumeration order, unsorted, one "key = value" line each.
     */
    private String printProperties(WCCMetadata wccDocuemnt) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        String key = null;
        String val = null;
        
        sb.append("WCC Metadata [Input]:\n");
        Enumeration e = wccDocuemnt.getDocuemntProperties().keys();
        while (e.hasMoreElements())
        {
            key = (String) e.nextElement();
            val = (String) wccDocuemnt.getDocuemntProperties().get(key);
            sb.append("\t\t" + key + " = " + val + "\n");
        }
        return sb.toString();
    }
    
    private String printRequestProperties(Hashtable prop)
    {
      StringBuilder sb = new StringBuilder();
      String key = null;
      String val = null;
      
      sb.append("Request Properties :\n");
      Enumeration e = prop.keys();
      
      while (e.hasMoreElements())
      {
          key = (String) e.nextElement();
          sb.append("\t\t" + key + " = " + val + "\n");
      }
      return sb.toString();
    }
    //Validate required properties.
    private void validateMandatoryProperties(String[] mandatoryProp, Hashtable prop) throws DeliveryException
    {
      int i=0;
      // Stops at the first absent property, so the exception names only that one even when several
      // are missing.
      for(i=0;i< mandatoryProp.length;i++)
      {
        if(prop.get(mandatoryProp[i]) == null)
        {
            throw new MissingRequiredPropertyException("Required property missing. Property name :[" + mandatoryProp[i] + "]");
        }        
      }
    }

}
