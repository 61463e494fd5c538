/*
 * Reads a PDF from an input stream, encrypts it or decrypts it with PDFParser and ContentsUtil,
 * and writes the result with PDFWriter only when that step succeeds. Every encrypt or decrypt call
 * finishes with clean(). clean() closes and nulls the streams only if the file-path constructor
 * opened them, so a file-based instance can serve just one call.
 */
package oracle.xdo.common.pdf.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.pdf.PDFParser;
import oracle.xdo.template.pdf.PDFWriter;
import oracle.xdo.template.pdf.util.ContentsUtil;

public class PDFSecurityUtil 
{
  public static final String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/common/pdf/util/PDFSecurityUtil.java,v 1.3 2007/07/31 21:50:21 devuser Exp $";

  private BufferedInputStream mInStream   = null;
  private BufferedOutputStream mOutStream = null;
  private Properties mProperties          = null;
  /**
   * This is true only when this class opened the file streams itself, so clean() never closes
   * streams that a caller supplied.
   */
  private boolean mCloseStreamAfterProcess = false;

  public PDFSecurityUtil(String inPDF, String outPDF) 
                                              throws IOException {
    this.mInStream = new BufferedInputStream(new FileInputStream(inPDF));
    this.mOutStream = new BufferedOutputStream(new FileOutputStream(outPDF));
    mCloseStreamAfterProcess = true;
  }

  private void clean() {
    if (mCloseStreamAfterProcess) {
      try {
        this.mInStream.close();
        this.mOutStream.close();
      } catch (IOException e) {}
      this.mInStream  = null;
      this.mOutStream = null;
      // Resetting the flag makes any later clean() call do nothing, so the streams are not closed
      // twice.
      mCloseStreamAfterProcess = false; // prevent duplicate stream closing
    }
  }
  
  public PDFSecurityUtil(InputStream inStream,
                         OutputStream outStream) {
    // The caller keeps ownership of these streams, and clean() leaves them open.
    this.mInStream    = new BufferedInputStream(inStream);
    this.mOutStream   = new BufferedOutputStream(outStream);
  }
  
  public boolean encrypt(Properties props) {
    // successfully encrypted marker
    boolean isEncrypted = false;
    try {
      // Null or empty properties are rejected before parsing; the catch below logs the error, and
      // the method returns false.
      if(props == null || props.size() == 0) {
        throw new IllegalArgumentException("Please pass valid properties.");
      }
      PDFParser pdfParser = new PDFParser(this.mInStream);
      ContentsUtil contentsUtil = new ContentsUtil(pdfParser);
      // Nothing is written to the output unless encryptPDF reports success.
      isEncrypted = contentsUtil.encryptPDF(props);
      if(isEncrypted) {
        Logger.log("Document is successfully encrypted.", Logger.STATEMENT);
        // write output stream
        PDFWriter pdfWriter = new PDFWriter(pdfParser);
        pdfWriter.generate(mOutStream);
      }
    } catch (IllegalArgumentException iae) {
      // pass invalid parameter
      Logger.log(iae.toString(), Logger.ERROR);
    } catch (Throwable t) {
      // Any other Throwable, including an Error, is logged rather than rethrown, so a failure
      // shows up only as false.
      Logger.log(t);
    } finally {
      this.clean();
    }
    return isEncrypted;
  }
  
  public boolean decrypt(String userPW, String ownerPW) {
    boolean isDecrypted = false;
    try {
      PDFParser pdfParser = new PDFParser(this.mInStream);
      ContentsUtil contentsUtil = new ContentsUtil(pdfParser);
      // The output is written only when decryptPDF returns true for the given passwords.
      isDecrypted = contentsUtil.decryptPDF(userPW, ownerPW);
      if(isDecrypted) {
        // write output stream
        PDFWriter pdfWriter = new PDFWriter(pdfParser);
        pdfWriter.generate(this.mOutStream);
      }
    } catch (Throwable t) {
      Logger.log(t);
    } finally {
      this.clean();
    }
    return isDecrypted;
  }
}
