/*
 * Holds one process-wide DeliveryConfig in a static field and forwards each query to it, returning
 * null from every getter until a load has succeeded. Each load builds a fresh config and stores it
 * only if DeliveryConfig.load returns; a load that throws leaves the previous config in place. The
 * load and get methods hold the class lock, and the tables they return are the config's own
 * tables, not copies.
 */
package oracle.xdo.delivery;

import java.io.InputStream;
import java.util.Hashtable;

/**
   Read document delivery configuration file and get the repository information.
*/

public class DeliveryConfigReader
{
  private static DeliveryConfig mConfig = null;
  
  public static boolean isLoaded()
  {
    // False before any load, and also after a load that found no file to parse, because
    // DeliveryConfig then returns an instance that was never parsed.
    return (mConfig != null)?mConfig.isLoaded():false;
  }
  
  public static synchronized void load(String pConfigFile) throws Exception
  {
    mConfig = DeliveryConfig.load(pConfigFile);
  }
  
  public static synchronized void load(InputStream pConfig) throws Exception
  {
    mConfig = DeliveryConfig.load(pConfig);
  }

  public static synchronized String getConfigFile()
  {
    return (mConfig != null)?mConfig.getConfigFile():null;
  }
  
  public static synchronized Hashtable getServers()
  {
    return (mConfig != null)?mConfig.getServers():null;
  }
  
  public static synchronized Hashtable getFactories()
  {
    return (mConfig != null)?mConfig.getFactories():null;
  }
  
  public static synchronized Hashtable getProperties()
  {
    return (mConfig != null)?mConfig.getProperties():null;
  }
  
  public static synchronized Hashtable getDefaultServerProperties(String pType)
  {
    return (mConfig != null)?mConfig.getDefaultServerProperties(pType):null;
  }
  
  public static synchronized Hashtable getDefaultServers()
  {
    return (mConfig != null)?mConfig.getDefaultServers():null;
  }

  public static synchronized String[] getDefaultServerNames()
  {
    return (mConfig != null)?mConfig.getDefaultServerNames():null;
  }

  public static synchronized String getDefaultServerName(String pServerType)
  {
    return (mConfig != null)?mConfig.getDefaultServerName(pServerType):null;
  }
  
  public static synchronized String[] getServerNames()
  {
     return (mConfig != null)?mConfig.getServerNames():null;
  }

  public static synchronized String[] getServerNames(String pServerType)
  {
    return (mConfig != null)?mConfig.getServerNames(pServerType):null;
  }

  public static synchronized Hashtable getServerProperties(String pServerName)
  {
    return (mConfig != null)?mConfig.getServerProperties(pServerName):null;
  }

  public static synchronized Hashtable getServerProperties(String pServerName, String pServerType)
  {
    return (mConfig != null)?mConfig.getServerProperties(pServerName,pServerType):null;
  }

}
