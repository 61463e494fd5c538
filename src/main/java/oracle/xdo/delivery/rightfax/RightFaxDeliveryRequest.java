/*
 * Describes a RightFax fax job as a property-based delivery request. It lists which property keys
 * a caller must supply and which it may supply, and it seeds HTTP transport defaults when
 * constructed. RightFaxDeliveryRequestHandler reads these properties to build the endpoint URI and
 * the submit and query messages, and RightFaxDeliveryRequestFactory creates both the request and
 * that handler.
 */
package oracle.xdo.delivery.rightfax;

import oracle.xdo.delivery.AbstractDeliveryRequest;

public class RightFaxDeliveryRequest 
    extends AbstractDeliveryRequest
    implements RightFaxPropertyDefinitions
{
    /**
     * Keys reported through getMandatoryProperties: the fax-to number and the sender RFUSER.
     */
    private static final String[] MANDATORY_PROPS = 
	new String[]{
	    RIGHTFAX_FAX_TO_NUMBER       ,    
	    RIGHTFAX_SENDER_RFUSER       
	};

    /**
     * Keys a caller may set, reported through getOptionalProperties. They include the HTTP
     * connection, authentication and proxy keys that the handler reads, and all four keys the
     * constructor seeds.
     */
    private static final String[] OPTIONAL_PROPS = 
	new String[]{
	    RIGHTFAX_COVERTEXT                   ,
	    RIGHTFAX_COVERTEXT_ENCODING          ,
	    RIGHTFAX_COVERTEXT_TYPE              ,
	    RIGHTFAX_FAX_COVERSHEET              ,
	    RIGHTFAX_FAX_TO_ALTNUMBER            ,
	    RIGHTFAX_FAX_TO_COMPANY              ,
	    RIGHTFAX_FAX_TO_CONTACTNUMBER        ,
	    RIGHTFAX_FAX_TO_NAME                 ,
	    HOST                                 ,
	    AUTHTYPE                             ,
	    ENCTYPE                              ,
	    PORT                                 ,
	    USERNAME                             ,
	    PASSWORD                             ,
	    PROXY_AUTHTYPE                       ,
            PROXY_HOST                           ,
            PROXY_PORT                           ,
	    PROXY_PASSWORD                       ,
            PROXY_USERNAME                       ,
	    RIGHTFAX_HTTP_REMOTE_DIRECTORY       ,
	    RIGHTFAX_HTTP_REMOTE_FILENAME        ,
            URI                                  ,
	    TIMEOUT                              ,
            RIGHTFAX_HTTP_USE_FULL_URL           ,
            RIGHTFAX_HTTP_RESPONSE_CHECK_INTERVAL,  
	    RIGHTFAX_SENDER_BILLINFO1            ,
	    RIGHTFAX_SENDER_BILLINFO2            ,
	    RIGHTFAX_SENDER_EMPID                ,
	    RIGHTFAX_SENDER_FROM_COMPANY         ,
	    RIGHTFAX_SENDER_FROM_DEPARTMENT      ,
	    RIGHTFAX_SENDER_FROM_NAME            ,
	    RIGHTFAX_SENDER_FROM_PHONE           ,
	    RIGHTFAX_SENDER_RETURN_EMAIL         ,
            URL_CHARACTER_ENCODING               ,       
            CONTENT_TYPE                         
	};


    /**
     * With these defaults and only HOST given, the handler builds the path /rfxml/RFWebCon.dll,
     * labels the attachment application/octet-stream and passes true to setUseFullURL.
     */
    public RightFaxDeliveryRequest() 
    {
	addProperty(RIGHTFAX_HTTP_USE_FULL_URL      , "true");
	addProperty(CONTENT_TYPE                    , "application/octet-stream");
	addProperty(RIGHTFAX_HTTP_REMOTE_DIRECTORY  , "/rfxml");
	addProperty(RIGHTFAX_HTTP_REMOTE_FILENAME   , "/RFWebCon.dll");
    }

    /**
     * Both getters return the shared static array itself rather than a copy, so callers must not
     * modify it.
     */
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
