package oracle.xdo.delivery.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import oracle.xdo.common.io.BoundInputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.security.https.HttpsInputStream;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * This is the client part of the HTTP sender. 
 * It can be used to send text message and binary streams over plain HTTP or over SSL.
 * HTTPClient has no knowledge of delivery messages. <br><br>
 * 
 * An usual sequence of operations is.
 *<pre>
	HTTPClient httpClient = new HTTPClient(); 
	OutputStream outputStream = httpClient.openRequest(request);
	cnt = pInputStream.read(buf);
	while (cnt > -1) {
	  outputStream.write(buf, 0, cnt);
	  cnt = pInputStream.read(buf);
	}
	response = httpClient.submitRequest();
	if (response.getStatusCode() != 200) {
	[error handling]
	}
 *</pre>
 * 
 * <h4> Blocking behavior </h4>
 * HTTPClient works in the synchronous (blocking) mode and the following steps are done.<br><br>
 * <li> Open a plain socket connection to the target host and port. 
 * <li> If secured transport is required, create a SSL socket on top of the plain socket connection.
 * <li> Send request headers. Open HTTP message body output stream if required. 
 * <li> Listen to the socket until a response becomes available. 
 * Wait time limit is taken from HTTPRequest.getTimeout().
 * <li> Once available, HTTP response is read into an HTTPResponse.
 *
 */

public class HTTPClient implements HTTPConstants
{
  /** Properties containing log level settings */
  private Hashtable mProps;
  
  /* Request and connection state */
  private boolean isReqOpen = false;
  private boolean isConOpen = false;
  
  /* Current opened request */
  private HTTPRequest mRequest; 
  
  /* underlying socket and iostreams */ 
  private Socket mConn;
  private InputStream mIn;
  private OutputStream mOut;  

  private boolean mIsDigestChallenge = false;
  private static final String DIGEST_CHALLENGE_BODY = "DUMMY";
 
  /* Response ready status definition */
  private static final int RESPONSE_READY = 0;
  private static final int RESPONSE_TIMEOUT = 1;
  private static final int RESPONSE_UNKNOWN = 2;
  private static final int RESPONSE_ERROR = 3;

  /**
   * Constructor
   */
  public HTTPClient()
  {
  }

  /**
   * Constructor
   * @param pProperties Property bag
   */
  public HTTPClient(Hashtable pProperties)
  {
	  mProps = pProperties;
  }


  /* openConnection()
   * kept private so that only openRequest can call it.  */

  private void openConnection(String pHost,
                              int pPort,
                              String pUrl,
                              String pCACertFile,
                              boolean pIsBuffered,
                              boolean pIsSecured,
                              boolean pUseProxy,
                              int proxyAuthMethod,
                              String proxyUserName,
                              String proxyPassword )
    throws DeliveryException
    {
      // The log level 1 and mProps are passed through. mProps may be null when the no-argument
      // constructor was used.
      DeliveryUtil.log(this, "openConnection() called - opening " + pHost + ":" + pPort, 1,mProps);
      
      try {

	if (pIsSecured) {
            DeliveryUtil.log(this, "openConnection(): Start SSL connection with JSSE.", 1,mProps);
            
            if(pUseProxy)
            { 
              String proxyAuthType = "none";
              if(proxyAuthMethod == HTTP_AUTH_BASIC)
                proxyAuthType = "basic";
              else if(proxyAuthMethod == HTTP_AUTH_DIGEST)
                proxyAuthType = "digest";
              mConn = makeProxyConnection(pUrl,pHost, pPort, proxyAuthType, proxyUserName, proxyPassword);
              // After the CONNECT tunnel is up, TLS is negotiated with the origin host and port
              // taken from the URL, not with the proxy address in pHost/pPort. This lets host-name
              // verification match the target server.
              mConn = createSSLSocket(mConn, HTTPUtil.getHost(pUrl),HTTPUtil.getPort(pUrl),pCACertFile);
            }
            else{
              mConn = createPlainSocket(pHost, pPort);
              mConn = createSSLSocket(mConn, pHost, pPort,pCACertFile);
            }
      } else {
            DeliveryUtil.log(this, "openConnection(): Start non-SSL connection. ", 1,mProps);

            mConn = createPlainSocket(pHost, pPort);
      }
	
	mOut = mConn.getOutputStream();
	mIn = mConn.getInputStream();

	if (pIsSecured) {
		// Only the secured input is wrapped. Buffering, if requested, is layered on top, so
		// read-ahead happens above the HTTPS stream.
		mIn = new HttpsInputStream(mIn);
	}

	if(pIsBuffered)
	{
		mOut = new BufferedOutputStream(mOut);
		mIn = new BufferedInputStream(mIn);
	}

	isConOpen = true;

      } catch(Exception e)
	{
	  // This releases whatever part of the connection was already created. closeRequest ignores
	  // null streams because each close is in its own try.
	  closeRequest();
	  throw new DeliveryException(e);
	}
    }

