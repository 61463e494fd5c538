package oracle.xdo.common.xml;

import java.util.Vector;

/**
 * The sections of recorded SAX events (each a Vector of SAXEntry) that XSLTOptimizer cuts out of
 * a stylesheet; a section is referred to by its index, as in the placeholder element "_N".
 */
public class XSLTSectionCollection
{
  private Vector mStartSections = new Vector();

  /**
   * Adds a section; its index is the size before the call.
   */
  public void addStartSection(Vector entries)
  {
    // Sections are never removed, so an index once handed out stays valid.
    mStartSections.addElement(entries);
  }

  public Vector getStartSection(int index)
  {
    // An index outside 0 to getStartSize()-1 throws ArrayIndexOutOfBoundsException.
    return (Vector) mStartSections.elementAt(index);
  }

  public int getStartSize()
  {
    return mStartSections.size();
  }
}
