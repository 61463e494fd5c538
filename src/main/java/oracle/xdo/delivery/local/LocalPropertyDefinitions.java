package oracle.xdo.delivery.local;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * Property keys of the local file delivery channel.
 */
public interface LocalPropertyDefinitions extends CommonPropertyDefinitions
{
  // path of the file the document is saved to
  public static final String LOCAL_DESTINATION = "LOCAL_DESTINATION:String";
}
