package oracle.xdo.delivery.as2;

import com.sun.mail.util.LineInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.security.https.HttpsInputStream;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.AuthenticationUtil;
import oracle.xdo.delivery.http.ChunkedOutputStream;
import oracle.xdo.delivery.http.HTTPClient;
import oracle.xdo.delivery.http.HTTPRequest;
import oracle.xdo.delivery.http.HTTPUtil;

/**
 * Client used for sending files to B2B servers across a protocol of AS2.
 * This client is used for sending files using the AS2 protocol.
 * The client supports SSL, chunking etc.
 */
public class AS2Client implements AS2Constants {




    /**
     * Normal response code.
     */
    private static final int RESPONSE_READY   = 0;
    /**
     * No response timeout status.
     */
    private static final int RESPONSE_TIMEOUT = 1;
    /**
     * Unknown(undetectable) status.
     */
    private static final int RESPONSE_UNKNOWN = 2;
    /**
     * Error while waiting response from server.
     */
    private static final int RESPONSE_ERROR   = 3;
    /**
     * New line string on this platform. System property "line.separator" will
     * be used.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");


    /**
     * Flag for status of request.
     */
    private boolean  isReqOpen         = false;
    /**
     * Flag to keep connection status
     */
    private boolean  isConOpen         = false;


    /**
     * HashTable that contains all the connection properties.
     */
    private Hashtable mProps;

    /**
     * Variable to store response after request is submitted
     */
    private AS2Response mResponse;

    /**
     * Request Object sent to AS2 Server
     */
    private AS2Request mRequest;

    /**
     * Socket Connection to the Server
     */
    private Socket       mConn;

    
    /**
     * InputStream to AS2 Server
     */
    private InputStream  mIn;
    /**
     * OutputStream to AS2 Server
     */
    private OutputStream mOut;
    
    /**
     * Input Stream from AS2 Server with an Asynchronous Response
     */
    private InputStream  mAsyncResponse;
    
    
    /**
     * Flag to identify if the Digest Challenge has been hit
     */
    private boolean      mIsDigestChallenge = false;

    /**
     * Returns a new AS2Client.
     */
    public AS2Client() {

    }

    /**
     * Returns a new AS2Client with the given connection properties. 
     *
     * @param pProperties Properties that contains connection information.
     */
    public AS2Client(Hashtable pProperties) {
        mProps = pProperties;
    }


    



    /**
     * Open a socket connection to the given URL host.
     *
     * @param pHost        Host to connect.
     * @param pPort        Port to connect.
     * @param pUrl         URL to connect.
     * @param pCACertFile  Certification file for SSL Connection.
     * @param pIsBuffered  Flag to indicate the request is buffered or no.
     * @param pIsSecured   Flag to indicate whether it is a secured connection or no. 
     * @param pUseProxy    Flag to indicate whether proxy servers are to be used or not.
     * @param proxyAuthMethod  Proxy Authentication Method. 1 for basic, 2 for digest, otherwise none.
     * @param proxyUserName    Username for proxy Server Authentication.
     * @param proxyPassword    Password for proxy Server Authentication.
     *
     * @exception AS2Exception appears when there is a SSL or IO exception 
     */
    private void openConnection(String pHost, int pPort, String pUrl, 
                                String pCACertFile, boolean pIsBuffered, 
                                boolean pIsSecured, boolean pUseProxy, 
                                int proxyAuthMethod, String proxyUserName, 
                                String proxyPassword) throws AS2Exception {
        DeliveryUtil.log(this, "openConnection() called" + " - opening " + 
                         pHost + ":" + pPort, 1, null);
       
        // Any auth method value other than 1 or 2 sends the proxy connection with the type "none".
        String proxyAuthType = "none";
        if (proxyAuthMethod == 1)
            proxyAuthType = "basic";
        else if (proxyAuthMethod == 2)
            proxyAuthType = "digest";

        try {
            if (pIsSecured) {
                /// SSL connection
                DeliveryUtil.log(this, 
                                 "openConnection(): Start SSL connection with JSSE.", 
                                 1, mProps);
                // Through a proxy, the tunnel is made first and then TLS is layered on it, using
                // the host and port from the URL rather than the proxy address.
                if (pUseProxy) {
                    // create proxy connection
                    mConn = HTTPClient.makeProxyConnection(pUrl, pHost, pPort, 
                                                           proxyAuthType, 
                                                           proxyUserName, 
                                                           proxyPassword);
                    mConn = 
                            HTTPClient.createSSLSocket(mConn, HTTPUtil.getHost (pUrl), 
                                                       HTTPUtil.getPort (pUrl), 
                                                       pCACertFile);
                } else {
                    // A direct connection is still opened as a plain socket first and then
                    // upgraded to TLS.
                    mConn = HTTPClient.createPlainSocket(pHost, pPort);
                    mConn = 
                            HTTPClient.createSSLSocket(mConn, pHost, pPort, pCACertFile);
                }
            } else {
                DeliveryUtil.log(this, 
                                 "openConnection(): Start non-SSL connection. ", 
                                 1, null);
       
                if (pUseProxy) {
                    mConn = HTTPClient.makeProxyConnection(pUrl, pHost, pPort, 
                                                           proxyAuthType, 
                                                           proxyUserName, 
                                                           proxyPassword);
                } else {
                    mConn = HTTPClient.createPlainSocket(pHost, pPort);
                }
            }
            mOut = mConn.getOutputStream();
            mIn = mConn.getInputStream();
            // Only the secure connection wraps the input stream, so HTTPS reads go through
            // HttpsInputStream.
            if (pIsSecured)
                mIn = new HttpsInputStream(mIn);


            // The connection is marked open only after both streams were obtained, so a failure
            // leaves isConOpen false.
            isConOpen = true;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, any socket or stream obtained so far is closed before the exception is
            // thrown.
            closeRequest();
            throw new AS2Exception(e);
        }
    }

