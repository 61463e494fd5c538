package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDF Pattern Object.
 */
public class PDFPattern extends PDFObject
{
  private byte[] mData;
  private String mName;
  private String mCmd;
  private float  mWidth;
  private float  mHeight;
  private int    mFormat;
  private String mMatrix;
  private PDFResources mResources;
  
  /**
   * Creates a new PDF Pattern object with the specified object number
   * <p>
   * @param objNo    object number of new pattern
   * @param genNo    generation number of new pattern
   * @param width    width (in points) of pattern
   * @param height   height (in points) of pattern
   * @param matrix    matrix (transform) of pattern
   */
  public PDFPattern(int objNo, int genNo,
                    String name, float width,
                    float height, PDFResources resources,
                    String matrix)
  {
    mObjNo  = objNo;
    mGenNo  = genNo;
    mName   = name;
    mWidth  = width;
    mHeight = height;
    mResources = resources;
    mMatrix    = matrix;
  }

  /**
   * Sets the data for this pattern stream.
   * <p>
   * The format of the data isn't assumed.  It
   * is up to the caller to interpret it properly.
   * <p>
   * @param data
   */
  public void setData(byte[] data)
  {
    mData = data;
  }

  public String getName()
  {
    return mName;
  }

  public float getWidth()
  {
    return mWidth;
  }

  public float getHeight()
  {
    return mHeight;
  }

  /**
   * Outputs the PDF object to the output stream and
   * returns the length of the output.
   */
  public long output(OutputStream out) throws IOException
  {
    // The length must be taken from the encrypted bytes, since those are what go into the stream
    // body.
    byte[] bytes = encrypt(mData);

    printL(getIDString()+"obj");
    printL("<<");
    printL("/Type /Pattern");
    printL("/PatternType 1");
    printL("/PaintType 1");
    printL("/TilingType 2");
    printL("/Name "+mName);
    printL("/Length "+bytes.length);
    // The tile step equals the pattern size, so tiles sit edge to edge without gaps or overlap.
    printL("/XStep "+mWidth);
    printL("/YStep "+mHeight);   
    printL("/BBox[0 0 "+mWidth+" "+mHeight+"]");
    if (mResources!=null)
      printL("/Resources "+mResources.getIDString()+"R");
    if (mMatrix!=null)
      printL("/Matrix["+mMatrix+"]");
    printL(">>");
    printL("stream");
    printB(bytes);
    printL("");
    printL("endstream");
    printL("endobj");

    bytes = getBytes();
    out.write(bytes);
    
    // The data is released after writing, so a second output call would pass null to encrypt.
    mData = null;
    return bytes.length;
  }
}
