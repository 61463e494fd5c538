package oracle.xdo.common.pdf.util;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import oracle.xdo.XDOException;
import oracle.xdo.common.config.ConfigLocation;
import oracle.xdo.common.config.ConfigReader;
import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf2pdf.PDFProcessor;
import oracle.xdo.template.pdf.PDFParser;

/**
 * <p>
 * This library merges the given PDF documents into a single output document
 * using the PDFProcessor.
 * </p>
 * <P>
 * Usage example:
 * 
 * <prev> PDFDocMergerV2 pdfMerger = new PDFDocMergerV2(inputFiles,
 * outputFile); pdfMerger.setConfig("system-temp-dir", "c:\\tmp");
 * pdfMerger.mergePDFDocs(); </prev>
 * </P>
 * 
 */
public class PDFDocMergerV2
{
  public static final String RCS_ID =
    "$Header: xdo/src/oracle/xdo/common/pdf/util/PDFDocMergerV2.java /main/5 2016/03/25 18:32:46 devuser1 Exp $";

  // XDO config keys
  public static final String WATERMARK_TEXT_DEFAULT = "bg.text.default.value";

  public static final String WATERMARK_TEXT = "bg.text.value";
  public static final String WATERMARK_POSITION = "bg.text.start.pos";
  public static final String WATERMARK_ANGLE = "bg.text.angle";
  public static final String WATERMARK_COLOR = "bg.text.color";
  public static final String WATERMARK_TO = "bg.where";
  public static final String WATERMARK_FONT = "BaseFontName";
  public static final String WATERMARK_FONT_SIZE = "FontSize";

  //PDFProcessor object used to perform the merging
  private PDFProcessor mProcessor = null;

  /**
   * Holds whichever input/output pair a constructor received; process() checks the stream pair
   * first, then the file pair, then the object pair, so only one pair is expected to be set.
   */
  private class ArgumentStorage
  {
    public InputStream[] inputStreams = null;

    public OutputStream outputStream = null;

    public File[] inputFiles = null;

    public File outputFile = null;

    public Object[] inputObjs = null;

    public PDFParser[] pdfParsers = null;
  }

  /**
   * Temporary ArgumentStorage for storing the arguments that are given in the
   * constructor
   */
  private ArgumentStorage mArgs = null;


  /**
   * Constructs a new PDFDocMergerV2 object with input PDF streams and an
   * output PDF stream.
   * 
   * @param inputStreams
   *            the input PDF streams
   * @param outputStream
   *            the output PDF stream.
   */
  public PDFDocMergerV2(InputStream[] inputStreams, OutputStream outputStream)
    throws NullPointerException
  {
    this();
    mArgs.inputStreams = inputStreams;
    mArgs.outputStream = outputStream;
  }


  /**
   * Constructs a new PDFDocMergerV2 object with input PDF files and an
   * output PDF file.
   * 
   * @param inputFiles
   *            the input PDF files
   * @param outputFile
   *            the output PDF file.
   */
  public PDFDocMergerV2(File[] inputFiles, File outputFile)
    throws NullPointerException
  {
    this();
    mArgs.inputFiles = inputFiles;
    mArgs.outputFile = outputFile;
  }


  /**
   * Constructs a new PDFDocMergerV2 object with input PDF objects and an
   * output PDF stream.
   * 
   * @param inputObjs
   *            the input PDF objects
   * @param outputStream
   *            the output PDF stream.
   */
  public PDFDocMergerV2(Object[] inputObjs, OutputStream outputStream)
    throws NullPointerException
  {
    this();
    mArgs.inputObjs = inputObjs;
    mArgs.outputStream = outputStream;
  }


  /**
   * Every public constructor chains here, so the logger, the argument holder and the processor
   * always exist before any setter is called.
   */
  protected PDFDocMergerV2()
  {
    Logger.init();
    mArgs = new ArgumentStorage();
    mProcessor = new PDFProcessor();
    applyDefaultConfig();
  }

  /*
   * Apply the default system config
   */
  protected void applyDefaultConfig()
  {
    Properties defaultProps = getDefaultSystemConfig(); 
    // The true flag is passed through with the defaults; props may be null here when no default
    // config could be read.
    mProcessor.setConfig(defaultProps, true);
  }

  
  /**
   * Returns null when the config path is unknown, empty or unreadable; read errors are logged and
   * never reach the caller.
   */
  private Properties getDefaultSystemConfig()
  {
    Properties props = null;
    try {
        /* Read the default core config, if its path is known. */
        try {
          String defaultCoreConfigPath = ConfigLocation.getPath(0);
          if(defaultCoreConfigPath!=null 
              && !"".equals(defaultCoreConfigPath)) {
              // Reads with the processor's current locale, so a setLocale call made before
              // applyDefaultConfig changes which config is read.
              props = ConfigReader.read(defaultCoreConfigPath, mProcessor.getLocale());
          }
		    } catch (Exception exc) {
                Logger.log(exc);
		    }
        
	  	} catch (Throwable e) {
      	// ignore
	  	}
    return props;
  }
  
