package oracle.xdo.delivery.iaas.objectstorage;

import java.util.ArrayList;
import java.util.Arrays;

import oracle.xdo.delivery.AbstractDeliveryRequest;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.InvalidPropertyValueException;
import oracle.xdo.delivery.MissingRequiredPropertyException;
import oracle.xdo.delivery.UndefinedPropertyException;

/**
 * The request object for Oracle Object Storage Service
 */
public class ObjectStorageServiceDeliveryRequest extends AbstractDeliveryRequest implements ObjectStorageServicePropertyDefinitions
{
    /**
     * OSS_NAMESPACE_NAME is optional because submitRequest fetches it from the service when it is
     * absent or empty.
     */
    private static final String[] MANDATORY_PROPS = {OSS_URL, OSS_TENANCY_OCID, OSS_USER_OCID, OSS_PUBLICKEY_FINGERPRINT, OSS_PRIVATEKEY_FILE, OSS_BUCKET_NAME, OSS_REMOTE_FILENAME};
    private static final String[] OPTIONAL_PROPS = {OSS_NAMESPACE_NAME, OSS_COMPARTMENT_ID, OSS_PRIVATEKEY_PASSPHRASE, OSS_REMOTE_DIRECTORY, OSS_TIMEOUT, OSS_OBJECT_METADATA};
    
    
    public ObjectStorageServiceDeliveryRequest()
    {
        super();
        
        //
        // Add default value
        // 
        addProperty("ASYNC_CHECK_INTERVAL:Integer", 0);
        // Stored only as a default; nothing in this class reads these two values back.
        addProperty("ENCTYPE:String", "ssl"); 
    } 
    
    
    @Override
    public String[] getMandatoryProperties()
    {
        return MANDATORY_PROPS;
    }

    @Override
    public String[] getOptionalProperties() 
    {
        return OPTIONAL_PROPS;
    }

    /**
     * Testing connection with Oracle Object Storage Service
     * 
     * @return true if test success
     * @throws DeliveryException
     */
    public boolean testConnection() 
        throws DeliveryException
    {
        DeliveryUtil.log(this, "testConnection(): Called", 1, getProperties());
        
        // Defaults must be applied before validation so that validateProperties sees the complete
        // property set.
        setDefaultServerProperties();
        
        //
        // Necessary property checks.
        // 
        validateProperties(new String[] {OSS_URL, OSS_TENANCY_OCID, OSS_USER_OCID, OSS_PUBLICKEY_FINGERPRINT, OSS_PRIVATEKEY_FILE});
        
        // The handler does the actual work : fetch the namespace to see the API works correctly or not.
        return ((ObjectStorageServiceDeliveryRequestHandler) mHandler).testConnection(this);
    }
    
    @Override
    protected void validateProperties(String[] pProps) throws MissingRequiredPropertyException, InvalidPropertyValueException, UndefinedPropertyException
    {
        // Copied into a mutable list because Arrays.asList gives a fixed-size view and remove or
        // add would throw.
        ArrayList<String> propList = new ArrayList<String>(Arrays.asList(pProps));
        
        // Private key data may be given instead of a private key file
        if(mProps.get(OSS_PRIVATEKEY_FILE) == null && mProps.get(OSS_PRIVATEKEY_DATA) != null)
        {
            propList.remove(OSS_PRIVATEKEY_FILE);
            propList.add(OSS_PRIVATEKEY_DATA);                
        }
        super.validateProperties(propList.toArray(new String[0]));
    }

}
