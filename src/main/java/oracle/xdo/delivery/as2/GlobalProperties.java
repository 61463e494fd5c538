package oracle.xdo.delivery.as2;

import java.util.Hashtable;

import oracle.xdo.delivery.AbstractDeliveryRequest;

/**
 * The properties of the AS2 request being submitted, shared with the classes that build and
 * check AS2 messages.
 */
public class GlobalProperties
{
  /**
   * One instance for the whole JVM.
   */
  private static GlobalProperties sInstance = new GlobalProperties();

  private Hashtable mProps = new Hashtable();

  private GlobalProperties()
  {
  }

  /**
   * The shared instance, now holding the properties of the given request.
   */
  public static synchronized GlobalProperties getInstance(AbstractDeliveryRequest pRequest)
  {
    if (pRequest != null && pRequest.getProperties() != null)
    {
      // Replaces the shared map. A null request, or one without properties, keeps the previous
      // map, and concurrent requests all see the last one set.
      sInstance.mProps = pRequest.getProperties();
    }
    return sInstance;
  }

  public Object getProperty(String pName)
  {
    // Keys are full names with type suffix, e.g. "AS2_FROM:String".
    return mProps.get(pName);
  }
}
