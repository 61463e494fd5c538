package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the PDF function objects. output() only buffers the object header and the entries
 * every function has; the subclass appends its own entries, closes the object and writes
 * the buffer out.
 */
public abstract class PDFFunction extends PDFObject
{
  private int mType;
  private float[] mDomain;
  private float[] mRange;

  public PDFFunction(int objNo, int genNo, int type, float[] domain, float[] range)
  {
    // The object and generation numbers are set directly in the PDFObject fields.
    mObjNo = objNo;
    mGenNo = genNo;
    mType = type;
    mDomain = domain;
    mRange = range;
  }

  /**
   * Buffers "n g obj &lt;&lt; /FunctionType /Domain [/Range]"; writes nothing to out.
   * @return 0, the number of bytes written to out.
   */
  public long output(OutputStream out) throws IOException
  {
    printL(getIDString() + "obj");
    printL("<<");
    printL("/FunctionType " + mType);
    // Domain and Range entries are written only when given; a null array leaves the entry out.
    if (mDomain != null)
      printL(getArrayAsString("/Domain", mDomain));
    if (mRange != null)
      printL(getArrayAsString("/Range", mRange));
    // Nothing has reached out yet, so 0. Added up alone, as writeObj does, this records no offset
    // for the object.
    return 0;
  }
}
