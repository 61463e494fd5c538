/*
 * Stand-in for the outside class oracle.apps.fnd.common.VersionInfo, written from its callers in
 * this tree (static initialisers that record a class's source version header): the one member
 * they call.
 */
package oracle.apps.fnd.common;

import java.util.Hashtable;

public class VersionInfo
{
  private static final Hashtable sVersions = new Hashtable();

  /**
   * Records the version header of a class under its package name; always returns true, so a
   * static field can be initialised with the call.
   */
  public static boolean recordClassVersion(String header, String packageName)
  {
    if (header != null && packageName != null)
    {
      sVersions.put(header, packageName);
    }
    return true;
  }
}