  public OutputStream openRequest(HTTPRequest pRequest)
    throws DeliveryException
    {
	  DeliveryUtil.log(this, "openRequest(request) called", 1,mProps);

	  // Only one request may be open per client. submitRequest clears the flag once a response has
	  // been read.
	  if (isReqOpen) {
		throw new DeliveryException("Request is already open.");
	  }

	    // check parameter sanity
	  mRequest = pRequest;

	  // don't allow non-chunked non-know content length POST/PUT for now.
	  if (!mRequest.isChunked() && mRequest.getBody() == null && mRequest.getBodyFile() == null) {
            // A POST or PUT that is not chunked, has no body or body file, and declares length 0
            // is rejected. In that mode the Content-Length header is written before any caller
            // data exists.
            if(mRequest.getContentLength() == 0)
            {
              if(mRequest.getMethod() == "POST" || mRequest.getMethod() == "PUT")
                throw new DeliveryException("No content-length found. Non-chunked mode with using output stream is not supported. ");

            }
	  }

	  // An already open connection is reused, for example after a previous submitRequest on a
	  // keep-alive socket.
	  if (!isConOpen) {
            openConnection(mRequest.getHost(), 
                           mRequest.getPort(), 
                           mRequest.getUrl(), 
                           mRequest.getCACertFile(), 
                           mRequest.isBuffered(), 
                           mRequest.useSSL(), 
                           mRequest.useProxy(), 
                           mRequest.getProxyAuthMethod(), 
                           mRequest.getProxyUsername(), 
                           mRequest.getProxyPassword());
	  }

	  try {
            // A reused connection writes the header on the socket stream again, not through the
            // previous request's chunked wrapper.
            if (mOut instanceof ChunkedOutputStream)
              mOut = pRequest.isBuffered() ? new BufferedOutputStream(mConn.getOutputStream()) : mConn.getOutputStream();
            if(pRequest.getAuthMethod() == HTTP_AUTH_DIGEST || pRequest.getProxyAuthMethod() == HTTP_AUTH_DIGEST)
            {
              DeliveryUtil.log(this, "start DIGEST auth handshake", 1,mProps);
              mIsDigestChallenge = true;

              mOut.write(generateRequestHeader(pRequest).getBytes("ISO-8859-1"));
              mOut.flush(); 

              // for POST or PUT, we also need to send a body because many servers expect a message body at this point           
              if(pRequest.getMethod() == "POST" || pRequest.getMethod() == "PUT"){
                if(pRequest.isChunked()) {
                  // The chunk-size line must be hexadecimal. The dummy body is 5 characters, and 5
                  // is the same in hex and decimal, so this writes "5", the body, and then the
                  // terminating zero-size chunk.
                  mOut.write((DIGEST_CHALLENGE_BODY.length() + "\r\n"+ DIGEST_CHALLENGE_BODY +"\r\n0\r\n\r\n").getBytes("ISO-8859-1"));
                }
                else {
                  mOut.write(DIGEST_CHALLENGE_BODY.getBytes("ISO-8859-1"));
                }
              }

              isReqOpen = true;

              // The probe is submitted as a full request so the 401/407 challenge can be read.
              // While mIsDigestChallenge is true, submitRequest skips the real body, so the
              // caller's stream or file is still unread for the second attempt.
              HTTPResponse res = submitRequest();
              // This must be cleared before the header is generated again, or the second header
              // would still announce the dummy Content-Length.
              mIsDigestChallenge = false;

              if(res.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED 
                 && res.getHeaderProperty("www-authenticate") != null
                 && res.getHeaderProperty("www-authenticate").toLowerCase().startsWith("digest"))
              {
                pRequest.addRequestProperty("Authorization", 
                                            AuthenticationUtil.getDigestAuthorization( pRequest.getUrl(),
                                                                                       res.getHeaderProperty("www-authenticate"),
                                                                                       pRequest.getUsername(), 
                                                                                       pRequest.getPassword(), 
                                                                                       pRequest.getMethod()));

                DeliveryUtil.log(this, "DIGEST authorization: ****", 1,mProps);

                // special handling for "Connection: close"
                if(res.getHeaderProperty("connection") != null && res.getHeaderProperty("connection").equals("close"))
                {
                  DeliveryUtil.log(this, "Connection: close has been passed. Re-opening the connection...", 1,mProps);
                  // The server will not accept a second request on this socket, so a new
                  // connection is needed before the authorized header is written.
                  closeRequest();
                  openConnection(pRequest.getHost(), 
                                 pRequest.getPort(), 
                                 pRequest.getUrl(), 
                                 pRequest.getCACertFile(), 
                                 pRequest.isBuffered(), 
                                 pRequest.useSSL(), 
                                 pRequest.useProxy(), 
                                 pRequest.getProxyAuthMethod(), 
                                 pRequest.getProxyUsername(), 
                                 pRequest.getProxyPassword());

                }
              }
              else if(res.getStatusCode() == HttpURLConnection.HTTP_PROXY_AUTH 
                 && res.getHeaderProperty("proxy-authenticate") != null 
                 && res.getHeaderProperty("proxy-authenticate").toLowerCase().startsWith("digest"))
              {
                pRequest.addRequestProperty("Proxy-Authorization", 
                                            AuthenticationUtil.getDigestAuthorization( pRequest.getUrl(),
                                                                                       res.getHeaderProperty("proxy-authenticate"),
                                                                                       pRequest.getProxyUsername(),
                                                                                       pRequest.getProxyPassword(),
                                                                                       pRequest.getMethod()));
                
                DeliveryUtil.log(this, "Proxy DIGEST authorization: ****", 1,mProps);

                if(res.getHeaderProperty("proxy-connection") != null && res.getHeaderProperty("proxy-connection").equals("close"))
                {
                  DeliveryUtil.log(this, "Proxy connection: close has been passed. Re-opening the connection...", 1,mProps);
                  closeRequest();
                  openConnection(pRequest.getHost(), 
                     pRequest.getPort(), 
                     pRequest.getUrl(), 
                     pRequest.getCACertFile(), 
                     pRequest.isBuffered(), 
                     pRequest.useSSL(), 
                     pRequest.useProxy(), 
                     pRequest.getProxyAuthMethod(), 
                     pRequest.getProxyUsername(), 
                     pRequest.getProxyPassword());
                }
              }
              // if digest challenge not found, just re-negotiate the connection
              else {
                if(res.getHeaderProperty("www-authenticate") != null
                   && res.getHeaderProperty("www-authenticate").toLowerCase().startsWith("basic"))
                {
                  DeliveryUtil.log(this, "Server requires BASIC auth instead, trying BASIC auth. re-opening the socket :" 
                                   + "[" + res.getStatusCode() + "][" + res.getStatusMessage() + "]", 1,mProps);
                  pRequest.setBasicAuthentication(pRequest.getUsername(), pRequest.getPassword());
                }
                else if(res.getHeaderProperty("proxy-authenticate") != null
                   && res.getHeaderProperty("proxy-authenticate").toLowerCase().startsWith("basic"))
                {
                  DeliveryUtil.log(this, "Proxy server requires BASIC auth instead, trying BASIC auth. re-opening the socket :" 
                                   + "[" + res.getStatusCode() + "][" + res.getStatusMessage() + "]", 1,mProps);
                  pRequest.setProxyBasicAuthentication(pRequest.getProxyUsername(), pRequest.getProxyPassword());
                }
                else
                {
                  DeliveryUtil.log(this, "No DIGEST challenge found, re-opening the socket :" 
                                   + "[" + res.getStatusCode() + "][" + res.getStatusMessage() + "]",1,mProps);
                }
                // Every branch that is not a digest challenge reconnects. A BASIC fallback only
                // changes request settings, so the next header picks it up.
                closeRequest();
                openConnection(pRequest.getHost(), pRequest.getPort(), pRequest.getUrl(), pRequest.getCACertFile(), 
                               pRequest.isBuffered(), pRequest.useSSL(), pRequest.useProxy(), pRequest.getProxyAuthMethod(), 
                               pRequest.getProxyUsername(), pRequest.getProxyPassword());
              }
              
              // The header is sent again on the same or the reopened connection, now carrying any
              // Authorization or Proxy-Authorization added above. The body follows later through
              // the returned stream or submitRequest.
              mOut.write(generateRequestHeader(pRequest).getBytes("ISO-8859-1"));
              mOut.flush(); 

            }
            else {
              mOut.write(generateRequestHeader(pRequest).getBytes("ISO-8859-1"));
              mOut.flush();
            }

	  }
	  catch(IOException e)
		{
		  throw new DeliveryException(e);
		}
	  isReqOpen = true;

	  if ( pRequest.isChunked() == true) {
            if(pRequest.getMethod() == "POST" || pRequest.getMethod() == "PUT")
            {
		// The wrapper is installed only after the header has been written raw. Only POST and PUT
		// bodies are chunk-framed.
		mOut = new ChunkedOutputStream(mOut);
		DeliveryUtil.log(this, "openRequest(): using ChunkedOutputStream.", 1,mProps);
            }
	  }
	  return mOut;
	}

