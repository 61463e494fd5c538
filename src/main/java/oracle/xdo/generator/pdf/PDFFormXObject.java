/*
 * Represents a PDF form XObject held as an in-memory stream. Content may be appended at
 * construction. Output builds the form dictionary entries and lets PDFStream write the stream with
 * them. Resources, the transparency group and the structure parent are set through setters before
 * output.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PDFFormXObject extends PDFStream
{
  private String mName;
  private float mWidth;
  private float mHeight;
  private boolean mIsGroup;
  private PDFResources mResources;
  private String mResourcesID;
  private int mStructParent = -1;
    
  public PDFFormXObject(int objNo, int genNo, String name, 
                        float width, float height, String contents, 
		              PDFResources resources)
  {
    super(objNo, genNo, STREAM_MEM);
    mName = name;
    mWidth  = width;
    mHeight = height;
    mResources = resources;
        
    if (contents != null)
      this.append(contents);
  }
 

  public void setResources(PDFResources resources)
  {
    this.mResources = resources;
  }

  public PDFResources getResources()
  {
    return mResources;
  }

  public void setResourcesID(String id)
  {
    this.mResourcesID = id;
  }
    
  public String getResourcesID()
  {
    return mResourcesID;
  }
    
  public String getName()
  {
    return this.mName;
  }

    
  public void setIsGroup(boolean isgroup) {
    this.mIsGroup = isgroup;      
  }

  public void setStructParent(int id) {
      mStructParent = id;
  }

  public int getStructParent() {
      return mStructParent;
  }
    
  public long output(OutputStream out)
    throws IOException
  {
    StringBuffer entries = new StringBuffer();
  
    entries.append(
        "/Type/XObject/Subtype/Form/FormType 1");
    // BBox runs from the origin to the width and height. The floats print in Java's default form,
    // such as 612.0.
    entries.append("/BBox[0 0 " + mWidth + " " + mHeight + "]");
    // A resources object takes priority over a resources ID string. With neither set, no
    // /Resources entry is written.
    if (this.mResources != null) 
    {
      entries.append( "/Resources " + this.mResources.getIDString() + "R");
    }
    else if (this.mResourcesID != null)
    {
      entries.append( "/Resources " + this.mResourcesID + "R");
    }
    if (mIsGroup) {
      entries.append("/Group <</S /Transparency>>");
    }
    // -1 means no structure parent was set, so the entry is left out.
    if (mStructParent != -1)
        entries.append("/StructParent " + mStructParent);
    setAdditionalEntries(entries.toString());
    

    return super.output(out);
  }
}
