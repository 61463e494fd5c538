package oracle.xdo.generator.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.filter.DeflateFilter;

/**
 * This class is used internally by the PDF generation, it should NOT be used
 * externally.
 */
public class PDFStream extends PDFObject
{
  public static final int STREAM_MEM = 0;
  public static final int STREAM_FILE = 1;
  
  /**
   * The buffer starts at 16 KB and grows as needed.
   */
  private ByteArrayOutputStream mStream = new ByteArrayOutputStream(16384);
  private int mType;
  private String mAdditionalEntries = "";
  
  /**
   * PDFStream constructor.
   * @param objNo The object number.
   * @param genNo The generation number.
   */
  public PDFStream(int objNo, int genNo, int type)  {
    super();
    mObjNo = objNo;
    mGenNo = genNo;
    mType = type;
  }

  public byte[] getStreamAsBytes()
  {
    return mStream.toByteArray();
  }
  
  /**
   * Strings are stored one byte per character in ISO-8859-1.
   */
  public void append(String str) {
      try {
        mStream.write(str.getBytes("iso-8859-1"));
      } catch (IOException e) {
        Logger.log(e);
      }
  }
  
  public void appendL(String str) {
      try {
          mStream.write(str.getBytes("iso-8859-1"));
          mStream.write(EOL_BYTES);
      } catch (IOException e) {
          Logger.log(e);
      }
  }
  
  public void append(byte[] str) {
      mStream.write(str,0,str.length);
  }
  
  public void append(byte[] b,int offset,int len) {
    mStream.write(b,offset,len);
  }

  public void appendL(byte[] b,int offset,int len) {
      try {
          mStream.write(b,offset,len);
          mStream.write(EOL_BYTES);
      } catch (IOException e) {
          Logger.log(e);
      }
  }
  
  /**
   * Does nothing, so a STREAM_FILE stream writes a body-less object.
   */
  public void setFile(String filepath) {
  }
  
  /**
   * This method can be used to specify additional entries in the
   * dictionary.
   * @param str a String with a number of name-value pairs.
   */
  public void setAdditionalEntries(String str) {
    mAdditionalEntries = str;
  }
  
  /**
   * Writes the object to the specified stream.
   * @param out the stream to which the data is written.
   * @return the length of the object when the bytes are written out.
   * @exception IOException if writing to the stream fails.
   */
  public long output(OutputStream out) throws IOException {
    mStream.flush();
    printL(getIDString() + "obj");
    byte[] bytes = null;
    int len = 0;
    switch (mType) {
      case STREAM_MEM:
        bytes = mStream.toByteArray();
        // Compression runs before encryption, and /Length gives the final encrypted size.
        if (mDoCompress) {
          bytes = DeflateFilter.deflate(bytes);
        }
        bytes = this.encrypt(bytes);
        len = bytes.length;
        if (mDoCompress){
          printL("<<" + mAdditionalEntries + " /Length " + len + " /Filter /FlateDecode >>");
        } else {
          printL("<<" + mAdditionalEntries + " /Length " + len + " >>");
        }
        printL("stream");
        printB(bytes);
        
        // The end-of-line keeps "endstream" on its own line after the binary data.
        printL("");
        printL("endstream");
      break;
      // A file stream writes no dictionary and no stream, only the header and endobj.
      case STREAM_FILE:
      break;
    } // End of switch
    printL("endobj");
    bytes = getBytes();
    out.write(bytes);
    // The buffer is released, so append or output after this throws NullPointerException.
    mStream = null;
    return (bytes.length);
  }
} // End of the class definition
