package oracle.xdo.delivery.as2;

import java.util.Hashtable;

import oracle.xdo.delivery.AbstractDeliveryRequest;

/**
 * The properties of the AS2 request being submitted on the calling thread, shared with the
 * classes that build and check AS2 messages.
 */
public class GlobalProperties
{
  private static ThreadLocal<GlobalProperties> sInstance = ThreadLocal.withInitial(GlobalProperties::new);

  private Hashtable mProps = new Hashtable();

  private GlobalProperties()
  {
  }

  /**
   * The instance of the calling thread, now holding the properties of the given request.
   */
  public static synchronized GlobalProperties getInstance(AbstractDeliveryRequest pRequest)
  {
    if (pRequest != null && pRequest.getProperties() != null)
    {
      sInstance.get().mProps = pRequest.getProperties();
    }
    return sInstance.get();
  }

  public Object getProperty(String pName)
  {
    return mProps.get(pName);
  }
}
