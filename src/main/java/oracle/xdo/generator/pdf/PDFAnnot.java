/*
 * Base for PDF annotation objects that holds two optional values: the annotation flag bits and a
 * structure parent id. The flag is stored as a nullable Integer so that "never set" can be told
 * apart from an explicit 0.
 */
package oracle.xdo.generator.pdf;

public abstract class PDFAnnot extends PDFObject
{
    /**
     * The flag constants are distinct powers of two and can be OR'ed together; for example PRINT |
     * NOZOOM gives 4 + 8 = 12.
     */
    public static final int ANNOT_FLAG_INVISIBLE = 1;
    public static final int ANNOT_FLAG_HIDDEN = 2;
    public static final int ANNOT_FLAG_PRINT = 4;
    public static final int ANNOT_FLAG_NOZOOM = 8;
    public static final int ANNOT_FLAG_NOROTATE = 16;
    public static final int ANNOT_FLAG_NOVIEW = 32;
    public static final int ANNOT_FLAG_READONLY = 64;

    /**
     * -1 marks an annotation that has no structure parent assigned.
     */
    protected int mStructParent = -1;  

    // make it Integer to check whether it's set or not
    protected Integer mFlag = null;

    
    public void setFlag(int flag)
    {
      mFlag = new Integer(flag);
    }

    public int getFlag()
    {
      // Unboxes the stored value, and reports 0 when setFlag was never called.
      return (mFlag != null)?mFlag:0;  
    }

    public void setStructParent(int id)
    {
        mStructParent = id;
    }
    
    public int getStructParent()
    {
        return mStructParent;
    }

}
