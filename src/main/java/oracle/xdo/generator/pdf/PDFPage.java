package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A PDF Page Dictionary.
 */
public class PDFPage extends PDFObject
{
  public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/generator/pdf/PDFPage.java /main/8 2017/07/28 12:19:53 jsmith Exp $";

  public static final int TABS_NONE   = -1;
  public static final int TABS_ROW    =  0;
  public static final int TABS_COLUMN =  1;
  public static final int TABS_STRUCTURE = 2;
  private static final int TABS_LAST     = 2;  

  private PDFPages mParent;
  private String   mResourcesID;
  private float   mWidth     = 612.0f;
  private float   mHeight    = 792.0f;
  private Vector  mContents  = new Vector();
  private boolean mHasPlaceHolder;
  private Vector  mAnnots    = new Vector();
  private float   mTrimWidth  = 0f;
  private float   mTrimHeight = 0f;

  private int     mStructParent = -1;
  private PDFArray mParentTree = null;
  private int      mTabs = TABS_NONE;  
  
  /**
   * Creates a new PDF Page object with the specified object number
   * <p>
   * @param objNo    object number of new page
   * @param genNo    generation number of new page
   * @param parent   parent Pages
   */
  public PDFPage(int objNo, int genNo, PDFPages parent,
                 PDFResources resources)
  {
    // The page size is the same 612 by 792 default as the field initialisers, and the page starts
    // as no place holder.
    mObjNo    = objNo;
    mGenNo    = genNo;
    mParent   = parent;
    mResourcesID = resources.getIDString();
    mWidth    = 612.0f;
    mHeight   = 792.0f;
    mHasPlaceHolder = false;
  }

  /**
   * Add a contents stream to the page dictionary.
   */
  public void addContents(PDFStream stream)
  {
    // Only the stream's ID string is kept, so the stream object itself must be written out
    // separately.
    mContents.addElement(stream.getIDString());
  }

  public void addContents(String streamID)
  {
    mContents.addElement(streamID);
  }

  /**
   * Add an annotation to the page dictionary.
   */
  public void addAnnot(PDFAnnot annot)
  {
    mAnnots.addElement(annot.getIDString());
  }

  /**
   * Sets the size of the page (in points)
   */
  public void setPageSize(float width, float height)
  {
    mWidth  = width;
    mHeight = height;
  }

  public void setTrimSize(float width, float height)
  {
    mTrimWidth  = width;
    mTrimHeight = height;
  }

  /**
   * Indicates that this page is a place holder.  When
   * page content has been generated, the place holder
   * will be replaced by the "real" page.
   */
  public void setPlaceHolder(boolean flag)
  {
    mHasPlaceHolder = flag;
  }

  /**
   * Returns true if this page is a place holder.
   */
  public boolean hasPlaceHolder()
  {
    return mHasPlaceHolder;
  }

  /**
   * Returns the width of the page in points
   */
  public float getWidth() { return mWidth; }

  /**
   * Returns the height of the page in points
   */
  public float getHeight() { return mHeight; }

  /**
   * Gets the Resources ID
   */
  public String getResourcesID()
  {
    return mResourcesID;
  }

  public void setStructParent(int id)
  {
    mStructParent = id;
  }

  public int getStructParent()
  {
    return mStructParent;
  }

  public void setParentTree(PDFArray parentTree)
  {
    mParentTree = parentTree;
  }

  public PDFArray getParentTree()
  {
    return mParentTree;
  }
  /**
   * Sets the tab order of the page (TABS_ROW, TABS_COLUMN or
   * TABS_STRUCTURE). Other values are ignored.
   */
   public void setTabs(int order)
   {
     // Only values from TABS_ROW to TABS_LAST are accepted, so TABS_NONE or any out-of-range value
     // leaves the current tab order unchanged.
     if ((order > TABS_NONE) &&
         (order <= TABS_LAST))
     {
       mTabs = order;
     }
   }
  /**
   * Outputs the PDF Page object to the output stream and
   * returns the length of the output.
   */
  public long output(OutputStream out) throws IOException
  {
    printL(getIDString()+"obj");
    printL("<<");

    printL("/Type /Page");
    printL("/Parent "+mParent.getIDString()+"R");
    printL("/Resources "+mResourcesID+"R");

    // Zero streams omit /Contents entirely, one stream is written as a bare reference, and two or
    // more are written as an array of references.
    int numContents = mContents.size();
    switch (numContents)
    {
      case 0:
        break;

      case 1:
        String id=(String)mContents.elementAt(0);
        printL("/Contents "+id+"R");
        break;

      default:
        printL("/Contents [");
        for (int i=0;i<numContents;i++)
        {
          id=(String)mContents.elementAt(i);
          printL(id+"R");
        }
        printL("]");
        break;
    }

    int numAnnots = mAnnots.size();
    if (numAnnots!=0)
    {
      printL("/Annots [");
      for (int i=0;i<numAnnots;i++)
      {
        printL((String)mAnnots.elementAt(i)+"R");
      }
      printL("]");
    }

    // Media and crop boxes always share the page size, which defaults to 612 by 792 points.
    printL("/MediaBox[ 0 0 "+f2s(mWidth)+" "+f2s(mHeight)+" ]");
    printL("/CropBox[ 0 0 "+f2s(mWidth)+" "+f2s(mHeight)+" ]");

    // A trim box is written only when both trim sizes are positive; the default of 0 for either
    // leaves it out.
    if (mTrimWidth>0f && mTrimHeight>0f)
    {
      printL("/TrimBox[ 0 0 "+f2s(mTrimWidth)+" "+f2s(mTrimHeight)+" ]");
    }

    printL("/Rotate 0");

    // A value of -1 means no structure parent was assigned, and the entry is then left out.
    if (mStructParent!=-1)
      printL("/StructParents "+mStructParent);

    if( mTabs != TABS_NONE )
    {
      print("/Tabs ");
      switch( mTabs )
      {
        case TABS_ROW:
          printL("/R");
          break;
        case TABS_COLUMN:
          printL("/C");
          break;
        case TABS_STRUCTURE:
           printL("/S");
          break;
        default:
          break;
      }
    }
    printL(">>");
    printL("endobj");

    byte[] bytes = getBytes();
    out.write(bytes);
    // Contents and annotations are dropped after writing, so this page must not receive further
    // streams or annotations, nor be output a second time; either would fail on the null lists.
    mContents = null;
    mAnnots = null;
    return bytes.length;
  }
}
