package oracle.xdo.delivery.ftp;

import oracle.xdo.delivery.AbstractDeliveryRequest;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;

public class FTPDeliveryRequest extends AbstractDeliveryRequest implements FTPPropertyDefinitions {
    public static final String RCS_ID="$Header: xdo/src/oracle/xdo/delivery/ftp/FTPDeliveryRequest.java /st_bipublisher_dv5/1 2019/06/20 17:15:21 devuser Exp $";

    /**
     * Property keys carry their type after the colon, and lookups elsewhere use the same full
     * strings, so a key must be renamed everywhere at once.
     */
    private static final String[] MANDATORY_PROPS = {"HOST:String", "FTP_REMOTE_DIRECTORY:String", "FTP_REMOTE_FILENAME:String", "USERNAME:String", "PASSWORD:String"};
    /**
     * PORT falls back to 21, binary mode to true and passive mode to false when these are absent.
     */
    private static final String[] OPTIONAL_PROPS = {"PORT:Integer", "FTP_BINARY_MODE:String", "FTP_PASSIVE_MODE:String", "ADD_PARTEXT_IN_TRANSFER:String",
                                                    "PROXY_HOST:String", "PROXY_PORT:Integer", "PROXY_AUTHTYPE:String", "PROXY_USERNAME:String", "PROXY_PASSWORD:String"};

    /**
     * Constructor
     */
    public FTPDeliveryRequest() {
        super();
    }


    /**
     * Returns all required properties of this request
     * @return required properties of this request
     */
    @Override
    public String[] getMandatoryProperties() {
        return MANDATORY_PROPS;
    }
    

    /**
     * Returns all optional properties of this request
     * @return optional properties of this request
     */
    @Override
    public String[] getOptionalProperties() {
        return OPTIONAL_PROPS;
    }

    /**
     * Tests the connection settings of the delivery request of ftp
     * @return the result of test connection
     * @throws DeliveryException
     */
    public boolean testConnection()
      throws DeliveryException {

        DeliveryUtil.log(this, "testConnection(): Called", 1, getProperties());
        setDefaultServerProperties();
        // Only login details are checked here, because a connection test writes no file and needs
        // no remote directory or file name.
        String[] requiredProps = {"HOST:String", "USERNAME:String", "PASSWORD:String"};
        validateProperties(requiredProps);
        // Assumes the handler attached to this request is an FTPDeliveryRequestHandler; any other
        // handler type fails the cast.
        return ((FTPDeliveryRequestHandler) mHandler).testConnection(this);
    }

}