  private String generateRequestHeader(HTTPRequest pRequest)
    {
      DeliveryUtil.log(this, "generateRequestHeader() called.", 1,mProps);

      StringBuffer buf = new StringBuffer();

      buf.append(pRequest.getMethod());
      buf.append(' ');

/***
 * Request Line can have two formats :
 * (1) At origin server : "METHOD  /requested_path HTTP/1.1"
 * (2) At proxy : "METHOD 	Host + requested _path HTTP/1.1"
 * When both clients are directly connected to target server or 
 * clients w/o proxy settings should use path. 
 * However, when "using a proxy" - meaning clients are going through a proxy, 
 * or "using an outbound proxy", they should use type (2) request line.
 */

      if (pRequest.useFullURL()) {
       buf.append(pRequest.getUrl()).append(" HTTP/1.1\r\n");
      } else {
        buf.append(HTTPUtil.getPath(pRequest.getUrl()));
        // The path helper returns only the path, so the query string is appended again after "?".
        if(pRequest.getUrl().indexOf("?") != -1)
          buf.append("?").append(HTTPUtil.getParameters(pRequest.getUrl()));  
        buf.append(" HTTP/1.1\r\n");
      }

      // On port 80 the Host header is the URL host with no port. On any other port it is the
      // URL host plus the URL port, for example "example.com:8443".
      if (pRequest.getPort() == 80) {
        buf.append("Host: ").
          append(HTTPUtil.getHost(pRequest.getUrl())).
          append("\r\n");
      } else {
        buf.append("Host: ").
          append(HTTPUtil.getHost(pRequest.getUrl())).
          append(':').
          append(HTTPUtil.getPort(pRequest.getUrl())).
          append("\r\n");
      }

      // Add tracing info
      try {
            String hostAddress = InetAddress.getLocalHost().getHostAddress();
            if (hostAddress != null)
              buf.append("X-BIP-Source-IP").append(": ").append(hostAddress).append("\r\n");
  
            String hostName = InetAddress.getLocalHost().getHostName();
            if (hostName != null)
              buf.append("X-BIP-Source-Host").append(": ").append(hostName).append("\r\n");
      } catch (Exception e) {
        // Don't do anything on error
      }

/* check user authentication */
      if (pRequest.getAuthMethod()==HTTP_AUTH_BASIC) {
        buf.append("Authorization: Basic ");
        buf.append(AuthenticationUtil.getBasicAuthorization(pRequest.getUsername(),
							    pRequest.getPassword()));
        buf.append("\r\n");
      }
		
      // Over SSL the proxy is reached through a CONNECT tunnel, and proxy credentials belong on
      // the CONNECT request, not on the tunneled request.
      if (pRequest.getProxyAuthMethod()==HTTP_AUTH_BASIC && !pRequest.useSSL()) {
	    buf.append("Proxy-Authorization: Basic ");
	    buf.append(AuthenticationUtil.getBasicAuthorization(pRequest.getProxyUsername(),
                                                            pRequest.getProxyPassword()));
	    buf.append("\r\n");
      }
     
    if (pRequest.getRequestProperties() != null) {
	  Enumeration e = pRequest.getRequestProperties().keys();
	  while (e.hasMoreElements()) {
		String key = (String)e.nextElement();
		buf.append(key).append(": ");
		buf.append(pRequest.getRequestProperty(key)).append("\r\n");
	  }
    }   
     
      if (pRequest.getMethod() == "POST" || pRequest.getMethod() == "PUT") {
        if ( pRequest.isChunked()) {
          buf.append("Transfer-Encoding: chunked\r\n");
        } else {
	  buf.append("Content-Length: ");
          // During the digest probe the real body is not sent, so the announced length must match
          // the dummy body (5 bytes). Otherwise the server would wait for bytes that never arrive.
          if(mIsDigestChallenge)
	    buf.append(DIGEST_CHALLENGE_BODY.length());
          else 
            buf.append(pRequest.getContentLength());
	  buf.append("\r\n");
        }
        if (pRequest.getRequestProperty("Content-Type")==null) {
          if (pRequest.getContentType() != null) {
            buf.append("Content-Type: ").append(pRequest.getContentType()).append("\r\n"); 
          } else if(pRequest.getMethod() == "POST") {
            buf.append("Content-Type: ").append("application/x-www-form-urlencoded").append("\r\n");
          }
        }

        if(pRequest.useProxy()){
          buf.append("Pragma : no-cache\r\n");
        }

      }
      // An empty line ends the header block. Anything written after this is message body.
      buf.append("\r\n");
      
      String s = buf.toString();
      // credentials are masked in the logged copy of the header
      DeliveryUtil.log(this, "generateRequestHeader(): generated request header \n" +
		">>>>" + s.replaceAll("(?im)^((?:Proxy-)?Authorization:).*$", "$1 ****") + "<<<", 1,mProps);
      return s;
    }