  protected String getTempDir()
  {
      return mProcessor.getTempDir();
  }
  
  /***********************************************************************************
   * Initiates the finalize operation when all info were set properly.
   * @return Integer array with an index for each skipped encrypted PDF,
   * counting only the documents added before it.
   * @throws XDOException if there are any errors while merging.
   ***********************************************************************************/
  public Integer[] processSkippingEncrypted() throws XDOException
  {
    // cnt counts only the documents that were actually added, so each recorded index is the
    // position the skipped document would have taken in the output. For example, if inputs 0 and 2
    // of three are encrypted, the result is [0, 1].
    int cnt = 0;
    ArrayList al = new ArrayList();
    
    try
    {
      // If none of the three pairs is complete, nothing is added and the processor is only closed.
      if (mArgs.inputStreams != null && mArgs.outputStream != null) 
      {
        mProcessor.setOutput(mArgs.outputStream);
        for (InputStream is : mArgs.inputStreams) {
          try {
            mProcessor.addDocument(is);
            cnt++;
          } 
          catch (GeneralSecurityException gse) {
            // An encrypted input is recorded and skipped rather than aborting the whole merge.
            al.add(Integer.valueOf(cnt));                        
          }
        }
      } 
      else if (mArgs.inputFiles != null && mArgs.outputFile != null) 
      {
        mProcessor.setOutput(mArgs.outputFile);
        for (File f : mArgs.inputFiles) {
          try {
            mProcessor.addDocument(f);
            cnt++;
          } 
          catch (GeneralSecurityException gse) {
            al.add(Integer.valueOf(cnt));                        
          }          
        }
      } 
      else if (mArgs.inputObjs != null && mArgs.outputStream != null) 
      {
        mProcessor.setOutput(mArgs.outputStream);
        for (Object o : mArgs.inputObjs) {
          try {
            mProcessor.addDocument(o);
            cnt++;
          } 
          catch (GeneralSecurityException gse) {
            al.add(Integer.valueOf(cnt));                        
          }                    
        }
      }
    } catch (Exception e) {
      // Any other failure, including one from setOutput, stops the merge and is wrapped; documents
      // already added are not rolled back.
      throw new XDOException(e);
    } finally {
      try 
      {
        // The processor is closed even after a failure. An exception thrown from close replaces
        // any exception raised earlier.
        mProcessor.close();
      } catch (Exception e) {
        throw new XDOException(e);
      }
    }
    
    return (Integer[]) al.toArray(new Integer[al.size()]);    
  }

  
  /***********************************************************************************
   * Initiates the finalize operation when all info were set properly.
   * @throws XDOException if there are any errors while merging.
   ***********************************************************************************/
  public void process() throws XDOException
  {
    // Unlike processSkippingEncrypted, the first document that cannot be added aborts the merge.
    try
    {
      if (mArgs.inputStreams != null && mArgs.outputStream != null) 
      {
        mProcessor.setOutput(mArgs.outputStream);
        for (InputStream is : mArgs.inputStreams) {
          mProcessor.addDocument(is);
        }
      } else if (mArgs.inputFiles != null && mArgs.outputFile != null) {
        mProcessor.setOutput(mArgs.outputFile);
        for (File f : mArgs.inputFiles) {
          mProcessor.addDocument(f);
        }
      } else if (mArgs.inputObjs != null && mArgs.outputStream != null) {
        mProcessor.setOutput(mArgs.outputStream);
        for (Object o : mArgs.inputObjs) {
          mProcessor.addDocument(o);
        }
      }
    } catch (Exception e) {
      throw new XDOException(e);
    } finally {
      try {
        // Closed on both success and failure; mProcessor is not recreated, so a second call reuses
        // the closed processor.
        mProcessor.close();
      } catch (Exception e) {
        throw new XDOException(e);
      }
    }
  }

