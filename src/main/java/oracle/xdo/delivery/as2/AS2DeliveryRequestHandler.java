package oracle.xdo.delivery.as2;

import java.io.InputStream;
import java.io.OutputStream;

import oracle.xdo.delivery.AbstractDeliveryRequest;
import oracle.xdo.delivery.AbstractDeliveryResponse;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPUtil;

/**
 * This class is used for processing the AS2 delivery option requests. It handles 
 * all the operations for creating and submitting an AS2 request. It uses AS2Client 
 * class to process the requests as well.
 */
public class AS2DeliveryRequestHandler implements DeliveryRequestHandler, AS2PropertyDefinitions {
    
  /**
   * Holds the request built by the last submitRequest call; updateRequestStatus reads it later, so
   * one handler instance tracks only one submitted request at a time.
   */
  private AS2Request as2request = null;
  
  /**
   * Creates an instance of AS2DeliveryRequestHandler class.
   */
  public AS2DeliveryRequestHandler() { }
  
  /**
   * This method takes the responsibility of preprocessing and submitting a request 
   * through AS2 
   * 
   * @param pDeliveryRequest DeliveryRequest as a parameter
   */
  public void submitRequest(DeliveryRequest pDeliveryRequest)
    throws DeliveryException {
    // The handler accepts only AbstractDeliveryRequest instances, and the status call below needs
    // an AS2DeliveryRequest; any other type throws ClassCastException before anything is sent.
    AbstractDeliveryRequest pRequest = (AbstractDeliveryRequest)pDeliveryRequest;
    DeliveryUtil.log(this, "submitRequest(): called", 1, 
                     pRequest.getProperties());
    ((AS2DeliveryRequest)pRequest).setStatus(15);
    GlobalProperties.getInstance(pRequest);
    boolean requireReceipt = 
      pRequest.getBooleanProperty("AS2_REQUIRE_RECEIPT:Boolean", false);

    OutputStream out = null;

    AS2Client as2client = null;
    int receiptType;
    String contentType = null;
        /* read the properties to pass the request to the AS2Request */
    String asyncAddress = pRequest.getStringProperty("AS2_ASYNC_ADDRESS:String");
    receiptType = pRequest.getIntegerProperty("AS2_RECEIPT_TYPE:Integer", 0);
    // The receipt type comes only from AS2_REQUIRE_RECEIPT and the async address, so any
    // AS2_RECEIPT_TYPE value read just above is always overwritten: 0 means no receipt, 1
    // synchronous, 2 asynchronous when AS2_ASYNC_ADDRESS is set.
    if (requireReceipt) {
      if (asyncAddress != null) {
        receiptType = 2;
      } else {
        receiptType = 1;
      }
    } else {
      receiptType = 0;
    }

    int authType = pRequest.getIntegerProperty("AS2_AUTH_TYPE:Integer", 0);
    String dispositionNotificationOptions = "signed-receipt-protocol=optional,pkcs7-signature; signed-receipt-micalg=optional,sha1,md5";
    String dispositionNotificationTo = "disposition_notification_to@this_is_not_used.org";
    boolean isCompressed = pRequest.getBooleanProperty("AS2_MESSAGE_COMPRESSION:Boolean",false);
    boolean isSigned = pRequest.getBooleanProperty("AS2_MESSAGE_SIGNATURE:Boolean",false);
    boolean isEncrypted = pRequest.getBooleanProperty("AS2_MESSAGE_ENCRYPTION:Boolean",false);
    /*
     * if there is only encryption, set authentication to Encryption.
     * if there is only signature, set authentication to Signature.
     * If both encryption and signature are there, set authentication to Signature and Encryption.
     * The content type is chosen along with the authentication.
     */
    int encAlgo = pRequest.getIntegerProperty("AS2_ENC_ALGO:Integer", -1);
    // contentType is still null here, so this block always runs; its only lasting effect is on
    // authType, because contentType is read again from AS2_CONTENT_TYPE right after.
    if (contentType == null) {
      if (isCompressed ){
        if(isSigned  && isEncrypted ) {
          authType = 3;
          contentType = "application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m";
        } else if (isSigned && !isEncrypted  ) { 
            authType = 1;
            contentType = "application/pkcs7-signature; smime-type=signed-data; name=smime.p7s";
        } else if (!isSigned  && isEncrypted  ) {
          authType = 2;
          contentType = "application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m";
        } else if (!isSigned && !isEncrypted  ) {
          authType = 0;
          contentType = "application/pkcs7-mime; smime-type=compressed-data; name=smime.p7m";
        }
      } else if(isSigned  && isEncrypted ){
        contentType = "application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m";
        authType = 3 ;
      } else if(!isSigned  && isEncrypted ){
        contentType = "application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m";
        authType = 2; 
      } else if(isSigned && !isEncrypted) {
        contentType = "application/pkcs7-signature; smime-type=signed-data; name=smime.p7s";
        authType = 1; 
      } else if(isSigned || isEncrypted) {
        pRequest.setStatus(16);
        pRequest.setStatusMessage("Content Type not set properly");
        return;
      } else {
        contentType = "Application/EDIFACT";
        authType = 0; 
      }
    }
    // This replaces the content type picked above, and it becomes null when the property is
    // missing.
    contentType                   = pRequest.getStringProperty("AS2_CONTENT_TYPE:String");
    String proxyHost              = pRequest.getStringProperty("PROXY_HOST:String");
    int proxyPort                 = pRequest.getIntegerProperty("PROXY_PORT:Integer", -1);
    pRequest.getStringProperty("HOST:String");
    String from                   = pRequest.getStringProperty("AS2_FROM:String");
    String to                     = pRequest.getStringProperty("AS2_TO:String");
    String subject                = pRequest.getStringProperty("AS2_SUBJECT:String");
    StringBuffer url = new StringBuffer();
    if (pRequest.getProperty("ENCTYPE:String") != null &&
        "ssl".equalsIgnoreCase(pRequest.getStringProperty("ENCTYPE:String"))) {
      url.append("https://").append(pRequest.getStringProperty("HOST:String")).
        append(':').append(pRequest.getIntegerProperty("PORT:Integer", 443));
    } else {
      url.append("http://").append(pRequest.getStringProperty("HOST:String")).
        append(':').append(pRequest.getIntegerProperty("PORT:Integer", 80));
    }
    // Adds a slash before and after the remote directory only when it lacks one. This assumes the
    // property is set; a null value throws here, before the try block.
    if (!pRequest.getStringProperty("AS2_HTTP_REMOTE_DIRECTORY:String").startsWith("/"))
        url.append('/');
    url.append(pRequest.getStringProperty("AS2_HTTP_REMOTE_DIRECTORY:String"));
    if (!pRequest.getStringProperty("AS2_HTTP_REMOTE_DIRECTORY:String").endsWith("/"))
        url.append('/');
    url.append(pRequest.getStringProperty("AS2_HTTP_REMOTE_FILENAME:String"));
    // Stores the final URL so that later code reading the request properties sees the same target.
    pRequest.addProperty("HTTP_TARGET_URI:String",url.toString());
    DeliveryUtil.log(this, "submitRequest(): target URL :" + url.toString(), 
                     1, pRequest.getProperties());
    // The constructor without a proxy is used unless PROXY_PORT is set; proxy settings are also
    // applied again further down.
    try {
      /* now, create an AS2Request object using the parameters above */
      if (proxyPort == -1)
            as2request = new AS2Request(url.toString(), from, to,
                subject, contentType, receiptType, authType, isCompressed,
                asyncAddress, dispositionNotificationTo, dispositionNotificationOptions);
      else 
        as2request = new AS2Request(url.toString(), proxyHost, proxyPort,
                        from, to, subject, contentType, receiptType, authType, isCompressed,
                        asyncAddress, dispositionNotificationTo, dispositionNotificationOptions);

      if (pRequest.getProperty("TEMP_DIR:String") != null)
          as2request.setTempDirectory(pRequest.getStringProperty("TEMP_DIR:String")); //temp location where the file/message 
                                                                    //contents are built.
      as2request.setAuthenticationType(pRequest.getIntegerProperty("AS2_AUTH_TYPE:Integer", authType)); //set the authentication(encryption/signing)
      as2request.setReceiverCertificates(pRequest.getStringProperty("AS2_RECEIVER_CERTIFICATES_FILE:String"));
                                                          //certificates of the receiver
      as2request.setSenderPKCS12(pRequest.getStringProperty("AS2_SENDER_PKCS12_FILE:String"));
                                                          //the path to the file containing the sender's pkcs12 file.

      as2request.setSenderPKCS12Password(pRequest.getStringProperty("AS2_SENDER_PKCS12_PASSWORD:String"));
                                                          //password to open the pkcs12 file
      as2request.setBody((InputStream)pRequest.getProperty(
                                          "CONTENT:InputStream"));
      if (encAlgo != -1) {
        as2request.setEncAlgo(encAlgo);
      }
      // The body, certificates, temp directory and encryption algorithm must be set before this
      // call, because it builds the outgoing payload from them.
      as2request.setContents();   //this will prepare the data to be 
                                  //sent to the receiver using the provided parameters.
      String emailServer = pRequest.getStringProperty("AS2_ASYNC_EMAIL_SERVER_HOST:String");
      // The mailbox for asynchronous receipts is configured only when both an async address and an
      // email server host are given; port 143 and folder INBOX are the defaults.
      if (asyncAddress != null && emailServer != null) {
        int emailServerPort = pRequest.getIntegerProperty("AS2_ASYNC_EMAIL_SERVER_PORT:Integer", 143);
        String emailUserName = pRequest.getStringProperty("AS2_ASYNC_EMAIL_SERVER_USERNAME:String");
        String emailPassword = pRequest.getStringProperty("AS2_ASYNC_EMAIL_SERVER_PASSWORD:String");
        boolean emailServerUseSSL = pRequest.getBooleanProperty("AS2_ASYNC_EMAIL_SERVER_USE_SSL:Boolean");
        String emailFolder = pRequest.getStringProperty("AS2_ASYNC_EMAIL_SERVER_FOLDER_NAME:String");
        if(emailFolder == null) {
          emailFolder = "INBOX";
        }
        as2request.setEmailServerHost(emailServer);
        as2request.setEmailServerPort(emailServerPort);
        as2request.setEmailServerUseSSL(emailServerUseSSL);
        as2request.setEmailUserName(emailUserName);
        as2request.setEmailPassword(emailPassword);
        as2request.setEmailFolder(emailFolder);
      }
      /* 
      * use the request properties to set the AS2Request's variables.
      */
      if(pRequest.getStringProperty("AS2_HTTP_METHOD:String").equals("POST")) {                                             
        as2request.setMethod("POST");
      }else if(pRequest.getStringProperty("AS2_HTTP_METHOD:String").equals("PUT")) {                                             
        as2request.setMethod("PUT");
      }else if(pRequest.getStringProperty("AS2_HTTP_METHOD:String").equals("GET")) {                                             
        as2request.setMethod("GET");
      }
      /* 
      * determine whether the connection has to be made over ssl or not.
      * if the encryption type is "ssl", then the request object will be connecting over ssl.
      * The default value is the http. i.e., not over ssl.
      */
      if (pRequest.getStringProperty("ENCTYPE:String") != null &&
        pRequest.getStringProperty("ENCTYPE:String").equalsIgnoreCase("ssl")) {
        as2request.setUseSSL(true);
        DeliveryUtil.log(this, "submitRequest(): Using SSL ", 
                         1, pRequest.getProperties());
        if (pRequest.getProperty("CA_CERT_FILE:String") != null) {
          as2request.setCACertFile(pRequest.getStringProperty("CA_CERT_FILE:String"));
          DeliveryUtil.log(this, "submitRequest(): CA Certification file specified :" + pRequest.getStringProperty("CA_CERT_FILE:String"), 
                           1, pRequest.getProperties());
        }
      }
      /* 
       * Check for authentication to be done for the HTTP Request.
       * i.e., If info regarding authentication has been given make sure that it is used
       * mention the properties for setting up the authentication parameters.
       * Digest
       * Basic 
       * both include username and password.
       */
      if (pRequest.getProperty("AUTHTYPE:String") != null) {
        if (pRequest.getStringProperty("AUTHTYPE:String").equalsIgnoreCase("digest")) {
          as2request.setDigestAuthentication(pRequest.getStringProperty("USERNAME:String"),
                                                      pRequest.getStringProperty("PASSWORD:String")
                                                     );
        }
        if (pRequest.getStringProperty("AUTHTYPE:String").equalsIgnoreCase("basic")) {
          as2request.setBasicAuthentication(pRequest.getStringProperty("USERNAME:String"),
                                                        pRequest.getStringProperty("PASSWORD:String")
                                                       );
        }
      }
      /*
       * If any of the proxy parameters have been set then set them to the AS2Request so
       * that all of the requests through out of this object would go through that proxy.
       */
      if (pRequest.getProperty("PROXY_HOST:String") != null) {
        // In this path a missing port defaults to 80, whereas the constructor chosen above uses -1
        // to mean that no proxy port was given.
        int proxyp = pRequest.getIntegerProperty("PROXY_PORT:Integer", 80);
        as2request.setProxy(pRequest.getStringProperty("PROXY_HOST:String"), proxyp);
      } else if (pRequest.getBooleanProperty("USE_SYSTEM_PROXY_SETTINGS:Boolean")) {
            as2request.setProxy(DeliveryUtil.getSystemProxySettings(url.toString()));
      }
      if (pRequest.getProperty("PROXY_AUTHTYPE:String") != null) {
        if (pRequest.getStringProperty("PROXY_AUTHTYPE:String").equalsIgnoreCase("digest")) {
           as2request.setProxyDigestAuthentication(pRequest.getStringProperty("PROXY_USERNAME:String"),
                                                      pRequest.getStringProperty("PROXY_PASSWORD:String"));
        } else if (pRequest.getStringProperty("PROXY_AUTHTYPE:String").equalsIgnoreCase("basic")) {
           as2request.setProxyBasicAuthentication(pRequest.getStringProperty("PROXY_USERNAME:String"),
                                                        pRequest.getStringProperty("PROXY_PASSWORD:String"));
        }
        // The proxy credentials are stored whenever a proxy auth type is set, even when that type
        // is neither digest nor basic.
        as2request.setProxyUserName(pRequest.getStringProperty("PROXY_USERNAME:String"));
        as2request.setProxyPassword(pRequest.getStringProperty("PROXY_PASSWORD:String"));
      }
      /*
       * if the timeout has been set, pass it on to the request.
       */
      if (pRequest.getProperty("TIMEOUT:Integer") != null) {
             as2request.setTimeout(pRequest.getIntegerProperty("TIMEOUT:Integer"));
      }
      /*
       * by default the Connection is close.
       */
      as2request.addRequestProperty("Connection", "close");
      /*
       * set whether to send the body chunked. By default, it is not chunked.
       */
      if (pRequest.getProperty("AS2_HTTP_USE_CHUNKED_BODY:Boolean") != null) {
             as2request.setIsChunked(pRequest.getBooleanProperty("AS2_HTTP_USE_CHUNKED_BODY:Boolean"));
      } else { 
             as2request.setIsChunked(false);
      }
      /*
       * set the usage of the full URL in the HTTP header. By default, the full URL is not 
       * specified in the HTTP Header. Only the relative URL is specified in the header.
       */
      if (pRequest.getProperty("AS2_HTTP_USE_FULL_URL:Boolean") != null) {
             as2request.setUseFullURL(pRequest.getBooleanProperty("AS2_HTTP_USE_FULL_URL:Boolean"));
      } else { 
             as2request.setUseFullURL(false);
      }

      /*
       * set whether to buffer the data that is being sent down 
       * the http connection.
       */
      as2request.setIsBuffered(pRequest.getBooleanProperty("HTTP_BUFFERED:Boolean"));
      /*
       * set the content length if the user set explicitly.
       * otherwise use the number of bytes available in the content stream.
       */
      if (pRequest.getProperty("CONTENT_LENGTH:Integer") != null) {   
             as2request.setContentLength(pRequest.getIntegerProperty("CONTENT_LENGTH:Integer"));
      } else { 
             // Without an explicit length, available() is used, which is only the byte count the
             // stream can deliver without blocking, not always the full content size.
             as2request.setContentLength(((InputStream)pRequest.getProperty("CONTENT:InputStream")).available());
      }
      //validate the request before sending it.
      as2request.validateRequest();
            //create a client object with the request properties
      as2client = new AS2Client(pRequest.getProperties());
            
            // submit the request and get the feedback as a response message.
      out = as2client.openRequest(as2request);
      AS2Response res = as2client.submitRequest();
    
      DeliveryUtil.log(this, "submitRequest(): HTTP response body dump: "+ HTTPUtil.getAsciiDump(res.getBody()), 
                       1, pRequest.getProperties());
      ((AbstractDeliveryResponse)pRequest.getResponse()).setBody(res.getBody());
      // A 4xx reply sets status 16 and a 5xx reply sets status 12; every other code, including 2xx
      // and 3xx, is treated as delivered and goes on to inspect the MDN.
      if ((res.getStatusCode() >= 400) && (res.getStatusCode() < 500)) {
        pRequest.setStatus(16);
        pRequest.setStatusMessage("Server returns the error HTTP status code : " 
                                  + res.getStatusCode());
      } else if ((res.getStatusCode() >= 500) && (res.getStatusCode() < 600)) {
        // failed
        pRequest.setStatus(12);
        pRequest.setStatusMessage("Server returns the error HTTP status code : "
                                  + res.getStatusCode());
      } else {
        MDNParse mdn = as2client.getResponse().getParsedMDN();
        // No parsed MDN counts as success only when the receipt is asynchronous or no receipt was
        // asked for; a synchronous receipt that never arrives is a failure.
        if ((mdn == null) || !mdn.isMDNAvailable()) {
          if (as2request.isAsynHTTP() || as2request.isAsynSMTP()) {
          // request has been submitted.
            pRequest.setStatus(0);
            pRequest.setStatusMessage("Request has been submitted successfully." +
                                      " Receipt will be delivered asynchronusly.");
          } else {
              if (receiptType == 0) {
                pRequest.setStatus(0);
                pRequest.setStatusMessage("Request has been submitted successfully."
                                          + " No receipt available since you do not "
                                          +"require it.");
              } else {
                pRequest.setStatus(12);
                pRequest.setStatusMessage("Request failed. No receipt returned " +
                                          "from the server. ");
              }
          }
          as2client.closeRequest();
        } else {
          // The MDN status is read before the request is closed, and closeRequest is called again
          // in finally, so it has to tolerate repeated calls.
          String status = mdn.getStatus();
          as2client.closeRequest();
          if (status.equals("processed")) {
            // A processed MDN gives status 0 only when both the MIC and the signature verify;
            // otherwise it gives 1, the same code a warning MDN gets.
            if (res.isMICVerified() && res.isSignatureVerified()) {
              pRequest.setStatus(0);
              pRequest.setStatusMessage("Request has been processed successfully."
                                        + " The verification of non-repudiation of the"
                                        + " receipt was successful.");
            } else {
              pRequest.setStatus(1);
              pRequest.setStatusMessage("Request has been processed successfully."
                                        + " But the verification of  non-repudiation"
                                        + " of the receipt was failed.");
            }
          } else if (status.equals("warning")) {
            if (res.isMICVerified() && res.isSignatureVerified()) {
              pRequest.setStatus(1);
              pRequest.setStatusMessage("Request has been processed with warnings."
                                        + " The verification of non-repudiation"
                                        + " of the receipt was successful." );
            } else {
              pRequest.setStatus(1);
              pRequest.setStatusMessage("Request has been processed with warnings."
                                        + " The verification of  non-repudiation of"
                                        + " the receipt was failed.");
            }
          } else if (status.equals("failed") || status.equals("error")) {
            if (res.isMICVerified() && res.isSignatureVerified()) {
              pRequest.setStatus(12);
              pRequest.setStatusMessage("Request processing was failed in the server side."
                                        + " The verification of non-repudiation of the "
                                        + "receipt was successful.");
            } else {
              pRequest.setStatus(12);
              pRequest.setStatusMessage("Request processing was failed in the server side."
                                        + " The verification of  non-repudiation of the "
                                        + "receipt was failed.");
            }                                    
          } else {
            // A missing status throws NullPointerException, which the catch below reports as a
            // failure; any status it does not recognize is treated as a failure too.
            pRequest.setStatus(12);
            pRequest.setStatusMessage("The server returned unknown message.");
          }
          DeliveryUtil.log(this, "submitRequest(): exiting", 
                           1, pRequest.getProperties());
        }
      }
    } catch (Exception e) {
        // Any failure ends with status 19 and is rethrown to the caller.
        DeliveryUtil.log(this, e, 4, pRequest.getProperties());
        pRequest.setStatus(19);
        pRequest.setStatusMessage("Failed : Internal error : " + e.getMessage());
        throw new DeliveryException(e);
    } finally {
      // Cleanup runs on every path: the client is closed, temp files are removed, and then the
      // stream is closed. Failures while closing are ignored so the remaining steps still run.
      try {
        if (as2client != null) {
          as2client.closeRequest();
        }
      } catch(Exception e) {}
      if (as2request != null)
        as2request.removeTempFiles();
      
      try {
        if (out != null) {
          out.close();
        }
      }  catch(Exception e) {
      } finally {
        as2client = null;
        out = null;
      }
    }
  }

