/*
 * Writes the root of a tagged-PDF structure tree: its top-level structure elements under /K and,
 * when set, a reference to the parent number tree.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class PDFStructTreeRoot extends PDFObject
{  
    private ArrayList<PDFStructElem>          mK;
    private PDFNumberTree                     mParentTree;
    /**
     * -1 means unset, and in that case the key is left out of the output.
     */
    private int                               mParentTreeNextKey = -1;

    public PDFStructTreeRoot(int objNo,int genNo)
    {
        mK = new ArrayList<PDFStructElem>();
        mObjNo = objNo;
        mGenNo = genNo;
    }
    
    public void addElement(PDFStructElem k)
    {
        mK.add(k);
    }
    
    public void setParentTree(PDFNumberTree parentTree)
    {
        mParentTree = parentTree;
    }
    
    public void setParentTreeNextKey(int value)
    {
        mParentTreeNextKey = value;
    }
    
    public long output(OutputStream out)
        throws IOException
    {
        printL(getIDString() + "obj");
        printL("<<");
        printL("/Type /StructTreeRoot");
        
        if(mK.size() > 0) {
            print("/K ");
            // A single top-level element is written as a bare reference and several as an array;
            // with none, /K is dropped.
            if(mK.size() == 1) {
                printL(mK.get(0).getIDString() + "R");
            } else {
                printL("[");
                for(int i=0;i<mK.size();i++)        
                    printL(((PDFObject)mK.get(i)).getIDString() + "R");
        
                printL("]");
            }
        }
        
        if(mParentTree != null) {
            printL("/ParentTree " + mParentTree.getIDString() + "R");
        // This check sits inside the parent-tree block, so /ParentTreeNextKey appears only when a
        // parent tree has also been set.
        if(mParentTreeNextKey != -1)
            printL("/ParentTreeNextKey " + mParentTreeNextKey);
        }
        
        printL(">>");
        printL("endobj");
        byte[] bytes = this.getBytes();
        out.write(bytes);
        
        return (bytes.length);
    
    }

}
