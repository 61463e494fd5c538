package oracle.xdo.common.pdf.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf2pdf.PDFProcessor;

/**
 * the class is used to merge a series of inputPDFs into one outputPDF.
 */

public class PDFMerger
{
  private PDFProcessor mProcessor = null;

  public final static String WATERMARK_TEXT_DEFAULT    = "bg.text.default.value";
  public final static String WATERMARK_TEXT            = "bg.text.value";
  public final static String WATERMARK_POSITION        = "bg.text.start.pos";
  public final static String WATERMARK_ANGLE           = "bg.text.angle";
  public final static String WATERMARK_COLOR           = "bg.text.color";
  public final static String WATERMARK_TO              = "bg.where";
  public final static String WATERMARK_FONT            = "BaseFontName";
  public final static String WATERMARK_FONT_SIZE       = "FontSize";

  /**
   * Numeric codes taken by setPageNumberPosition(int); they match the string names top-left
   * through bottom-right.
   */
  public final static int PAGENUMBER_POSITION_TOP_LEFT     = 0;
  public final static int PAGENUMBER_POSITION_TOP_CENTER   = 1;
  public final static int PAGENUMBER_POSITION_TOP_RIGHT    = 2;
  public final static int PAGENUMBER_POSITION_BOTTOM_LEFT  = 3;
  public final static int PAGENUMBER_POSITION_BOTTOM_CENTER= 4;
  public final static int PAGENUMBER_POSITION_BOTTOM_RIGHT = 5;

  //+++++++++++++++++++++++ constructors +++++++++++++++++++++++//
  /**
   * construct a PdfMerger instance
   */
  public PDFMerger(OutputStream output)
  {
    mProcessor = new PDFProcessor();
    mProcessor.setOutput(output);
  }

  /**
   * construct a PdfMerger instance
   */
  public PDFMerger(File outputFile)
    throws IOException
  {
    mProcessor = new PDFProcessor();
    mProcessor.setOutput(outputFile);
  }

  //++++++++++++++++++ property related methods ++++++++++++++++++//
  public void setConfig(Hashtable properties)
  {
    // Same as passing systemDefault as false.
    mProcessor.setConfig(properties, false);
  }

  public void setConfig(Hashtable properties, boolean systemDefault)
  {
    mProcessor.setConfig(properties, systemDefault);
  }

  public void setConfig(String propName, String propValue)
  {
    mProcessor.setConfig(propName, propValue);
  }

  public void setConfig(String propName, String propValue, boolean systemDefault)
  {
    mProcessor.setConfig(propName, propValue, systemDefault);
  }

  public void setLocale(Locale locale)
  {
    mProcessor.setLocale(locale);
  }

  public void setLocale(String locale)
  {
    mProcessor.setLocale(locale);
  }

  public String getTempDir()
  {
    return mProcessor.getTempDir();
  }

  public String getLocale()
  {
    return mProcessor.getLocale();
  }

  //+++++++++++++++ page number configuration methods ++++++++++++++++++//
  /**
   * set the coordinate of pageNumber
   * @param posX X start position
   * @param posY Y start position
   */
  public void setPageNumberCoordinates(float posX, float posY)
  {
    mProcessor.setPageNumberCoordinates(posX, posY);
  }

  /**
   * set the position of pageNumber
   * @param pos 0-top-left, 1-top-center, 2-top-right, 3-bottom-left, 4-bottom-center, 5-bottom-right
   */
  public void setPageNumberPosition(int pos)
  {
    mProcessor.setPageNumberPosition(pos);
  }

  /**
   * set the position of pageNumber
   * @param pos 0-top-left, 1-top-center, 2-top-right, 3-bottom-left, 4-bottom-center, 5-bottom-right
   */
  public void setPageNumberPosition(int pos, int xOffset, int yOffset)
  {
    mProcessor.setPageNumberPosition(pos, xOffset, yOffset);
  }

  /**
   * set the position of pageNumber
   * @param pos top-left, top-center, top-right, bottom-left, bottom-center, bottom-right
   */
  public void setPageNumberPosition(String pos)
  {
    // -1 for both offsets is passed through as the no-offset value.
    setPageNumberPosition(pos, -1, -1);
  }

