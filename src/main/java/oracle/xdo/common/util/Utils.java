package oracle.xdo.common.util;

import java.io.Closeable;

/**
 * Small helpers for streams.
 */
public class Utils
{
  /**
   * Closes a stream (input, output, zip ...), ignoring null and any
   * failure on close.
   */
  public static void safeClose(Closeable stream)
  {
    if (stream == null)
      return;
    try
    {
      // Only Exception is caught. An Error thrown by close() still propagates.
      stream.close();
    }
    catch (Exception e)
    {
      // nothing more to do with a stream that cannot be closed
    }
  }
}
