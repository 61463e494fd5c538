/*
 * Holds the connection settings shared by object storage clients: proxy host, port, credentials
 * and auth type, timeout, CA certificate file and the system-proxy flag. The settings come from
 * the setters or from a DeliveryRequest through setProperties. createHttpRequest reads them each
 * time it builds a request, so a change affects only requests built after it.
 */
package oracle.xdo.delivery.objectstorage;

import oracle.xdo.delivery.CommonPropertyDefinitions;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPRequest;

public abstract class AbstractObjectStorageClient implements CommonPropertyDefinitions {
	protected String mProxyAuthType = null;
	protected String mProxyHost = null;
	/**
	 * Port used when a proxy host is set but no PROXY_PORT property or setter call gives one.
	 */
	protected int mProxyPort = 80;
	protected String mProxyUsername = null;
	protected String mProxyPassword = null;
	protected String mURLEncoding = "UTF-8";
    protected boolean mUseFullURL = false;
	/**
	 * A value of -1 makes createHttpRequest skip both the timeout call and the Keep-alive header.
	 */
	protected int mTimeout = 60000;
    protected String mCACertFile = null;
    protected boolean mUseSystemProxy = false;
	
    protected AbstractObjectStorageClient() {
        
    }
    
    /**
     * setProperties is called during construction, so an override in a subclass runs before that
     * subclass's own field initializers do.
     */
    protected AbstractObjectStorageClient(DeliveryRequest request) {
        setProperties(request);
    }
    
    public void setProxyAuthType(String proxyAuthType) {
        mProxyAuthType = proxyAuthType;
    }
    
    public void setProxyHost(String proxyHost) {
        mProxyHost = proxyHost;
    }
    
    public void setProxyPort(int proxyPort) {
        mProxyPort = proxyPort;
    }
    
    public void setProxyUsername(String proxyUsername) {
        mProxyUsername = proxyUsername;
    }
    
    public void setProxyPassword(String proxyPassword) {
        mProxyPassword = proxyPassword;
    }
    
	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}
	
	public void setCACertFile(String certFile) {
		mCACertFile = certFile;
	}
	
	public void setUseSystemProxySettings(boolean useSystemProxy) {
		mUseSystemProxy = useSystemProxy;
	}
	
	/**
	 * A key overwrites its field only when the request holds a value for it, so defaults and
	 * earlier setter values stay in place for absent keys, and a repeated call with the same
	 * request leaves the same state.
	 */
	protected void setProperties(DeliveryRequest request) {
		if (request.getProperty("CA_CERT_FILE:String") != null) {
			mCACertFile = request.getStringProperty("CA_CERT_FILE:String");
		}
        if (request.getProperty("PROXY_AUTHTYPE:String") != null) {
            mProxyAuthType = request.getStringProperty("PROXY_AUTHTYPE:String");
        }
        if (request.getProperty("PROXY_HOST:String") != null) {
            mProxyHost = request.getStringProperty("PROXY_HOST:String");
        }
        if (request.getProperty("PROXY_PASSWORD:String") != null) {
            mProxyPassword = request.getStringProperty("PROXY_PASSWORD:String");
        }
        if (request.getProperty("PROXY_PORT:Integer") != null) {
            mProxyPort = request.getIntegerProperty("PROXY_PORT:Integer");
        }
        if (request.getProperty("PROXY_USERNAME:String") != null) {
            mProxyUsername = request.getStringProperty("PROXY_USERNAME:String");
        }
        if (request.getProperty("TIMEOUT:Integer") != null) {
            mTimeout = request.getIntegerProperty("TIMEOUT:Integer");
        }
        if (request.getProperty("USE_SYSTEM_PROXY_SETTINGS:Boolean") != null) {
            mUseSystemProxy = request.getBooleanProperty("USE_SYSTEM_PROXY_SETTINGS:Boolean");
        }

	}
	
    /**
     * Every request built here uses SSL and is unbuffered; only the optional settings that are
     * present are applied.
     */
    protected HTTPRequest createHttpRequest(String url, String method) {
        HTTPRequest hreq = new HTTPRequest(url, method);
        // With the default 60000, the request timeout is set to 60000 and a Keep-alive: 60000
        // header is sent; -1 leaves both out.
        if (mTimeout != -1) {
            hreq.setTimeout(mTimeout);
            hreq.addRequestProperty("Keep-alive", Integer.toString(mTimeout));
        }
        hreq.setUseSSL(true);
        DeliveryUtil.log(this, "createRequest(): Using SSL ", 1, null);
        if (mCACertFile != null) {
            hreq.setCACertFile(mCACertFile);
            DeliveryUtil.log(this, "createRequest(): CA Certification file specified : " + mCACertFile, 1, null);
        }
        if (mUseFullURL) {
            hreq.setUseFullURL(true);
        } else {
            hreq.setUseFullURL(false);
        }
        // An explicit proxy host takes precedence; the system proxy for this URL is looked up only
        // when no host is set and the flag is on.
        if (mProxyHost != null) {
            hreq.setProxy(mProxyHost, mProxyPort);
        } else if (mUseSystemProxy) {
            hreq.setProxy(DeliveryUtil.getSystemProxySettings(url.toString()));
        }
        // The auth type is matched case-insensitively against digest and basic; any other value
        // adds no proxy authentication.
        if (mProxyAuthType != null) {
            if (mProxyAuthType.equalsIgnoreCase("digest")) {
                hreq.setProxyDigestAuthentication(mProxyUsername, mProxyPassword);
            }
            if (mProxyAuthType.equalsIgnoreCase("basic")) {
                hreq.setProxyBasicAuthentication(mProxyUsername, mProxyPassword);
            }
            
        }
        hreq.setIsBuffered(false);
        
        return hreq;
    }
}
