package oracle.xdo.delivery.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

import oracle.xdo.common.MetaInfo;
import oracle.xdo.delivery.DeliveryException;

/**
 * HTTPRequest class encapsulates the HTTP request
 * The user can specify following items to make the HTTP request.
 * <ul>
 *    <li>Host name
 *    <li>Port number
 *    <li>URL
 *    <li>Request properties
 *    <li>Authentication information
 *    <li>Proxy settings
 *    <li>HTTP method
 * </ul>
 *
 */
public class HTTPRequest implements HTTPConstants {

  public static final String RCS_ID =
    "$Header: xdo/src/oracle/xdo/delivery/http/HTTPRequest.java /st_bipublisher_dv56/1 2019/10/23 16:17:53 asmith Exp $";

  /**
   * mHost and mPort hold the host the socket connects to; after setProxy they point to the proxy,
   * not the URL's host.
   */
  private String mHost;                     /*- Host name -*/
  private int mPort;                        /*- Port number -*/
  private String mUrl;                      /*- URL -*/
  private Socket mConn;                     /*- Socket connection -*/
  private InputStream mConnIn;              /*- Socket input stream -*/
  private OutputStream mConnOut;            /*- Socket output stream -*/
  private Hashtable mRequestProperties;     /*- Request properties (e.g., default user-agent string) -*/
  private String mRequestMethod;            /*- Request method (e.g., POST, GET) -*/
  private String mUsername;                 /*- Username for HTTP basic/Digest Authentication -*/
  private String mPassword;                 /*- Password for HTTP basic/Digest Authentication -*/
  private int mAuthMethod = HTTP_AUTH_NONE; /*- The authentication method to use -*/
  private String mProxyUsername;            /*- Username for Proxy basic/Digest Authentication -*/
  private String mProxyPassword;            /*- Password for Proxy basic/Digest Authentication -*/
  private int mProxyAuthMethod = HTTP_AUTH_NONE; /*- The authentication method to use -*/
  /**
   * Chunked is the default here, unlike HTTPDeliveryRequest, which turns it off by default.
   */
  private boolean mIsChunked = true;        /*- By default, the body of the request will be chunked -*/
  private boolean mUseFullURL = true;       /*- By default, use the full URL in the first request line -*/
  private boolean mIsBuffered = true;       /*- By default, use the buffered output stream for HTTP request -*/
  private boolean mUseSSL = false;          /*- By default, do not use SSL - */
  private String mCACertFile;
  private File mBodyFile;                   /*- The body file -*/
  private InputStream mBody;                /*- HTTP body of the request -*/
  private boolean mUseProxy = false;        /*- By default, do not use Proxy -*/
  /**
   * Filled in by setBody or setContentLength; used when the body is not chunked.
   */
  private long mContentLength = 0;          /*- Document length -*/
  private String mContentType;              /*- Content type -*/
  private int mTimeout = 60000;
  private int mInterval = 10;
  
  /*
   * Construct a request that connects through the given host and port
   */
  public HTTPRequest(String pUrl,String pHost, int pPort, String pMethod){
    mHost = pHost;
    mPort = pPort;
    mUrl  = pUrl;
    mRequestMethod = pMethod;
    mUseProxy = true;
    init();
  }
  
  /**
   * Must run after mUrl and mPort are set: a port of -1 becomes 443 for an https URL and 80
   * otherwise.
   */
  private void init() {
    mRequestProperties = new Hashtable();
    mRequestProperties.put("User-Agent", MetaInfo.getProduct());
    if (mPort == -1) {
      mPort = (mUrl.toLowerCase().startsWith("https"))? 443 : 80;
    }
    // An https URL always turns SSL on; a later setUseSSL call can still change it.
    if (mUrl.toLowerCase().startsWith("https")) {
      mUseSSL = true;
    }
  }
  
  /**
   * Construct a HTTPRequest class
   * @param pUrl URL to connect to
   * @param pMethod HTTP method to use (e.g., POST).
   */
  public HTTPRequest( String pUrl, String pMethod ){
    mHost = HTTPUtil.getHost(pUrl);
    mPort = HTTPUtil.getPort(pUrl);
    mUrl  = pUrl;
    mRequestMethod = pMethod;
    init();
  }
  
  /**
   * Set the proxy
   * @param pProxyHost HTTP host name of the proxy server
   * @param pProxyPort HTTP port of the proxy server
   */
  public void setProxy(String pProxyHost, int pProxyPort){
    mHost = pProxyHost;
    mPort = pProxyPort;
    mUseProxy = true;
  }