  public synchronized HTTPResponse submitRequest(HTTPRequest pRequest)
    throws DeliveryException
    {
      openRequest(pRequest);
      return submitRequest();
    }

  public synchronized HTTPResponse submitRequest(HTTPRequest pRequest, OutputStream out)
    throws DeliveryException
    {
      openRequest(pRequest);
      return submitRequest(out);
    }

  /**
   * Send the request body of the open request and read the server response.
   * @param out stream passed on to the HTTPResponse, may be null
   * @return the response from the server
   */
  public HTTPResponse submitRequest(OutputStream out)
    throws DeliveryException
    {
	  DeliveryUtil.log(this, "submitRequest() called", 1,mProps);

	  if(!isReqOpen) {
		throw new DeliveryException("Request is not open.");
	  }

	  HTTPResponse res = null;
   	  InputStream in = null;
   
	  try {
		long cnt = 0;
		int length =0;
		byte[] buf = new byte[8192];

            if(!mIsDigestChallenge)
            {
		if (mRequest.getBodyFile() != null) {
			in = new BufferedInputStream(new FileInputStream(mRequest.getBodyFile()));
		} else if (mRequest.getBody() != null) {
			in = mRequest.getBody();
		}
		if (in != null) {
			// Retrieve content length in case of non-chunked mode
			long contentLength = mRequest.getContentLength();
			// A positive content length caps the body at that many bytes. A length of 0 or less
			// sends the whole stream up to end of input.
			InputStream requestBody = contentLength > 0 ? new BoundInputStream(in, contentLength) : in;
			while ((length = requestBody.read(buf)) != -1) {
				mOut.write(buf, 0, length);
				cnt += length;
			}
			// The length is replaced by the number of bytes actually written. For example, a
			// 10000-byte file with length 4096 records 4096.
			mRequest.setContentLength(cnt);
			if ( mRequest.getBodyFile() != null) {
				in.close();
			}
			DeliveryUtil.log(this, "submitRequest() " + cnt + " bytes wrote to the output stream from input stream or file.", 1,mProps);
		}
            }
            mOut.flush();
      
            // The terminating zero-size chunk must be sent before waiting. Without it the server
            // keeps waiting for more body and no response arrives.
            if (mOut instanceof ChunkedOutputStream) {
                 ((ChunkedOutputStream) mOut).closeChunk(); // close chunk before waiting for response
            }
	  
            int resCode = 0;

            // Interim 100 Continue responses are read and discarded until a final status arrives.
            // Each pass waits with the full timeout again.
            do {
              resCode = waitResponse(mIn, mRequest.getTimeout(), mRequest.getInterval());
      
              if (resCode == RESPONSE_TIMEOUT) { // timeout
                throw new DeliveryException("Connection timed out while waiting response from server. " +
                                            "(timeout = " + mRequest.getTimeout() + ")");
              } else if (resCode == RESPONSE_ERROR) {
                throw new DeliveryException("Network error occurred while waiting response from server.");
              } else if (resCode == RESPONSE_UNKNOWN) {
                throw new DeliveryException("Network status became unknown while waiting response from server.");
              }

              DeliveryUtil.log(this, "submitRequest(): pIn.available(): " + mIn.available(), 1,mProps);

              res = new HTTPResponse(mIn, out, mRequest.getMethod(), mProps);

            } while (res.getStatusCode() == 100);  // 100 Continue

          } catch (IOException e) {
            
            throw new DeliveryException(e);

          } finally {
            if (in != null && mRequest.getBodyFile() != null) {
              try { 
                in.close(); 
              } catch (IOException e) {
              }
            }
          }

	  // This is reached only on success. If an exception is thrown, isReqOpen stays true and a new
	  // openRequest is refused until this client is replaced.
	  isReqOpen = false;

	  return res;
	}