  /**
   * set the position of pageNumber with position offset
   * @param pos top-left, top-center, top-right, bottom-left, bottom-center, bottom-right
   * @param xOffset X position offset
   * @param yOffset Y position offset
   */
  public void setPageNumberPosition(String pos, int xOffset, int yOffset)
  {
    mProcessor.setPageNumberPosition(pos, xOffset, yOffset);
  }

  /**
   * Sets the font and size of page number
   * @param adobeType1FontName font name, should be one of Adobe Type 1 Base Font
   * @param fontSize font size
   */
  public void setPageNumberFontInfo(String adobeType1FontName, float fontSize)
  {
    mProcessor.setPageNumberFontInfo(adobeType1FontName, fontSize);
  }

  /**
   * set the start value of pageNumber
   * @param initialValue start page number value
   * @throws IllegalArgumentException if the start value is invalid
   */
  public void setPageNumberValue(int initialValue) throws IllegalArgumentException
  {
    mProcessor.setPageNumberValue(initialValue);
  }

  /**
   * set the start value of pageNumber and start page
   * @param initialValue start page number value
   * @param startPageIndex the page which you want to set page number for
   * @throws IllegalArgumentException if the position or start value is invalid
   */
  public void setPageNumberValue(int initialValue, int startPageIndex) throws IllegalArgumentException
  {
    mProcessor.setPageNumberValue(initialValue, startPageIndex);
  }

  //+++++++++++++++ watermarking configuration methods +++++++++++++++++++//
  /**
   * set the background image
   * @param inStream image input stream
   */
  public void setBackground(InputStream inStream)
  {
    mProcessor.setBackground(inStream);
  }

  /**
   * set the image watermarks bounded by the rectangle
   * @param imageStream is the image stream as watermark
   * @param rectangleCoords is the bounding rectangle of watermark on each page, [llx, lly, urx, ury]
   */
  public void setImageWatermark(InputStream imageStream, float[] rectangleCoords)
  {
    mProcessor.setImageWatermark(imageStream, rectangleCoords);
  }

  /**
   * set the default text watermark context
   * @param watermarkText text watermark context
   */
  public void setTextDefaultWatermark(String watermarkText)
  {
    mProcessor.setTextDefaultWatermark(watermarkText);
  }

  /**
   * set text watermark with text start offset
   * @param watermarkText text watermark context
   * @param startX text start X position
   * @param startY text start Y position
   */
  public void setTextWatermark(String watermarkText, float startX, float startY)
  {    
    mProcessor.setTextWatermark(watermarkText, startX, startY);
  }

  /**
   * set text watermark angle (degree)
   * @param angDeg angle in degree that text watermark will be placed
   */
  public void setTextWatermarkAngle(int angDeg)
  {
    mProcessor.setTextWatermarkAngle(angDeg);
  }

  /**
   * set text watermark color
   * @param red red component value
   * @param green green component value
   * @param blue blue component value
   */
  public void setTextWatermarkColor(float red, float green, float blue)
  {
    mProcessor.setTextWatermarkColor(red, green, blue);
  }

  /**
   * set text watermark font
   * @param fontName font name, should be one of Adobe Type 1 Base Font
   * @param fontSize font size
   */
  public void setTextWatermarkFont(String fontName, int fontSize)
  {
    mProcessor.setTextWatermarkFont(fontName, fontSize);
  }

  /**
   * set watermarks by Hashtable properties
   * @param watermarks Hashtable properties that include related watermark, alignment properties
   */
  public void setWatermarks(Hashtable[] watermarks) {
        mProcessor.setWatermarks(watermarks);
  }

  /**
   * set the page index that watermark will be applied to
   * @param pageIndex page that watermark will applied to
   */
  public void setWatermarkTo(int pageIndex) throws IllegalArgumentException {
      mProcessor.setWatermarkTo(pageIndex);
  }

  //+++++++++++++++ add document methods ++++++++++++++++++//
  /**
   * add a InputStream document with properties
   * @param is the PDF document InputStream
   * @param props the document processor properties
   * @throws IOException if there is file I/0 issue
   * @throws GeneralSecurityException if there is encryption issue
   */
  public void addDocument(InputStream is, Properties props)
    throws IOException, GeneralSecurityException
  {
    mProcessor.addDocument(is, props);
  }

