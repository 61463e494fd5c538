/*
 * Carries the HTTP status of a failed Object Storage call together with the service's JSON error
 * details. The response constructor keeps the status code and message and parses the UTF-8 body
 * into an Error object. getCode and getMessage prefer that parsed error and fall back to the HTTP
 * values. The other constructors leave the status code at 0 and set no parsed error.
 */
package oracle.xdo.delivery.iaas.objectstorage;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPResponse;

/**
 * A generic exception for OSS (Oracle Object Storage Service)
 */
public class ObjectStorageServiceException extends DeliveryException 
{
    private int mStatusCode;
    private String mStatusMessage;
    private oracle.xdo.delivery.iaas.objectstorage.datatypes.Error mError;
    
    
    public ObjectStorageServiceException() {
        super();
    }
    
    /**
     * @param pMessage
     */
    public ObjectStorageServiceException(String pMessage) {
        super(pMessage);
    }

    /**
     * @param pCause
     */
    public ObjectStorageServiceException(Throwable pCause) {
        super(pCause);
    }
    
    
    public ObjectStorageServiceException(HTTPResponse pRes)
    {
        super("Status code=" + pRes.getStatusCode() + ", messasge=" + pRes.getStatusMessage());
        
        mStatusCode = pRes.getStatusCode();
        mStatusMessage = pRes.getStatusMessage();
        
        byte[] body = pRes.getBody();
        
        String bodyStr = null;
        if (body != null) 
        {
            try
            {
                // A decoding failure is only logged, leaving bodyStr null so no parsing is
                // attempted.
                bodyStr = new String(body, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                DeliveryUtil.log(this, e, 4, null);
            }
        }

        // The response body carries the error details as JSON
        if (bodyStr != null && !bodyStr.isEmpty()) 
        {
       	    Gson gson = new Gson();
       	    // A body that is not valid JSON is logged and leaves mError null, so the HTTP status is reported.
       	    try
       	    {
       	        mError = gson.fromJson(bodyStr, oracle.xdo.delivery.iaas.objectstorage.datatypes.Error.class);
       	    }
       	    catch (JsonParseException e)
       	    {
       	        DeliveryUtil.log(this, e, 4, null);
       	    }
        }    	
    }
    
    public int getStatusCode()
    {
        return mStatusCode;
    }

    public String getCode()
    {
        if (mError != null) 
        {
            return mError.code;
        }
        
        // Without a parsed error the numeric status becomes the code; for example, 503 gives
        // "503".
        return mStatusCode + "";
    }
    
    @Override
    public String getMessage()
    {
        if (mError != null) 
        {
            // The service's own message replaces the "Status code=..." text built in the response
            // constructor.
            return mError.message;
        }
        
        return mStatusMessage;
    }
}