  public HTTPResponse submitRequest()
    throws DeliveryException
    {
	  return submitRequest((OutputStream)null);
    }

  /**
   * Close and dispose connection.
   */
  public void closeRequest()
    {
      DeliveryUtil.log(this, "closeConnection() called", 1,mProps);

      // Only the connection flag is cleared here. isReqOpen is left as it is.
      isConOpen = false;
      try {
            mOut.close();
      } catch (Exception e) {
      }

      try {
            mIn.close();
      } catch (Exception e) {
      }
 
      try {
            mConn.close();
      } catch (Exception e) {
      } finally {
            mOut = null;
            mIn = null;
            mConn = null;
      }
      
      DeliveryUtil.log(this, "closeConnection() exiting", 1,mProps);
    }

  /**
 * Check whether the remote server is ready to reply, blocking during timeout.
 * @return 0 if the data is ready, 1 if status times out, 2 if unknown error occurs, 3 if an error is caught.
 */
  private static int waitResponse(InputStream in, int timeout, int interval)
    {
	  long start = System.currentTimeMillis();
	  int av = 0;
	  int returnCode =  RESPONSE_UNKNOWN;

	  try {
		while(true) {
	      // Timeout and interval are in milliseconds. With timeout 30000 and interval 100, about
	      // 300 polls of available() run before giving up. An interval of 0 polls without pausing.
	      if (timeout < (int)(System.currentTimeMillis() - start)) {
		    returnCode = RESPONSE_TIMEOUT;
		    break;
	        }

            // This only checks for buffered bytes and never reads them, so the response parser
            // later sees the stream untouched.
            av = in.available();
	        if (av > 0) {
		      returnCode = RESPONSE_READY;
                break;
	        }

	        if (interval > 0) {
		      Thread.sleep(interval);
            }
	    }
	  } catch (Exception e) {
	    // An interrupted sleep or an IOException from available() both end up here.
	    returnCode = RESPONSE_ERROR;
	  }
	  return returnCode;
	}

