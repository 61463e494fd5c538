package oracle.xdo.common.pdf.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.template.pdf.util.FPUtil;

/**
 * The PDFStreamDivider breaks up a PDF document
 * contained in an InputStream into several Files. 
 * This is intended to allow processing of large documents.
 * The length of the files is intended to be under 1000000 bytes(by default).
 *
 * Usage:
 * First, create an instance of the PDFStreamDivider
 * Second, call method hasMorePDFDocs to determine if any documents exist.
 * Third, call method getNextPDFDocs to retrieve next file
 * 
 * A input stream may contain several PDFDocs.
 */

public class PDFStreamDivider {
  private String mRootTmpDir = null;
  private String mWorkingDir = null;
  private int mMaxOutSize = -1;
  private InputStream mPDFInStream = null;
  private ByteArrayOutputStream mBufferStream = null;
  private PDFDocTokenizer mPDFDocTokenizer = null;
  /**
   * Headroom in bytes: a file stops taking documents once it is within this much of mMaxOutSize.
   */
  private final int mMinimumFileSize = 5000;
  private Properties mDefaultProperties = null;
 

  /**
   * 
   * Creates a new PDFStreamDivider with an InputStream containing one or more PDF Documents.
   *
   * @param pdfDocsStream an InputStream containing at least one PDF Document. pdfDocsStream must not be null.
   * @param tmpDir A temporary directory where temporary files will be stored.
   * The application is responsible for deleting any temporary files.
   * <p>
   *
   * @param maxOutputSize the maximum number of bytes to stored in a file.
   */
  public PDFStreamDivider(InputStream pdfDocsStream, 
                           String tmpDir, int maxOutputSize) 
                            throws NullPointerException, FileNotFoundException {
    if (pdfDocsStream == null) {
      throw new NullPointerException("pdfDocsStream must be not null");
    }
    File tmp = new File(tmpDir);

    // A missing tmpDir falls back to system-temp-dir from the system properties; only if that is
    // also missing does construction fail.
    if (!tmp.exists()) {
      String defaultTempDir = getDefaultTempDir();
      tmp = new File(defaultTempDir);

      if (!tmp.exists()) {
        throw
            new FileNotFoundException("tmpDir must be existed. Please pass proper " +
                                      "temporary directory or set system-temp-dir " +
                                      "in the xdo.cfg");
      } else {
        tmpDir = defaultTempDir;
      }

    }
    mPDFInStream = pdfDocsStream;
    mRootTmpDir = tmpDir;
    try {
        // Files go into a fresh subdirectory that is never deleted here; callers must remove it.
        mWorkingDir = FPUtil.createTempSubDir(mRootTmpDir);
    } catch (Exception exc) {
        throw new FileNotFoundException("file can't be created under " + 
                                                        mRootTmpDir);
    }
    // Zero or negative sizes use the configured default, or 1000000 if none is set.
    if (maxOutputSize > 0) {
      mMaxOutSize = maxOutputSize;
    } else {
        mMaxOutSize = getDefaultMaxOutputSize(null);
    }
    mPDFDocTokenizer = new PDFDocTokenizer (mPDFInStream);
    // mWorkingDir will not be cleaned up by the PDFStreamDivider
  }



  /**
   * 
   * Creates a new PDFStreamDivider with an InputStream containing one or more PDF Documents.
   *
   * @param pdfDocsStream an InputStream containing at least one PDF Document. pdfDocsStream must not be null.
   * @param tmpDir A temporary directory where temporary files will be stored.
   * The application is responsible for deleting any temporary files.
   * <p>
   *
   * @param printerName the printer whose configured maximum output size is used.
   */
  public PDFStreamDivider(InputStream pdfDocsStream, 
                           String tmpDir, String printerName ) 
                            throws NullPointerException, FileNotFoundException {
    this(pdfDocsStream, tmpDir, -1);
    // Replaces the size the delegated constructor chose with the printer-specific setting.
    mMaxOutSize = getDefaultMaxOutputSize(printerName);
  }

  
  private String getDefaultTempDir() {
    
    if (mDefaultProperties == null) {
      mDefaultProperties = FPUtil.getXDOSystemProperties(Locale.getDefault().getLanguage());
    }
    
    log(mDefaultProperties);
    // May return null if the property is unset, and then new File(null) would throw
    // NullPointerException.
    return mDefaultProperties.getProperty("system-temp-dir");
  }
  