    /**
     * Open a connection with full url path of the AS2 server and write the request header.
     *
     * @param pRequest Request with the proper details to be sent to the AS2 Client
     *
     * @return OutputStream going to the AS2 Server.
     *
     * @exception AS2Exception appears when there is a IO exception while sending request to AS2 Server.
     *
     */
    public OutputStream openRequest(AS2Request pRequest) throws AS2Exception {
        DeliveryUtil.log(this, "openRequest(request) called", 1, null);
        if (isReqOpen) {
            throw new AS2Exception("Request is already open.");
        }
      
        mRequest = pRequest;
        /// check the content length if it is not chunked.
        if (!mRequest.isChunked() && 
            (mRequest.getBody() == null && mRequest.getBodyFile() == null) && 
            mRequest.getContentLength() == 0 && 
            ((mRequest.getMethod() == "POST") || 
             (mRequest.getMethod() == "PUT"))) {
            throw new AS2Exception("No content-length found. Non-chunked mode" + 
                                   " with using output stream is not supported. ");
        }
        // A connection that is still open is reused, so only the request header is written again.
        if (!isConOpen)
            openConnection(mRequest.getHost(), mRequest.getPort(), mRequest.getUrl()
                           , mRequest.getCACertFile(), mRequest.isBuffered(), 
                           mRequest.useSSL(), mRequest.useProxy(), 
                           mRequest.getProxyAuthMethod(), 
                           mRequest.getProxyUsername(), 
                           mRequest.getProxyPassword());
        try {
            // A reused connection writes the header on the raw socket stream again.
            if (mOut instanceof ChunkedOutputStream)
                mOut = mConn.getOutputStream();
            // Headers are sent as ISO-8859-1, so each char maps to exactly one byte.
            mOut.write(generateRequestHeader(pRequest).getBytes("ISO-8859-1"));
            mOut.flush();
        } catch (IOException e) {
            throw new AS2Exception(e);
        }
        // The flag is set only after the header was written, so a failed write leaves the client
        // free to call openRequest again.
        isReqOpen = true;
        // The header goes out on the raw stream first; only the body after it is wrapped in
        // chunked encoding.
        if (pRequest.isChunked() && 
            ((pRequest.getMethod() == "POST") || 
             (pRequest.getMethod() == "PUT"))) {
            mOut = new ChunkedOutputStream(mOut);
            DeliveryUtil.log(this, 
                             "openRequest(): using ChunkedOutputStream.", 1, 
                             null);
        }
        // The stream returned here is the one the body must be written to. When chunked, it is the
        // wrapper, not the raw socket stream.
        return mOut;
    }


    /**
     * Generates request header to be passed to the AS2 Client
     * 
     * @param  pRequest AS2Request Object with properties of the file to be sent
     * @return String with properties that can be sent to the connected AS2 Server
     *
     */
    private String generateRequestHeader(AS2Request pRequest) {
        DeliveryUtil.log(this, "generateRequestHeader() called.", 1, 
                         null);
        StringBuffer buf = new StringBuffer();

        buf.append(pRequest.getMethod()).append(' ');
        // The request line carries only the path of the URL, not the full URL.
        buf.append( HTTPUtil.getPath (pRequest.getUrl())).append(" HTTP/1.1" + "\r\n");
        DeliveryUtil.log(this, "Port is :" + pRequest.getPort(), 1, null);
        DeliveryUtil.log(this, "Host is :" + pRequest.getHost(), 1, null);
        // On port 80 the Host header is taken from the URL and carries no port. On other ports it
        // is the URL host plus the URL port, for example "Host: h:8443".
        if (pRequest.getPort() == 80)
            buf.append("Host: ").append( HTTPUtil.getHost (pRequest.getUrl())).append("\r\n");
        else
            buf.append("Host: ").append(HTTPUtil.getHost(pRequest.getUrl())).append(':')
               .append(HTTPUtil.getPort(pRequest.getUrl())).append("\r\n");
        String credentials = null;
        // Only auth method 1 (basic) adds an Authorization header; every other value adds none.
        if (pRequest.getAuthMethod() == 1) {
            buf.append("Authorization: Basic ");
            credentials = AuthenticationUtil.getBasicAuthorization(pRequest.getUsername(), 
                                                                   pRequest.getPassword());
            buf.append(credentials);
            buf.append("\r\n");
        }
        if (pRequest.getRequestProperties() != null) {
            for (Enumeration e = pRequest.getRequestProperties().keys();
                 e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                buf.append(key).append(": ");
                // Property lines and the final blank line end with the platform line separator,
                // while the request line and the Host and Authorization lines always end with
                // "\r\n".
                buf.append(pRequest.getRequestProperty(key)).append(NEW_LINE);
            }
        }
        
        buf.append(NEW_LINE);
        
        String s = buf.toString();
        // keep the credentials out of the log
        String logged = s;
        // The Base64 credentials are masked in the logged copy only; the header that is returned
        // and sent still contains them.
        if (credentials != null && credentials.length() > 0)
            logged = s.replace(credentials, "********");
        DeliveryUtil.log(this, "generateRequestHeader(): generated request header \n>>>>" + logged + "<<<", 1, null);
        return s;
    }


    /**
     * Generates the request property lines of the header
     * 
     * @param  pRequest request whose properties are written
     * @return String with the request properties, one per line, followed by an empty line
     *
     */
    private String generateRequestHeader2(HTTPRequest pRequest) {
        // Builds only the property lines and the blank line.
        StringBuffer buf = new StringBuffer();
        if (pRequest.getRequestProperties() != null) {
            for (Enumeration e = pRequest.getRequestProperties().keys();
                 e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                buf.append(key).append(": ");
                buf.append(pRequest.getRequestProperty(key)).append(NEW_LINE);
            }
        }
        buf.append(NEW_LINE);
        return buf.toString();
    }

    /**
     * Sends the AS2 Request to the AS2 Server and returns the Response.
     * The request is validated, opened and then submitted.
     *
     * @param pRequest AS2Request Object to be submitted
     *
     * @return AS2Response object with the Response of the file submitted
     *
     */
    public synchronized AS2Response submitRequest(AS2Request pRequest) throws DeliveryException {
        // The request is checked before any socket is opened, so an invalid request never reaches
        // the network.
        pRequest.validateRequest();
        try {
            openRequest(pRequest);
            return submitRequest();
        } catch (DeliveryException e) {
            closeRequest();
            throw e;
        }
    }

    

