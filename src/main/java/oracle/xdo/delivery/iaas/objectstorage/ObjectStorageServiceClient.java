/*
 * Wraps the object storage REST API in blocking calls: reading the namespace; listing buckets,
 * objects, prefixes and multipart uploads; putting, getting, sizing and deleting objects; and
 * running a multipart upload from create through uploadPart to commit or abort. Each request
 * method checks the shared credentials with validateCommonParams, builds a URL from getURL and
 * urlEncode, creates the request in createHttpRequest, signs it in addAuthHeader, submits it on a
 * new HTTPClient and closes that client in a finally block. Unexpected statuses become
 * ObjectStorageServiceException, and JSON bodies are mapped with Gson onto the datatypes classes.
 * Listing methods page through results by following the opc-next-page header or the nextStartWith
 * field.
 */
package oracle.xdo.delivery.iaas.objectstorage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.io.BoundInputStream;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPClient;
import oracle.xdo.delivery.http.HTTPRequest;
import oracle.xdo.delivery.http.HTTPResponse;
import oracle.xdo.delivery.http.HTTPUtil;
import oracle.xdo.delivery.iaas.objectstorage.datatypes.BucketSummary;
import oracle.xdo.delivery.iaas.objectstorage.datatypes.CommitMultipartUploadDetails;
import oracle.xdo.delivery.iaas.objectstorage.datatypes.CommitMultipartUploadPartDetails;
import oracle.xdo.delivery.iaas.objectstorage.datatypes.ListObjects;
import oracle.xdo.delivery.iaas.objectstorage.datatypes.MultipartUpload;
import oracle.xdo.delivery.iaas.objectstorage.datatypes.MultipartUploadPartSummary;
import oracle.xdo.delivery.iaas.objectstorage.datatypes.ObjectSummary;
import oracle.xdo.delivery.ssh2.transport.publickey.SshPrivateKey;
import oracle.xdo.delivery.ssh2.transport.publickey.SshPrivateKeyFile;
import oracle.xdo.delivery.ssh2.transport.publickey.rsa.SshRsaPrivateKey;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;

/**
 * Holds one endpoint and one set of signing credentials, shared by every request method. Apart
 * from the setters, only addAuthHeader writes a field: it caches the key text read from the key
 * file. Each call opens and closes its own HTTPClient, so requests never share a connection
 * object.
 */
public class ObjectStorageServiceClient
{
  /**
   * Base endpoint. getURL adds a trailing slash when one is missing, so a value with or without a
   * final slash yields the same request URLs.
   */
  private String mURL;
  /**
   * Tenancy, user and fingerprint are joined with "/" into the keyId of the Authorization header.
   * validateCommonParams rejects every call while any of the three is null or empty.
   */
  private String mTenancyOCID;
  private String mUserOCID;
  private String mPublicKeyFingerprint;
  /**
   * Read only while mPrivateKeyStr is null. Either this path or the key text must be set.
   */
  private String mPrivateKeyFilePath;
  /**
   * Key text used for signing. Once set, whether by setProperties, setPrivateKey or the first
   * addAuthHeader that reads the file, it is used for every later signature and the file is not
   * read again.
   */
  private String mPrivateKeyStr;
  /**
   * Passed unchanged to toPrivateKey each time the key text is parsed for a signature.
   */
  private String mPrivateKeyPassphrase;
  /**
   * Request timeout, handed to HTTPRequest.setTimeout and also sent as the Keep-alive header; the
   * value -1 skips both. The default of 60000 applies unless setProperties or setTimeout replaces
   * it.
   */
  private int mTimeout = 60000;

  /**
   * Builds a client from explicit values. mPrivateKeyStr stays null, so the key is read from
   * privateKeyFilePath on the first signed request. Nothing is validated until the first call.
   */
  public ObjectStorageServiceClient(String url, String tenancyOCID, 
                                    String userOCID, String pubKeyFingerprint, String privateKeyFilePath,
                                    String privateKeyPassphrase)
  {
      this.mURL = url;
      this.mTenancyOCID = tenancyOCID;
      this.mUserOCID = userOCID;
      this.mPublicKeyFingerprint = pubKeyFingerprint;
      this.mPrivateKeyFilePath = privateKeyFilePath;
      this.mPrivateKeyPassphrase = privateKeyPassphrase;
  }

  /**
   * Takes its settings from the delivery request's properties through setProperties. Any property
   * that is absent leaves its field null, or leaves the timeout at 60000.
   */
  public ObjectStorageServiceClient(DeliveryRequest request)
  {
    this.setProperties(request);
  }

  /**
   * Copies only the properties that are present, so absent ones keep the field's current value;
   * calling it again on a configured client overrides only the keys supplied. OSS_PRIVATEKEY_DATA
   * fills the key text directly, which then takes precedence over OSS_PRIVATEKEY_FILE during
   * signing.
   */
  protected void setProperties(DeliveryRequest request)
  {
    if (request.getProperty("URI:String") !=null)
      this.mURL = request.getStringProperty("URI:String");
    if (request.getProperty("OSS_TENENCY_OCID:String") !=null)
      this.mTenancyOCID = request.getStringProperty("OSS_TENENCY_OCID:String");
    if (request.getProperty("OSS_USER_OCID:String") !=null)
      this.mUserOCID = request.getStringProperty("OSS_USER_OCID:String");
    if (request.getProperty("OSS_PUBLICKEY_FINGERPRINT:String") !=null)
      this.mPublicKeyFingerprint = request.getStringProperty("OSS_PUBLICKEY_FINGERPRINT:String");
    if (request.getProperty("OSS_PRIVATEKEY_FILE:String") !=null)
      this.mPrivateKeyFilePath = request.getStringProperty("OSS_PRIVATEKEY_FILE:String");
    if (request.getProperty("OSS_PRIVATEKEY_DATA:String") !=null)
      this.mPrivateKeyStr = request.getStringProperty("OSS_PRIVATEKEY_DATA:String");
    if (request.getProperty("OSS_PRIVATEKEY_PASSPHRASE:String") !=null)
      this.mPrivateKeyPassphrase = request.getStringProperty("OSS_PRIVATEKEY_PASSPHRASE:String");
    if (request.getProperty("TIMEOUT:Integer") !=null){
      this.mTimeout = request.getIntegerProperty("TIMEOUT:Integer");
    }
  }

  /**
   * Key text set here is used in preference to the file path, because addAuthHeader reads the file
   * only while this field is null.
   */
  protected void setPrivateKey(String privateKeyData){
    this.mPrivateKeyStr = privateKeyData;
  }

  /**
   * A value of -1 makes createHttpRequest set no timeout and add no Keep-alive header. The new
   * value applies only to requests created after this call.
   */
  public void setTimeout(int timeout){
    this.mTimeout = timeout;
  }

  //=====================================
  //
  // Namespace
  //
  //=====================================