  /**
   * Takes "host" or "host:port"; a missing port means 80. Null or empty input leaves the request
   * unchanged, and a non-numeric port throws NumberFormatException.
   */
  public void setProxy(String proxy) {
    if(proxy==null || proxy.length()==0) return;
    String[] res = proxy.split(":");
    if (res.length > 0) {
      mHost = res[0];
      if (res.length>1) {
        mPort = Integer.parseInt(res[1]);
      }else{
        mPort = 80;
      }
      mUseProxy = true;
    }
    
  }
  /**
   * @return String host name
   */
  public String getHost(){ return mHost; }

  /**
   * @param pHost host name
   */
  public void setHost(String pHost){ mHost = pHost; }

  /**
   * @return int port number
   */
  public int getPort(){ return mPort; }

  /**
   * @param pPort port number
   */
  public void setPort(int pPort){ mPort = pPort; }

  /**
   * @return URL to submit the request to
   */
  public String getUrl(){ return mUrl; }

  /**
   * Set the URL to request to.  Don't call this method if you
   * specified URL in the constructor
   * @param pUrl URL
   */
  public void setUrl(String pUrl){ mUrl = pUrl; }

  /**
   * Turn on HTTP basic authentication
   * @param pUsername username
   * @param pPassword password
   */
  public void setBasicAuthentication( String pUsername, String pPassword ){
    mUsername = pUsername;
    mPassword = pPassword;
    mAuthMethod = HTTP_AUTH_BASIC;
  }
  
  /**
   * Turn on HTTP basic proxy authentication
   * @param pUsername Username
   * @param pPassword password
   */
  public void setProxyBasicAuthentication( String pUsername, String pPassword ){
    mProxyUsername = pUsername;
    mProxyPassword = pPassword;
    mProxyAuthMethod = HTTP_AUTH_BASIC;
  }
  
  /**
   * Turn on HTTP digest authentication
   * @param pUsername username
   * @param pPassword password
   */
  public void setDigestAuthentication( String pUsername, String pPassword ){
    mUsername = pUsername;
    mPassword = pPassword;
    mAuthMethod = HTTP_AUTH_DIGEST;
  }
  
  /**
   * Turn on HTTP proxy digest authentication
   * @param pUsername username
   * @param pPassword password
   */
  public void setProxyDigestAuthentication( String pUsername, String pPassword ){
    mProxyUsername = pUsername;
    mProxyPassword = pPassword;
    mProxyAuthMethod = HTTP_AUTH_DIGEST;
  }
  
  /**
   * Turn off the authentication
   */
  public void setNoAuthentication(){ mAuthMethod = HTTP_AUTH_NONE; }

  /**
   * @return return the username used for authentication
   */
  public String getUsername(){ return mUsername; }

  /**
   * @return return the password used for authentication
   */
  public String getPassword(){ return mPassword; }

  /**
   * @return return the username used for proxy authentication
   */
  public String getProxyUsername(){ return mProxyUsername; }

  /**
   * @return return the password used for proxy authentication
   */
  public String getProxyPassword(){ return mProxyPassword; }
  
  /** 
   * get the authentication method
   * @return int the authentication method
   */
  public int getAuthMethod(){ return mAuthMethod; }
  
  /** 
   * get the proxy authentication method
   * @return int the proxy authentication method
   */
  public int getProxyAuthMethod(){ return mProxyAuthMethod; }

  /**
   * @return Hashtable of HTTP request properties.  Use HTTPConstants.HTTP_HEADER_XXX or custom header string
   */
  public Hashtable getRequestProperties(){ return mRequestProperties; }

  /**
   * @param pRequestProperties Set the HTTP request properties.
   */
  public void setRequestProperties( Hashtable pRequestProperties ){ mRequestProperties = pRequestProperties; }

  /**
   * @param pKey header string
   * @return String value of the specified property key.
   */
  public String getRequestProperty( String pKey )
    { return (String)mRequestProperties.get( pKey ); }

  /**
   * @param pKey property key
   * @param pValue property value
   */
  public void addRequestProperty( String pKey, String pValue )
    { mRequestProperties.put(pKey, pValue); }


  /**
   * @return String request method (e.g., POST, GET)
   */
  public String getMethod(){ return mRequestMethod; }

  /**
   * @param pMethod Set the method to use for the request (e.g., POST, GET)
   */
  public void setMethod( String pMethod ){ mRequestMethod = pMethod; }

  /**
   * Set the file that will be used for the body
   * @param pBodyFileName file name to use for the body
   * @throws DeliveryException Thrown if the file doesn't exist or not readable;
   */
  public void setBody( String pBodyFileName )
    throws DeliveryException { setBody( new File( pBodyFileName ) ); }

