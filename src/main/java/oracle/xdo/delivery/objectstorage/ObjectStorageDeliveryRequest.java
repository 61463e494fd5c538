package oracle.xdo.delivery.objectstorage;

import oracle.xdo.delivery.AbstractDeliveryRequest;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * The representaion of one delivery request to the Cloud Object Storage.
 */
public class ObjectStorageDeliveryRequest extends AbstractDeliveryRequest implements ObjectStoragePropertyDefinitions {
    /**
     * A request is rejected at validation unless the endpoint, container and remote file name are
     * all set.
     */
    private static final String[] MANDATORY_PROPS = new String[] {
            "URI:String",
            "OSC_CONTAINER:String",
            "OSC_REMOTE_FILENAME:String",
    };

    private static final String[] OPTIONAL_PROPS = new String[] {
            "OSC_AUTH_URL:String",
            "USERNAME:String",
            "PASSWORD:String",
            "OSC_AUTH_TOKEN:String",
            "PROXY_AUTHTYPE:String",
            "PROXY_HOST:String",
            "PROXY_PASSWORD:String",
            "PROXY_PORT:Integer",
            "PROXY_USERNAME:String",
            "OSC_REMOTE_DIRECTORY:String",
            "TIMEOUT:Integer",
    };

    public ObjectStorageDeliveryRequest() {
        super();
        // These defaults are set at construction, so callers only override them when they need to.
        addProperty("ASYNC_CHECK_INTERVAL:Integer", 0);
        addProperty("ENCTYPE:String", "ssl");
    }

    /**
     * Returns a property list of property names that are mandatory for this delivery request.
     * @return the list of mandatory property names.
     */
    @Override
    public String[] getMandatoryProperties() {
        return MANDATORY_PROPS;
    }

    /**
     * Returns a property list of property names that are optional for this delivery request.
     * @return the list of optional property names.
     */
    @Override
    public String[] getOptionalProperties() {
        return OPTIONAL_PROPS;
    }

    /**
     * Tests the connection to the Object Storage endpoint.
     * @return the result returned by the request handler.
     * @throws DeliveryException
     */
    public boolean testConnection() throws DeliveryException {
        DeliveryUtil.log(this,
                "testConnection(): Called",
                1, getProperties());
        // Defaults are applied before validation, and only the endpoint URI is checked, so a
        // connection can be tested before the container or file name is set.
        setDefaultServerProperties();
        validateProperties(new String[] { "URI:String" });
        // This cast assumes the handler attached to this request is an
        // ObjectStorageDeliveryRequestHandler.
        return ((ObjectStorageDeliveryRequestHandler)mHandler).testConnection(this);
    }
}
