package oracle.xdo.template.fo.area;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.template.fo.elements.FOMarker;

/**
 * The markers laid out so far, by class name in layout order, with their position (1 = its
 * parent started, 2 = its parent finished), for fo:retrieve-marker.
 */
public class Markers
{
  private Hashtable<String, Vector<FOMarker>> mByClass = new Hashtable<String, Vector<FOMarker>>();
  private Hashtable<FOMarker, Integer> mPositions = new Hashtable<FOMarker, Integer>();

  public void addMarker(FOMarker marker, int pos)
  {
    String name = marker.getClassName();
    // Markers without a class name are not recorded.
    if (name == null)
      return;
    Vector<FOMarker> v = mByClass.get(name);
    if (v == null)
      mByClass.put(name, v = new Vector<FOMarker>());
    // Adding a marker again keeps its first place in the order and only updates its position.
    if (!v.contains(marker))
      v.addElement(marker);
    mPositions.put(marker, Integer.valueOf(pos));
  }

  public void undoMarker(FOMarker marker)
  {
    String name = marker.getClassName();
    Vector<FOMarker> v = name == null ? null : mByClass.get(name);
    if (v != null)
      v.removeElement(marker);
    // An undone marker is dropped from both tables, so it is no longer found by class and its
    // position reads 0.
    mPositions.remove(marker);
  }

  /** The last marker of a class laid out, or null. */
  public FOMarker getLastMarker(String className)
  {
    Vector<FOMarker> v = className == null ? null : mByClass.get(className);
    return v == null || v.isEmpty() ? null : v.lastElement();
  }

  /** The first marker of a class laid out, or null. */
  public FOMarker getFirstMarker(String className)
  {
    Vector<FOMarker> v = className == null ? null : mByClass.get(className);
    return v == null || v.isEmpty() ? null : v.firstElement();
  }

  public int getPosition(FOMarker marker)
  {
    Integer p = mPositions.get(marker);
    // 0 for a marker not recorded or undone.
    return p == null ? 0 : p.intValue();
  }
}
