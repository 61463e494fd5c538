/*
 * Builds the document catalog dictionary that references the page tree and, when present, the
 * outline, named destinations, names, collection, metadata, output intents, mark info, structure
 * tree and language. Setters only store references, and everything is written in one pass by
 * output. output dereferences mPages without a check, so addPages must be called before it. Each
 * optional entry is emitted only when its field is non-null, and the viewer preferences are
 * reduced to the non-default values.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.pdf.PDFString;

/** This class describes a PDF catalog object. 
 */
public class PDFCatalog extends PDFObject
{
    /** The root node of the document. */
    private PDFPages mPages;

    /** An outline object that represents the document outline. */
    private PDFOutline mOutline;

    /** A hash table with all link destination objects. These are merged 
       to the catalog dictionary. */
    private Hashtable mLinkDest;

    /**
     * Written only as an indirect reference; the object itself is written elsewhere.
     */
    private PDFObject mNames;

    private PDFObject mCollection;

    private PDFMetadata mMetadata;

    private Vector<PDFOutputIntent> mOutputIntents;

    private PDFProperties mProps = null;

    /**
     * Page mode name without the leading slash, e.g. "UseOutlines"; null leaves the choice to
     * output.
     */
    private String mPageMode = null;

    /**
     * Raw dictionary body that is wrapped in << >> unchanged, with no escaping.
     */
    private String mExtensions;

    private PDFMarkInfo mMarkInfo;

    private PDFStructTreeRoot mStructTreeRoot;

    private String mLang = null;

    /**
     * Constructs a PDF catalog object.
     *
     * @param objNo internal object number
     * @param genNo generation number
     */
    public PDFCatalog(int objNo, int genNo)
    {
        mObjNo = objNo;
        mGenNo = genNo; 
    }

    /**
     * Adds a pages object to the catalog object.
     *
     * @param pages pages object to add
     */
    public void addPages(PDFPages pages)
    {
        mPages = pages;
    }

    /**
     * Adds the document outlines 
     */
    public void addOutline(PDFOutline outline)
    {
        mOutline = outline;
    }

    /**
     * Adds a PDF link destination object the the catalog dictionary. They will
     * be merged to the catalog dictionary as soon as the catalog object 
     * is outputted.
     */
    public void addLinkDest(PDFLinkDest linkDest)
    {
        // The table is created lazily, so it stays null and no /Dests entry is written until a
        // destination is added.
        if (mLinkDest == null) {
            mLinkDest = new Hashtable();
        } 
        String linkID = linkDest.getLinkID();
        // Destinations without a link ID are dropped, because the ID is the table key.
        if (linkID != null) {
            // The first destination stored under an ID wins; later ones with the same ID are
            // ignored.
            if (!mLinkDest.containsKey(linkID)) { 
                mLinkDest.put(linkID, linkDest);
            }
        }
    }

    public void addOutputIntent(PDFOutputIntent intent)
    {
      if(mOutputIntents == null) {
        mOutputIntents = new Vector<PDFOutputIntent>();
      }
      mOutputIntents.add(intent);
    }

    /**
     * setViewerPreferences
     */
    public void setViewerPreferences( PDFProperties props )
    {
        mProps = props;
    }
    
    /**
     * setPageMode
     */
    public void setPageMode( String mode )
    {
        mPageMode = mode;
    }

    public void setNames(PDFObject names)
    {
        mNames = names;
    }

    public void setCollection(PDFObject collections)
    {
        mCollection = collections;
    }

    /** Sets the extensions attribute. */
    public void setExtensions(String extensions)
    {
        mExtensions = extensions;
    }

    /** Sets the metadata. */
    public void setMetadata(PDFMetadata metadata)
    {
        mMetadata = metadata;
    }

    public PDFMetadata getMetadata()
    {
      return mMetadata;
    }

    public void setMarkInfo(PDFMarkInfo markinfo)
    {
      mMarkInfo = markinfo;
    }
    
    public void setStructTreeRoot(PDFStructTreeRoot treeroot)
    {
      mStructTreeRoot = treeroot;
    }

    /**
     * Set Language 
     */
    public void setLang( String lang )
    {
      mLang = lang;
    }
    
