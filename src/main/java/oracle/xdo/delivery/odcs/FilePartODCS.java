package oracle.xdo.delivery.odcs;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * A file part whose file name is written in the part's character set, so that names outside
 * ASCII reach the service intact (the base class writes the name as ASCII).
 */
public class FilePartODCS extends FilePart
{
  public FilePartODCS(String pName, PartSource pSource, String pContentType, String pCharset)
  {
    super(pName, pSource, pContentType, pCharset);
  }

  protected void sendDispositionHeader(OutputStream pOut) throws IOException
  {
    pOut.write(CONTENT_DISPOSITION_BYTES);
    pOut.write(QUOTE_BYTES);
    // The form field name stays ASCII; only the file name uses the charset.
    pOut.write(EncodingUtil.getAsciiBytes(getName()));
    pOut.write(QUOTE_BYTES);
    String fileName = getSource().getFileName();
    // A part without a file name gets no filename parameter at all.
    if (fileName != null)
    {
      pOut.write(EncodingUtil.getAsciiBytes(FILE_NAME));
      pOut.write(QUOTE_BYTES);
      // Falls back to UTF-8 when the part has no charset, so "é" is sent as the two bytes C3 A9.
      pOut.write(EncodingUtil.getBytes(fileName, getCharSet() == null ? "UTF-8" : getCharSet()));
      pOut.write(QUOTE_BYTES);
    }
  }
}
