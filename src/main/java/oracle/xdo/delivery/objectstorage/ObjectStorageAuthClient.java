/*
 * Obtains an object storage auth token using the inherited connection settings. The endpoint URL,
 * optional auth URL, username and password come from the constructor or from a DeliveryRequest.
 * authenticate checks them and derives the auth URL from the endpoint when none is given. It then
 * sends a GET with the service instance id and the credentials in headers and returns the
 * x-auth-token response header. A failed HTTP call is logged and yields null instead of an
 * exception.
 */
package oracle.xdo.delivery.objectstorage;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPClient;
import oracle.xdo.delivery.http.HTTPRequest;
import oracle.xdo.delivery.http.HTTPResponse;

public class ObjectStorageAuthClient extends AbstractObjectStorageClient implements ObjectStoragePropertyDefinitions {
	private String mEndpointURL = null;
	private String mAuthURL = null;
	private String mUsername = null;
	private String mPassword = null;
	
	/**
	 * Proxy, timeout and certificate settings keep the base class defaults unless the inherited
	 * setters change them before authenticate.
	 */
	public ObjectStorageAuthClient(String endpointURL, String username, String password) {
		this.mEndpointURL = endpointURL;
		mUsername = username;
		mPassword = password;
	}
	
    public ObjectStorageAuthClient(DeliveryRequest request) {
        super(request);
        // This second call is needed because super(request) already ran this override before this
        // class's field initializers reset the four fields to null; it sets them again.
        setProperties(request);
    }
    
    
    public void setAuthenticationURL(String authenticationURL) {
        mAuthURL = authenticationURL;
    }
    
    protected void setProperties(DeliveryRequest request) {
        super.setProperties(request);
        if (request.getProperty("URI:String") != null) {
            mEndpointURL = request.getStringProperty("URI:String");
        }
        if (request.getProperty("OSC_AUTH_URL:String") != null) {
            mAuthURL = request.getStringProperty("OSC_AUTH_URL:String");
        }
		if (request.getProperty("USERNAME:String") != null) {
			mUsername = request.getStringProperty("USERNAME:String");
		}
		if (request.getProperty("PASSWORD:String") != null) {
			mPassword = request.getStringProperty("PASSWORD:String");
		}        
    }
	/**
	 * A missing endpoint, username or password throws DeliveryException. A non-200 status or a
	 * DeliveryException from the HTTP call returns null, so callers must check for null.
	 */
	public String authenticate() throws DeliveryException {        
		String authURL = null;
		
		if (mEndpointURL == null || mEndpointURL.isEmpty()) {
			throw new DeliveryException("Endpoint URL is null or emptry");
		}
		
		if (mAuthURL == null || mAuthURL.isEmpty()) {
			DeliveryUtil.log(this, "Auth URL is null or empty", 3, null);
			authURL = constructAuthenticationURL(mEndpointURL);
			DeliveryUtil.log(this, "Constructed AUTH URL=" + authURL, 3, null);
		} else {
			authURL = mAuthURL;
		}
		if (mUsername == null || mUsername.isEmpty()) {
			throw new DeliveryException("Username is null or emptry");
		}
		if (mPassword == null || mPassword.isEmpty()) {
			throw new DeliveryException("Password is null or emptry");
		}
		
		// The service instance id is the endpoint's last path segment and is put before the
		// username, as in inst1:user.
		String serviceInstanceID = getServiceInstanceID(mEndpointURL);
        HTTPRequest req = createHttpRequest(authURL, "GET");
        req.addRequestProperty("X-Storage-User", serviceInstanceID + ":" + mUsername.trim());
        req.addRequestProperty("X-Storage-Pass", mPassword.trim());
        
        HTTPClient httpClient = new HTTPClient();
        try {
        	HTTPResponse res = httpClient.submitRequest(req);
	        if (res.getStatusCode() != 200) {
	            DeliveryUtil.log(this, "Request failed: status=" + res.getStatusCode() + ", reason=" + res.getStatusMessage(), 5, null);
	            return null;
	        }
	        return res.getHeaderProperty("x-auth-token");
        } catch (DeliveryException e) {
        	DeliveryUtil.log(this, e.getLocalizedMessage(), 4, null);
        	return null;
        } finally {
        	// Runs after success, after a non-200 status and after a caught failure alike.
        	httpClient.closeRequest();
        }
        
	}

	/**
	 * Parse the endpoint URL and extract the id of service instance.
	 * @param endpointURL the service endpoint URL
	 * @return the id of service instance
	 */
	public static String getServiceInstanceID(String endpointURL) {
		if (endpointURL == null || endpointURL.isEmpty()) {
			return null;
		}
		endpointURL = endpointURL.trim();
		if (endpointURL.endsWith("/")) {
			endpointURL = endpointURL.substring(0, endpointURL.length() - 1);
		}
		int idx = endpointURL.lastIndexOf("/");
		if (idx < 0) {
			return null;
		}
		return endpointURL.substring(idx + 1);
	}
	
	/**
	 * Parse the endpoint URL or container URL, identify and construct
	 * the AUTH URL. Anything after the host part will be chopped off.
	 * For example, 
	 * input endpoint:  http://<host>:<port>/storage/v1/<service-instance>/<container>
	 * output auth url: http://<host>:<port>/auth/v1.0
	 * @param endpointURL The service endpoint URL
	 * @return an authentication URL, which is constructed from the root URL of the given 
	 * endpoint URL or container URL
	 */
	static String constructAuthenticationURL(String endpointURL) {
		if (endpointURL == null || endpointURL.isEmpty()) {
			return null;
		}
		endpointURL = endpointURL.trim();
		
		int idx = 0;
		idx = endpointURL.indexOf("://");
		if (idx < 0) {
			return null;
		}
		
		idx = endpointURL.indexOf("/", idx + "://".length());
		if (idx < 0) {
			return null;
		}
		
        return endpointURL.substring(0, idx) + "/auth/v1.0";
	}
	

}
