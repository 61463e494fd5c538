/*
 * One node of the document outline (bookmark) tree; the node without a parent is the /Outlines
 * root. Constructing a node with a parent registers it there, so siblings keep creation order.
 * resolveRelations must run on the root before any output. It fills the sibling, first, last and
 * count values that output writes as /Prev, /Next, /First, /Last and /Count.
 */
package oracle.xdo.generator.pdf;

import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xdo.common.pdf.PDFString;

/**
 * Object Kind:PDFOutline
 */
public class PDFOutline extends PDFObject
{

  /**
   * <code>RCS_ID</code> is the CVS version information.
   */
  public static final String RCS_ID = 
    "$Header$";
  private Vector mKids = null;

  private PDFLinkDest mInternalDest = null;
  private String mExternalDest = null;
  private String mTitle = null;
  private PDFOutline mParent = null;
  private PDFOutline mNext;
  private PDFOutline mPrev;
  private PDFOutline mFirst;
  private PDFOutline mLast;
  private int mCount;

  /**
   * The value 2 marks the node as closed, which makes the count it writes and returns negative.
   */
  private int  mShowContent;
  private int  mFontStyle;
  /**
   * Packed as 0xRRGGBB; the default -1 means no /C entry is written.
   */
  private int  mColor;

  public PDFOutline(int objNo, int genNo, String title,
                    PDFLinkDest dest, String externalDest, PDFOutline parent)
  {
    super();

    mObjNo     = objNo;
    mGenNo     = genNo;

    mInternalDest = dest;
    mExternalDest = externalDest;
    mTitle   = title;

    mParent = parent;
    mNext = mPrev = mFirst = mLast = null;

    mCount = 0;
    mFontStyle = 0;
    mColor = -1;
    mShowContent = 0;

    if (parent!= null)
    {
      parent.addOutline(this);
    }

  }

  private void addOutline(PDFOutline child)
  {
    if (mKids == null)
    {
      mKids = new Vector ();
    }
    mKids.addElement(child);
  }

  /**
   * Recursively links each kid to its neighbours, records the first and last kid, and computes the
   * count: the number of kids plus every positive count returned by them. A closed kid returns a
   * negative value that is not added, so its subtree stays hidden. Take a root with two kids, the
   * first open with three kids of its own: the root gets 2 + 3 = 5. If that first kid is closed it
   * reports -3 and the root gets 2.
   */
  protected int resolveRelations()
  {
    PDFOutline firstKid = null;
    PDFOutline lastKid  = null;
    mCount = 0;

    if (mKids != null)
    {
      int n = mKids.size();
      PDFOutline nextSibling = null;
      PDFOutline prevSibling = null;
      PDFOutline child = null;

      if (n >= 1)
      {
        firstKid = (PDFOutline)mKids.elementAt(0);
        lastKid  = (PDFOutline)mKids.elementAt(n-1);
        //mCount is the number of visible descendents
        mCount = n;
      }

      if (n >= 1)
      {
        nextSibling = (PDFOutline)mKids.elementAt(0);
      }
      
      for(int i = 0; i < n; i++)
      {
        prevSibling = child;
        child = nextSibling;
        if (i < n- 1)
        {
          nextSibling = (PDFOutline)mKids.elementAt(i+1);
        }
        else 
        {
          nextSibling = null; 
        }

        child.mPrev = prevSibling;
        child.mNext = nextSibling;

        int count = child.resolveRelations();
        if (count > 0)
        {
          mCount += count;
        }
      }
    }

    mFirst = firstKid;
    mLast  = lastKid;

    if (mShowContent == 2)
    {
      mCount = -mCount;
    }

    return mCount;        

  }

  public long output(OutputStream out) throws IOException
  {
    printL(getIDString() + "obj");
    printL("<<");
    if (mParent == null)
    {
      printL("/Type /Outlines");
    }
    else
    {
      print( "/Title (");
      // The title is converted to PDF text, encrypted, and only then escaped, so the escaping
      // covers the bytes that land inside the parentheses.
      printB( PDFString.escape(encrypt(PDFString.convertToPDFText(mTitle))));
      printL(")");
    }
    // An internal destination wins over an external URI, and with neither the item has no target.
    // A named destination is written only when requested and a link ID exists; otherwise the
    // destination object is referenced directly.
    if (mInternalDest != null)
    {
      if( mInternalDest.getUsePDFNameDest()
          && mInternalDest.getLinkID() != null )
      {
        printL("/Dest /" + mInternalDest.getLinkID());
      }
      else
      {
        printL("/Dest " + mInternalDest.getIDString() + "R");
      }
    }
    else if (mExternalDest !=null && mExternalDest.length() > 0)
    {
      print( "/A << /S /URI /URI (");
      printB( PDFString.escape( encrypt(mExternalDest.getBytes("ISO-8859-1"))));
      printL(") >>");
    }
    if (mParent !=null)
    {
      printL("/Parent " + mParent.getIDString()+"R");
    }
    if (mPrev !=null)
    {
      printL("/Prev "+mPrev.getIDString()+"R");
    }
    if (mNext !=null)
    {
      printL("/Next "+mNext.getIDString()+"R");
    }
    if (mFirst !=null)
    {
      printL("/First "+mFirst.getIDString()+"R");
    }
    if (mLast !=null)
    {
      printL("/Last "+mLast.getIDString()+"R");
    }

    // Zero is omitted, so leaf items carry no /Count entry.
    if (mCount != 0)
    {
      printL("/Count "+String.valueOf(mCount));
    }

    if (mFontStyle > 0)
    {
      // Maps the AWT style bits to the outline flags, bold to 2 and italic to 1, so bold italic
      // writes /F 3.
      int style = 0;
      if ( (mFontStyle & Font.BOLD) != 0)
      {
        style |= 2;
      }
      if ( (mFontStyle & Font.ITALIC ) != 0)
      {
        style |= 1;
      }

      printL("/F "+String.valueOf(style & 3));
    }

    if ( mColor >= 0)
    {
      // Each channel is scaled to 0..1 and truncated at three decimals by f2s; 0xFF8000 gives /C
      // [1.0 0.501 0.0].
      int red = (mColor >> 16) & 255;
      int green = (mColor >> 8) & 255;
      int blue = mColor & 255;
      printL("/C ["+f2s(red / 255f) + " " + 
             f2s(green / 255f) + " " +
             f2s(blue / 255f) + "]");
    }

    printL(">>");
    printL("endobj");
    byte[] bytes = getBytes();
    out.write(bytes);

    return bytes.length;
  }

  public void setShowContent(int showContent)
  {
    mShowContent = showContent;
  }
  public void setFontStyle(int fontStyle)
  {
    mFontStyle = fontStyle;
  }
  public void setTitleColor(int color)
  {
    mColor = color;
  }

}
