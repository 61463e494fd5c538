package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

  /**
   * Generate a PDF Object Reference (OBJR)
   */
  public class PDFObjectReference extends PDFObject
  {
    private String mPageID;
    private String mObjectID;
    
    /**
     * objectID is a preformatted "obj gen " prefix, to which " R" is appended to form the
     * reference.
     */
    public PDFObjectReference(int objNo, int genNo, String objectID)
    {
      super();
      mObjNo     = objNo;
      mGenNo     = genNo;
      mObjectID  = objectID;
    }

    /**
     * Sets the reference string for the page object (for writing OBJR structure elements)
     * @param pageID the reference for the page
     */    
    public void setPageID(String pageID)
    {
      mPageID = pageID;
    }
    
    public long output(OutputStream out) throws IOException
    {
        printL(getIDString() + "obj");
        printL("<<");
        printL("/Type /OBJR");
        // mObjectID is expected to end with a space, just like getIDString(), so that "R" forms a
        // valid reference.
        printL("/Obj " + mObjectID + "R");
        if (mPageID != null)
        {
          printL("/Pg " + mPageID + "R");
        }
        printL(">>");
        printL("endobj");
        byte[] bytes = getBytes();
        out.write(bytes);
        return bytes.length;
    }
  }