  /***********************************************************************************
   * Runs process() and logs any error instead of throwing it.
   * @throws NullPointerException
   */
  public void mergePDFDocs() throws NullPointerException
  {
    try {
      // Errors are only logged, so a caller of this method cannot tell whether the merge
      // succeeded.
      process();
    } catch (Exception exc) {
      Logger.log(exc);
    }
  }


  /**
   * Does nothing.
   */
  public void clean()
  {
  }

  public void setPageNumberCoordinates(float posX, float posY)
  {
    mProcessor.setPageNumberCoordinates(posX, posY);
  }

  public void setPageNumberFontInfo(String adobeType1FontName, float fontSize)
  {
    mProcessor.setPageNumberFontInfo(adobeType1FontName, fontSize);
  }

  public void setPageNumberValue(int initialValue) throws IllegalArgumentException
  {
    // Numbering starts at page index 1 by default.
    setPageNumberValue(initialValue, 1);
  }

  public void setPageNumberValue(int initialValue, int startPageIndex)
    throws IllegalArgumentException
  {
    mProcessor.setPageNumberValue(initialValue, startPageIndex);
  }

  public void setBackground(InputStream inStream) throws NullPointerException
  {
      mProcessor.setBackground(inStream);
  }

  public void setImageWatermark(
      InputStream imageStream
      ,float[] rectangleCoords)
  {
    mProcessor.setImageWatermark(imageStream, rectangleCoords);
  }
  
  public void setTextDefaultWatermark(String watermarkText)
  {
    mProcessor.setTextDefaultWatermark(watermarkText);
  }
  
  public void setTextWatermark(
      String watermarkText
    , float startX
    , float startY
  )
  {
    mProcessor.setTextWatermark(watermarkText, startX, startY);
  }

  public void setTextWatermarkFont(String fontName, int fontSize)
  {
    mProcessor.setTextWatermarkFont(fontName, fontSize);
  }

  public void setWatermarkTo(int pageIndex) throws IllegalArgumentException
  {
    mProcessor.setWatermarkTo(pageIndex);
  }
  
  public void setWatermarks(Hashtable[] watermarks)
  {
    mProcessor.setWatermarks(watermarks);
  }
  
  public void setTextWatermarkAngle(int angDeg)
  {
    mProcessor.setTextWatermarkAngle(angDeg);
  }
  
  public void setTextWatermarkColor(float red, float green, float blue)
  {
    mProcessor.setTextWatermarkColor(red, green, blue);
  }

  public void setLocale(String locale)
  {
    mProcessor.setLocale(locale);
  }
  
  public void setLocale(Locale locale)
  {
    mProcessor.setLocale(locale);
  }

  public void setConfig(String propName, String propValue)
  {
    mProcessor.setConfig(propName, propValue);
  }
  
  public void setConfig(Hashtable properties)
  {
    mProcessor.setConfig(properties);
  }

  public void setConfig(Properties properties)
  {
    mProcessor.setConfig(properties);
  }




  public static void main(String[] args) throws Exception
  {
    // With the -tmp form, four arguments leave only one input file, since the flag and its
    // directory use two of them.
    if ((args.length) < 4)
    {
      Logger.log("The argument should be more than 4", Logger.ERROR);
      Logger.log("usage : java oracle.xdo.common.pdf.util.PDFDocMergerV2 -tmp dir inputPDF1 inputPDF2 outputPDF", Logger.ERROR);
      return;
    }

    int inputLength = 0;
    int inputStartIdx = 0;
    String tmpDir = null;

    if ("-tmp".equalsIgnoreCase(args[0]))
    {
      tmpDir = args[1];
      // Subtracts the flag, its directory and the output name. For example, "-tmp d a.pdf b.pdf
      // out.pdf" has length 5, giving 2 inputs starting at index 2.
      inputLength = args.length - 3;
      inputStartIdx = 2;
    }
    else
    {
      // Without -tmp, every argument except the last is an input.
      inputLength = args.length - 1;
      inputStartIdx = 0;
    }
    
    File inputFiles[] = new File[inputLength];
    for (int i = 0; i < inputLength; ++i)
    {
      inputFiles[i] = (new File(args[i + inputStartIdx]));
    }
    // The last argument is always taken as the output file.
    File outputFile = new File(args[args.length - 1]);

    PDFDocMergerV2 pdfMerger = new PDFDocMergerV2(inputFiles, outputFile);

    // Applied after construction but before merging, so the setting reaches the processor before
    // setOutput runs.
    if (tmpDir != null)
      pdfMerger.setConfig("system-temp-dir", tmpDir);

    pdfMerger.mergePDFDocs();
  }
}