  /**
   * create a Socket object without initializing IO streams
   */
  public static Socket createPlainSocket(String pHost, int pPort)
    throws UnknownHostException, IOException 
    {
      return new Socket(pHost, pPort);
    }  

  /**
   * Utility method to make a CONNECT request over a plain HTTP connection to the proxy server and use the resulted socket connection
   * for the outbound request opened by the HTTP.
   * Libraries like SSL implementation no need to care with Proxy Servers if such connection exists.
   * The url should be in the format www.target_host_name.com:443
   * @param url url of the target origin server. 
   * @param proxyHost Proxy name or IP address 
   * @param proxyPort Proxy Host port number
   * @param proxyAuthType BASIC or DIGEST
   * @param proxyUserName user name to be used against proxy authentication
   * @param proxyPassword password to be used against proxy authentication
   * @return The socket that is in an HTTP proxy connection
   * @throws DeliveryException 
   * @see #makeProxyConnection(String, int, String, int, String, String, String)
   */
  public static Socket makeProxyConnection( String url,
                                            String proxyHost, int proxyPort, 
                                            String proxyAuthType,
                                            String proxyUserName, 
                                            String proxyPassword )
      throws DeliveryException 
  {
    return makeProxyConnection(HTTPUtil.getHost(url), HTTPUtil.getPort(url), proxyHost, proxyPort, 
                               proxyAuthType, proxyUserName, proxyPassword);
  }