    /**
     * Sends the AS2 Request to the AS2 Server and returns the Response
     *
     * @return AS2Response object with the Response of the file submitted
     *
     */
    public synchronized AS2Response submitRequest() throws DeliveryException {
        DeliveryUtil.log(this, "submitRequest() called", 1, null);
        // submitRequest() must follow openRequest(), which writes the headers and sets isReqOpen.
        if (!isReqOpen) {
            throw new AS2Exception("Request is not open.");
        }
       byte[] digest = null;
       boolean computeMIC = true;
       String micalg = mRequest.getMicAlg();
       MessageDigest md = null;
       try {
          // If the algorithm is unknown, the failure is only logged and md stays null, so the
          // md.update call below will fail once any body data is read.
          md = MessageDigest.getInstance(micalg);
       } catch (java.security.NoSuchAlgorithmException nsa) {
            nsa.printStackTrace();
            DeliveryUtil.log(this, "Wrong Algorithm specified while specifying content type", 1, null);
       }
       if (computeMIC && micalg != null)
            md.reset(); 

       int count = 0;
           
        try {
            byte[] buf;
            int cnt = 0, length = 0;

            InputStream in = null;
            // After a digest challenge the body is not sent again; only the response wait below is
            // done.
            if (!mIsDigestChallenge) {
                if (mRequest.getBodyFile() != null) {
                    // if using file.
                    in = new BufferedInputStream(new FileInputStream(mRequest.getBodyFile()));
                } else if (mRequest.getBody() != null) {
                    // if body is directly specified.
                    in = mRequest.getBody();
                }
    
                buf = new byte[8192];
                if (in != null) {
                    // The same bytes go both to the socket and to the digest; the digest is the
                    // MIC only of a request that has none from building its entity.
                    while ((length = in.read(buf)) > 0) {
                        mOut.write(buf, 0, length);
                        // Flushing after every 8 KB block pushes data out steadily. This matters
                        // when mOut is a ChunkedOutputStream, where each flush may emit one chunk.
                        mOut.flush();
                        cnt = cnt + length;
                        if (computeMIC && micalg != null)
                            md.update(buf, 0 , length);

                        // Every tenth block the thread pauses for about 10 nanoseconds. If the
                        // thread is interrupted, copying stops early: the body is cut short but
                        // the MIC and the response wait still run.
                        count++;
                        if (count%10 == 0){
                            try
                            {
                                Thread.sleep (0 , 10);
                            } catch ( InterruptedException ie)
                            {
                                DeliveryUtil.log (this, "Warning: Processing of incoming message has been interrupted!" , 5, null);
                                break;
                            }
                        }
                    }
                    if (computeMIC && micalg != null)
                        digest = md.digest();
                    if (mRequest.getMIC() == null)
                        mRequest.setMIC (generateMICString (digest) +", " + micalg);
                    DeliveryUtil.log (this, "submitRequest::The Digest is " + generateMICString (digest) +", "+ micalg, 1, null);
                 
                    // close the file input stream first.
                    if (mRequest.getBodyFile() != null) {
                        // Only a stream this method opened from a file is closed here; a
                        // caller-supplied body stream stays open and is owned by the caller.
                        in.close();
                        in = null;
                    }
                    DeliveryUtil.log(this, 
                                     "submitRequest() " + cnt + 
                                     " bytes wrote to the output stream from input stream or file.", 
                                     1, null);
                }
            }
            mOut.flush();
            int resCode = 0;
            // wait until response data is available; skip interim 100 Continue responses.
            do {
                // safeCount is fixed at 1000 polls here, while the wait limit comes from the
                // request timeout in milliseconds.
                resCode = waitResponse(mIn, 1000, mRequest.getTimeout());
                if (resCode == RESPONSE_TIMEOUT) {
                    throw new AS2Exception("Connection timed out while " + 
                                           "waiting response from server. (timeout = " + 
                                           mRequest.getTimeout() + ")");
                } else if (resCode == RESPONSE_ERROR) {
                    throw new AS2Exception("Network error occurred while " + 
                                           "waiting response from server.");
                } else if (resCode == RESPONSE_UNKNOWN) {
                    throw new AS2Exception("Network status became unknown while " + 
                                           "waiting response from server.");
                }
                DeliveryUtil.log(this, "submitRequest(): pIn.available(): " + 
                                 mIn.available(), 1, null);
                // Each pass builds a new AS2Response from mIn, so the response that is kept is
                // always the first one whose status is not 100.
                mResponse = new AS2Response(mIn, mRequest.getMethod(), null);
            } while (mResponse.getStatusCode() == 100);
        } catch (IOException e) {
            throw new DeliveryException(e);
        }
        // The request counts as finished once a final response has been read. The connection stays
        // open until closeRequest() is called.
        isReqOpen = false; 

    ///This code is to check if the Response requested is for an asynchronous request.
        if (mRequest.isAsynHTTP() || mRequest.isAsynSMTP() ) {
            return mResponse;
         }
        else { 
            mResponse.processResponse(mRequest);
            return mResponse;
        }
    }


    /**
     * Close connection and leaves request closed/unopened status.
     *
     */
    public synchronized void closeRequest() {
        DeliveryUtil.log(this, "closeConnection() called", 1, null);
        // The flags are cleared first, so the client counts as closed even if closing a stream
        // throws.
        isConOpen = false;
        isReqOpen = false;
        try {
            if (mOut != null)
                mOut.close();
            if (mIn != null)
                mIn.close();
            if (mConn != null)
                mConn.close();
        } catch (Exception e) {
            DeliveryUtil.log (this, "Exception Occured in closing connection" + e.getMessage(), 5, null);
            e.printStackTrace ();                       
        } finally {
            mOut = null;
            mIn = null;
            mConn = null;
            mAsyncResponse = null;
        }
        DeliveryUtil.log(this, "closeConnection() exiting", 1, null);
    }

