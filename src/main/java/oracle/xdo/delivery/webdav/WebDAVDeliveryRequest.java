/*
 * Describes a WebDAV upload as request properties. It supplies the mandatory and optional key
 * lists and, at construction, defaults that turn full-URL mode on and chunked bodies off.
 */
package oracle.xdo.delivery.webdav;

import oracle.xdo.delivery.AbstractDeliveryRequest;

/**
 * WebDAV specific delivery request.
 *
 */
public class WebDAVDeliveryRequest extends AbstractDeliveryRequest 
	implements WebDAVPropertyDefinitions
{
	private static final String[] MANDATORY_PROPS = 
		{	
			"CONTENT_TYPE:String",
			"HOST:String",  
			"WEBDAV_REMOTE_DIRECTORY:String",
			"WEBDAV_REMOTE_FILENAME:String" 
		};
	private static final String[] OPTIONAL_PROPS = 
		{
			"PORT:Integer",
			"AUTHTYPE:String",
			"USERNAME:String",
			"PASSWORD:String",
			"WEBDAV_USE_FULL_URL:String",
			"WEBDAV_USE_CHUNKED_BODY:String"
		};
	
	/**
	 * These defaults are added before the caller sets any property, so a later addProperty with
	 * the same key is what the handler reads.
	 */
	public WebDAVDeliveryRequest()
	{
	    this.addProperty("WEBDAV_USE_FULL_URL:String", "true");
	    this.addProperty("WEBDAV_USE_CHUNKED_BODY:String", "false");
	}
    
    public String[] getMandatoryProperties()
    {
        return MANDATORY_PROPS;
    }
    
    public String[] getOptionalProperties()
    {
        return OPTIONAL_PROPS;
    }

    protected Object getDocument()
    {
        return super.getDocument();
    }
}
