package oracle.xdo.pdf2x.pdf.parser.objects;

import oracle.xdo.pdf2x.pdf.parser.PDFFile;

/**
 *  Indirect reference "n g R". Two references are equal when they name the same object.
 */
public class PDFRef extends PDFObject
{
  /**
   * The file the reference is resolved in. It is null for references made by the two-argument
   * constructor or by createReference.
   */
  private PDFFile mFile;
  private int mRefObjNo;
  private int mRefGenNo;

  public PDFRef(int objNo, int genNo)
  {
    this(null, objNo, genNo);
  }

  public PDFRef(PDFFile file, int objNo, int genNo)
  {
    mFile = file;
    mRefObjNo = objNo;
    mRefGenNo = genNo;
  }

  public int getRefObjectNo()
  {
    return mRefObjNo;
  }

  public int getRefGenerationNo()
  {
    return mRefGenNo;
  }

  /**
   *  The referenced object, read from the file this reference came from; null when it has no
   *  file or the object does not exist (a reference to a missing object is the null object).
   */
  public PDFObject getObject()
  {
    if (mFile == null) return null;
    return mFile.getObject(mRefObjNo, mRefGenNo);
  }

  public int getType()
  {
    return REFERENCE;
  }

  public PDFObject clone()
  {
    // The clone keeps the same file, so it resolves to the same object.
    PDFRef r = new PDFRef(mFile, mRefObjNo, mRefGenNo);
    r.mObjNo = mObjNo;
    r.mGenNo = mGenNo;
    return r;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof PDFRef)) return false;
    PDFRef r = (PDFRef)o;
    // The file is ignored. Equal numbers make equal references, so the sets in PDFReader match
    // references read from different objects.
    return r.mRefObjNo == mRefObjNo && r.mRefGenNo == mRefGenNo;
  }

  public int hashCode()
  {
    // Only the numbers are hashed, which agrees with equals. For example, "12 0 R" hashes to 372.
    return mRefObjNo * 31 + mRefGenNo;
  }

  public String toString()
  {
    return mRefObjNo + " " + mRefGenNo + " R";
  }
}
