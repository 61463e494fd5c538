package oracle.xdo.template.online.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Hands out the layout model's loggers, one per name.
 */
public class XDOLoggerManager
{
  private static final ConcurrentHashMap<String, Logger> sLoggers = new ConcurrentHashMap<String, Logger>();

  private XDOLoggerManager()
  {
  }

  public static Logger getLogger(String name)
  {
    // computeIfAbsent makes concurrent first calls for one name share a single Logger instance.
    return sLoggers.computeIfAbsent(name, Logger::getLogger);
  }
}
