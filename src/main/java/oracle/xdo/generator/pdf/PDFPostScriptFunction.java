package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class PDFPostScriptFunction extends PDFFunction
{
  private byte[] mData;

  /**
   * Creates a new PDF PostScript Function object with the specified object number
   * <p>
   * @param objNo    object number of new object
   * @param genNo    generation number of new object
   * @param domain   domain of the function
   * @param range    range of the function
   */
  public PDFPostScriptFunction(int objNo, int genNo,
                               float[] domain, float[] range)
  {
    super(objNo, genNo, 4, domain, range);
  }

  /**
   * Specifies the expression for the postscript function
   *
   * @param s  string representing expression
   */
  public void setExpression(String s)
  {
    try
    {                   
      // ISO-8859-1 maps each character to one byte, so the stream length matches the expression
      // length.
      mData = s.getBytes("ISO-8859-1");
    }
    catch (UnsupportedEncodingException e)
    {
      // If the encoding is unavailable the data becomes null, and output then writes an empty
      // stream body.
      mData = null;
    }
  }
  
/**
   * Outputs the PDF PostScriptFunction object to the output
   * stream and returns the length of the output.
   */
  public long output(OutputStream out) throws IOException
  {
    // The superclass writes the opening of the function dictionary, and this method completes it
    // with the stream.
    super.output(out);

    // Encryption runs even when the data is null, so the written length depends on encrypt's
    // result for null.
    byte[] bytes = encrypt(mData);
    printL("/Length "+bytes.length);
    printL(">>");
    printL("stream");
    if (mData!=null)
    {
      printB(bytes);
    }
    printL("endstream");
    printL("endobj");

    bytes = getBytes();
    out.write(bytes);
    // The data is cleared after writing, so the expression must be set again before any further
    // output.
    mData = null;
    return bytes.length;
  }
}