  /*
   *
   * If debug is enabled, this method is used to log details for a Property
   *
   */
  private void log(Properties prop) {

    if (Logger.isEnabled(Logger.STATEMENT)) {

      if (prop == null) {
        return;
      }

      Enumeration propNames = prop.propertyNames();
      StringBuffer msgBuffer = null;

      while (propNames.hasMoreElements()) {
        msgBuffer = new StringBuffer();
        String propName = (String)propNames.nextElement();
        String propValue = prop.getProperty(propName);
        msgBuffer.append("propName:").append(propName).append(" , propValue").append(propValue);
        Logger.log(msgBuffer.toString() , Logger.STATEMENT);
      }
    }
    
  }
  
  private int getDefaultMaxOutputSize(String printerName) {
    int defaultMaxOutputSize = 1000000;
    
    try {
      Logger.log(this, "getDefaultMaxOutputSize is entered" , Logger.STATEMENT);
      String maxOutputSize = null;
      
      if (mDefaultProperties == null) {
        mDefaultProperties = FPUtil.getXDOSystemProperties(Locale.getDefault().getLanguage());
      }
      
      log(mDefaultProperties);

      if (mDefaultProperties != null) {

        // The printer-specific key, e.g. "lp1.pdf-stream-divider-max-output-size", wins over the
        // general key.
        if ( (printerName != null) && (!("".equals(printerName)) )) {
          StringBuffer propBuffer = new StringBuffer();
          propBuffer.append(printerName).append('.').
          append("pdf-stream-divider-max-output-size");
          
          maxOutputSize = mDefaultProperties.getProperty(propBuffer.toString());
          
          Logger.log(propBuffer.
                     append(" : ").append(maxOutputSize).toString(), 
                     Logger.STATEMENT);
          propBuffer = null;
        }
        
        if (maxOutputSize == null) {
        maxOutputSize = 
            mDefaultProperties.getProperty("pdf-stream-divider-max-output-size");
        }
        
        if (maxOutputSize != null) {
          // A non-numeric value throws, is logged, and leaves the 1000000 default.
          defaultMaxOutputSize = Integer.parseInt(maxOutputSize);
        }
      } else {
          Logger.log(this, "mDefaultProperties is null", Logger.STATEMENT);
      }
    } catch (Exception exc) {
      Logger.log(this, exc);
    }
    return defaultMaxOutputSize;
  }
  
  /**
   * Returns the status of parsing
   * @return true if there are more PDF Document in this input stream, false otherwise
   */
  public boolean hasMorePDFDocs() {
    
    try {
      // A document held back by the last getNextPDFDocs call still counts as pending.
      if (mBufferStream != null) {
        return true;
      }
      
      return mPDFDocTokenizer.hasMorePDFDocs ();
      
    } catch (IOException ioe) {
      Logger.log(ioe, Logger.EXCEPTION);
    }
    
    return false;
  }



  /**
   * 
   * Called to retrieve the files with one or more PDF Documents contained in this input stream.
   * 
   *
   * @return the absolute file name of a new file written with one or more PDF Documents.
   */
  public String getNextPDFDocs() {
    BufferedOutputStream outStream = null;
    
    try {
      int totalLength = 0;
      File outputFile = TmpFile.createTmpFile("pdfstream", ".xdo", mWorkingDir);
      
      String outputFileName = outputFile.getCanonicalPath();
      outStream = new BufferedOutputStream(new FileOutputStream(outputFileName));
      
      boolean isWritten = false;
      // The document held back last time goes first into this file.
      if (mBufferStream != null) {
        byte[] pdfDoc = mBufferStream.toByteArray();
        outStream.write(pdfDoc);
        totalLength = pdfDoc.length;
        pdfDoc = null;
        mBufferStream = null;
        isWritten = true;
      }
      
      int i=0;
      int lastDocLength = 0;
      while (mPDFDocTokenizer.hasMorePDFDocs ()) {
        mBufferStream = new ByteArrayOutputStream();
        lastDocLength = mPDFDocTokenizer.writeNextPDFDoc(mBufferStream);
        
        // keep the document buffered for the next file if it would exceed the limit
        if (isWritten && (totalLength + lastDocLength) >= mMaxOutSize) {
          break;
        } else {
          outStream.write(mBufferStream.toByteArray());
          mBufferStream = null;
          isWritten = true;
          totalLength = totalLength + lastDocLength;
          // Stops early when under mMinimumFileSize bytes remain, e.g. with limit 1000000 it stops
          // after 996000 bytes.
          if ((totalLength + mMinimumFileSize) > mMaxOutSize) {
            break;
          }
          i++;
        }
      } // while
      
      Logger.log(outputFileName + "'s file length ---> " + totalLength , Logger.STATEMENT);
      outStream.flush();
      outStream.close();
      
      return outputFileName;
      
    }
    catch (Exception exc) {
      Logger.log(exc, Logger.EXCEPTION);
      if (outStream != null) {
        try {
          outStream.close();
        } catch (Exception exc2) {
        }
      }
    }
    return null ;
  }
  
}
