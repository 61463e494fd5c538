package oracle.xdo.delivery.iaas.objectstorage;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * This interface defines the property information for Oracle Object Storage Service.
 */
public interface ObjectStorageServicePropertyDefinitions extends CommonPropertyDefinitions
{
    // [1] URL information
    String OSS_URL = "URI:String";
    
    // [2] Account credentials
    String OSS_TENANCY_OCID = "OSS_TENENCY_OCID:String";
    /**
     * The constant value must match the property key used by callers exactly; changing a string
     * breaks stored requests.
     */
    String OSS_USER_OCID = "OSS_USER_OCID:String";
    String OSS_COMPARTMENT_ID = "OSS_COMPARTMENT_ID:String";
    
    String OSS_PUBLICKEY_FINGERPRINT = "OSS_PUBLICKEY_FINGERPRINT:String";
    /**
     * Either the private key file or OSS_PRIVATEKEY_DATA satisfies validation; see
     * validateProperties in the request.
     */
    String OSS_PRIVATEKEY_FILE = "OSS_PRIVATEKEY_FILE:String";
    String OSS_PRIVATEKEY_DATA = "OSS_PRIVATEKEY_DATA:String";
    String OSS_PRIVATEKEY_PASSPHRASE = "OSS_PRIVATEKEY_PASSPHRASE:String";
    
    // [3] Namespace name
    String OSS_NAMESPACE_NAME = "OSS_NAMESPACE_NAME:String";
    
    // [4] Object storage container information
    String OSS_BUCKET_NAME = "OSS_BUCKET_NAME:String";

    /**
     * Leading and trailing slashes on the directory and the file name are stripped before the two
     * are joined into the object name.
     */
    String OSS_REMOTE_DIRECTORY = "OSS_REMOTE_DIRECTORY:String";
    String OSS_REMOTE_FILENAME = "OSS_REMOTE_FILENAME:String";
    
    // [5] Connection and submission parameter
    String OSS_TIMEOUT = "TIMEOUT:Integer";
    
    // [6] Content information
    String OSS_OBJECT_METADATA = "OSS_OBJECT_METADATA:Hashtable";
    String OSS_CONTENT_LANGUAGE = "OSS_CONTENT_LANGUAGE:String";
    String OSS_CONTENT_ENCODING = "OSS_CONTENT_ENCODING:String";
}