    /**
     * Wait response in the given input stream.
     * 
     * @param in target inputstream.
     * @param safeCount number of polls with available data needed before the response is ready.
     * @param timeout time in milliseconds to wait.
     * @return one of {@link AS2Client#RESPONSE_READY},
     *         {@link AS2Client#RESPONSE_TIMEOUT},
     *         {@link AS2Client#RESPONSE_UNKNOWN},
     *         {@link AS2Client#RESPONSE_ERROR}.
     */
    static int waitResponse(InputStream in, int safeCount, int timeout) {
        // poll the stream until data has been available long enough or the timeout passes.
        long start = System.currentTimeMillis();
        // returnCode starts as RESPONSE_UNKNOWN, but the loop only leaves through a timeout, a
        // ready state or an exception, so that value is never returned.
        int av = 0, count = 0, returnCode = RESPONSE_UNKNOWN;
        try {
            while (true) {
                // The elapsed time is cast to int before it is compared, and the timeout is in
                // milliseconds. This loop busy-polls available() without sleeping, so it keeps a
                // CPU busy until data arrives or the timeout passes.
                if (timeout < (int)(System.currentTimeMillis() - start)) {
                    returnCode = RESPONSE_TIMEOUT;
                    break;
                }
                av = in.available();
                // Data must be seen as available on more than safeCount polls, not just once,
                // before the response counts as ready. With safeCount 1000 that takes 1001 polls
                // that each find data.
                if (av > 0) {
                    // active response read stream.
                    if (count > safeCount) {
                        returnCode = RESPONSE_READY;
                        break;
                    } else
                        count++;
                }
            }
        } catch (Exception e) {
            // Any exception from available(), for example on a closed stream, is reported as
            // RESPONSE_ERROR and is never thrown to the caller.
            returnCode = RESPONSE_ERROR;
        }
        return returnCode;
    }

    /**
     * Get Current request set for this client.
     *
     * @return Current Submitted AS2Request
     *
     */
    public AS2Request getRequest() {
        return mRequest;
    }

    /**
     * Set AS2Request to this client. This will override any previous
     * request set. 
     *
     * @param request AS2Request to be set for this AS2Client
     *
     */
    public void setRequest(AS2Request request) {
        this.mRequest = request;
    }

    
    public void getAsyncHTTPResponse() throws AS2Exception {
        DeliveryUtil.log (this,"getAsyncHTTPResponse called", 1, null);
    }

    public void getAsyncSMTPResponse() throws AS2Exception {
        DeliveryUtil.log (this, "getAsyncSMTPResponse called", 1, null);            
        AS2Util.getMessage (mRequest);
        }

    /**
     * Returns the bytes of the first body part of a multipart/signed content,
     * that is the data between the start boundary and the next boundary.
     * Any other content is returned unchanged.
     *
     * @param rawContent  raw message content
     * @param contentType content type of the raw content
     * @return the extracted body part, or rawContent if it is not multipart/signed
     *
     */
    public byte[] getByteContent(byte[] rawContent, String contentType) throws MessagingException, IOException {
        // Matches "multipart/signed" anywhere in the string and is case sensitive. Any other
        // content type is returned unchanged and is not copied.
        if (contentType.indexOf("multipart/signed") >= 0) {
            ByteArrayInputStream in = new ByteArrayInputStream(rawContent);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ContentType cType = new ContentType(contentType);
            // Boundary lines in the body carry a "--" prefix before the boundary parameter value;
            // for boundary=abc the line compared is "--abc".
            String boundary = "--" + cType.getParameter("boundary");
            int bl = boundary.length();
            byte[] bndbytes = boundary.getBytes("ISO-8859-1");
            LineInputStream lin = new LineInputStream(in);
            String line;
            // skip everything up to the start boundary
            while ((line = lin.readLine()) != null && !line.trim().equals(boundary)) {
            }
            // Without a start boundary there is no first part to return, so this is an error and
            // rawContent is never returned.
            if (line == null)
                throw new MessagingException("Missing start boundary");
            boolean bol = true;
            int eol1 = -1, eol2 = -1;
            while (true) {
                if (bol) {
                    // check for the next boundary at the beginning of a line
                    in.mark(bl + 4 + 1000);
                    int i;
                    // Compares the next bytes against the boundary, stopping at the first
                    // mismatch; i == bl means the full boundary matched at the start of a line.
                    for (i = 0; i < bl && in.read() == bndbytes[i]; i++) {
                    }
                    if (i == bl) {
                        int b2 = in.read();
                        // A boundary followed by "--" closes the multipart body, so the part ends
                        // here as well.
                        if (b2 == '-' && in.read() == '-')
                            break;
                        // Spaces and tabs after the boundary are allowed before the line end, so
                        // they are skipped before the terminator is checked.
                        while (b2 == ' ' || b2 == '\t')
                            b2 = in.read();
                        if (b2 == '\n')
                            break;
                        // A boundary line may end with "\r\n" or a bare "\r"; only a following
                        // '\n' is consumed, anything else is pushed back by reset().
                        if (b2 == '\r') {
                            in.mark(1);
                            if (in.read() != '\n')
                                in.reset();
                            break;
                        }
                    }
                    // Not a boundary: rewind to the start of the line so its bytes are copied to
                    // the content below.
                    in.reset();
                    // not a boundary, so the pending line end belongs to the content
                    if (buf != null && eol1 != -1) {
                        buf.write(eol1);
                        if (eol2 != -1)
                            buf.write(eol2);
                        eol2 = -1;
                        eol1 = -1;
                    }
                }
                int b;
                // End of input without a closing boundary ends the part anyway. A line end still
                // held back at that point is dropped, so the output never ends with it.
                if ((b = in.read()) < 0)
                    break;
                if (b != '\r' && b != '\n') {
                    bol = false;
                    if (buf != null)
                        buf.write(b);
                    continue;
                }
                // hold back the line end until we know no boundary follows
                bol = true;
                eol1 = b;
                if (b == '\r') {
                    // Peeks one byte to tell "\r\n" from a lone "\r"; for a lone "\r" the byte is
                    // pushed back so it is read as content on the next pass.
                    in.mark(1);
                    if ((b = in.read()) == '\n') {
                        eol2 = b;
                        continue;
                    }
                    in.reset();
                }
            }
            return buf.toByteArray();
        }
        return rawContent;
    }
    
