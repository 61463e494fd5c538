/*
 * Models one element of a tagged-PDF structure tree and writes it as a /StructElem dictionary.
 * Setters fill in the structure type, parent, page, children and optional text properties. output
 * reads all of them at once, so every setter call must come before output.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import oracle.xdo.common.pdf.PDFStdStructureType;
import oracle.xdo.common.pdf.PDFString;

public class PDFStructElem  extends PDFObject
{  
    private PDFStdStructureType mType = null;
    private PDFObject          mP;
    private String              mID;
    private PDFPage             mPg;
    /**
     * Holds the children in order. A child that is a PDFObject is written as an indirect
     * reference; any other value is written through its toString.
     */
    private ArrayList           mK;
    private String              mA;
    private String              mTitle;
    private String              mLang;
    private String              mAlt;
    private String              mActualText;
    private int                 mMCID;

    public PDFStructElem(int objNo,int genNo,PDFStdStructureType type)
    {
        mK = new ArrayList();
        mObjNo = objNo;
        mGenNo = genNo;
        mType = type;
    }
    
    public void setPage(PDFPage page)
    {
        mPg = page;
    }
    
    public PDFPage getPage()
    {
        return mPg;
    }
    
    public PDFStdStructureType getType()
    {
        return mType;
    }
    
    public void setID(String id)
    {
        mID = id;
    }
    
    public String getID()
    {
        return mID;
    }
    
    public void setParent(PDFObject p)
    {
        mP = p;
    }

    public PDFObject getParent()
    {
        return mP;
    }
    
    public void addElement(Object elem)
    {
        mK.add(elem);
    }
    
    public int getNumberOfElements()
    {
        return mK.size();
    }
    
    public void setAlt(String altStr)
    {
        mAlt = altStr;
    }
    
    public void setLang(String lang)
    {
        mLang = lang;
    }
    
    public void setActualText(String actualText)
    {
        mActualText = actualText;
    }
    
    public void setTitle(String title)
    {
        mTitle = title;
    }
    
    public void setAttributes(String aStr)
    {
        mA = aStr;
    }
    
    public long output(OutputStream out)
        throws IOException
    {
        printL(getIDString() + "obj");
        printL("<<");
        printL("/Type /StructElem");
        printL("/S /" + mType.getName());
        // The parent is dereferenced without a null check, so setParent must be called before
        // output.
        printL("/P " + mP.getIDString() + "R");
        // The ID string is written between parentheses as given, with no escaping or encryption,
        // unlike the text entries below.
        if(mID != null) {
            printL("/ID (" + mID + ")");
        }
        if(mPg != null) {
            printL("/Pg " + mPg.getIDString() + "R");
        }
        
        if(mK.size() > 0) {
            print("/K ");
            // One child is written as a bare value, while two or more are wrapped in an array with
            // one per line. With no children, /K is omitted.
            if(mK.size() == 1) {
                if(mK.get(0) instanceof PDFObject)
                    printL(((PDFObject)mK.get(0)).getIDString() + "R");
                else
                    printL(mK.get(0).toString());
            } else {
                printL("[");
                for(int i=0;i<mK.size();i++)        {
                    if(mK.get(i) instanceof PDFObject)
                        printL(((PDFObject)mK.get(i)).getIDString() + "R");
                    else
                        printL(mK.get(i).toString());
                }
                printL("]");
            }
        }
        
        if(mAlt != null) {
            // Each text value is converted to PDF text, then encrypted, then escaped. The escaping
            // therefore applies to the bytes that actually land inside the parentheses.
            print("/Alt ("); printB(PDFString.escape(encrypt(PDFString.convertToPDFText(mAlt)))); printL(")");
        }
        
        if(mTitle != null) {
            print("/T ("); printB(PDFString.escape(encrypt(PDFString.convertToPDFText(mTitle)))); printL(")");
        }
        
        if(mActualText != null) {
            print("/ActualText ("); printB(PDFString.escape(encrypt(PDFString.convertToPDFText(mActualText)))); printL(")");
        }
        
        if(mLang != null) {
            print("/Lang (");printB(PDFString.escape(encrypt(PDFString.convertToPDFText(mLang)))); printL(")");
        }
        
        // The attribute string is copied verbatim, so it must already be valid PDF syntax, such as
        // a dictionary or a reference.
        if(mA != null) {
            print("/A ");printL(mA);
        }
        
        printL(">>");
        printL("endobj");
        // All entries go into this object's buffer first; only here are they written to out, and
        // their byte count is returned.
        byte[] bytes = this.getBytes();
        out.write(bytes);
        
        return (bytes.length);
    }

}
