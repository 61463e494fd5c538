package oracle.xdo.pdf2x.pdf2pdf.util;

import java.io.IOException;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.filter.DeflateFilter;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.template.pdf.util.FPUtil;

/**
 * The class wraps the PDFStream class and corresponding utility functions.
 * This class defines the necessary PDF primitives for text drawing and for
 * transformation.
 * The class generates a full PDF stream.
 */
public class PDFPageContent {

  private StringBuffer mContentBodyBuffer = null;
  private boolean mCompress = false;
  
  public PDFPageContent()
  {
    mContentBodyBuffer = new StringBuffer();
  }
  
  public PDFPageContent(boolean compress)
  {
    mContentBodyBuffer = new StringBuffer();
    mCompress = compress;
  }
  
  public void beginText()
  {
    mContentBodyBuffer.append("BT\r");
  }
  
  public void endText()
  {
    mContentBodyBuffer.append("ET\r");
  }
  
  public void setFont(String fontInfo)
  {
    // "/Cour12 Tf"
    mContentBodyBuffer.append(fontInfo + " Tf\r");
  }
  
  public void addContent(String cont)
  {
    mContentBodyBuffer.append(cont + "\r");
  }
  
  public void drawText(String coordX, String coordY, String text)
  {
    // TD moves relative to the start of the current line, not to an absolute position.
    mContentBodyBuffer.append(coordX+ " " + coordY + " TD\r");
    // "(hello world)"
    mContentBodyBuffer.append(text + " Tj\r");
  }
  
  public void drawTransformedText(float[] transformationMatrix, String text)
  {
    // The cm stays in effect until a Q, so it also applies to all later content.
    mContentBodyBuffer.append(FPUtil.generateCm(transformationMatrix));
    mContentBodyBuffer.append("\r");
    // "(hello world)"
    mContentBodyBuffer.append(text + " Tj\r");
  }
  
  public PDFStream getStream() throws IOException
  {
    PDFDictionary dict = new PDFDictionary();
    if(mCompress)
    {
      // Must run before /Length is read, because compress() replaces the buffer with the deflated
      // bytes.
      compress();
      dict.put("/Filter", "/FlateDecode");
    }    
    // the buffer holds one char per byte, so its length is the stream length
    dict.put("/Length",  mContentBodyBuffer.length()+"");
    
    // ISO-8859-1 maps each char 0-255 to one byte, so the deflated data survives the round trip
    // through a String.
    return new PDFStream(dict, mContentBodyBuffer.toString().getBytes("iso-8859-1"));
  }
  
  private void compress()
  {
    try
    {
      byte[] compressedData = DeflateFilter.deflate(mContentBodyBuffer.toString().getBytes("iso-8859-1"));
      
      mContentBodyBuffer = new StringBuffer(new String(compressedData, "iso-8859-1"));
      
    }catch(Exception exc)
    {
      // On failure the buffer is left uncompressed, yet getStream still sets /FlateDecode.
      Logger.log(exc);
    }

  }  
}