    /**
     * Connection helper method to send the following data to the AS2 server while not
     * chunking the data using the AS2Request object passed
     * 
     * @param pUrl
     * @param pHost
     * @param pPort
     * @param as2From             
     * @param as2To               
     * @param subject             
     * @param contentType         
     * @param ediContent          
     * @param ediFileName          
     * @param receiptType         
     * @param authenticationType  
     * @param compressRequests    
     * @param asyncAddress        
     * @param dispositionNotificationTo
     * @param dispositionNotificationOptions
     * 
     * @return AS2Response regarding the Response to the submitted request
     *
     * @exception DeliveryException handles exceptions while sending Data to AS2 Server
     *
     */
    public AS2Response sendSimple(String pUrl, String pHost, int pPort , 
                                  String as2From,
                                  String as2To,
                                  String subject,
                                  String contentType,
                                  byte[] ediContent,
                                  String ediFileName,
                                  int receiptType,
                                  int authenticationType,
                                  boolean compressRequests,
                                  String asyncAddress,
                                  String dispositionNotificationTo,
                                  String dispositionNotificationOptions ) throws DeliveryException{
            this.mRequest = new AS2Request(pUrl, pHost, pPort , 
                                  as2From,
                                  as2To,
                                  subject,
                                  contentType,
                                  receiptType,
                                  authenticationType,
                                  compressRequests,
                                  asyncAddress,
                                  dispositionNotificationTo,dispositionNotificationOptions );
            setKeys(mRequest);
                                  
            // The request properties are sent in the order the Hashtable enumerates them, which is
            // not the order in which they were added.
            mRequest.addRequestProperty("Mime-Version","1.0");

            appendContentDisposition (mRequest, ediFileName);  
          
            mRequest.setUseFullURL(true);
            mRequest.setIsChunked(false);

            // An empty byte array counts as missing data, so the file name is used when one is
            // given.
            if (ediContent != null && ediContent.length != 0){
                mRequest.setData(ediContent);
            } else if (ediFileName != null) {
                mRequest.setData(ediFileName);
            } else {
                throw new AS2Exception("Neither EDI Data nor EDI file specified");
            }
            // processResponse is called here again after submitRequest has already called it for
            // synchronous receipts.
            mResponse = submitRequest(mRequest);
            mResponse.processResponse(mRequest);

            // Receipt type 2 together with an async transport causes a follow-up step for the
            // async receipt.
            if (mRequest.getReceiptType() == RECEIPT_ASYNC && mRequest.isAsynHTTP())
                getAsyncHTTPResponse();
            else if(mRequest.getReceiptType() == RECEIPT_ASYNC && mRequest.isAsynSMTP())
                getAsyncSMTPResponse();
            // The connection is closed after each send, so every helper call opens a new socket.
            closeRequest();

        return mResponse;
    }

    /**
     * Connection helper method to send the following data to the AS2 server based on the 
     * parameters passed. The data is sent while encrypting and signing the data with Certificates.
     * 
     * @param pUrl
     * @param pHost
     * @param pPort
     * @param as2From             
     * @param as2To               
     * @param subject             
     * @param contentType         
     * @param ediContent          
     * @param ediFileName          
     * @param receiptType         
     * @param authenticationType  
     * @param compressRequests    
     * @param asyncAddress        
     * @param dispositionNotificationTo
     * @param dispositionNotificationOptions
     * @param encryptionAlgo
     * 
     * @return AS2Response regarding the Response to the submitted request
     *
     * @exception DeliveryException handles exceptions while sending Data to AS2 Server
     *
     */
    public AS2Response sendCompressedSignedAndEncrypted(String pUrl, 
                                                        String pHost, 
                                                        int pPort, 
                                                        String as2From, 
                                                        String as2To, 
                                                        String subject, 
                                                        String contentType, 
                                                        byte[] ediContent, 
                                                        String ediFileName, 
                                                        int receiptType, 
                                                        int authenticationType, 
                                                        boolean compressRequests, 
                                                        String asyncAddress, 
                                                        String dispositionNotificationTo, 
                                                        String dispositionNotificationOptions, 
                                                        int encryptionAlgo) throws DeliveryException {
        mRequest = new AS2Request(pUrl, pHost, pPort, as2From, as2To, 
                                  subject, contentType, receiptType, 
                                  authenticationType, compressRequests, 
                                  asyncAddress, dispositionNotificationTo, 
                                  dispositionNotificationOptions, encryptionAlgo);
        setKeys(mRequest);
     
        appendContentDisposition (mRequest, ediFileName);  
          
        if (ediContent != null && ediContent.length != 0){
            mRequest.setData(ediContent);
        } else if (ediFileName != null) {
            mRequest.setData(ediFileName);
        } else {
            throw new AS2Exception("Neither EDI Data nor EDI file specified");
        }


       
        
        mRequest.setIsChunked(false);

        mRequest.setUseFullURL(true);
       
                
        mResponse = submitRequest(mRequest);

        //// Processing Response Synchronously
        mResponse.processResponse(mRequest);
                    
        if (mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynHTTP ()){
            try {
                getAsyncHTTPResponse ();
            } catch (AS2Exception as2e) {
                as2e.printStackTrace ();
                // On failure the connection is closed before the exception is thrown again, so the
                // socket is not left open.
                closeRequest();
                throw as2e;
            }
        } else if (mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynSMTP()) {
            getAsyncSMTPResponse();
        }
        closeRequest();

        return mResponse;
    }

