/*
 * Sends the document in an HTTPDeliveryRequest to a web server in one synchronous call.
 * submitRequest builds the target URL from host, port, remote directory and a date-formatted file
 * name. It maps the request's properties onto an HTTPRequest (method, SSL, authentication, proxy,
 * timeout, chunking, length), then opens an HTTPClient, streams the CONTENT input stream into it
 * and maps the response code onto the request status. Any exception marks the request failed and
 * is rethrown as a DeliveryException. updateRequestStatus does nothing, so the status is final
 * once submitRequest returns.
 */
package oracle.xdo.delivery.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import oracle.xdo.common.lang.StringUtil;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * HTTPDeliveryRequestHandler class
 *
 */
public class HTTPDeliveryRequestHandler implements
    DeliveryRequestHandler, HTTPPropertyDefinitions {

  public HTTPDeliveryRequestHandler() {
    super();
  }

  /* (non-Javadoc)
   * @see oracle.xdo.delivery.DeliveryRequestHandler#submitRequest(oracle.xdo.delivery.DeliveryRequest)
   */
  public void submitRequest(DeliveryRequest pRequest) throws DeliveryException {

    HTTPDeliveryRequest request = (HTTPDeliveryRequest) pRequest;

    OutputStream out = null;
    InputStream in = null;
    HTTPClient hclient = null;

    // Status 15 is set before anything can throw; the response mapping or the catch below replaces
    // it.
    request.setStatus(15);

    DeliveryUtil.log(this, "submitRequest(): Called", 1, request.getProperties());

    try{
      HTTPRequest hreq = null;
      StringBuffer url = new StringBuffer();

      //  Form a URL
      if (request.getProperty(HTTPPropertyDefinitions.HTTP_ENCTYPE)!=null &&
          "ssl".equalsIgnoreCase(request.getStringProperty(
                         HTTPPropertyDefinitions.HTTP_ENCTYPE))){
        url.append("https://").append(request.getStringProperty(HTTP_HOST)).append(':')
          .append(request.getIntegerProperty(HTTP_PORT,443));
      }else{
        url.append("http://").append(request.getStringProperty(HTTP_HOST)).append(':')
          .append(request.getIntegerProperty(HTTP_PORT, 80));
      }

      String encoding = request.getStringProperty(
        HTTPPropertyDefinitions.HTTP_URL_CHARACTER_ENCODING);

      // If this is null, the startsWith call below throws, and the catch turns that into a failed
      // request.
      String remoteDir = request.getStringProperty(HTTP_REMOTE_DIRECTORY);
      // Encoding is applied only when URL_CHARACTER_ENCODING is set; the file name gets the same
      // treatment below.
      if (encoding != null) {
        remoteDir = DeliveryUtil.encodeDirectoryName(remoteDir, encoding);
      }
      //Directory name
      if (!remoteDir.startsWith("/")) {
        // Puts exactly one slash on each side of the directory: both "reports" and "/reports/"
        // become /reports/ before the file name is appended.
        url.append('/');
      }
      url.append (remoteDir);
      if (!remoteDir.endsWith("/")) {
        url.append('/');
      }

      //File name, formatted with the current date
      String filename =
        StringUtil.format(request.getStringProperty(HTTP_REMOTE_FILENAME), new Date());
      if (encoding != null) {
        filename = DeliveryUtil.encodeDirectoryName(filename, encoding);
      }
      url.append(filename);

      // The finished URL is stored back on the request, so callers can read where the document
      // went.
      request.addProperty(HTTPPropertyDefinitions.HTTP_TARGET_URI, url.toString());

      DeliveryUtil.log(this, "submitRequest(): Taget URL :" + url.toString(), 1, request.getProperties());

      //  Construct the request object
      hreq = new HTTPRequest(url.toString(), 
                             request.getStringProperty(HTTPPropertyDefinitions.HTTP_METHOD));
      // POST, PUT and GET are matched with exact equals, so "post" in lowercase matches none of
      // them; any other value keeps the method passed to the constructor. POST also forces the
      // form-urlencoded content type. A null method makes equals throw.
      if (request.getStringProperty(
            HTTPPropertyDefinitions.HTTP_METHOD).equals(
              HTTPPropertyDefinitions.HTTP_METHOD_POST)){
        hreq.setMethod(HTTPConstants.HTTP_REQUEST_POST);
        hreq.setContentType("application/x-www-form-urlencoded");
      }else if(request.getStringProperty(
            HTTPPropertyDefinitions.HTTP_METHOD).equals(
              HTTPPropertyDefinitions.HTTP_METHOD_PUT)){
        hreq.setMethod(HTTPConstants.HTTP_REQUEST_PUT);
      }else if(request.getStringProperty(
            HTTPPropertyDefinitions.HTTP_METHOD).equals(
              HTTPPropertyDefinitions.HTTP_METHOD_GET)){
        hreq.setMethod(HTTPConstants.HTTP_REQUEST_GET);
      }
      if(request.getStringProperty(HTTPPropertyDefinitions.HTTP_ENCTYPE)!=null &&
         request.getStringProperty(
        		 HTTPPropertyDefinitions.HTTP_ENCTYPE).equalsIgnoreCase(
        				 HTTPPropertyDefinitions.HTTP_ENCTYPE_SSL)
      ) {
    	  // SSL is chosen from ENCTYPE, compared without regard to case; a CA certificate file is
    	  // passed on only in this branch.
    	  hreq.setUseSSL(true);
    	  DeliveryUtil.log(this, "submitRequest(): Using SSL ", 1, request.getProperties());
          if(request.getProperty("CA_CERT_FILE:String")!=null) {
        	hreq.setCACertFile(request.getStringProperty("CA_CERT_FILE:String"));
      	    DeliveryUtil.log(this, "openRequest(): CA Certification file specified :"
        			           +request.getStringProperty("CA_CERT_FILE:String"), 1, request.getProperties());
          }
      }

      //  Authentication
      if (request.getProperty(HTTPPropertyDefinitions.HTTP_AUTHTYPE)!=null){
        // AUTHTYPE is compared without regard to case against digest and basic; any other value,
        // such as none, sends no credentials. Username and password are passed as they are, even
        // if null.
        if (request.getStringProperty(
              HTTPPropertyDefinitions.HTTP_AUTHTYPE).equalsIgnoreCase(
            HTTPPropertyDefinitions.HTTP_AUTHTYPE_DIGEST)){
          hreq.setDigestAuthentication(
              request.getStringProperty(HTTPPropertyDefinitions.HTTP_USERNAME),
              request.getStringProperty(HTTPPropertyDefinitions.HTTP_PASSWORD));
        }
        if (request.getStringProperty(
              HTTPPropertyDefinitions.HTTP_AUTHTYPE).equalsIgnoreCase(
            HTTPPropertyDefinitions.HTTP_AUTHTYPE_BASIC)){
          hreq.setBasicAuthentication(
              request.getStringProperty(HTTPPropertyDefinitions.HTTP_USERNAME),
              request.getStringProperty(HTTPPropertyDefinitions.HTTP_PASSWORD));
        }
      }

      //  Setup Proxies (our own Proxy information has precedence)
      if (request.getProperty(HTTPPropertyDefinitions.HTTP_PROXY_HOST)!=null){
        // An explicit PROXY_HOST takes precedence over the system settings, and its port defaults
        // to 80. setProxy changes only the host and port connected to; the URL still names the
        // real target.
        int port = request.getIntegerProperty(HTTPPropertyDefinitions.HTTP_PROXY_PORT, 80);
        hreq.setProxy(request.getStringProperty(HTTPPropertyDefinitions.HTTP_PROXY_HOST), port);
      }else if (request.getBooleanProperty("USE_SYSTEM_PROXY_SETTINGS:Boolean")){
        // The system proxy string is split as host:port by setProxy(String); a null or empty
        // result keeps the direct connection.
        hreq.setProxy(DeliveryUtil.getSystemProxySettings(url.toString()));
      }

      // Proxy credentials follow the same basic/digest matching as server authentication,
      // independent of whether a proxy was set.
      if (request.getProperty(HTTPPropertyDefinitions.HTTP_PROXY_AUTHTYPE)!=null){
        if (request.getStringProperty(
              HTTPPropertyDefinitions.HTTP_PROXY_AUTHTYPE).equalsIgnoreCase(
            HTTPPropertyDefinitions.HTTP_AUTHTYPE_DIGEST)){
          hreq.setProxyDigestAuthentication(
              request.getStringProperty(HTTPPropertyDefinitions.HTTP_PROXY_USERNAME),
              request.getStringProperty(HTTPPropertyDefinitions.HTTP_PROXY_PASSWORD));
        }
        if (request.getStringProperty(
              HTTPPropertyDefinitions.HTTP_PROXY_AUTHTYPE).equalsIgnoreCase(
            HTTPPropertyDefinitions.HTTP_AUTHTYPE_BASIC)){
          hreq.setProxyBasicAuthentication(
              request.getStringProperty(HTTPPropertyDefinitions.HTTP_PROXY_USERNAME),
              request.getStringProperty(HTTPPropertyDefinitions.HTTP_PROXY_PASSWORD));
        }
      }
      if (request.getProperty(HTTPPropertyDefinitions.HTTP_TIMEOUT)!=null){
        // Without TIMEOUT, HTTPRequest keeps its 60000 ms default.
        hreq.setTimeout(request.getIntegerProperty(HTTPPropertyDefinitions.HTTP_TIMEOUT));
      }
      //  Add more properties
      hreq.addRequestProperty(HTTPConstants.HTTP_HEADER_CONNECTION, "Keep-Alive");
      boolean chunked = request.getBooleanProperty(
          HTTPPropertyDefinitions.HTTP_USE_CHUNKED_BODY);
      hreq.setIsChunked(chunked);
      // Content-Length precedence: CONTENT_LENGTH property, then the length of the stream read
      // whole (its available() count can be less); if reading throws, chunked mode is forced.
      if (!chunked){
        if (request.getProperty("CONTENT_LENGTH:Integer")!=null){
          hreq.setContentLength(request.getIntegerProperty("CONTENT_LENGTH:Integer"));
        }else{
          try{
            // readAllBytes drains the caller's stream, so a ByteArrayInputStream over the same
            // bytes is stored back under CONTENT for the write step below. A missing CONTENT
            // stream throws here and so falls into chunked mode.
            byte[] doc = ((InputStream)request.getProperty(
                        "CONTENT:InputStream")).readAllBytes();
            request.addProperty("CONTENT:InputStream", new java.io.ByteArrayInputStream(doc));
            hreq.setContentLength(doc.length);
          } catch(Exception e) {
              DeliveryUtil.log(this, "submitRequest(): Error happened while getting the document length, " +
                                "force to use HTTP chunked mode.", 1, request.getProperties());
              hreq.setIsChunked(true);
          }
        }
      }
      hreq.setUseFullURL( request.getBooleanProperty(HTTPPropertyDefinitions.HTTP_USE_FULL_URL));
      hreq.setIsBuffered( request.getBooleanProperty(HTTPPropertyDefinitions.HTTP_BUFFERED));

      //  Open the connection and get the stream to write the body to.
      DeliveryUtil.log(this, "submitRequest(): Opening the connecction to the server.",
                       1, request.getProperties());
      // Order matters: openRequest returns the body stream, the whole body must be written to it,
      // and only then submitRequest reads the response before closeRequest.
      hclient = new HTTPClient( request.getProperties() );
      out = hclient.openRequest( hreq );
      in  = (InputStream)request.getProperty( "CONTENT:InputStream" );
      
      // Copies the document into the connection; the returned byte count is used only for the log.
      int len = DeliveryUtil.readWrite( in, out );
      DeliveryUtil.log(this, "submitRequest(): " + len + " bytes have sent to the server.",
                       1, request.getProperties());

      //  Get the response from the server
      HTTPResponse hres = hclient.submitRequest();

      //  Close the connection
      hclient.closeRequest(); 

      DeliveryUtil.log(this, "submitRequest(): " +
                       "HTTP response body dump: " + 
                       HTTPUtil.getAsciiDump(hres.getBody()),
                       1, request.getProperties());
      // The response body, decoded as UTF-8, becomes the status message whatever the status code.
      request.setStatusMessage(new String(hres.getBody(), "UTF-8"));
      /*
       * update the request status from the HTTP status code
       * (2xx, 4xx and 5xx)
       */
      if (hres.getStatusCode()>=200 && hres.getStatusCode()<300) {
        // 2xx gives 0, 4xx gives 16 and 5xx gives 12, e.g. 404 gives 16; 1xx and 3xx codes leave
        // the initial 15.
        request.setStatus(0);
      }else if (hres.getStatusCode()>=400 && hres.getStatusCode()<500) {
        request.setStatus(16);
      }else if (hres.getStatusCode()>=500 && hres.getStatusCode()<600) {
        request.setStatus(12);
      }

      DeliveryUtil.log(this, "submitRequest(): Exiting submitRequest()", 1, request.getProperties());
      
    }catch (Exception e){
      // Every failure, from URL building to reading the response, ends with status 19, the
      // exception's message and a rethrow that wraps the cause.
      request.setStatus(19);
      request.setStatusMessage("Failed : Internal error : " +e.getMessage());
      throw new DeliveryException(e);
    }
  }

  /* (non-Javadoc)
   * @see oracle.xdo.delivery.DeliveryRequestHandler#updateRequestStatus(oracle.xdo.delivery.DeliveryRequest)
   */
  public void updateRequestStatus(DeliveryRequest pRequest) throws DeliveryException {
    //  no implementation.  Has no socket connection
  }
}
