package oracle.xdo.template.online.dms.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Hands out the data-model service's loggers, one per name.
 */
public class DMSLoggerManager
{
  private static final ConcurrentHashMap<String, Logger> sLoggers = new ConcurrentHashMap<String, Logger>();

  /**
   * Only the static getLogger is meant to be used.
   */
  private DMSLoggerManager()
  {
  }

  public static Logger getLogger(String name)
  {
    // One Logger is cached per name, so repeated calls return the same instance. A null name
    // throws NullPointerException, because ConcurrentHashMap takes no null keys.
    return sLoggers.computeIfAbsent(name, Logger::getLogger);
  }
}
