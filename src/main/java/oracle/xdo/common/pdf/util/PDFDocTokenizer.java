package oracle.xdo.common.pdf.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Splits a stream of concatenated PDF documents into separate documents,
 * using the "%PDF-" header as the boundary.
 *
 */
public class PDFDocTokenizer
{
  private InputStream            mPDFInStream     = null;
  private boolean                mHasMoreDoc      = false;
  /**
   * The "%PDF-" marker bytes are written back at the start of every document, because scanning
   * consumes them.
   */
  private final byte[] mPDFHeader   = new byte[] {0x25, 0x50, 0x44, 0x46, 0x2D}; //"%PDF-"
  private String                 mPDFFooter       = "%%EOF";
  private boolean                mInit            = false;

  public PDFDocTokenizer(InputStream inStream)
  {
    mPDFInStream = new BufferedInputStream(inStream);
    mHasMoreDoc = true;
    // The first hasMorePDFDocs call must skip any bytes that come before the first header.
    mInit = true; // we need to find the beginning of Document!
  }

  public boolean hasMorePDFDocs() throws IOException
  {
    if (mInit)
    {
      int nextByte = -1;
      // If no header is found before end of stream, mHasMoreDoc still stays true, so one call to
      // writeNextPDFDoc follows that writes only the header.
      while ((nextByte = mPDFInStream.read()) != -1)
      {
        if (nextByte == 0x25)
        {
          // "%"
          // read next 4 bytes
          if ((mPDFInStream.read() == 0x50) // "P"
             && (mPDFInStream.read() == 0x44) // "D"
             && (mPDFInStream.read() == 0x46) // "F"
             && (mPDFInStream.read() == 0x2D))
          { // "-"
            //HEADER FOUND!
            mHasMoreDoc = true;
            break; //while
          }
        } // "%"
      } // while
      mInit = false;
    }
    return mHasMoreDoc;
  }

  /**
   * Writes the header and all bytes up to the next "%PDF-" header (or the end
   * of the input) to the given stream.
   * @return the number of bytes written
   */
  public int writeNextPDFDoc(OutputStream outputStream) throws IOException
  {
    OutputStream outStream = new BufferedOutputStream(outputStream);
    int lengthWritten = 0;
    write(outStream, this.mPDFHeader);

    int nextByte_1 = -1;
    while ((nextByte_1 = mPDFInStream.read()) != -1)
    {
      if (nextByte_1 == 0x25)
      {   // "%"
        // read next 4 bytes
        int nextByte_2 = mPDFInStream.read();
        // On a partial match, the bytes read so far are written unchanged. A "%" that ends a
        // partial match is not checked again as the start of a header.
        if (nextByte_2 == 0x50)
        { // "P"
          int nextByte_3 = mPDFInStream.read();
          if (nextByte_3 == 0x44)
          { // "D"
            int nextByte_4 = mPDFInStream.read();
            if (nextByte_4 == 0x46)
            { // "F"
              int nextByte_5 = mPDFInStream.read();
              if (nextByte_5 == 0x2D)
              { // "-"
                //NEXT HEADER FOUND!
                this.mHasMoreDoc = true ;
                break;
              }
              else
              {
                // A -1 read at end of stream also reaches write(int), which writes its low byte
                // 0xFF and counts it.
                write(outStream, nextByte_1);
                write(outStream, nextByte_2);

                write(outStream, nextByte_3);
                write(outStream, nextByte_4);
                write(outStream, nextByte_5);
              }
            }
            else
            {
              write(outStream, nextByte_1);
              write(outStream, nextByte_2);
              write(outStream, nextByte_3);
              write(outStream, nextByte_4);
            }
          }
          else
          {
            write(outStream, nextByte_1);
            write(outStream, nextByte_2);
            write(outStream, nextByte_3);
          }
        }
        else
        {
          write(outStream, nextByte_1);
          write(outStream, nextByte_2);
        }
      }
      else
      {
        write(outStream, nextByte_1);
      }
    } //while

    outStream.flush();

    // End of stream reached without finding another header, so this was the last document.
    if (nextByte_1 == -1)
    {
      mHasMoreDoc = false;
    }
    // The count includes the five header bytes and is reset for the next document.
    lengthWritten = mLengthRead;
    mLengthRead = 0;
    return lengthWritten;
  }

    private int     mLengthRead = 0;

    private void write(OutputStream outStream, byte[] ba) throws IOException {
        outStream.write(ba);
        mLengthRead += ba.length;
    }

    private void write(OutputStream outStream, int b) throws IOException {
        outStream.write(b);
        mLengthRead ++;
    }

}