  /**
   * Utility method to make a CONNECT request over a plain HTTP connection to 
   * the proxy server and use the resulted socket connection
   * for the outbound request opened by the HTTP.
   * Libraries like SSL implementation no need to care with Proxy Servers if such connection exists.
   * @param pHost Origin server
   * @param pPort Port
   * @param proxyHost Proxy name or IP address
   * @param proxyPort Proxy Host port number
   * @param proxyAuthType BASIC or DIGEST
   * @param proxyUserName user name to be used against proxy authentication
   * @param proxyPassword password to be used against proxy authentication
   * @return The socket that is in an HTTP proxy connection
   * @throws DeliveryException 
   * @see #createSSLSocket(Socket, String, int, String)
   */
  public static Socket makeProxyConnection( String pHost, int pPort,
                                            String proxyHost, int proxyPort, 
                                            String proxyAuthType,
                                            String proxyUserName, 
                                            String proxyPassword )
      throws DeliveryException 
  {
    // A CONNECT request line takes the target as "host:port", for example "example.com:443".
    // useFullURL puts it verbatim in the request line.
    HTTPRequest req = new HTTPRequest(pHost + ":" + pPort, proxyHost, proxyPort, "CONNECT");

    req.setUseFullURL(true);
    // The raw socket of this client is handed over afterwards, so no buffered wrapper may hold
    // bytes that belong to the tunneled stream.
    req.setIsBuffered(false);
    req.setUseSSL(false);
    if("basic".equals(proxyAuthType))
    {
      req.setProxyBasicAuthentication(proxyUserName, proxyPassword);
    }
    if("digest".equals(proxyAuthType))
    {
      req.setProxyDigestAuthentication(proxyUserName, proxyPassword);
    }

    HTTPClient httpClient = new HTTPClient();
    HTTPResponse res = httpClient.submitRequest(req);
    
    if(res.getStatusCode() != HttpURLConnection.HTTP_OK)
    {
      throw new DeliveryException("HTTP proxy connection could not be established: " 
                                    + res.getStatusCode() + " " + res.getStatusMessage());
    }
    else
    {
      // The inner client is abandoned but its socket stays open. It now carries the tunnel and is
      // owned by the caller.
      return httpClient.mConn;
    }
  }

  /**
  * Read stream from certificate file and parse it
  *
  * @param p_CACertFile File Location
  * @param p_CACerts Parsed certificates
  * @return true if reading succeeds
  */
  private static boolean readCACerts(String p_CACertFile, Vector p_CACerts) throws IOException
    {
      String buffer = null;
      boolean readingCert = false;
      StringBuffer tempCert = null;
      BufferedReader certReader = null;
      // Read the file
      try {
        certReader = new BufferedReader(new FileReader(p_CACertFile));
        while( (buffer = certReader.readLine()) != null) {
          // PEM blocks are collected including their BEGIN and END marker lines. A new BEGIN line
          // discards any block that was left unfinished.
          if (buffer.equalsIgnoreCase("-----BEGIN CERTIFICATE-----")) {
            tempCert = new StringBuffer();
            readingCert = true;
          }
          if (readingCert) {
            tempCert.append(buffer + "\n");
          }
          if (buffer.equalsIgnoreCase("-----END CERTIFICATE-----")) {
            if (readingCert && tempCert != null) {
              p_CACerts.addElement(tempCert);
	    }
	    readingCert = false;
	  }
	}
        }
        finally {
          if (certReader != null) {
            try { certReader.close(); } catch (Exception se) {}
          }
        }
    // The result is always true. Read failures surface only as IOException, and a file with no
    // certificates yields an empty vector.
    return true;
    }

