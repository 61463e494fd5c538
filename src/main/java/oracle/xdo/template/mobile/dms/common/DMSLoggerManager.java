package oracle.xdo.template.mobile.dms.common;

import java.util.logging.Logger;

/**
 * Hands out the java.util.logging loggers of the data-model service.
 */
public class DMSLoggerManager
{
  private DMSLoggerManager()
  {
  }

  /**
   * java.util.logging keeps one logger per name, so equal names share a logger.
   */
  public static Logger getLogger(String name)
  {
    return Logger.getLogger(name);
  }
}
