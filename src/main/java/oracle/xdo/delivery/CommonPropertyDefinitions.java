/*
 * Names the property keys that several delivery channels read, each key carrying its value type
 * after the colon.
 */
package oracle.xdo.delivery;

/**
 * Property keys shared by several delivery channels.
 */
public interface CommonPropertyDefinitions
{
  /**
   * dumpProperties masks any key containing PASSWORD, which covers both password keys in this
   * interface.
   */
  public static final String HOST = "HOST:String";
  public static final String PORT = "PORT:Integer";
  public static final String USERNAME = "USERNAME:String";
  public static final String PASSWORD = "PASSWORD:String";
  public static final String AUTHTYPE = "AUTHTYPE:String";
  public static final String ENCTYPE = "ENCTYPE:String";
  public static final String URI = "URI:String";
  public static final String TIMEOUT = "TIMEOUT:Integer";
  public static final String CONTENT_TYPE = "CONTENT_TYPE:String";
  public static final String URL_CHARACTER_ENCODING = "URL_CHARACTER_ENCODING:String";

  /**
   * Proxy counterparts of the host, port, authentication and account keys above.
   */
  public static final String PROXY_HOST = "PROXY_HOST:String";
  public static final String PROXY_PORT = "PROXY_PORT:Integer";
  public static final String PROXY_AUTHTYPE = "PROXY_AUTHTYPE:String";
  public static final String PROXY_USERNAME = "PROXY_USERNAME:String";
  public static final String PROXY_PASSWORD = "PROXY_PASSWORD:String";

  // document pre-processing: a native command with {infile} and {outfile}, or a Filter class name
  public static final String FILTER = "FILTER:String";
  public static final String FILTER_OUTPUT_CONTENT_TYPE = "FILTER_OUTPUT_CONTENT_TYPE:String";
}
