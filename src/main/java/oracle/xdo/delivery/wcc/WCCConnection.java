/*
 * Wraps a content server client session and turns its services into plain Java values. The
 * constructor builds the client and the user context. Every method then builds a fresh binder
 * holding an IdcService name and its parameters, and sends it with that same context. It then
 * reads local values, a named result set, or the raw response stream. Result-set methods copy each
 * row into a TreeMap and collect one column into a Vector. The account-usage flag is fetched
 * lazily on the first getAccounts call and kept for the life of the connection.
 */
package oracle.xdo.delivery.wcc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.stellent.ridc.protocol.jaxws.JaxWSClient;
import oracle.stellent.ridc.protocol.jaxws.JaxWSClientConfig;
import oracle.xdo.common.io.IOUtil;
import oracle.xdo.delivery.DeliveryUtil;

public class WCCConnection
{
  private IdcClient mIdcClient = null;
  /**
   * Holds the credentials given to the constructor; it is passed with every request, so each call
   * runs as that user.
   */
  private IdcContext mUserContext = null;

  /**
   * Cached useAccounts value from GET_DOC_METADATA_INFO. It is null until getAccounts first runs,
   * and getAccounts compares it with "1" to decide whether #none and #all are dropped.
   */
  private String mUseAccounts = null;

  private static String IDC_SERVICES = "IdcService";
  private static String IDC_SERVICE_COLLECTION_BROWSE = "COLLECTION_BROWSE";

  /**
   * Privilege values as they appear in the privilege column of permission rows.
   */
  private static final String READ = "1";
  private static final String READWRITE = "3";
  private static final String READWRITEDELETE = "7";
  private static final String ADMIN = "15";

  /**
   * Special account names, matched ignoring case in getAccounts.
   */
  private static final String DEFAULT_ACCT_NONE = "#none";
  private static final String DEFAULT_ACCT_ALL = "#all";

  
  /**
   * Only builds the client and the context; no request is sent here, so wrong credentials surface
   * on the first service call.
   */
  public WCCConnection(String wccURL, String userid, String password)
    throws Exception
  {
    IdcClientManager manager = new IdcClientManager();

    mIdcClient = manager.createClient(wccURL);
    // A JAX-WS client also gets a username-token client security policy; any other client type
    // only gets the HTTP library setting.
    if (mIdcClient instanceof JaxWSClient)
    {
      JaxWSClient jaxwsClient = (JaxWSClient)mIdcClient;
      JaxWSClientConfig jaxwsConfig = (JaxWSClientConfig)jaxwsClient.getConfig();
      jaxwsConfig.setProperty("http.library", "oracle");
      jaxwsConfig.setClientSecurityPolicy("oracle/wss_username_token_client_policy");
    }
    else
    {
      mIdcClient.getConfig().setProperty("http.library", "oracle");
    }
    mUserContext = new IdcContext(userid, password);
  }
  
