package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A PDF Pages Dictionary.
 */
public class PDFPages extends PDFObject
{
  public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/generator/pdf/PDFPages.java /main/6 2013/03/07 12:16:10 jsmith Exp $";

  private Vector mKids   = new Vector();
  private PDFPages mParent = null;
  private int    mPageCount = 0;
  private Vector mLeafPages = new Vector();
  
  /**
   * Creates a new PDF Pages object with the specified object number
   * <p>
   * @param objNo    object number of new pages
   * @param genNo    generation number of new pages
   */
  public PDFPages(int objNo, int genNo)
  {
    mObjNo  = objNo;
    mGenNo  = genNo;
  }

  /**
   * Add the specified page to the Kids array.
   * <ul>
   * <li>NOTE: The order in which pages are added
   *         is of critical importance.
   * </ul>
   */
  public void addPage(PDFPage page)
  {
    // Only direct page children are counted here; nested PDFPages count their own pages and are
    // summed in getPageCount.
    mPageCount++;
    mKids.addElement(page.getIDString());
  }

  /**
   * Add the specified PDFPages to the Kids array
   */
  public void addPage(PDFPages pages)
  {
    // Nested Pages nodes are kept as objects so their counts can be added recursively; their
    // parent link is not set here and needs setParent.
    mLeafPages.addElement(pages);
    mKids.addElement(pages.getIDString());
  }

  /**
   * Sets the parent of this PDFPages object
   * <p>
   * @param parent  parent PDFPages to set
   */
  public void setParent(PDFPages parent)
  {
    mParent = parent;
  }

  /**
   * Returns the number of pages in this PDFPages object and its children as well
   */
  public int getPageCount()
  {
    // The count is recursive: a node with 2 pages and one child node holding 3 pages reports 5.
    int count = mPageCount;
    for ( int i = 0; i < mLeafPages.size(); i++)
    {
      PDFPages kid = (PDFPages)mLeafPages.elementAt(i);
      count += kid.getPageCount();
    }
    return count;
  }

  /**
   * Outputs the PDF Pages object to the output stream and
   * returns the length of the output.
   */
  public long output(OutputStream out) throws IOException
  {
    printL(getIDString()+"obj");
    printL("<<");

    printL("/Type /Pages");
    printL("/Kids [");
    for (int i=0;i<mKids.size();i++)
    {
      String id = (String)mKids.elementAt(i);
      printL(id+"R");
    }
    printL("]");
    // /Count is the total number of leaf pages below this node, not the number of /Kids entries.
    printL("/Count "+getPageCount());

    // The root node has no parent and therefore writes no /Parent entry.
    if (mParent!=null)
    {
      printL("/Parent "+mParent.getIDString()+"R");
    }

    printL(">>");
    printL("endobj");

    byte[] bytes = getBytes();
    out.write(bytes);
    return bytes.length;
  }
}