  /* creates an SSLSocket based upon a plain socket
 * given as an argument using the certificate file.
 * The default truststore is used when the certificate file location is null.
 * @param pConn Underlying socket or null if to create top of a new connection to pHost
 * @param pHost Target URL Hostname
 * @param pPort Port
 * @param p_CACertFile CA certificates to trust, or null for the default truststore
 * @exception IOException
 * @exception KeyStoreException
 * @exception NoSuchAlgorithmException
 * @exception CertificateException
 * @exception KeyManagementException
 */
 public static Socket createSSLSocket(Socket pConn,String pHost , int pPort,String p_CACertFile)
  throws IOException, KeyStoreException,
    NoSuchAlgorithmException, CertificateException, KeyManagementException { 
    SSLSocketFactory factory  = null;
    if (p_CACertFile != null) {
      TrustManagerFactory trustMgrFact  = null;
      TrustManager[] trustMgrArr  = null;
      KeyManagerFactory keyMgrFact  = null;
      KeyManager[] keyMgrArr  = null;
      KeyStore keyStore = null;
      Vector l_CACerts= new Vector();
      if (!readCACerts(p_CACertFile, l_CACerts)) {
        return null;
      }
      keyStore = KeyStore.getInstance("JKS");
      // set CA Certs to keystore
      keyStore.load(null);
      trustMgrFact = TrustManagerFactory.getInstance( "SunX509");
      CertificateFactory certFact = CertificateFactory.getInstance("X.509");
      for (int i=0;i<l_CACerts.size();i++) {
        Certificate cert = certFact.generateCertificate(new ByteArrayInputStream(l_CACerts.elementAt(i).toString().getBytes("iso8859_1")));
        // Entries are keyed by subject DN, so two certificates with the same subject leave only
        // the last one trusted.
        keyStore.setCertificateEntry(((X509Certificate)cert).getSubjectDN().toString() , cert);
      }
        
      trustMgrFact.init( keyStore );
      trustMgrArr = trustMgrFact.getTrustManagers();
	
      SSLContext sc = SSLContext.getInstance("SSL");
      // With a null key manager array no client certificate is offered. Only the certificates from
      // the file are trusted.
      sc.init(keyMgrArr, trustMgrArr, new SecureRandom());
      factory = sc.getSocketFactory();
    } else {
      // With no certificate file, the JVM default truststore and settings apply.
      factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
    SSLSocket socket = null;
	    
    // wrap the given socket
    // or create a new one with the host and port parameters
    if (pConn== null) {
      socket = (SSLSocket) factory.createSocket(pHost, pPort);
    } else {
      // autoClose is true, so closing the SSL socket also closes the underlying plain or tunneled
      // socket.
      socket = (SSLSocket) factory.createSocket(pConn, pHost, pPort, true);
    }

    // verify that the server certificate matches the target host name
    SSLParameters sslParams = socket.getSSLParameters();
    // This makes the handshake check the server certificate against pHost.
    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
    socket.setSSLParameters(sslParams);

    String supportedProtocols = System.getProperty("XDO_DELIVERY_SSL_PROTOCOLS");
    if (supportedProtocols != null && supportedProtocols.length() > 0)
    {
      DeliveryUtil.log(HTTPClient.class, "-DXDO_DELIVERY_SSL_PROTOCOLS=" + supportedProtocols, 1, null);
      // The property is a comma-separated list. " TLSv1.2 , TLSv1.3 " becomes
      // {"TLSv1.2","TLSv1.3"} after trimming. A name the socket does not support makes
      // setEnabledProtocols throw.
      String [] protocolsArray = supportedProtocols.trim().split(",");
      for (int i=0; i<protocolsArray.length; i++)
        protocolsArray [i] = protocolsArray [i].trim();
      
      DeliveryUtil.log(HTTPClient.class, "Https protocols: supported="+Arrays.toString(socket.getSupportedProtocols())
                       + ", default enabled="+Arrays.toString(socket.getEnabledProtocols()), 1, null);
      socket.setEnabledProtocols(protocolsArray);
      DeliveryUtil.log(HTTPClient.class, "Https protocols: enabled="+Arrays.toString(socket.getEnabledProtocols()), 1, null);
    }
    
    return socket;
  }
  
  /**
   * Returns false when no PEM block is found, when any block fails to parse as X.509, or on any
   * I/O error. Nothing is kept: the keystore only serves as a parse check.
   */
  public static boolean validateCACerts(File file){
    try {
      String   p_CACertFile = file.getCanonicalPath();
      Vector l_CACerts= new Vector();
      if (!readCACerts(p_CACertFile, l_CACerts)) {
        return false;
      }
      if(l_CACerts.size() == 0){
          DeliveryUtil.log(HTTPClient.class, "validateCACerts(): no certificate found in the file", 5, null);
        return false;
      }
      KeyStore keyStore = KeyStore.getInstance("JKS");
      // set CA Certs to keystore
      keyStore.load(null);
      CertificateFactory certFact = CertificateFactory.getInstance("X.509");
      for (int i=0;i<l_CACerts.size();i++) {
        Certificate cert = certFact.generateCertificate(new ByteArrayInputStream(l_CACerts.elementAt(i).toString().getBytes("iso8859_1")));
        keyStore.setCertificateEntry(((X509Certificate)cert).getSubjectDN().toString() , cert);
      }
      
      return true;
    }
    catch(Exception e){
      Logger.log(e);
      return false;
    }
    
  }
 
}