  /**
   * add a InputStream document with password
   * @param is the PDF document InputStream
   * @param password the document open password
   * @throws IOException if there is file I/0 issue
   * @throws GeneralSecurityException if there is encryption issue
   */
  public void addDocument(InputStream is, String password)
    throws IOException, GeneralSecurityException
  {
    // An empty or null password adds no open-password property, so the document is opened as
    // unencrypted.
    Properties props = new Properties();
    if(password != null && !password.isEmpty()) {
      props.put("pdf-open-password",password);
    }
    mProcessor.addDocument(is, props);
  }

  /**
   * add a InputStream document
   * @param is the PDF document InputStream
   * @throws IOException if there is file I/0 issue
   * @throws GeneralSecurityException if there is encryption issue
   */
  public void addDocument(InputStream is)
    throws IOException, GeneralSecurityException
  {
    mProcessor.addDocument(is);
  }

  /**
   * add a File based document with password
   * @param file the PDF file
   * @param password the document open password
   * @throws IOException if there is file I/0 issue
   * @throws GeneralSecurityException if there is encryption issue
   */
  public void addDocument(File file, String password)
    throws IOException, GeneralSecurityException
  {
    Properties props = new Properties();
    if(password != null && !password.isEmpty()) {
      props.put("pdf-open-password",password);
    }
    mProcessor.addDocument(file, props);
  }

  /**
   * add a File based document with properties
   * @param file the PDF file
   * @param props the document processor properties
   * @throws IOException if there is file I/0 issue
   * @throws GeneralSecurityException if there is encryption issue
   */
  public void addDocument(File file, Properties props)
    throws IOException, GeneralSecurityException
  {
    mProcessor.addDocument(file, props);
  }

  /**
   * add a File based document
   * @param file the PDF file
   * @throws IOException if there is file I/0 issue
   * @throws GeneralSecurityException if there is encryption issue
   */
  public void addDocument(File file)
    throws IOException, GeneralSecurityException
  {
    mProcessor.addDocument(file);
  }

  /**
   * get the current number of pages
   * @return current number of pages
   */
  public int getCurrentNumberOfPages()
  {
    return mProcessor.getCurrentNumberOfPages();
  }

  /**
   * close the processor
   * @throws IOException if there is file I/0 issue
   * @throws InterruptedException if the thread is interrupted
   */
  public void close()
    throws IOException, InterruptedException
  {
    // Must be called even after errors; the finally block in main always calls it once the merger
    // exists.
    mProcessor.close();
  }

  //++++++++++++++++++++++++++ test method ++++++++++++++++++++++++++++//
  public static void main(String[] args)
    throws  Exception
  {
    // At least four arguments are required even without -tmp, so a plain run needs three inputs
    // and one output.
    if (args.length < 4) {
      Logger.log("The argument should be more than 4",Logger.ERROR);
      Logger.log("usage : java oracle.xdo.common.pdf.util.PDFMerger -tmp dir inputPDF1 inputPDF2 outputPDF",Logger.ERROR);
      return;
    }

    int inputLength = 0;
    int inputStartIdx = 0;
    String tmpDir = null;
    //filter temp directory is set
    if ("-tmp".equalsIgnoreCase(args[0])) {
      // has tmp directory as first two argument
      tmpDir = args[1];
      // Skips "-tmp", its directory and the trailing output, e.g. 6 arguments give 3 inputs
      // starting at index 2.
      inputLength = args.length -3;
      inputStartIdx = 2;

    } else {
      // no tmp directory
      inputLength = args.length -1;
      inputStartIdx = 0;
    }

    // write into output pdf File
    File outputFile = new File(args[args.length-1]);


    PDFMerger pdfMerger = null;
    try {
      pdfMerger = new PDFMerger(outputFile);

      if (tmpDir != null) {
        // Must be set before any addDocument call so the processor uses this directory.
        pdfMerger.setConfig("system-temp-dir", tmpDir);
      }

      // merge all inputfile into the pdfDocument
      for (int i = 0; i < inputLength; i++) {
        try {
          pdfMerger.addDocument(new File(args[i + inputStartIdx]));
        } catch (Exception e) {
          Logger.log(i + "th file was not merged because of error: " + e.getMessage(), Logger.ERROR);
        }
      }
    } finally {
      if (pdfMerger != null) {
        pdfMerger.close();
      }
    }
  }
}