    /**
     * Connection helper method to send the following data to the AS2 server based on the 
     * parameters passed. The data cannot be expected to be an S/Mime Signed file
     * 
     * @param pUrl
     * @param pHost
     * @param pPort
     * @param as2From             
     * @param as2To               
     * @param subject             
     * @param contentType         
     * @param ediContent          
     * @param ediFileName          
     * @param receiptType         
     * @param authenticationType  
     * @param compressRequests    
     * @param asyncAddress        
     * @param dispositionNotificationTo
     * @param dispositionNotificationOptions
     * 
     * @return AS2Response regarding the Response to the submitted request
     *
     * @exception DeliveryException handles exceptions while sending Data to AS2 Server
     *
     */
    public AS2Response sendSignedFile(String pUrl, 
                                      String pHost, 
                                      int pPort, 
                                      String as2From, 
                                      String as2To, 
                                      String subject, 
                                      String contentType, 
                                      byte[] ediContent, 
                                      String ediFileName, 
                                      int receiptType, 
                                      int authenticationType, 
                                      boolean compressRequests, 
                                      String asyncAddress, 
                                      String dispositionNotificationTo, 
                                      String dispositionNotificationOptions) throws DeliveryException, IOException{
        mRequest = new AS2Request(pUrl, pHost, pPort, as2From, as2To, 
                                  subject, contentType, receiptType, 
                                  authenticationType, compressRequests, 
                                  asyncAddress, dispositionNotificationTo, 
                                  dispositionNotificationOptions );
        setKeys(mRequest);
       
        if (ediContent != null && ediContent.length != 0){
            mRequest.setData(ediContent);
        } else if (ediFileName != null) {
            mRequest.setData(ediFileName);
        } else {
            throw new AS2Exception("Neither EDI Data nor EDI file specified");
            }                
        
        appendContentDisposition (mRequest, ediFileName);  

        mRequest.setUseFullURL(true);
        mRequest.setIsChunked(false);
                
        // The MIC the receipt is checked against is the one the request kept when it built the
        // signed entity.
        mResponse = submitRequest(mRequest);
        mResponse.processResponse (mRequest);
        
        /// Proccessing of Async Response            
        if (mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynHTTP ()){
            getAsyncHTTPResponse ();
        } else if(mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynSMTP ()) {
            getAsyncSMTPResponse();
        }

        closeRequest();
        return mResponse;


    }

    /**
     * Connection helper method to send the following data to the AS2 server based on the 
     * parameters passed. The data needs to be encrypted 
     * 
     * @param pUrl
     * @param pHost
     * @param pPort
     * @param as2From             
     * @param as2To               
     * @param subject             
     * @param contentType         
     * @param ediContent          
     * @param ediFileName          
     * @param receiptType         
     * @param authenticationType  
     * @param compressRequests    
     * @param asyncAddress        
     * @param dispositionNotificationTo
     * @param dispositionNotificationOptions
     * @param encryptionAlgo
     * 
     * @return AS2Response regarding the Response to the submitted request
     *
     * @exception DeliveryException handles exceptions while sending Data to AS2 Server
     *
     */
    public AS2Response sendEncryptedFile(String pUrl, 
                                         String pHost, 
                                         int pPort, 
                                         String as2From, 
                                         String as2To, 
                                         String subject, 
                                         String contentType, 
                                         byte[] ediContent, 
                                         String ediFileName, 
                                         int receiptType, 
                                         int authenticationType, 
                                         boolean compressRequests, 
                                         String asyncAddress, 
                                         String dispositionNotificationTo, 
                                         String dispositionNotificationOptions, 
                                         int encryptionAlgo) throws DeliveryException, IOException{
        mRequest = new AS2Request(pUrl, pHost, pPort, as2From, as2To, 
                                  subject, contentType, receiptType, 
                                  authenticationType, compressRequests, 
                                  asyncAddress, dispositionNotificationTo, 
                                  dispositionNotificationOptions, encryptionAlgo);
        setKeys(mRequest);

        if (ediContent != null && ediContent.length != 0){
            mRequest.setData(ediContent);
        } else if (ediFileName != null) {
            mRequest.setData(ediFileName);
        } else {
            throw new AS2Exception("Neither EDI Data nor EDI file specified");
            }                
        
        mRequest.setIsChunked(false);
        mRequest.setUseFullURL(true);
        mResponse = submitRequest(mRequest);
        mResponse.processResponse (mRequest);
        
        
        if (mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynHTTP ()){
            getAsyncHTTPResponse ();
        } else if(mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynSMTP ()) {
            getAsyncSMTPResponse();
        }

        closeRequest();
        return mResponse;    
    }

    /**
     * Connection helper method to send the following data to the AS2 server based on the 
     * parameters passed. The data needs to be encrypted and signed 
     * 
     * @param pUrl
     * @param pHost
     * @param pPort
     * @param as2From             
     * @param as2To               
     * @param subject             
     * @param contentType         
     * @param ediContent          
     * @param ediFileName          
     * @param receiptType         
     * @param authenticationType  
     * @param compressRequests    
     * @param asyncAddress        
     * @param dispositionNotificationTo
     * @param dispositionNotificationOptions
     * @param encryptionAlgo
     * 
     * @return AS2Response regarding the Response to the submitted request
     *
     * @exception DeliveryException handles exceptions while sending Data to AS2 Server
     *
     */
    public AS2Response sendSignedAndEncryptedFile(String pUrl, 
                                                  String pHost, 
                                                  int pPort, 
                                                  String as2From, 
                                                  String as2To, 
                                                  String subject, 
                                                  String contentType, 
                                                  byte[] ediContent, 
                                                  String ediFileName, 
                                                  int receiptType, 
                                                  int authenticationType, 
                                                  boolean compressRequests, 
                                                  String asyncAddress, 
                                                  String dispositionNotificationTo, 
                                                  String dispositionNotificationOptions, 
                                                  int encryptionAlgo) throws DeliveryException{
        mRequest = new AS2Request(pUrl, pHost, pPort, as2From, as2To, 
                                  subject, contentType, receiptType, 
                                  authenticationType, compressRequests, 
                                  asyncAddress, dispositionNotificationTo, 
                                  dispositionNotificationOptions, encryptionAlgo);
        setKeys(mRequest);
       
        if (ediContent != null && ediContent.length != 0){
            mRequest.setData(ediContent);
        } else if (ediFileName != null) {
            mRequest.setData(ediFileName);
        } else {
            throw new AS2Exception("Neither EDI Data nor EDI file specified");
            }
        
        appendContentDisposition (mRequest, ediFileName);  
          
        mRequest.setIsChunked(false);

        mRequest.setUseFullURL(true);
       
                
        mResponse = submitRequest(mRequest);
        mResponse.processResponse (mRequest);

        if (mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynHTTP ()){
            getAsyncHTTPResponse ();
        } else if(mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynSMTP ()){
            getAsyncSMTPResponse();
        }

        closeRequest();
        return mResponse;
               
    }