  /**
   * Set the file that will be used for the body
   * @param pBodyFile file to use for the body
   * @throws DeliveryException Thrown if the file doesn't exist or not readable;
   */
  public void setBody( File pBodyFile )
    throws DeliveryException
  {
    // The file is stored before the checks, so a failed check still leaves it set; its size
    // becomes the content length.
    mBodyFile    = pBodyFile;

    if ( !mBodyFile.exists() )
      throw new DeliveryException("File " + mBodyFile.getAbsolutePath() + " doesn't exist.");

    if ( !mBodyFile.canRead() )
      throw new DeliveryException("File " + mBodyFile.getAbsolutePath() + " is not readable.");

    mContentLength = mBodyFile.length();
    // A file body and a stream body exclude each other; setting one clears the other.
    mBody = null;
  }

  /**
   * @return File associated with this request.
   */
  public File getBodyFile() { return mBodyFile; }

  /**
   * Set the body input stream
   * @param pBody InputStream to get the HTTP request body.
   * @throws DeliveryException Thrown if the stream can't be read
   */
  public void setBody( InputStream pBody )
    throws DeliveryException
  {
    mBody = pBody;
    if (mBody!=null) {
      try {
        // available() gives only the bytes readable without blocking, which can be less than the
        // whole stream, so the stream is read whole to learn its length.
        byte[] body = mBody.readAllBytes();
        mBody = new java.io.ByteArrayInputStream(body);
        mContentLength = body.length;
      } 
      catch (IOException e) {
        throw new DeliveryException(e);
      }
    }
    mBodyFile = null;
  }

  /**
   * @return InputStream
   */
  public InputStream getBody(){ return mBody; }

  /**
   * Set whether to use HTTP chunked mode
   * @param pIsChunked
   */
  public void setIsChunked( boolean pIsChunked ) { mIsChunked = pIsChunked; }

  /**
   * @return boolean: true if the request will be encoded in chunked mode.
   */
  public boolean isChunked(){ return mIsChunked; }

  /**
   * @return long request content-length
   */
  public long getContentLength(){ return mContentLength; }

  /**
   * Setting this flag to "true" will make the first line of HTTP request to be:
   * POST http://server.name:port HTTP/1.1.
   * Use this flag to send the full URI in the
   * POST URI. By default, this is set to "true".
   * @param pUseFullURL
   */
  public void setUseFullURL( boolean pUseFullURL ){ mUseFullURL = pUseFullURL; }

  /**
   * @return boolean if using full URL in the first first line of the request
   */
  public boolean useFullURL(){ return mUseFullURL; }

  /**
   * Set whether to use the buffered output stream for HTTP request
   * @param pIsBuffered
   */
  public void setIsBuffered( boolean pIsBuffered ){ mIsBuffered = pIsBuffered; }

  /**
   * @return boolean if the output stream is buffered
   */
  public boolean isBuffered(){ return mIsBuffered; }

  /**
   * set whether to use SSL
   * @param pUseSSL
   */
  public void setUseSSL( boolean pUseSSL ){ mUseSSL = pUseSSL; }

  /**
   * @return true if using SSL, false otherwise
   */
  public boolean useSSL(){ return mUseSSL; }

  /**
   * set content-length
   * @param pContentLength long value of the content length
   */
  public void setContentLength( long pContentLength ){ mContentLength = pContentLength; }

  /**
   * set the network time out in milliseconds.
   * @param pTimeout int value of the time out value
   */
  public void setTimeout( int pTimeout ){ mTimeout = pTimeout; }
  
  /** 
   * get the network timeout value
   * @return int the network timeout value
   */
  public int getTimeout(){ return mTimeout; }
  
  /**
   * set CA certification file
   * @param pCACertFile String value of the certificate file 
   */
  public void setCACertFile( String pCACertFile ){ mCACertFile  = pCACertFile; }

  /** 
   * get CA certification file
   * @return String value of the certificate file
   */
  public String getCACertFile(){ return mCACertFile; }
  
  /**
   * @return use proxy
   */
  public boolean useProxy(){ return this.mUseProxy; }

  /**
   * Set the content type
   * @param pContentType
   */
  public void setContentType(String pContentType) {
    this.mContentType = pContentType;
  }

  /**
   * @return the content type
   */
  public String getContentType() {
    return this.mContentType;
  }

  /**
   * Set the interval
   * @param pInterval
   */
  public void setInterval(int pInterval) {
    this.mInterval = pInterval;
  }

  /**
   * @return the interval
   */
  public int getInterval() {
    return this.mInterval;
  }

}
