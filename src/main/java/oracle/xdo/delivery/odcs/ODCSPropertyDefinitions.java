/*
 * Keys the document cloud channel reads its settings from. The URL, user, password and timeout
 * keys have the same string values as the IPP channel's URI, USERNAME, PASSWORD and TIMEOUT keys.
 */
package oracle.xdo.delivery.odcs;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * Property keys of the document cloud delivery channel.
 */
public interface ODCSPropertyDefinitions extends CommonPropertyDefinitions
{
  public static final String ODCS_URL = "URI:String";
  public static final String ODCS_USERNAME = "USERNAME:String";
  public static final String ODCS_PASSWORD = "PASSWORD:String";
  public static final String ODCS_FOLDER_NAME = "ODCS_FOLDER_NAME:String";
  public static final String ODCS_FILE_NAME = "ODCS_FILE_NAME:String";
  public static final String ODCS_TIMEOUT = "TIMEOUT:Integer";
}