  public String getNamespace(String compartmentId) throws DeliveryException
  {
  	// Sends a signed GET to <base>n/, adding a compartmentId query when one is given. The 200 body
  	// is a JSON string literal that Gson unwraps, so a body of "\"ns\"" returns ns. A 200 without
  	// a body returns null, as does a decoding failure. Any other status throws
  	// ObjectStorageServiceException.
  	validateCommonParams();

  	StringBuffer urlbuf = new StringBuffer();
    urlbuf.append(this.getURL());
    urlbuf.append("n/");

    if (compartmentId!=null && !compartmentId.isEmpty())
        urlbuf.append("?compartmentId=").append(compartmentId);

  	String url = urlbuf.toString();
	String method = "GET"; //NOI18N
	DeliveryUtil.log(this, "Request URL: "+method+" "+url, 1, null); //NOI18N

	HTTPRequest req = createHttpRequest(url, method);
	addAuthHeader(req);

  	// A new client is created for each call. The finally block closes it whether the status branch
  	// returns, breaks or throws.
  	HTTPClient httpClient = new HTTPClient();
  	try
  	{
	  	HTTPResponse res = httpClient.submitRequest(req);
	  	if (res==null)
	  		throw new DeliveryException("Response is null");

    	switch (res.getStatusCode()) 
        {
	   	case HttpURLConnection.HTTP_OK:
	   		try
	   		{
	    		if (res.getBody()!=null)
	    		{
					String bodyStr = new String(res.getBody(), "utf-8");
					DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body="+bodyStr, 1, null);
	    			return (new Gson()).fromJson(bodyStr, String.class);
	    		}
	    		else
	    		{
	    			DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body=null", 1, null);
	    		}
	    	}
	    	catch (UnsupportedEncodingException e)
	    	{
   				DeliveryUtil.log(this, e, 4, null);
	    		return null;
	   		}
	   	  	break;
    	default:
            DeliveryUtil.log(this, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
	   	 	throw new ObjectStorageServiceException(res);
    	}
  	}
  	finally
  	{
  		httpClient.closeRequest();
  	}
  	// Reached only through the break that follows a 200 response without a body.
  	return null;
  }


  //=====================================
  //
  // Bucket
  //
  //=====================================

  public String[] listBuckets(String namespace, String compartmentId) throws DeliveryException
  {
    // Passes a null limit, so the URL carries no limit parameter.
    return listBuckets(namespace, compartmentId, null);
  }

  protected String[] listBuckets(String namespace, String compartmentId, Integer limit) throws DeliveryException
  {
  	// Collects bucket names across pages. Each iteration asks doListBuckets for one page, adds the
  	// name of every BucketSummary in the JSON array, and repeats while the response carries an
  	// opc-next-page header. For example, pages of three buckets and then two buckets yield five
  	// names in page order. A non-200 page throws, and the names gathered so far are discarded.
  	ArrayList<String> list = new ArrayList<String>();

    String page = null;
    while (true)
    {
      // Each iteration is a separate signed request with its own Date header.
      HTTPResponse res = doListBuckets(namespace, compartmentId, limit, page);
      switch (res.getStatusCode())
      {
      case HttpURLConnection.HTTP_OK:
        try
        {
          if (res.getBody()!=null)
          {
            String bodyStr = new String(res.getBody(), "utf-8");
            DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body="+bodyStr, 1, null);
            BucketSummary[] summary = (new Gson()).fromJson(bodyStr, BucketSummary[].class);
            if (summary!=null)
            {
              for (BucketSummary elem : summary)
              {
                list.add(elem.name);
              }
            }
          }
          else
          {
            DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body=null", 1, null);
          }

          // The header value becomes the page parameter of the next request. doListBuckets
          // URL-encodes it and checks that its length is between 1 and 1024.
          page = res.getHeaderProperty("opc-next-page");
        }
        catch (UnsupportedEncodingException e)
        {
          DeliveryUtil.log(this, e, 4, null);
        }
        if (page==null)
          return list.toArray(new String[] {});
        break;
      default:
        DeliveryUtil.log(this, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
        throw new ObjectStorageServiceException(res);
      }
    }
  }

  private HTTPResponse doListBuckets(String namespace, String compartmentId, Integer limit, String page) throws DeliveryException
  {
    // Builds and sends one page request and returns the raw response without looking at its
    // status; listBuckets does that. The caller reads the body after this method has closed the
    // client in finally. The limit and page checks fail before any network traffic.
    validateCommonParams();
    if (compartmentId==null || compartmentId.isEmpty())
        throw new DeliveryException("Compartment ID is null or empty");
    if (limit!=null && (limit.intValue() < 1 || limit.intValue() > 1000))
      throw new DeliveryException("Limit must be in the range from 1 to 1000");
    if (page!=null && (page.length() < 1 || page.length() > 1024))
      throw new DeliveryException("Page value length must be in the range from 1 to 1024");

    StringBuffer urlbuf = new StringBuffer();
    urlbuf.append(this.getURL());
    urlbuf.append("n/");
    urlbuf.append(urlEncode(namespace, "UTF-8"));
    urlbuf.append("/b/");

    // The query follows the "/b/" path directly, for example
    // <base>n/ns/b/?compartmentId=c&limit=50&page=p. Because compartmentId is always first, limit
    // and page can always be joined with "&".
    urlbuf.append("?compartmentId=").append(compartmentId);
    if (limit != null)
    {
      urlbuf.append("&limit=");
      urlbuf.append(limit.toString());
    }
    if (page != null)
    {
      urlbuf.append("&page=");
      urlbuf.append(urlEncode(page.toString(), "UTF-8"));
    }

    String url = urlbuf.toString();
    String method = "GET"; //NOI18N
    DeliveryUtil.log(this, "Request URL: "+method+" "+url, 1, null); //NOI18N

    HTTPRequest req = createHttpRequest(url, method);
    addAuthHeader(req);

    HTTPClient httpClient = new HTTPClient();

    try
    {
      HTTPResponse res = httpClient.submitRequest(req);
      if (res==null)
        throw new DeliveryException("Response is null");

      return res;
    }
    finally
    {
      httpClient.closeRequest();
    }
  }

  public String[] listObjects(String namespace, String bucketName, String prefix) throws DeliveryException
  {
    return listObjects(namespace, bucketName, prefix, null);
  }

  protected String[] listObjects(String namespace,
                                String bucketName,
                                String prefix,
                                Integer limit) throws DeliveryException
  {
    // Both listing methods pass "/" as the delimiter. This one keeps each page's objects field,
    // and listPrefixes keeps its prefixes field. Paging feeds nextStartWith back as the start
    // parameter until a page has none.
    ArrayList<String> list = new ArrayList<String>();

    String start = null;
    do
    {
        ListObjects objList = doListObjects(namespace, bucketName, prefix, start, null, limit, "/");
        // Cleared before the check, so a null page or one without an objects array ends the loop
        // instead of repeating the previous request with the old start value.
        start = null;

        if (objList != null && objList.objects != null)
        {
          for (ObjectSummary elem : objList.objects)
          {
            list.add(elem.name);
          }
          start = objList.nextStartWith;
        }
    }
    while (start != null);

    return list.toArray(new String[] {});
  }

  public String[] listPrefixes(String namespace, String bucketName, String prefix) throws DeliveryException
  {
    return listPrefixes(namespace, bucketName, prefix, null);
  }

  protected String[] listPrefixes(String namespace, String bucketName, String prefix, Integer limit) throws DeliveryException
  {
    // Uses the same paging as listObjects but collects the prefixes array. Unlike listObjects, it
    // follows nextStartWith even when a page has no prefixes. A null page ends the loop.
    ArrayList<String> list = new ArrayList<String>();

    String start = null;
    while (true)
    {
        ListObjects objList = doListObjects(namespace, bucketName, prefix, start, null, limit, "/");
        start = null;

        if (objList == null)
            break;

        if (objList.prefixes != null)
        {
            for (String elem : objList.prefixes)
            {
                list.add(elem);
            }
        }

        start = objList.nextStartWith;
        if (start == null)
            break;
    }

    return list.toArray(new String[] {});
  }

  private ListObjects doListObjects(String namespace,
                                      String bucketName,
                                      String prefix,
                                      String start,
                                      String end,
                                      Integer limit,
                                      String delimiter) throws DeliveryException
  {
    // Builds <base>n/ns/b/bucket/o with an optional query made of prefix, start, end, limit and
    // delimiter. Every parameter except limit is URL-encoded. For example, prefix "a/" with
    // delimiter "/" gives ?prefix=a%2F&delimiter=%2F. Returns the parsed ListObjects on 200,
    // returns null on a 200 without a body or on a decoding failure, and throws on any other
    // status.
    validateCommonParams();
    if (namespace == null || namespace.isEmpty())
      throw new DeliveryException("Namespace is null or empty");
    if (bucketName == null || bucketName.isEmpty())
      throw new DeliveryException("Bucket name is null or empty");

    StringBuffer urlbuf = new StringBuffer();
    urlbuf.append(this.getURL());
    urlbuf.append("n/");
    urlbuf.append(urlEncode(namespace, "UTF-8"));
    urlbuf.append("/b/");
    urlbuf.append(urlEncode(bucketName, "UTF-8"));
    urlbuf.append("/o");

    StringBuffer parambuf = new StringBuffer();

    if (prefix != null && !prefix.isEmpty())
        parambuf.append("prefix=").append(urlEncode(prefix, "UTF-8"));

    if (start != null && !start.isEmpty())
    {
        // Each later parameter adds "&" only when something already precedes it, so any subset of
        // the five produces a well-formed query.
        if (parambuf.length() > 0)
            parambuf.append("&");
        parambuf.append("start=").append(urlEncode(start, "UTF-8"));
    }

    if (end != null && !end.isEmpty())
    {
        if (parambuf.length() > 0)
            parambuf.append("&");
        parambuf.append("end=").append(urlEncode(end, "UTF-8"));
    }

    if (limit != null)
    {
        if (parambuf.length() > 0)
            parambuf.append("&");
        parambuf.append("limit=").append(limit.toString());
    }

    if (delimiter != null && !delimiter.isEmpty())
    {
        if (parambuf.length() > 0)
            parambuf.append("&");
        parambuf.append("delimiter=").append(urlEncode(delimiter, "UTF-8"));
    }

    // The "?" is added only when at least one parameter was set.
    if (parambuf.length() > 0)
        urlbuf.append("?").append(parambuf.toString());

    String url = urlbuf.toString();
    String method = "GET"; //NOI18N
    DeliveryUtil.log(this, "Request URL: "+method+" "+url, 1, null); //NOI18N

    HTTPRequest req = createHttpRequest(url, method);
    addAuthHeader(req);

    HTTPClient httpClient = new HTTPClient();
    try
    {
      HTTPResponse res = httpClient.submitRequest(req);
      if (res==null)
        throw new DeliveryException("Response is null");

      switch (res.getStatusCode())
      {
        case HttpURLConnection.HTTP_OK:
          try
          {
            if (res.getBody()!=null)
            {
              String bodyStr = new String(res.getBody(), "utf-8");
              DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body="+bodyStr, 1, null);
              return (new Gson()).fromJson(bodyStr, ListObjects.class);
            }
            else
            {
              DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body=null", 1, null);
            }
          }
          catch (UnsupportedEncodingException e)
          {
            DeliveryUtil.log(this, e, 4, null);
            return null;
          }

          break;
        default:
          DeliveryUtil.log(this, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
          throw new ObjectStorageServiceException(res);
      }
    }
    finally
    {
      httpClient.closeRequest();
    }
    return null;
  }

  /**
   * Uploads a whole object with one PUT to <base>n/ns/b/bucket/o/name. The length must be
   * positive; it is sent as Content-Length, and the stream is wrapped with the same length.
   * Optional content headers are added only when non-empty. Only date, request target and host are
   * signed, because no body bytes are passed to addAuthHeader for a stream. Only a 200 response
   * counts as success.
   */
  public void putObject(String namespace, String bucketName, String objectName,
                        InputStream in,
                        long length,
                        String contentType,
                        String contentLanguage,
                        String contentEncoding,
                        Hashtable metadata) throws DeliveryException
  {
    validateCommonParams();
    if (namespace == null || namespace.isEmpty())
      throw new DeliveryException("Namespace is null or empty");
    if (bucketName == null || bucketName.isEmpty())
      throw new DeliveryException("Bucket name is null or empty");
    if (objectName == null || objectName.isEmpty())
      throw new DeliveryException("Object name is null or empty");
    if (length <= 0)
      throw new DeliveryException("Length over 0 must be specified");
    if (in == null)
      throw new DeliveryException("Input stream is null");

    StringBuffer urlbuf = new StringBuffer();
    urlbuf.append(this.getURL());
    urlbuf.append("n/");
    urlbuf.append(urlEncode(namespace, "UTF-8"));
    urlbuf.append("/b/");
    urlbuf.append(urlEncode(bucketName, "UTF-8"));
    urlbuf.append("/o/");
    urlbuf.append(urlEncode(objectName, "UTF-8"));

  	String url = urlbuf.toString();
	String method = "PUT"; //NOI18N
	DeliveryUtil.log(this, "Request URL: "+method+" "+url, 1, null); //NOI18N

	HTTPRequest req = createHttpRequest(url, method);
    req.setContentLength(length);
    in = new BoundInputStream(in, length);

    if (contentType != null && !contentType.isEmpty())
        req.setContentType(contentType);

    if (contentLanguage != null && !contentLanguage.isEmpty())
        req.addRequestProperty("Content-Language", contentLanguage);

    if (contentEncoding != null && !contentEncoding.isEmpty())
        req.addRequestProperty("Content-Encoding", contentEncoding);

    if (metadata != null)
    {
        Iterator iter = metadata.keySet().iterator();
        while(iter.hasNext())
        {
            String key = iter.next().toString();
            String value = metadata.get(key).toString();
            // Each metadata entry becomes a header named opc-meta- plus the key, with the value's
            // toString; for example, the key author becomes opc-meta-author.
            req.addRequestProperty("opc-meta-"+key, value);
        }
    }

    req.setBody(in);
    addAuthHeader(req);

    HTTPClient httpClient = new HTTPClient();
    try
    {
      HTTPResponse res = httpClient.submitRequest(req);
      if (res == null)
        throw new DeliveryException("Response is null");

      switch (res.getStatusCode())
      {
        case HttpURLConnection.HTTP_OK:
          DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body=null", 1, null);
          break;
        default:
          DeliveryUtil.log(this, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
          throw new ObjectStorageServiceException(res);
      }
    }
    finally
    {
      httpClient.closeRequest();
    }
  }

  /**
   * Fetches the whole object. Passing null for both range ends means no range header is sent.
   */
  public void getObject(String namespace,
               String bucketName,
               String objectName,
               OutputStream out) throws DeliveryException
  {
    this.getObject(namespace, bucketName, objectName, null, null, out);
  }


  /**
   * Streams the object body into out through the two-argument submitRequest, so this method never
   * reads the body from the response. It accepts 200, 206 for a range request, and 304. This
   * method neither flushes nor closes out, so the caller keeps ownership of the stream.
   */
  public void getObject(String namespace,
               String bucketName,
               String objectName,
               Long start,
               Long end,
               OutputStream out) throws DeliveryException
  {
    validateCommonParams();
    if (namespace == null || namespace.isEmpty())
      throw new DeliveryException("Namespace is null or empty");
    if (bucketName == null || bucketName.isEmpty())
      throw new DeliveryException("Bucket name is null or empty");
    if (objectName == null || objectName.isEmpty())
      throw new DeliveryException("Object name is null or empty");
    if (out == null)
      throw new DeliveryException("Output stream is null");

    StringBuffer urlbuf = new StringBuffer();
    urlbuf.append(this.getURL());
    urlbuf.append("n/");
    urlbuf.append(urlEncode(namespace, "UTF-8"));
    urlbuf.append("/b/");
    urlbuf.append(urlEncode(bucketName, "UTF-8"));
    urlbuf.append("/o/");
    urlbuf.append(urlEncode(objectName, "UTF-8"));

    String url = urlbuf.toString();
    String method = "GET"; //NOI18N
    DeliveryUtil.log(this, "Request URL: "+method+" "+url, 1, null); //NOI18N

    HTTPRequest req = createHttpRequest(url, method);
    addAuthHeader(req);
    // Range forms: start 100 with end 199 gives bytes=100-199, start alone gives bytes=100-, and
    // end alone gives bytes=-199, which HTTP reads as the last 199 bytes. Both ends are inclusive,
    // as in the HTTP Range standard. The header can be added after signing because the signature
    // covers only date, request target and host.
    if (start != null || end != null)
    {
        StringBuffer rangeBuf = new StringBuffer();
        if (start != null)
            rangeBuf.append(start).append("-");
        if (end != null)
        {
            if (rangeBuf.length() == 0)
                rangeBuf.append("-");
            rangeBuf.append(end);
        }
        req.addRequestProperty("range", "bytes=" + rangeBuf.toString());
    }

    HTTPClient httpClient = new HTTPClient();
    try
    {
      HTTPResponse res = httpClient.submitRequest(req, out );
      if (res == null)
        throw new DeliveryException("Response is null");

      switch (res.getStatusCode())
      {
        case HttpURLConnection.HTTP_OK:
        case HttpURLConnection.HTTP_PARTIAL:
        case HttpURLConnection.HTTP_NOT_MODIFIED:
          DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body=null", 1, null);
          break;
        default:
          DeliveryUtil.log(this, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
          throw new ObjectStorageServiceException(res);
      }
    }
    finally
    {
      httpClient.closeRequest();
    }
  }

  /**
   * Starts a multipart upload with a signed JSON POST to <base>n/ns/b/bucket/u and returns the
   * uploadId from the MultipartUpload body. The object name, optional content fields and metadata
   * travel in the JSON body rather than in headers. The returned id is what uploadPart,
   * commitMultipartUpload and abortMultipartUpload require.
   */
  public String createMultipartUpload(String namespace,
                                    String bucketName,
                                    String objectName,
                                    String contentType,
                                    String contentLanguage,
                                    String contentEncoding,
                                    Hashtable metadata) throws DeliveryException
  {
    validateCommonParams();
    if (namespace == null || namespace.isEmpty())
      throw new DeliveryException("Namespace is null or empty");
    if (bucketName == null || bucketName.isEmpty())
      throw new DeliveryException("Bucket name is null or empty");
    if (objectName == null || objectName.isEmpty())
      throw new DeliveryException("Object name is null or empty");

    StringBuffer urlbuf = new StringBuffer();
    urlbuf.append(this.getURL());
    urlbuf.append("n/");
    urlbuf.append(urlEncode(namespace, "UTF-8"));
    urlbuf.append("/b/");
    urlbuf.append(urlEncode(bucketName, "UTF-8"));
    urlbuf.append("/u");

    String url = urlbuf.toString();
    String method = "POST"; //NOI18N
    DeliveryUtil.log(this, "Request URL: "+method+" "+url, 1, null); //NOI18N

    HTTPRequest req = createHttpRequest(url, method);
    // Set before addAuthHeader, because the body variant of signing copies the content type into
    // the signing string.
    req.setContentType("application/json");

    HashMap<String, String> bodyMap = new HashMap<String, String>();
    bodyMap.put("object", objectName);
    if (contentType != null && !contentType.isEmpty())
        bodyMap.put("contentType", contentType);
    if (contentLanguage != null && !contentLanguage.isEmpty())
        bodyMap.put("contentLanguage", contentLanguage);
    if (contentEncoding != null && !contentEncoding.isEmpty())
        bodyMap.put("contentEncoding", contentEncoding);

    if (metadata != null)
    {
        Iterator iter = metadata.keySet().iterator();
        while(iter.hasNext())
        {
            String key = iter.next().toString();
            String value = metadata.get(key).toString();
            // Metadata lands in the same flat JSON object as object and the content fields, each
            // entry as a top-level opc-meta-<key> string.
            bodyMap.put("opc-meta-"+key, value);
        }
    }

    Gson gson = new Gson();
    // A raw HashMap type token. Every value in bodyMap is a String, so each serialises as a JSON
    // string.
    Type gsonType = new TypeToken<HashMap>(){}.getType();
    String gsonString = gson.toJson(bodyMap,gsonType);
    DeliveryUtil.log(this, "Request body: "+gsonString, 1, null); //NOI18N

    byte[] body = null;
    try
    {
        body = gsonString.getBytes("UTF-8");
    }
    catch(UnsupportedEncodingException e)
    {
        DeliveryUtil.log(this, e, 4, null);
    }
    req.setBody(new ByteArrayInputStream(body));
    // Passing the body bytes makes addAuthHeader sign content-length, content-type and an
    // x-content-sha256 computed over these exact bytes. The body must therefore not change after
    // this call.
    addAuthHeader(req, body);

    String uploadId = null;
    HTTPClient httpClient = new HTTPClient();
    try
    {
        HTTPResponse res = httpClient.submitRequest(req);
        if (res == null)
            throw new DeliveryException("Response is null");

        switch (res.getStatusCode())
        {
            case HttpURLConnection.HTTP_OK:
                try
                {
                    String bodyStr = new String(res.getBody(), "utf-8");
                    DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body="+bodyStr, 1, null);
                    MultipartUpload mpu = gson.fromJson(bodyStr, MultipartUpload.class);
                    // uploadId is the only field read from the returned MultipartUpload.
                    uploadId = mpu.uploadId;
                }
                catch (UnsupportedEncodingException e)
                {
                    DeliveryUtil.log(this, e, 4, null);
                    return null;

                }
                break;
            default:
                DeliveryUtil.log(this, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
                throw new ObjectStorageServiceException(res);
        }
    }
    finally
    {
        httpClient.closeRequest();
    }

    return uploadId;
  }

  /**
   * Sends one part with PUT to <base>n/ns/b/bucket/u/name?uploadId=..&uploadPartNum=n and returns
   * the etag response header. Part numbers run from 1 to 10000. The caller must keep the returned
   * etags ordered by part number, because commitMultipartUpload numbers them by array position. As
   * in putObject, the streamed body is not hashed into the signature.
   */
  public String uploadPart(String namespace,
                          String bucketName,
                          String objectName,
                          String uploadId,
                          int uploadPartNum,
                          InputStream in,
                          long length) throws DeliveryException
  {
    validateCommonParams();
    if (namespace == null || namespace.isEmpty())
        throw new DeliveryException("Namespace is null or empty");
    if (bucketName == null || bucketName.isEmpty())
        throw new DeliveryException("Bucket name is null or empty");
    if (objectName == null || objectName.isEmpty())
        throw new DeliveryException("Object name is null or empty");
    if (uploadId == null || uploadId.isEmpty())
        throw new DeliveryException("Upload ID is null or empty");
    if (uploadPartNum < 1 || uploadPartNum > 10000)
        throw new DeliveryException("Upload part number must be in the range from 1 to 10000");
    if (in == null)
        throw new DeliveryException("Input stream is null");
    if (length <= 0)
        throw new DeliveryException("Length over 0 must be specified");

    StringBuffer urlbuf = new StringBuffer();
    urlbuf.append(this.getURL());
    urlbuf.append("n/");
    urlbuf.append(urlEncode(namespace, "UTF-8"));
    urlbuf.append("/b/");
    urlbuf.append(urlEncode(bucketName, "UTF-8"));
    urlbuf.append("/u/");
    urlbuf.append(urlEncode(objectName, "UTF-8"));
    urlbuf.append("?");
    urlbuf.append("uploadId=");
    urlbuf.append(uploadId);
    urlbuf.append("&uploadPartNum=");
    urlbuf.append(Integer.toString(uploadPartNum));

    String url = urlbuf.toString();
    String method = "PUT"; //NOI18N
    DeliveryUtil.log(this, "Request URL: "+method+" "+url, 1, null); //NOI18N

    HTTPRequest req = createHttpRequest(url, method);
    req.setContentLength(length);
    in = new BoundInputStream(in, length);
    req.setBody(in);
    addAuthHeader(req);


    String etag = null;
    HTTPClient httpClient = new HTTPClient();
    try
    {
        HTTPResponse res = httpClient.submitRequest(req);
        if (res == null)
            throw new DeliveryException("Response is null");

        switch (res.getStatusCode())
        {
            case HttpURLConnection.HTTP_OK:
                DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body=null", 1, null);
                // Returned as is, or null when the response lacks the header.
                // commitMultipartUpload needs this value for the part.
                etag = res.getHeaderProperty("etag");
                break;
            default:
                DeliveryUtil.log(this, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
                throw new ObjectStorageServiceException(res);
        }
    }
    finally
    {
        httpClient.closeRequest();
    }

    return etag;
  }

  /**
   * Completes an upload by posting the list of parts to commit. Part numbers come from array
   * position: etags {e1, e2, e3} commit as parts 1, 2 and 3, so the array must start with the etag
   * of part 1 and leave no gaps. The JSON body is signed with its hash, as in
   * createMultipartUpload, and only 200 counts as success.
   */
  public void commitMultipartUpload(String namespace,
                                    String bucketName,
                                    String objectName,
                                    String uploadId,
                                    String[] etags) throws DeliveryException
  {
    validateCommonParams();
    if (namespace == null || namespace.isEmpty())
      throw new DeliveryException("Namespace is null or empty");
    if (bucketName == null || bucketName.isEmpty())
      throw new DeliveryException("Bucket name is null or empty");
    if (objectName == null || objectName.isEmpty())
        throw new DeliveryException("Object name is null or empty");
    if (uploadId == null || uploadId.isEmpty())
        throw new DeliveryException("Upload ID is null or empty");
    if (etags == null || etags.length == 0)
        throw new DeliveryException("Etags is null or its size is 0");

    StringBuffer urlbuf = new StringBuffer();
    urlbuf.append(this.getURL());
    urlbuf.append("n/");
    urlbuf.append(urlEncode(namespace, "UTF-8"));
    urlbuf.append("/b/");
    urlbuf.append(urlEncode(bucketName, "UTF-8"));
    urlbuf.append("/u/");
    urlbuf.append(urlEncode(objectName, "UTF-8"));
    urlbuf.append("?");
    urlbuf.append("uploadId=");
    urlbuf.append(uploadId);

    String url = urlbuf.toString();
    String method = "POST"; //NOI18N
    DeliveryUtil.log(this, "Request URL: "+method+" "+url, 1, null); //NOI18N

    HTTPRequest req = createHttpRequest(url, method);
    req.setContentType("application/json");

    CommitMultipartUploadDetails details = new CommitMultipartUploadDetails();
    details.partsToCommit = new CommitMultipartUploadPartDetails[etags.length];
    // partNum is i+1 because uploadPart numbers start at 1, while array indexes start at 0.
    for (int i = 0; i < etags.length; i++)
    {
        details.partsToCommit[i] = new CommitMultipartUploadPartDetails();
        details.partsToCommit[i].partNum = i+1;
        details.partsToCommit[i].etag = etags[i];
    }

    Gson gson = new Gson();
    String gsonString = gson.toJson(details, CommitMultipartUploadDetails.class);
    DeliveryUtil.log(this, "Request body: "+gsonString, 1, null); //NOI18N

    byte[] body = null;
    try
    {
        body = gsonString.getBytes("UTF-8");
    }
    catch(UnsupportedEncodingException e)
    {
        DeliveryUtil.log(this, e, 4, null);
    }
    req.setBody(new ByteArrayInputStream(body));
    addAuthHeader(req, body);

    HTTPClient httpClient = new HTTPClient();
    try
    {
        HTTPResponse res = httpClient.submitRequest(req);
        if (res == null)
            throw new DeliveryException("Response is null");

        switch (res.getStatusCode())
        {
            case HttpURLConnection.HTTP_OK:
                DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body=null", 1, null);
                break;
            default:
                DeliveryUtil.log(this, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
                throw new ObjectStorageServiceException(res);
        }
    }
    finally
    {
        httpClient.closeRequest();
    }
  }

  /**
   * Discards an upload with a DELETE on the same upload URL that commit uses. Only 204 counts as
   * success, so even a 200 response would throw.
   */
  public void abortMultipartUpload(String namespace,
                                    String bucketName,
                                    String objectName,
                                    String uploadId) throws DeliveryException
  {
    validateCommonParams();
    if (namespace == null || namespace.isEmpty())
      throw new DeliveryException("Namespace is null or empty");
    if (bucketName == null || bucketName.isEmpty())
      throw new DeliveryException("Bucket name is null or empty");
    if (objectName == null || objectName.isEmpty())
        throw new DeliveryException("Object name is null or empty");
    if (uploadId == null || uploadId.isEmpty())
        throw new DeliveryException("Upload ID is null or empty");

    StringBuffer urlbuf = new StringBuffer();
    urlbuf.append(this.getURL());
    urlbuf.append("n/");
    urlbuf.append(urlEncode(namespace, "UTF-8"));
    urlbuf.append("/b/");
    urlbuf.append(urlEncode(bucketName, "UTF-8"));
    urlbuf.append("/u/");
    urlbuf.append(urlEncode(objectName, "UTF-8"));
    urlbuf.append("?");
    urlbuf.append("uploadId=");
    urlbuf.append(uploadId);

    String url = urlbuf.toString();
    String method = "DELETE"; //NOI18N
    DeliveryUtil.log(this, "Request URL: "+method+" "+url, 1, null); //NOI18N

    HTTPRequest req = createHttpRequest(url, method);
    addAuthHeader(req);

    HTTPClient httpClient = new HTTPClient();
    try
    {
        HTTPResponse res = httpClient.submitRequest(req);
        if (res == null)
            throw new DeliveryException("Response is null");

        switch (res.getStatusCode())
        {
            case HttpURLConnection.HTTP_NO_CONTENT:
                DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body=null", 1, null);
                break;
            default:
                DeliveryUtil.log(this, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
                throw new ObjectStorageServiceException(res);
        }
    }
    finally
    {
        httpClient.closeRequest();
    }
  }

  /**
   * Lists upload ids for every object when objectName is null. A null createdBefore turns the date
   * filter off.
   */
  public String[] listMultipartUploads(String namespace,
                                    String bucketName,
                                    String objectName,
                                    Date createdBefore) throws DeliveryException
  {
    return this.listMultipartUploads(namespace, bucketName, objectName, createdBefore, null);
  }

  protected String[] listMultipartUploads(String namespace,
                                    String bucketName,
                                    String objectName,
                                    Date createdBefore,
                                    Integer limit) throws DeliveryException
  {
    // Pages through results via opc-next-page, like listBuckets. The objectName and createdBefore
    // filters are applied here in the client, not sent in the query, so every page of the bucket's
    // uploads is fetched.
    ArrayList<String> result = new ArrayList<String>();

    String page = null;
    while (true)
    {
        HTTPResponse res = doListMultipartUploads(namespace, bucketName, objectName, limit, page);

        switch (res.getStatusCode())
        {
            case HttpURLConnection.HTTP_OK:
                try
                {
                    String bodyStr = new String(res.getBody(), "utf-8");
                    DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body="+bodyStr, 1, null);
                    MultipartUpload[] mpu = (new Gson()).fromJson(bodyStr, MultipartUpload[].class);

                    if (mpu != null)
                    {
                        for (MultipartUpload m : mpu)
                        {
                            // An exact, case-sensitive match on the upload's object field.
                            if (objectName != null && !objectName.equals(m.object))
                                continue;

                            if (createdBefore != null && m.timeCreated != null)
                            {
                                // The trailing Z is matched as a literal and the formatter has no
                                // zone set, so the timestamp is read in the JVM's default zone
                                // before it is compared with createdBefore.
                                SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                try
                                {
                                    Date date = dfmt.parse(m.timeCreated);
                                    // Only uploads created strictly after createdBefore are
                                    // skipped; an equal timestamp is kept. An unparseable
                                    // timestamp is logged, and that upload is kept.
                                    if (date.compareTo(createdBefore) > 0)
                                        continue;
                                }
                                catch (ParseException e)
                                {
                                    DeliveryUtil.log(this, e, 4, null);
                                }
                            }

                            result.add(m.uploadId);
                        }
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    DeliveryUtil.log(this, e, 4, null);
                }
                page = res.getHeaderProperty("opc-next-page");
                if (page == null)
                    return result.toArray(new String[] {});
                break;
            default:
                DeliveryUtil.log(this, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
                throw new ObjectStorageServiceException(res);
        }
    }
  }

  private HTTPResponse doListMultipartUploads(String namespace,
                                    String bucketName,
                                    String objectName,
                                    Integer limit,
                                    String page) throws DeliveryException
  {
    // Unlike doListBuckets, the query here starts empty, so "&" precedes page only when limit was
    // set, giving ?limit=10&page=p or just ?page=p. Like doListBuckets, it returns the raw
    // response without checking its status.
    validateCommonParams();
    if (namespace == null || namespace.isEmpty())
      throw new DeliveryException("Namespace is null or empty");
    if (bucketName == null || bucketName.isEmpty())
      throw new DeliveryException("Bucket name is null or empty");
    if (limit!=null && (limit.intValue() < 1 || limit.intValue() > 1000))
      throw new DeliveryException("Limit must be in the range from 1 to 1000");
    if (page!=null && (page.length() < 1 || page.length() > 1024))
      throw new DeliveryException("Page value length must be in the range from 1 to 1024");

    StringBuffer urlbuf = new StringBuffer();
    urlbuf.append(this.getURL());
    urlbuf.append("n/");
    urlbuf.append(urlEncode(namespace, "UTF-8"));
    urlbuf.append("/b/");
    urlbuf.append(urlEncode(bucketName, "UTF-8"));
    urlbuf.append("/u");

    StringBuffer param = new StringBuffer();
    if (limit != null)
    {
        param.append("limit=");
        param.append(limit.toString());
    }
    if (page != null)
    {
        if (param.length() > 0)
            param.append("&");
        param.append("page=");
        param.append(urlEncode(page.toString(), "UTF-8"));
     }
     if (param.length() > 0)
     {
        urlbuf.append("?");
        urlbuf.append(param.toString());
     }

    String url = urlbuf.toString();
    String method = "GET"; //NOI18N
    DeliveryUtil.log(this, "Request URL: "+method+" "+url, 1, null); //NOI18N

    HTTPRequest req = createHttpRequest(url, method);
    addAuthHeader(req);

    HTTPClient httpClient = new HTTPClient();
    try
    {
        HTTPResponse res = httpClient.submitRequest(req);
        if (res == null)
            throw new DeliveryException("Response is null");

        return res;
    }
    finally
    {
        httpClient.closeRequest();
    }
  }

  /**
   * Returns the etags of the uploaded parts in the order the responses list them.
   */
  public String[] listMultipartUploadParts(String namespace,
                                    String bucketName,
                                    String objectName,
                                    String uploadId) throws DeliveryException
  {
    return this.listMultipartUploadParts(namespace, bucketName, objectName, uploadId, null);
  }

  protected String[] listMultipartUploadParts(String namespace,
                                    String bucketName,
                                    String objectName,
                                    String uploadId,
                                    Integer limit) throws DeliveryException
  {
    ArrayList<String> result = new ArrayList<String>();

    String page = null;
    while (true)
    {
        HTTPResponse res = doListMultipartUploadParts(namespace, bucketName, objectName, uploadId, limit, page);

        switch (res.getStatusCode())
        {
            case HttpURLConnection.HTTP_OK:
                try
                {
                    String bodyStr = new String(res.getBody(), "utf-8");
                    DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body="+bodyStr, 1, null);

                    MultipartUploadPartSummary[] mps = (new Gson()).fromJson(bodyStr, MultipartUploadPartSummary[].class);
                    if (mps != null)
                    {
                        for (MultipartUploadPartSummary s : mps)
                        {
                            // Only the etag of each part summary is kept and part numbers are
                            // dropped. The result lines up with commitMultipartUpload's numbering
                            // only when the parts are listed in order from 1 without gaps.
                            result.add(s.etag);
                        }
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    DeliveryUtil.log(this, e, 4, null);
                }
                page = res.getHeaderProperty("opc-next-page");
                if (page == null)
                    return result.toArray(new String[] {});
                break;
            default:
                DeliveryUtil.log(this, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
                throw new ObjectStorageServiceException(res);
        }
    }
  }

  /**
   * uploadId always leads the query, so limit and page can always be joined with "&". The raw
   * response is returned for listMultipartUploadParts to check.
   */
  private HTTPResponse doListMultipartUploadParts(String namespace,
                                    String bucketName,
                                    String objectName,
                                    String uploadId,
                                    Integer limit,
                                    String page) throws DeliveryException
  {
    validateCommonParams();
    if (namespace == null || namespace.isEmpty())
      throw new DeliveryException("Namespace is null or empty");
    if (bucketName == null || bucketName.isEmpty())
      throw new DeliveryException("Bucket name is null or empty");
    if (objectName == null || objectName.isEmpty())
        throw new DeliveryException("Object name is null or empty");
    if (uploadId == null || uploadId.isEmpty())
        throw new DeliveryException("Upload ID is null or empty");

    if (limit!=null && (limit.intValue() < 1 || limit.intValue() > 1000))
      throw new DeliveryException("Limit must be in the range from 1 to 1000");
    if (page!=null && (page.length() < 1 || page.length() > 1024))
      throw new DeliveryException("Page value length must be in the range from 1 to 1024");

    StringBuffer urlbuf = new StringBuffer();
    urlbuf.append(this.getURL());
    urlbuf.append("n/");
    urlbuf.append(urlEncode(namespace, "UTF-8"));
    urlbuf.append("/b/");
    urlbuf.append(urlEncode(bucketName, "UTF-8"));
    urlbuf.append("/u/");
    urlbuf.append(urlEncode(objectName, "UTF-8"));
    urlbuf.append("?");
    urlbuf.append("uploadId=");
    urlbuf.append(uploadId);
    if (limit != null)
    {
        urlbuf.append("&limit=");
        urlbuf.append(limit.toString());
    }
    if (page != null)
    {
        urlbuf.append("&page=");
        urlbuf.append(urlEncode(page.toString(), "UTF-8"));
    }

    String url = urlbuf.toString();
    String method = "GET"; //NOI18N
    DeliveryUtil.log(this, "Request URL: "+method+" "+url, 1, null); //NOI18N

    HTTPRequest req = createHttpRequest(url, method);
    addAuthHeader(req);

    HTTPClient httpClient = new HTTPClient();
    try
    {
        HTTPResponse res = httpClient.submitRequest(req);
        if (res == null)
            throw new DeliveryException("Response is null");

        return res;
    }
    finally
    {
        httpClient.closeRequest();
    }
  }

  /**
   * Returns the Content-Length reported by a HEAD request. It returns -1 when the service answers
   * 404 and 0 when the header is absent, and it throws DeliveryException when the header is not a
   * number. Other error statuses are rethrown. A 304 is accepted by doHeadObject and read the same
   * way as a 200.
   */
  public long getObjectSize(String namespace,
                      String bucketName,
                      String objectName ) throws DeliveryException
  {
        try
        {
            HTTPResponse res = doHeadObject(namespace, bucketName, objectName);
            String val = res.getHeaderProperty("content-length");
            if (val == null)
                return 0;
            try
            {
                return Long.parseLong(val);
            }
            catch (NumberFormatException e)
            {
                throw new DeliveryException(e);
            }
        }
        catch (ObjectStorageServiceException osse)
        {
            // The code is compared as text, so only the exact string 404 maps to -1.
            if (osse.getCode().equals("404"))
                return -1;
            else
                throw osse;
        }
  }

  /**
   * Sends HEAD to the object URL and returns the response on 200 or 304 so the caller can read its
   * headers. Other statuses throw ObjectStorageServiceException, which getObjectSize inspects for
   * 404.
   */
  private HTTPResponse doHeadObject(String namespace,
                      String bucketName,
                      String objectName ) throws DeliveryException {
    validateCommonParams();
    if (namespace == null || namespace.isEmpty())
      throw new DeliveryException("Namespace is null or empty");
    if (bucketName == null || bucketName.isEmpty())
      throw new DeliveryException("Bucket name is null or empty");
    if (objectName == null || objectName.isEmpty())
        throw new DeliveryException("Object name is null or empty");

    StringBuffer urlbuf = new StringBuffer();
    urlbuf.append(this.getURL());
    urlbuf.append("n/");
    urlbuf.append(urlEncode(namespace, "UTF-8"));
    urlbuf.append("/b/");
    urlbuf.append(urlEncode(bucketName, "UTF-8"));
    urlbuf.append("/o/");
    urlbuf.append(urlEncode(objectName, "UTF-8"));

    String url = urlbuf.toString();
    String method = "HEAD"; //NOI18N
    DeliveryUtil.log(this, "Request URL: "+method+" "+url, 1, null); //NOI18N

    HTTPRequest req = createHttpRequest(url, method);
    addAuthHeader(req);

    HTTPClient httpClient = new HTTPClient();
    try
    {
        HTTPResponse res = httpClient.submitRequest(req);
        if (res == null)
            throw new DeliveryException("Response is null");

        switch (res.getStatusCode())
        {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body=null", 1, null);
                return res;
            default:
                DeliveryUtil.log(this, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
                throw new ObjectStorageServiceException(res);
        }
    }
    finally
    {
        httpClient.closeRequest();
    }
  }

  /**
   * Deletes one object. Only 204 counts as success, so any other status, including 404 for a
   * missing object, throws.
   */
  public void deleteObject( String namespace,
                      String bucketName,
                      String objectName) throws DeliveryException
  {
    validateCommonParams();
    if (namespace == null || namespace.isEmpty())
      throw new DeliveryException("Namespace is null or empty");
    if (bucketName == null || bucketName.isEmpty())
      throw new DeliveryException("Bucket name is null or empty");
    if (objectName == null || objectName.isEmpty())
      throw new DeliveryException("Object name is null or empty");

    StringBuffer urlbuf = new StringBuffer();
    urlbuf.append(this.getURL());
    urlbuf.append("n/");
    urlbuf.append(urlEncode(namespace, "UTF-8"));
    urlbuf.append("/b/");
    urlbuf.append(urlEncode(bucketName, "UTF-8"));
    urlbuf.append("/o/");
    urlbuf.append(urlEncode(objectName, "UTF-8"));

    String url = urlbuf.toString();
    String method = "DELETE"; //NOI18N
    DeliveryUtil.log(this, "Request URL: "+method+" "+url, 1, null); //NOI18N

    HTTPRequest req = createHttpRequest(url, method);
    addAuthHeader(req);

    HTTPClient httpClient = new HTTPClient();
    try
    {
        HTTPResponse res = httpClient.submitRequest(req);
        if (res == null)
            throw new DeliveryException("Response is null");

        switch (res.getStatusCode()) 
        {
            case HttpURLConnection.HTTP_NO_CONTENT:
                DeliveryUtil.log(this, "Response status="+res.getStatusCode()+", message="+res.getStatusMessage()+", body=null", 1, null);
                return;
            default:
                DeliveryUtil.log(this, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
                throw new ObjectStorageServiceException(res);
        }
    }
    finally
    {
        httpClient.closeRequest();
    }
  }
  
  /**
   * Signs without a body hash. This form is used for GET, HEAD and DELETE requests and for the
   * streamed PUTs.
   */
  private void addAuthHeader(HTTPRequest req)
  {
    addAuthHeader(req, null);
  }

  // Signs the request headers with the private key and adds the Authorization header
  private void addAuthHeader(HTTPRequest req, byte[] body)
  {
    // The signed target is the path plus the query exactly as sent. For example, with a base URL
    // that has no path of its own, GET <base>n/ns/b/bk/o?prefix=a signs "(request-target): get
    // /n/ns/b/bk/o?prefix=a". The URL must therefore be fully built and encoded before this runs.
    String method = req.getMethod();
    String url = req.getUrl();
    String queryString = HTTPUtil.getParameters(url);
    String path = HTTPUtil.getPath(url) + ((queryString==null || queryString.isEmpty())?"":("?"+queryString));
    String host = HTTPUtil.getHost(url);
    int port = HTTPUtil.getPort(url);

    req.setUseFullURL(false);

    // The pattern uses an English locale and the GMT zone, so the Date header is in HTTP date
    // form whatever the JVM defaults are. The same string is used both in the header and in the
    // signing string, so the two always agree.
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));

    String dateString = format.format(new Date());

    req.addRequestProperty("Date", dateString);
    DeliveryUtil.log(this, "addAuthHeader(): method="+method+",url="+url+",path="+path+",host="+host+",date="+dateString, 1, null); //NOI18N

    // Lines are joined by "\n" with no trailing newline. Their order is date, (request-target),
    // host, followed by content-length, content-type and x-content-sha256 when a body is given,
    // and it must match the headers list written into the Authorization value below.
    StringBuffer signingStrBuf = new StringBuffer();
    signingStrBuf.append("date: "); //NOI18N
    signingStrBuf.append(dateString);
    signingStrBuf.append("\n"); //NOI18N

    signingStrBuf.append("(request-target): "); //NOI18N
    signingStrBuf.append(method.toLowerCase()+" "); //NOI18N
    signingStrBuf.append(path);
    signingStrBuf.append("\n"); //NOI18N

    signingStrBuf.append("host: "); //NOI18N
    signingStrBuf.append(host);
    // The port is appended unless it is 80; for example, port 8443 signs "host: h:8443".
    if (port != 80)
    {
      signingStrBuf.append(":"); //NOI18N
      signingStrBuf.append(HTTPUtil.getPort(url));
    }

    if (body != null)
    {
        signingStrBuf.append("\n"); //NOI18N
        DeliveryUtil.log(this, "body length="+body.length+", content-type="+req.getContentType()+", content-length="+req.getContentLength(), 1, null); //NOI18N
        String contentSha256 = calculateSHA256(body);

        signingStrBuf.append("content-length: ");
        // Signs whatever content length the request reports at this point, so the body and content
        // type must already be set on req.
        signingStrBuf.append(Long.toString(req.getContentLength()));
        signingStrBuf.append("\n"); //NOI18N

        signingStrBuf.append("content-type: "); //NOI18N
        signingStrBuf.append(req.getContentType());
        signingStrBuf.append("\n"); //NOI18N

        // The hash is both signed and sent as a header, so the signed line and the transmitted
        // value are the same string.
        req.addRequestProperty("x-content-sha256", contentSha256);
        signingStrBuf.append("x-content-sha256: "); //NOI18N
        signingStrBuf.append(contentSha256);
    }

    String signingString = signingStrBuf.toString();

    DeliveryUtil.log(this, "signingString: "+signingString, 1, null); //NOI18N

    FileInputStream is = null;
    try
    {
        // Lazy load: the file is read only on the first signing, and its text is cached in
        // mPrivateKeyStr for later requests. An empty file throws, and the catch below logs it.
        if (mPrivateKeyStr == null)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            is = new FileInputStream(this.mPrivateKeyFilePath);
            DeliveryUtil.readWrite(is, bos);
            byte[] ppk = bos.toByteArray();
    
            if (ppk == null || ppk.length == 0)
                throw new DeliveryException("Private key file is empty");
    
            mPrivateKeyStr = new String(ppk, "utf-8");
        }

        String signature = signSHA256RSA(signingString, mPrivateKeyStr, this.mPrivateKeyPassphrase);
        DeliveryUtil.log(this, "signature="+signature, 1, null); //NOI18N

        StringBuffer authBuf = new StringBuffer();
        authBuf.append("version=\"1\","); //NOI18N
        // The headers list must name exactly the lines of the signing string in the same order.
        // Changing one without the other breaks every signature.
        if (body != null)
            authBuf.append("headers=\"date (request-target) host content-length content-type x-content-sha256\","); //NOI18N
        else
            authBuf.append("headers=\"date (request-target) host\","); //NOI18N
        // keyId is tenancy, user and fingerprint joined by slashes, for example t/u/f.
        authBuf.append("keyId=\""); //NOI18N
        authBuf.append(this.mTenancyOCID);
        authBuf.append("/");
        authBuf.append(this.mUserOCID);
        authBuf.append("/");
        authBuf.append(this.mPublicKeyFingerprint);
        authBuf.append("\",");
        authBuf.append("algorithm=\"rsa-sha256\",");
        authBuf.append("signature=\"");
        authBuf.append(signature);
        authBuf.append("\"");

        req.addRequestProperty("Authorization", "Signature "+authBuf.toString()); //NOI18N
    }
    catch(Exception e)
    {
        // Any failure, such as a missing key file or a key that is not RSA, is only logged. The
        // request is still sent, without an Authorization header, and the caller gets no exception
        // from this method.
        DeliveryUtil.log(this, e.getMessage(), 4, null); //NOI18N
    }
    finally
    {
        // Closes the key file only if it was opened. bos is in memory and needs no closing.
        if (is != null)
        {
            try
            {
               is.close();
            }
            catch(Exception e)
            {
                DeliveryUtil.log(this, e.getMessage(), 4, null); //NOI18N
            }
        }
    }
  }

  /**
   * Every request method in this class gets its HTTPRequest here, and the method is protected, so
   * it can be overridden. All requests use SSL and are neither buffered nor chunked.
   */
  protected HTTPRequest createHttpRequest(String url, String method)
  {
    HTTPRequest hreq = new HTTPRequest(url,method);
    // The timeout value doubles as the Keep-alive header value; for example, 60000 sends
    // "Keep-alive: 60000".
    if (mTimeout != -1)
    {
      hreq.setTimeout(mTimeout);
      hreq.addRequestProperty("Keep-alive", Integer.toString(mTimeout));
    }
    hreq.setUseSSL(true);
    DeliveryUtil.log(this, "createRequest(): Using SSL ", 1, null); //NOI18N
    hreq.setUseFullURL(false);
    hreq.setIsBuffered(false);
    hreq.setIsChunked(false);
    return hreq;
  }

  /**
   * Assumes mURL is non-null, which holds because each caller runs validateCommonParams first. A
   * base without a final slash gets one, so an appended "n/" never merges with the last segment.
   */
  private String getURL()
  {
    if (!mURL.endsWith("/"))
        return mURL+"/";
    else
        return mURL;
  }

  /**
   * Runs at the start of every request path, before any URL is built. The key may come from either
   * the file path or the key text, and the check fails only when both are missing.
   */
  private void validateCommonParams() throws DeliveryException
  {
    if (mURL == null || mURL.isEmpty())
        throw new DeliveryException("URL is null or empty");
    if (mTenancyOCID == null || mTenancyOCID.isEmpty())
        throw new DeliveryException("Tenancy OCID is null or empty");
    if (mUserOCID == null || mUserOCID.isEmpty())
        throw new DeliveryException("User OCID is null or empty");
    if (mPublicKeyFingerprint == null || mPublicKeyFingerprint.isEmpty())
        throw new DeliveryException("Public Key Fingerprint is null or empty");
    if ((mPrivateKeyFilePath == null || mPrivateKeyFilePath.isEmpty()) && (mPrivateKeyStr == null || mPrivateKeyStr.isEmpty()))
        throw new DeliveryException("Private Key file path is null or empty");
  }

  /**
   * Parses the key text as an SSH private key file, unlocks it with the passphrase, and signs the
   * bytes of input with SHA256withRSA. The cast means only RSA keys work; any other key type
   * throws ClassCastException, which addAuthHeader catches and logs.
   */
  private String signSHA256RSA(String input, String strPK, String passphrase) throws Exception
  {
    SshPrivateKeyFile file = SshPrivateKeyFile.parse(strPK.getBytes("UTF-8"));
    SshPrivateKey key = file.toPrivateKey(passphrase);

    byte[] s;
    s = ((SshRsaPrivateKey)key).generateSignature(input.getBytes(), "SHA256withRSA");

    // The signer's output is read as a string naming the algorithm, followed by a length-prefixed
    // signature. Only the signature bytes are Base64-encoded and returned, and the algorithm name
    // is used only in the log line.
    ByteArrayReader reader = new ByteArrayReader(s);
    String algorithm = reader.readString();
    byte[] data = new byte[(int)reader.readInt()];

    DeliveryUtil.log(this, "Private key algorithm: "+algorithm+", length="+data.length, 1, null);
    reader.read(data);

    return Base64Util.encode(data, false, false);
  }

  /**
   * Returns the Base64 form of the SHA-256 digest of the exact body bytes; that value is both
   * signed and sent as x-content-sha256. It returns null only when the platform lacks SHA-256,
   * which every Java platform is required to provide.
   */
  private String calculateSHA256(byte[] body) 
  {
    try
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(body);
        return Base64Util.encode(hash, false, false); 
    }
    catch(NoSuchAlgorithmException e)
    {
        DeliveryUtil.log(this, e, 4, null);
    }
    return null;
  }

  /**
   * Returns null if the charset is unsupported, which would put the text "null" into the URL.
   * URLEncoder uses form encoding, so its "+" for a space is replaced by "%20", and "/" in object
   * names becomes "%2F", which keeps the name in a single path segment.
   */
  private String urlEncode(String url, String encoding)
  {
      try
      {
          // For example, "my report.pdf" encodes to "my%20report.pdf" rather than "my+report.pdf".
          return URLEncoder.encode(url, encoding).replace("+", "%20");
      }
      catch(UnsupportedEncodingException e)
      {
        DeliveryUtil.log(this, e, 4, null);
      }
      return null;
  }

}