    /**
     * printViewerPreferences
     * 
     */
    private void printViewerPreferences()
    {
        // With no properties set, no /ViewerPreferences entry is written.
        if( mProps == null )
        {
            return;
        }
        
        StringBuffer buf = new StringBuffer();

        if( mProps.mHideToolbar )
        {
            buf.append( "/HideToolbar " + boolString(mProps.mHideToolbar) + " " );
        }
        if( mProps.mHideMenubar )
        {
            buf.append( "/HideMenubar " + boolString(mProps.mHideMenubar) + " " );
        }
        // Only the value "None" is written; any other scaling value leaves the viewer default in
        // place.
        if( mProps.mPrintScaling.equals("None") )
        {
            buf.append( "/PrintScaling /None " );
        }
        // Only these three duplex names are recognised, and any other value writes no /Duplex key.
        if( mProps.mDuplex.equals("Simplex") )
        {
            buf.append( "/Duplex /Simplex " );
        }
        if( mProps.mDuplex.equals("DuplexFlipShortEdge") )
        {
            buf.append( "/Duplex /DuplexFlipShortEdge " );
        }
        if( mProps.mDuplex.equals("DuplexFlipLongEdge") )
        {
            buf.append( "/Duplex /DuplexFlipLongEdge " );
        }
        // One copy is the default, so the count is written only when it is above 1, e.g. 3 gives
        // "/NumCopies 3".
        if( mProps.mNumCopies > 1 )
        {
            buf.append( "/NumCopies " + mProps.mNumCopies + " " );
        }
        if( mProps.mDisplayDocTitle )
        {
            buf.append( "/DisplayDocTitle " + boolString(mProps.mDisplayDocTitle) + " " );
        }
        // When no preference differs from the default, the whole dictionary is omitted rather than
        // written empty.
        if( buf.length() > 0 )
        {
            print("/ViewerPreferences << " );
            print( buf.toString() );
            printL(">>");
        }
    }

    private String boolString( boolean b )
    {
        if( b )
        return "true";
        return "false";
    }
    
    /** Writes the dictionary to the output stream and returns the number of 
        bytes written.
        @param out the stream where the data are written.
    */
    public long output(OutputStream out) throws IOException
    {
        printL(getIDString() + "obj");
        printL("<<");
        printL("/Type /Catalog");
        // Indirect references use the object's ID string followed by "R".
        printL("/Pages " + mPages.getIDString() + "R");

        printViewerPreferences();

        // The outline is referenced only when resolveRelations returns a positive count, so an
        // outline object with nothing to resolve is skipped.
        if (mOutline != null && mOutline.resolveRelations() > 0) {

            // An explicit page mode overrides the UseOutlines default that otherwise comes with
            // outlines.
            if( mPageMode != null )
            {
                printL("/PageMode /" + mPageMode );
            }
            else
            {
                printL("/PageMode /UseOutlines");
            }
            printL("/Outlines " + mOutline.getIDString() + "R");
        }
        else if( mPageMode != null && !mPageMode.equals("UseNone") )
        {      
            printL("/PageMode /" + mPageMode );
        }

        if (mLinkDest != null &&
            mLinkDest.size() > 0) {

            printL("/Dests <<");

            // Hashtable enumeration order is not insertion order, so the named destinations can
            // appear in any order inside /Dests.
            Enumeration links = mLinkDest.elements();
            while (links.hasMoreElements()) {
                PDFLinkDest dest = (PDFLinkDest) links.nextElement();
                String nd = dest.getNamedDestination();
                // A destination that yields no named-destination text adds nothing to the
                // dictionary.
                if (nd != null) {
                    printL(nd);
                }
            }

            printL(">>");
        }

        if (mExtensions != null) {
            printL("/Extensions <<" + mExtensions + ">>");
        }

        if (mNames != null) {
            printL("/Names " + mNames.getIDString() + "R");
        }

        if (mCollection != null) {
            printL("/Collection " + mCollection.getIDString() + "R");
        }
    
        if(mMetadata != null) {
            printL("/Metadata " + mMetadata.getIDString() + "R");
        }

        // The vector is created only by addOutputIntent, which adds at once, so this array is
        // never written empty.
        if(mOutputIntents != null) {
          print("/OutputIntents [ ");
          for(int i=0; i<mOutputIntents.size(); i++) {
            print(mOutputIntents.elementAt(i).getIDString() + "R ");
          }
          printL("]");
        }

        if(mMarkInfo != null) {
          printL("/MarkInfo " + mMarkInfo.getIDString() + "R");
        }
        if(mStructTreeRoot != null) {
          printL("/StructTreeRoot " + mStructTreeRoot.getIDString() + "R");
        }
        if(mLang != null) {
          print("/Lang (");
          // The language is converted to PDF text, then encrypted, then escaped, and written as a
          // literal string.
          printB(PDFString.escape(encrypt(PDFString.convertToPDFText(mLang))));
          printL(")");
        }

        printL(">>");
        printL("endobj");

        // The accumulated dictionary bytes are written in one call, and their count is returned to
        // the caller.
        byte[] bytes = getBytes();

        out.write(bytes);

        return bytes.length;

    }

}
