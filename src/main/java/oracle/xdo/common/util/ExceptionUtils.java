package oracle.xdo.common.util;

import java.util.ArrayList;

public class ExceptionUtils
{
  /**
   * Finds and returns the Throwable which cause the throwable passed in. If the Throwable 
   * has no cause, the passed-in throwable is returned. 
   */
  public static Throwable getRootCause(Throwable e)
  {
    ArrayList<Throwable> exceptions = new ArrayList<Throwable>();
    // The visited list stops the walk when causes form a cycle. The last distinct throwable is
    // returned, and null input returns null.
    while (e != null && !exceptions.contains(e))
    {
      exceptions.add(e);
      e = e.getCause();
    }
    return exceptions.size() > 0 ? exceptions.get(exceptions.size() - 1) : null;
  }

}