  /**
   * Stores the server's useAccounts local in mUseAccounts. If the response has no such value, the
   * field stays null and the next getAccounts call asks again.
   */
  private void initUseAccounts() throws IdcClientException
  {
    DataBinder binder = mIdcClient.createBinder();

    binder.putLocal("IdcService", "GET_DOC_METADATA_INFO");
    ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);
    DataBinder responseData = response.getResponseAsBinder();
    mUseAccounts = responseData.getLocal("useAccounts");
  }

  /**
   * Returns group names from GET_USER_PERMISSIONS in result-set order; any privilege value other
   * than READ, including a missing one, keeps the row.
   */
  public Vector<String> getSecurityGroups() throws IdcClientException
  {
    Vector<String> serviceGroups = new Vector<String>();
        
    DataBinder binder = mIdcClient.createBinder();
    binder.putLocal("IdcService", "GET_USER_PERMISSIONS");

    ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);

    DataBinder responseData = response.getResponseAsBinder();
    DataResultSet resultSet = responseData.getResultSet("SecurityGroups");
        
    for (DataObject obj: resultSet.getRows())
    {         
      // Each row is copied into a TreeMap and read by column name; the same pattern recurs in
      // every result-set method below.
      Map<String, String> sortedMap = new TreeMap<String, String>(obj);
      if(READ.equals(sortedMap.get("privilege")))  //If the group only have Read permission, just ignore
      {
        continue;
      }
      serviceGroups.add(sortedMap.get("dGroupName"));
    }
    return serviceGroups;
  }


  /**
   * Collects one dpName per DocumentProfiles row, in server order.
   */
  public Vector<String> getDocumentProfiles() throws IdcClientException
  {
    Vector<String> documentProfiles = new Vector<String>();
    DataBinder binder = mIdcClient.createBinder();
    binder.putLocal("IdcService", "GET_DOCPROFILES");

    ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);

    DataBinder responseData = response.getResponseAsBinder();
    DataResultSet resultSet = responseData.getResultSet("DocumentProfiles");
    
    for (DataObject obj: resultSet.getRows())
    {
      Map<String, String> sortedMap = new TreeMap<String, String>(obj);
      documentProfiles.add(sortedMap.get("dpName"));
    }
    return documentProfiles;        
  }



  /**
   * Lists accounts from the same permission service as getSecurityGroups. Example with useAccounts
   * "1": the rows #none/3, #all/7, FIN/1 and HR/3 give ["", "HR"], because #all is dropped and FIN
   * is read-only. With any other flag value, #all/7 is kept as "#all" and #none/3 as "#none"; only
   * a read-only #none becomes "".
   */
  public Vector<String> getAccounts() throws IdcClientException
  {
    Vector<String> accounts = new Vector<String>();
    DataBinder binder = mIdcClient.createBinder();
    binder.putLocal("IdcService", "GET_USER_PERMISSIONS");

    ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);

    DataBinder responseData = response.getResponseAsBinder();
    DataResultSet resultSet = responseData.getResultSet("DocumentAccounts");
    
    // Fetched before the null check, so the flag is cached even when the user has no account rows;
    // the extra request happens only on the first call.
    if(mUseAccounts == null)
    {
        initUseAccounts();
    }
    
    // Returns an empty Vector, not null, when the response carries no DocumentAccounts set.
    if(resultSet == null) return new Vector<String>();  //No account result set, so no accounts
    
    for (DataObject obj: resultSet.getRows())
    {         
    
      Map<String, String> sortedMap = new TreeMap<String, String>(obj);
      String accountStr = sortedMap.get("dDocAccount");
      
      if(READ.equals(sortedMap.get("privilege")) || ("1".equals(mUseAccounts) &&
      ((DEFAULT_ACCT_NONE).equalsIgnoreCase(accountStr) || 
          (DEFAULT_ACCT_ALL).equalsIgnoreCase(accountStr))))  //Skip read-only accounts; when accounts are in use, #none and #all are skipped too
      {
        // Also reached for read-only rows, so a read-only #none still yields the empty entry.
        if((DEFAULT_ACCT_NONE).equalsIgnoreCase(accountStr))
        {
            accounts.add("");  //#none is listed as an empty string
        }
        continue;
      }
      accounts.add(sortedMap.get("dDocAccount"));
    }
    return accounts;
  }
  
  /**
   * Collects one dDocType per DocTypes row, in server order.
   */
  public Vector<String> getDocumentTypes() throws IdcClientException
  {
    Vector<String> docTypes = new Vector<String>();
     
    DataBinder binder = mIdcClient.createBinder();
    binder.putLocal("IdcService", "GET_DOCTYPES");
    ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);
    DataBinder responseData = response.getResponseAsBinder();
    DataResultSet resultSet = responseData.getResultSet("DocTypes");
    for (DataObject obj: resultSet.getRows())
    {
      Map<String, String> sortedMap = new TreeMap<String, String>(obj);
      docTypes.add(sortedMap.get("dDocType"));  
    }    
    return docTypes;        
  }
   
  public String[] getMetadataFields(String docType)
  {
    return null;
    
  }
  /**
   * Collects one dName per Users row, in server order.
   */
  public Vector<String> getUsers() throws IdcClientException
  {
    Vector<String> docTypes = new Vector<String>();
    DataBinder binder = mIdcClient.createBinder();
    binder.putLocal("IdcService", "GET_USERS");
    ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);
    DataBinder responseData = response.getResponseAsBinder();
    DataResultSet resultSet = responseData.getResultSet("Users");
    for (DataObject obj: resultSet.getRows())
    {
      Map<String, String> sortedMap = new TreeMap<String, String>(obj);
      docTypes.add(sortedMap.get("dName"));
    }
    return docTypes;    
  }
  
  /**
   * Returns the dpRuleName of each ProfileRules row for the named profile; getCustomProfileFields
   * feeds each of these names to getCustomRuleFields.
   */
  public Vector<String> getProfileRules(String docProfile) throws IdcClientException
  {
    Vector<String> rules = new Vector<String>();
        DataBinder binder = mIdcClient.createBinder();
        binder.putLocal("IdcService", "GET_DOCPROFILE");
        binder.putLocal("dpName", docProfile);
        ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);
        DataBinder responseData = response.getResponseAsBinder();
        DataResultSet resultSet = responseData.getResultSet("ProfileRules");
        for (DataObject obj: resultSet.getRows())
        {
          Map<String, String> sortedMap = new TreeMap<String, String>(obj);
          rules.add(sortedMap.get("dpRuleName"));
        }
        return rules;
  }
  
    /**
     * Browses one folder level under parentPath and collects each COLLECTIONS row's
     * dCollectionName. It passes the path and the names to DeliveryUtil.generateFolderTree and
     * returns that string unchanged.
     */
    public String getChildFolders(String parentPath) throws Exception
    {
        DataBinder binder = mIdcClient.createBinder();
        binder.putLocal(IDC_SERVICES, IDC_SERVICE_COLLECTION_BROWSE);
        binder.putLocal("hasCollectionPath", "true");
        binder.putLocal("dCollectionPath", parentPath);
        List<String> childFolders = new ArrayList<String>();
        String folderTree = "";

        ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);

        DataBinder responseData = response.getResponseAsBinder();
        DataResultSet resultSet = responseData.getResultSet("COLLECTIONS");
        for(DataObject obj: resultSet.getRows())
        {
            Map<String, String> sortedMap = new TreeMap<String, String> (obj);
            childFolders.add(sortedMap.get("dCollectionName"));
        }

        folderTree = DeliveryUtil.generateFolderTree(parentPath, childFolders);

        return folderTree;
    }
  
    /**
     * Keeps only rule fields whose name starts with x or X, because the name is lower-cased before
     * the test; for example xDept and XRegion pass, while dDocTitle does not.
     */
    public Vector<String> getCustomRuleFields(String profileRule) throws IdcClientException
    {
      Vector<String> fields = new Vector<String>();
      DataBinder binder = mIdcClient.createBinder();
      binder.putLocal("IdcService", "GET_DOCRULE");
      binder.putLocal("dpRuleName", profileRule);
      ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);
      DataBinder responseData = response.getResponseAsBinder();
      DataResultSet resultSet = responseData.getResultSet("RuleFields");
      for (DataObject obj: resultSet.getRows())
      {
        Map<String, String> sortedMap = new TreeMap<String, String>(obj);
        if(sortedMap.get("dpRuleFieldName").toLowerCase().startsWith("x"))
          fields.add(sortedMap.get("dpRuleFieldName"));
      }
      return fields;
    }
    
    /**
     * Uses the same filter as getCustomRuleFields, but maps each kept field name to the
     * dIsRequired value from iSRequiredField. A rule with n matching fields therefore costs n + 1
     * requests, and a field listed twice keeps a single key.
     */
    public Hashtable getCustomRuleFieldList(String profileRule) throws IdcClientException
    {      
      Hashtable fields = new Hashtable();
      DataBinder binder = mIdcClient.createBinder();
      binder.putLocal("IdcService", "GET_DOCRULE");
      binder.putLocal("dpRuleName", profileRule);
      ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);
      DataBinder responseData = response.getResponseAsBinder();
      DataResultSet resultSet = responseData.getResultSet("RuleFields");
      String isReq = "0";
      String field = null;
      for (DataObject obj: resultSet.getRows())
      {
        Map<String, String> sortedMap = new TreeMap<String, String>(obj);
        if(sortedMap.get("dpRuleFieldName").toLowerCase().startsWith("x"))
        {
            field = sortedMap.get("dpRuleFieldName");
            isReq = iSRequiredField(field);
            fields.put(field, isReq);
        }
      }
      return fields;
    }

    /**
     * Concatenates the custom fields of every rule in the profile, in rule order; a field shared
     * by two rules appears twice, because Vector.addAll does not remove duplicates.
     */
    public Vector<String> getCustomProfileFields(String docProfile) throws IdcClientException
    {
        Vector<String> allfileds = new Vector<String>();
        Vector<String> allRules = getProfileRules(docProfile);
        Iterator i =  allRules.iterator();
        while(i.hasNext())
        {
            allfileds.addAll(getCustomRuleFields((String)i.next()));
        }
        
        return allfileds;
        
    }

    /**
     * Returns the dIsRequired local of GET_SCHEMA_FIELD_INFO as the server sends it, without
     * parsing it.
     */
    public String iSRequiredField(String filedName) throws IdcClientException
    {
        DataBinder binder = mIdcClient.createBinder();
        binder.putLocal("IdcService", "GET_SCHEMA_FIELD_INFO");
        binder.putLocal("schFieldName", filedName);
        
        ServiceResponse response = mIdcClient.sendRequest(mUserContext,
                                                          binder);
        DataBinder responseData = response.getResponseAsBinder();
        return responseData.getLocal("dIsRequired");
    }
    
  /**
   * Returns the open response stream; the caller must read and close it, since this method keeps
   * no reference to the response.
   */
  public InputStream getDocument(String documentId) throws IdcClientException, IOException
  {
    ServiceResponse serviceResponse = null;
    DataBinder binder = mIdcClient.createBinder();
    binder.putLocal("IdcService", "GET_FILE");
    binder.putLocal("dID", documentId);
    serviceResponse = mIdcClient.sendRequest(mUserContext, binder);
    return serviceResponse.getResponseStream();
  }

  /**
   * Returns a two-element list: index 0 is the open InputStream, which the caller must close, and
   * index 1 is the content-type header string.
   */
  public List<Object> getDocumentWithContentType(String documentId) throws IdcClientException,
                                                                           IOException
  {
      List<Object> docList =  new ArrayList<Object>();
      ServiceResponse serviceResponse = null;
      DataBinder binder = mIdcClient.createBinder();
      binder.putLocal("IdcService", "GET_FILE");
      binder.putLocal("dID", documentId);
      serviceResponse = mIdcClient.sendRequest(mUserContext, binder);
      InputStream is = serviceResponse.getResponseStream();
      docList.add(is);
      String contentType = serviceResponse.getHeader("content-type");
      docList.add(contentType);
      return docList;
      
  }

  /**
   * Copies the whole file into os, which is left open, and returns the content-type header.
   */
  public String getDocStreamWithContentType(String documentId,
                                                   OutputStream os) throws IdcClientException,
                                                                           IOException
  {
      ServiceResponse serviceResponse = null;
      DataBinder binder = mIdcClient.createBinder();
      binder.putLocal("IdcService", "GET_FILE");
      binder.putLocal("dID", documentId);
      serviceResponse = mIdcClient.sendRequest(mUserContext, binder);
      InputStream is = null;
      try
      {
        is = serviceResponse.getResponseStream();
        IOUtil.readWrite(is, os);
        // The return value is computed before the finally blocks run, so the header is read while
        // the response is still open.
        return serviceResponse.getHeader("content-type");
      }
      finally
      {
        // The nested finally closes the response even when closing the stream throws.
        try
        {
          if (is != null)
            is.close();
        }
        finally
        {
          serviceResponse.close();
        }
      }
      
  }

    /**
     * Returns dFormat from the first DOC_INFO row that has one; if no row does, it falls back to
     * the dDocFormats local value.
     */
    public String getDocFormat(String documentId) throws IdcClientException
    {
        DataBinder binder = mIdcClient.createBinder();
        binder.putLocal("IdcService", "DOC_INFO");
        binder.putLocal("dID", documentId); 
        ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);
        DataBinder responseData = response.getResponseAsBinder();
        DataResultSet resultSet = responseData.getResultSet("DOC_INFO");
        for (DataObject obj: resultSet.getRows())
        {
          Map<String, String> sortedMap = new TreeMap<String, String>(obj);
          if (sortedMap.get("dFormat") != null)
          {
              return sortedMap.get("dFormat");
          }
        }
        
        return responseData.getLocal("dDocFormats");

        
    }
  
  /**
   * Resolves a content ID to the dID local of DOC_INFO_BY_NAME.
   */
  public String getDocumentId(String contentId) throws IdcClientException
  {
    DataBinder binder = mIdcClient.createBinder();
    binder.putLocal("IdcService", "DOC_INFO_BY_NAME");
    binder.putLocal("dDocName", contentId);
     
    ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);
    DataBinder responseData = response.getResponseAsBinder();
    return responseData.getLocal("dID");
  }

  /**
   * Searches REVISION_HISTORY for a dRevisionID equal to revisionID, ignoring case, and returns
   * that row's dID. It returns null when no row matches, and revisionID must be non-null.
   */
  public String getDocumentIDByRevision(String contentId, String revisionID) throws IdcClientException
  {
    DataBinder binder = mIdcClient.createBinder();
    binder.putLocal("IdcService", "DOC_INFO_BY_NAME");
    binder.putLocal("dDocName", contentId);
    ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);
    DataBinder responseData = response.getResponseAsBinder();
    DataResultSet resultSet = responseData.getResultSet("REVISION_HISTORY");
    for (DataObject obj : resultSet.getRows())
    {
        Map<String, String> sortedMap = new TreeMap<String, String>(obj);
        if(revisionID.equalsIgnoreCase(sortedMap.get("dRevisionID")))
        {
            return sortedMap.get("dID");
        }
    }
    return null;
  }
    
  /**
   * A null or empty revisionID fetches by content name with GET_FILE directly. Otherwise the
   * revision is first mapped to a dID, costing two requests, and null is returned when that
   * revision is absent.
   */
  public InputStream getDocumentByContentId(String contentId, String revisionID) throws IdcClientException,
                                                                                       IOException
  {
      InputStream is = null;
      
      if( revisionID == null || revisionID.isEmpty())
      {
          ServiceResponse serviceResponse = null;
          DataBinder binder = mIdcClient.createBinder();
          binder.putLocal("IdcService", "GET_FILE");
          binder.putLocal("dDocName", contentId);
          serviceResponse = mIdcClient.sendRequest(mUserContext, binder);
          is = serviceResponse.getResponseStream();
      }
      else
      {
          String documentId = getDocumentIDByRevision(contentId, revisionID);
          if(documentId != null)
          {
                is = getDocument(documentId);
          }
      }
 
      return is;
  }
  
  /**
   * Reads the DocUrl local from DOC_INFO_BY_NAME, keyed by content name; getDocumentURL below
   * reads the same local from DOC_INFO, keyed by dID.
   */
  public String getDocumentURLByContentID(String contentID) throws IdcClientException
  {
    DataBinder binder = mIdcClient.createBinder();
    binder.putLocal("IdcService", "DOC_INFO_BY_NAME");
    binder.putLocal("dDocName", contentID);  
     
    ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);
    DataBinder responseData = response.getResponseAsBinder();
    return responseData.getLocal("DocUrl");
  }
  
  public String getDocumentURL(String documentId) throws IdcClientException
  {
    DataBinder binder = mIdcClient.createBinder();
    binder.putLocal("IdcService", "DOC_INFO");
    binder.putLocal("dID", documentId);

    ServiceResponse response = mIdcClient.sendRequest(mUserContext, binder);
    DataBinder responseData = response.getResponseAsBinder();
    return responseData.getLocal("DocUrl"); 
    
  }

}
