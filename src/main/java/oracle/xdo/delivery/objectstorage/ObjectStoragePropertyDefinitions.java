/*
 * Keys under which Object Storage settings are stored on a delivery request. The suffix after the
 * colon matches how the handler reads each value: String keys through getStringProperty, Integer
 * keys through getIntegerProperty, and OSC_DELETE_AT and OSC_OBJECT_METADATA cast to Date and
 * Hashtable. The endpoint, username, password, proxy and timeout keys carry no OSC_ prefix in
 * their values.
 */
package oracle.xdo.delivery.objectstorage;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * Definitions for ObjectStorage delivery properties
 */
public interface ObjectStoragePropertyDefinitions extends CommonPropertyDefinitions
{
  public static final String OSC_ENDPOINT_URL = "URI:String";
  public static final String OSC_AUTH_URL = "OSC_AUTH_URL:String";
  public static final String OSC_USERNAME = "USERNAME:String";
  public static final String OSC_PASSWORD = "PASSWORD:String";
  /**
   * Set by the handler after authentication; presetting it skips the login call.
   */
  public static final String OSC_AUTH_TOKEN = "OSC_AUTH_TOKEN:String";
  public static final String OSC_CONTAINER = "OSC_CONTAINER:String";
  public static final String OSC_REMOTE_DIRECTORY = "OSC_REMOTE_DIRECTORY:String";
  public static final String OSC_REMOTE_FILENAME = "OSC_REMOTE_FILENAME:String";
  public static final String OSC_PROXY_HOST = "PROXY_HOST:String";
  public static final String OSC_PROXY_PORT = "PROXY_PORT:Integer";
  public static final String OSC_PROXY_AUTHTYPE = "PROXY_AUTHTYPE:String";
  public static final String OSC_PROXY_USERNAME = "PROXY_USERNAME:String";
  public static final String OSC_PROXY_PASSWORD = "PROXY_PASSWORD:String";
  public static final String OSC_TIMEOUT = "TIMEOUT:Integer";
  public static final String OSC_DELETE_AT = "OSC_DELETE_AT:Date";
  public static final String OSC_OBJECT_METADATA = "OSC_OBJECT_METADATA:Hashtable";
}