    /**
     * Connection helper method to send the following data to the AS2 server based on the 
     * parameters passed. The data can be compressed using which ever algorithm the user
     * wishes
     * 
     * @param pUrl
     * @param pHost
     * @param pPort
     * @param as2From             
     * @param as2To               
     * @param subject             
     * @param contentType         
     * @param ediContent          
     * @param ediFileName          
     * @param receiptType         
     * @param authenticationType  
     * @param compressRequests    
     * @param asyncAddress        
     * @param dispositionNotificationTo
     * @param dispositionNotificationOptions
     * 
     * @return AS2Response regarding the Response to the submitted request
     *
     * @exception DeliveryException handles exceptions while sending Data to AS2 Server
     *
     */
    public AS2Response sendCompressedSimpleFile(String pUrl, 
                                                String pHost, 
                                                int pPort, 
                                                String as2From, 
                                                String as2To, 
                                                String subject, 
                                                String contentType, 
                                                byte[] ediContent, 
                                                String ediFileName, 
                                                int receiptType, 
                                                int authenticationType, 
                                                boolean compressRequests, 
                                                String asyncAddress, 
                                                String dispositionNotificationTo, 
                                                String dispositionNotificationOptions) throws DeliveryException {


        mRequest = new AS2Request(pUrl, pHost, pPort, as2From, as2To, 
                                  subject, contentType, receiptType, 
                                  authenticationType, compressRequests, 
                                  asyncAddress, dispositionNotificationTo, 
                                  dispositionNotificationOptions);
        setKeys(mRequest);
     
        if (ediContent != null && ediContent.length != 0){
            mRequest.setData(ediContent);
        } else if (ediFileName != null) {
            mRequest.setData(ediFileName);
        } else {
            throw new AS2Exception("Neither EDI Data nor EDI file specified");
            }
        
        appendContentDisposition (mRequest, ediFileName);  
        mRequest.setUseFullURL(true);
        mRequest.setIsChunked(false);
                
        mResponse = submitRequest(mRequest);
        mResponse.processResponse (mRequest);
                
        if (mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynHTTP ())
            getAsyncHTTPResponse ();
        else if(mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynSMTP ())
            getAsyncSMTPResponse();

        closeRequest();

        return mResponse;
    }

    /**
     * Connection helper method to send the following data to the AS2 server based on the 
     * parameters passed. The data can be compressed and signed using which ever algorithm the user
     * wishes
     * 
     * @param pUrl
     * @param pHost
     * @param pPort
     * @param as2From             
     * @param as2To               
     * @param subject             
     * @param contentType         
     * @param ediContent          
     * @param ediFileName          
     * @param receiptType         
     * @param authenticationType  
     * @param compressRequests    
     * @param asyncAddress        
     * @param dispositionNotificationTo
     * @param dispositionNotificationOptions
     * 
     * @return AS2Response regarding the Response to the submitted request
     *
     * @exception DeliveryException handles exceptions while sending Data to AS2 Server
     *
     */
    public AS2Response sendCompressedSignedFile(String pUrl, 
                                                String pHost, 
                                                int pPort, 
                                                String as2From, 
                                                String as2To, 
                                                String subject, 
                                                String contentType, 
                                                byte[] ediContent, 
                                                String ediFileName, 
                                                int receiptType, 
                                                int authenticationType, 
                                                boolean compressRequests, 
                                                String asyncAddress, 
                                                String dispositionNotificationTo, 
                                                String dispositionNotificationOptions) throws DeliveryException {
        mRequest = new AS2Request(pUrl, pHost, pPort, as2From, as2To, 
                                  subject, contentType, receiptType, 
                                  authenticationType, compressRequests, 
                                  asyncAddress, dispositionNotificationTo, 
                                  dispositionNotificationOptions );
        setKeys(mRequest);
       
        if (ediContent != null && ediContent.length != 0){
            mRequest.setData(ediContent);
        } else if (ediFileName != null) {
            mRequest.setData(ediFileName);
        } else {
            throw new AS2Exception("Neither EDI Data nor EDI file specified");
            }
        
        appendContentDisposition (mRequest, ediFileName);  
          
        
        mRequest.setUseFullURL(true);
        mRequest.setIsChunked(false);
        mResponse = submitRequest(mRequest);
        mResponse.processResponse (mRequest);

        if (mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynHTTP ()){
            getAsyncHTTPResponse ();
        } else if(mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynSMTP ()) {
            getAsyncSMTPResponse();
        }

        closeRequest();


        return mResponse;


    }

    /**
     * Connection helper method to send the following data to the AS2 server based on the 
     * parameters passed. The data has to be encrypted using which ever algorithm the user
     * wishes
     * 
     * @param pUrl
     * @param pHost
     * @param pPort
     * @param as2From             
     * @param as2To               
     * @param subject             
     * @param contentType         
     * @param ediContent          
     * @param ediFileName          
     * @param receiptType         
     * @param authenticationType  
     * @param compressRequests    
     * @param asyncAddress        
     * @param dispositionNotificationTo
     * @param dispositionNotificationOptions
     * @param encryptionAlgo
     * 
     * @return AS2Response regarding the Response to the submitted request
     *
     * @exception DeliveryException handles exceptions while sending Data to AS2 Server
     *
     */
    public AS2Response sendCompressedEncryptedFile(String pUrl, 
                                                   String pHost, 
                                                   int pPort, 
                                                   String as2From, 
                                                   String as2To, 
                                                   String subject, 
                                                   String contentType, 
                                                   byte[] ediContent, 
                                                   String ediFileName, 
                                                   int receiptType, 
                                                   int authenticationType, 
                                                   boolean compressRequests, 
                                                   String asyncAddress, 
                                                   String dispositionNotificationTo, 
                                                   String dispositionNotificationOptions, 
                                                   int encryptionAlgo) throws DeliveryException {
        mRequest = new AS2Request(pUrl, pHost, pPort, as2From, as2To, 
                                  subject, contentType, receiptType, 
                                  authenticationType, compressRequests, 
                                  asyncAddress, dispositionNotificationTo, 
                                  dispositionNotificationOptions, encryptionAlgo);
        setKeys(mRequest);
                
       
        if (ediContent != null && ediContent.length != 0){
            mRequest.setData(ediContent);
        } else if (ediFileName != null) {
            mRequest.setData(ediFileName);
        } else {
            throw new AS2Exception("Neither EDI Data nor EDI file specified");
            }
        
        mRequest.setIsChunked(false);
       
        // Encrypted content carries a fixed smime.p7m attachment disposition instead of the
        // file-name header used by the other send methods.
        mRequest.addRequestProperty("Content-Disposition" , "attachment; filename=smime.p7m");
        mRequest.addRequestProperty("Content-Description","S/MIME Encrypted Message");
        mRequest.addRequestProperty("Mime-Version", "1.0");

        mRequest.addRequestProperty("Recipient-Address","http://203.0.113.10:5080/as2");
        mRequest.setUseFullURL(true);
                
        mResponse = submitRequest(mRequest);
        
        mResponse.processResponse (mRequest);

        if (mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynHTTP ())
        {
            getAsyncHTTPResponse ();
        } else if(mRequest.getReceiptType () == RECEIPT_ASYNC && mRequest.isAsynSMTP ()) {
            getAsyncSMTPResponse();
        }

        closeRequest();

        return mResponse;
    }