    /**
     * Polls for a receipt only when the last submitted request used asynchronous SMTP; in every
     * other case the request status is left unchanged.
     */
    public void updateRequestStatus (DeliveryRequest pRequest)
        throws DeliveryException {
        if (as2request != null && as2request.isAsynSMTP()) {
            // A null result means the receipt could not be found, and the request is then marked
            // failed with status 12.
            MDNParse mdn = AS2Util.getMessage(as2request);
            if (mdn == null) {
                ((AbstractDeliveryRequest)pRequest).setStatus(12);
                ((AbstractDeliveryRequest)pRequest).setStatusMessage("Request failed. Receipt not found.");  
                return;
            }
            String status = mdn.getStatus();
            if (status.equals("processed")) {
                    ((AbstractDeliveryRequest)pRequest).setStatus(0);
                    ((AbstractDeliveryRequest)pRequest).setStatusMessage("Request has been processed successfully. ");  
            } else if (status.equals("warning")) {
                    ((AbstractDeliveryRequest)pRequest).setStatus(1);
                    ((AbstractDeliveryRequest)pRequest).setStatusMessage("Request has been processed with warnings. ");
            } else if (status.equals("failed") || status.equals("error")) {
                    ((AbstractDeliveryRequest)pRequest).setStatus(12);
                    ((AbstractDeliveryRequest)pRequest).setStatusMessage("Request processing was failed in the server side. ");                         
            } else {
                    ((AbstractDeliveryRequest)pRequest).setStatus(12);
                    ((AbstractDeliveryRequest)pRequest).setStatusMessage("Unknown status message found. ");
            }
        } 
    }

}