    /**
     * Copies the input stream to the output stream while computing its digest,
     * and logs the resulting digest.
     * 
     * @param in  InputStream with the content
     * @param out OutputStream the content is written to
     *
     * @exception IOException  
     *
     */
    public void storeAndDigestData(InputStream in, OutputStream out) throws IOException{
        byte[] digest = null;
        boolean computeMIC = true;
        // The algorithm name comes from getMicAlg(). An unknown name is thrown as an
        // IOException here, unlike in submitRequest.
        String micalg = mRequest.getMicAlg();
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(micalg);
        } catch (java.security.NoSuchAlgorithmException nsa) {
            nsa.printStackTrace();
            throw new IOException("Given algorithm cannot be found");
        }
        if (computeMIC && micalg != null)
            md.reset();
        int count = 0;
        byte[] buffer = new byte[ 128 * 1024];
        int i;
        while ((i =  in.read(buffer)) > 0){
            out.write(buffer, 0, i);                
            if(computeMIC && micalg != null)
                md.update(buffer, 0, i);

            count++;
            if (count%10 == 0){
                try
                {
                    Thread.sleep (0 , 10);
                } catch ( InterruptedException ie)
                {
                    DeliveryUtil.log (null, "Warning: Processing of incoming message has been interrupted!" , 1, null);
                    // If the thread is interrupted, the method returns without computing or
                    // logging the digest, and the output holds only part of the input.
                    return;
                }
            }                       
        }
        if (computeMIC && micalg != null)
            digest = md.digest();

        DeliveryUtil.log (null, "AS2Client:: The Digest is " + generateMICString (digest) , 1,null );
    }

    /**
     * Returns the Base64 converted String of the generated Digest
     *
     * @param  micBytes byte array of the Digest
     * @return String output of the Base 64 converted Digest without trailing line breaks
     *
     */
    public static String generateMICString ( byte[] micBytes){
        String micString = Base64Util.encode(micBytes);
        // An empty encoding is returned as it is; the length check avoids charAt(-1).
        if (micString.length() > 0){
            // Base64Util output may end in a line break. Trailing '\r' and '\n' are removed so the
            // MIC fits on a single header value line.
            while( (micString.charAt ( micString.length() -1)=='\n')||
                   (micString.charAt(micString.length() -1)=='\r') ) {
                micString = micString.substring(0,micString.length() -1);
            }
            }
        return micString;
    }
    
    /**
     * Gives the request the sender's PKCS#12 file and password and the receiver certificates
     * from this client's properties (the names the AS2 channel reads), before it signs or encrypts.
     */
    private void setKeys(AS2Request pRequest) {
        if (mProps != null) {
            pRequest.setSenderPKCS12((String) mProps.get(AS2PropertyDefinitions.AS2_SENDER_PKCS12_FILE));
            pRequest.setSenderPKCS12Password((String) mProps.get(AS2PropertyDefinitions.AS2_SENDER_PKCS12_PASSWORD));
            pRequest.setReceiverCertificates((String) mProps.get(AS2PropertyDefinitions.AS2_RECEIVER_CERTIFICATES_FILE));
        }
    }

    /**
     * Adds a Content-Disposition header with the file name taken from the
     * given path, or "default" when no file name is given.
     * 
     * @param pRequest
     * @param ediFileName          
     * 
     */
    private void appendContentDisposition(AS2Request pRequest, 
                                                 String ediFileName){
        /// Append Content-Disposition with the Filename
        String fileName = null;
    
        // A null or empty name gives "filename=default".
        if (ediFileName != null && !ediFileName.equalsIgnoreCase("")) {
            // The name after the last '/' is used; '\\' is tried only when there is no '/'. With
            // no separator, index is -1 and the whole string is kept, for example "C:\\a\\b.edi"
            // becomes "b.edi".
            int index = ediFileName.lastIndexOf("/");
            if (index == -1)
                index = ediFileName.lastIndexOf("\\");
            fileName = ediFileName.substring(index + 1, ediFileName.length());
            // The header is added to mRequest, not to pRequest, so it reaches the request
            // currently held by this client.
            mRequest.addRequestProperty ("Content-Disposition" ,
                                         "inline; filename="+fileName);        
            DeliveryUtil.log (this, "Filename is " + fileName , 1,null );
        } else {
            mRequest.addRequestProperty ("Content-Disposition" ,
                                         "inline; filename=default");        
            DeliveryUtil.log (this, "Filename is default" , 1,null );
        }
    }


    

    public static void main (String args[]) throws Exception { 
        Logger.setLevel(Logger.STATEMENT);
        AS2Client client = new AS2Client();
        // Port 80 makes the Host header come from the URL and not from the host argument.
        client.sendSimple("http://203.0.113.20:5080/as2","proxy.example",80,"GlobalChips" ,"Acme","Unsigned/Unencrypted Request","Application/EDIFACT",null,"D:\\sample.jpg", 2,0,false,"mailto:user@mail.example", "http://203.0.113.20:5080/as2","signed-receipt-protocol=optional,pkcs7-signature; signed-receipt-micalg=optional,sha1,md5");
   }  

    
    public AS2Response getResponse() {
        return mResponse;
    }
}
