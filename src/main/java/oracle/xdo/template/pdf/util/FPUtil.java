/*
 * Static helpers for a PDF form engine that edits PDF objects kept, mostly as strings, in a
 * PDFObjectDictionary's storage table keyed by object number. Image placement allocates an image
 * XObject and a new content object, adds the XObject name to the page's resources and prepends the
 * content reference to the page. Font substitution reads "font-substitute.*" properties and
 * reserves five consecutive object numbers for each TrueType font; embedSubsetTTF later fills
 * those slots with subset font objects. Static counters for font IDs, image IDs and temp file
 * numbers make generated names unique, and resetNumber zeroes the first two. Other helpers cover
 * stream I/O, cm/Tm matrix math, xref lines, PDF dates, file IDs and decoding Flate, LZW and
 * ASCII85 streams.
 */
package oracle.xdo.template.pdf.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.batch.FileSearch;
import oracle.xdo.common.config.ConfigLocation;
import oracle.xdo.common.config.ConfigReader;
import oracle.xdo.common.font.subset.PDFTTFSubset;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.filter.ASCII85Decoder;
import oracle.xdo.common.pdf.filter.InflateFilter;
import oracle.xdo.common.pdf.filter.LZWDecoder;
import oracle.xdo.common.pdf.filter.Predictor;
import oracle.xdo.template.pdf.PDFParser;
import oracle.xdo.template.pdf.font.FontAlias;
import oracle.xdo.template.pdf.font.FontController;
import oracle.xdo.template.pdf.font.FontValue;
import oracle.xdo.template.pdf.object.Contents;
import oracle.xdo.template.pdf.object.ImageXObject;
import oracle.xdo.template.pdf.object.Page;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.DTD;

public class FPUtil {

  public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/template/pdf/util/FPUtil.java /main/14 2017/07/21 00:19:24 devuser Exp $";

  /**
   * Each getNextFontID or getNextImageID call returns the current value and then adds one, so the
   * first names are /xdoFont0 and xdoImage_0; resetNumber sets both back to 0.
   */
  private static int nextFontID = 0;
  private static int nextImageID = 0;
  /**
   * Shared by both getTempFileName overloads; it starts at 1, is never reset, and is read and
   * incremented inside synchronized methods, so each call in the process gets its own number.
   */
  private static int mTempFileNumber = 1;
  private static String mTempFileExt = ".xdo";
  /**
   * Chunk size, 102400 chars or bytes, for the read and copy helpers below; it is public and
   * mutable, and getData reads it again on every pass of its loop.
   */
  public static int bufSize = 1024 * 100;

  public static final String LOG_TEMPLATE = "_pdfform.template.pdf";
  public static final String LOG_DATA = "_pdfform.data.xml";
  public static final String LOG_OUTPUT = "_pdfform.out.pdf";
  public static final String LOG_PREFIX = "xdo_";

  public FPUtil() {
  }

  /**
   * Only the font and image counters restart; mTempFileNumber keeps counting, so temp file names
   * stay unique after a reset.
   */
  public static void resetNumber() {
    nextFontID = 0;
    nextImageID = 0;
  }

  /**
   * Collects all text from the reader and closes it through the BufferedReader wrapper. The result
   * is never null: with no data or an early failure it is an empty string.
   */
  public static String getData(Reader dataReader) {
    StringBuffer dataBuffer = new StringBuffer();

    try {
      BufferedReader bufReader = new BufferedReader(dataReader);

      char[] tempBuffer = new char[bufSize];
      int currentFetchSize = 0;
      // Reading goes on to the end of the data; a read may return fewer characters than the
      // buffer before then. Exceptions are logged, and whatever was read so far is returned.
      while ((currentFetchSize = bufReader.read(tempBuffer, 0, bufSize)) != -1) {
        // A short read copies only the filled part; a full read appends the whole array. A fresh
        // array is made for each pass, so no appended chars are overwritten later.
        if (currentFetchSize != bufSize) {
          dataBuffer.append(tempBuffer, 0, currentFetchSize);
        } else {
          dataBuffer.append(tempBuffer);
        }
        tempBuffer = new char[bufSize];
      }
      tempBuffer = null;

      bufReader.close();
      bufReader = null;
    } catch (Exception exc) {
      Logger.log(exc);
    }
    return dataBuffer.toString();
  }

  /**
   * Sizes the array from the file length and fills it with one read call. Exceptions are logged,
   * not thrown, so a file that can't be opened yields null; the file is closed in finally in all
   * cases.
   */
  public static byte[] getBytes(String filePath) throws Exception {
    byte[] actualDataArray = null;
    RandomAccessFile raf = null;

    try {
      raf = new RandomAccessFile(filePath, "r");
      actualDataArray = new byte[(int) raf.length()];
      raf.read(actualDataArray);
    } catch (Exception exc) {
      Logger.log(exc);
    } finally {
      if (raf != null) {
        try {
          raf.close();
        } catch (IOException e) {
          // Nothing to do
        }
      }
      raf = null;
    }
    return actualDataArray;
  }

  /**
   * Copies the stream to filePath in bufSize chunks and returns true when the copy ends normally.
   * Any exception is logged and false is returned. Only the output file is closed here; the input
   * stream stays open for the caller.
   */
  public static boolean saveStreamToFile(InputStream inputStream,
      String filePath) throws Exception {
    FileOutputStream fos = null;

    try {
      BufferedInputStream bufferedInStream = new BufferedInputStream(
          inputStream);
      fos = new FileOutputStream(filePath);

      byte[] buf = new byte[FPUtil.bufSize];
      int length = 0;
      while ((length = bufferedInStream.read(buf)) != -1) {
        fos.write(buf, 0, length);
      }
      return true;
    } catch (Exception exc) {
      Logger.log(exc);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          // Nothing to do
        }
      }
    }
    return false;
  }

  /**
   * The file is created before anything is written, so a failed write, such as a null array, can
   * leave an empty file behind while the method returns false.
   */
  public static boolean saveStreamToFile(byte[] dataBuffer, String filePath)
      throws Exception {
    FileOutputStream fos = null;

    try {
      fos = new FileOutputStream(filePath);
      fos.write(dataBuffer);
      return true;
    } catch (Exception exc) {
      Logger.log(exc);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          // Nothing to do
        }
      }
      fos = null;
    }
    return false;
  }

  /**
   * Unlike getBytes(String), read errors propagate to the caller instead of being logged. A null
   * stream gives null, an empty one a zero-length array. The stream is not closed.
   */
  public static byte[] getBytes(InputStream inputStream) throws Exception {
    byte[] tempData = new byte[FPUtil.bufSize];
    if (inputStream != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int length = 0;
      while ((length = inputStream.read(tempData)) != -1) {
        bos.write(tempData, 0, length);
      }
      return bos.toByteArray();
    } else {
      return null;
    }
  }

  /**
   * Turns each space into the PDF name escape #20, e.g. "Times New Roman" becomes
   * "Times#20New#20Roman". On an exception, such as a null value, the input is returned unchanged.
   */
  public static String replaceSpace(String value) {
    try {
      StringBuffer buf = new StringBuffer(value);

      for (int i = 0; i < buf.length(); i++) {
        // Each search starts at i. After a replacement the loop's i++ moves into "20", which holds
        // no space, so the next search finds the following real space.
        i = buf.toString().indexOf(" ", i);
        if (i == -1) {
          break;
        }
        buf = VersionUtil.replace(buf, i, i + 1, "#20");
      }
      return buf.toString();

    } catch (Exception e) {
      return value;
    }
  }

  /**
   * Builds tempDir, the platform separator, the next counter value, a dot and ext, e.g. "/tmp" and
   * "pdf" with counter 3 give "/tmp/3.pdf". The dot is added here, so ext must not start with one.
   * No file is created or checked.
   */
  public static synchronized String getTempFileName(String tempDir, String ext) {
    StringBuffer tempBuf = new StringBuffer();
    tempBuf.append(tempDir);
    tempBuf.append(System.getProperty("file.separator"));
    tempBuf.append(mTempFileNumber++);
    tempBuf.append('.').append(ext);
    return tempBuf.toString();
  }

  /**
   * Same as the two-argument form but with the fixed ".xdo" extension, e.g. "/tmp/4.xdo". Both
   * overloads share one counter.
   */
  public static synchronized String getTempFileName(String tempDir) {
    StringBuffer tempBuf = new StringBuffer();
    tempBuf.append(tempDir);
    tempBuf.append(System.getProperty("file.separator"));
    tempBuf.append(mTempFileNumber++);
    tempBuf.append(mTempFileExt);
    return tempBuf.toString();
  }

  public static int getNextFontID() {
    return nextFontID++;
  }

  public static int getNextImageID() {
    return nextImageID++;
  }

  /**
   * Returns the last segment split on the platform separator, e.g. "a/b/c.pdf" gives "c.pdf" on a
   * system whose separator is "/". A path with one segment, such as "/c.pdf", is returned as
   * given, separators included. An empty path, or one made only of separators, gives null; a null
   * path throws inside the try and also gives null.
   */
  public static String getFileNameOnly(String relativePath) {
    try {
      StringTokenizer fileToken = new StringTokenizer(relativePath, System
          .getProperty("file.separator"));
      if (fileToken.countTokens() > 1) {
        while (fileToken.hasMoreTokens()) {
          relativePath = fileToken.nextToken();
        }
        return relativePath;
      } else if (fileToken.countTokens() == 1) {
        return relativePath;
      } else {
        return null;
      }
    } catch (Exception exc) {
      return null;
    }
  }

  public static int indexOf(String value, byte[] dataArray) {
    return indexOf(value, dataArray, 0);
  }

  /**
   * Finds the first position at or after startIdx where the bytes equal the characters of value.
   * Each signed byte is compared with a char, so bytes 0x80 to 0xFF (negative) never match. Null
   * data, a null or empty value, or a start past the end give -1. A partial match that runs off
   * the end throws inside the try, which also gives -1.
   */
  public static int indexOf(String value, byte[] dataArray, int startIdx) {
    if (dataArray == null || value == null || "".equals(value)) {
      return -1;
    }
    char firstChar = value.charAt(0);
    int dataLength = dataArray.length;
    if (startIdx >= dataLength) {
      return -1;
    }

    try {
      for (int i = startIdx; i < dataLength; i++) {
        if (dataArray[i] == firstChar) {
          if (value.length() == 1) {
            return i;
          }

          for (int j = 1; j < value.length(); j++) {
            if (dataArray[i + j] != value.charAt(j)) {
              // On a mismatch at offset j the scan jumps ahead, and the loop's i++ resumes at i +
              // j; e.g. value "abc" against "abx" mismatches at j = 2 and scanning resumes two
              // bytes later.
              i += j - 1;
              break;
            } else {
              if (j == value.length() - 1) {
                return i;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      return -1;
    }
    return -1;
  }

  /**
   * Takes the next free object number, builds an image object headed "<n> 0 obj" from the stream,
   * and stores its text in the dictionary. It returns {object reference, width, height} as
   * strings, which addImageToPage reads as imageInfo. Failures are logged and give null. Being
   * static synchronized, it can't run at the same time as the other synchronized static methods
   * here, such as getNewTTFKey.
   */
  public static synchronized String[] addImage(InputStream imageStream,
      PDFObjectDictionary objDictionary) {
    String[] result = null;

    Integer newObjID = FormUtil.getNextObjectNo(objDictionary
        .getObjectNumbers());
    String objID = newObjID.toString() + " 0 obj";
    ImageXObject imageObject = null;
    try {
      imageObject = new ImageXObject(objID, imageStream);
      FormUtil.addNewObject(imageObject.toString(), objDictionary);
      result = new String[3];
      result[0] = imageObject.getObjRef();
      result[1] = Integer.toString(imageObject.getWidth());
      result[2] = Integer.toString(imageObject.getHeight());
      imageObject = null;
      return result;
    } catch (Exception exc) {
      Logger.log(exc);
    }
    return result;
  }

  /**
   * Draws the next image ID, so generated names run xdoImage_0, xdoImage_1 and so on until
   * resetNumber.
   */
  public static String addImageToPage(Integer pageKey, float[] coordinates,
      String[] imageInfo, PDFObjectDictionary objDictionary) {
    String imageName = "xdoImage_" + Integer.toString(getNextImageID());
    return addImageToPage(pageKey, coordinates, imageInfo, imageName,
        objDictionary);
  }

  /**
   * Draws the image registered by addImage on a page. coordinates holds {llx, lly, urx, ury} and
   * imageInfo holds {reference, width, height}. The resources get the XObject name first, then a
   * new content object "q <cm> /name Do Q" is stored, and its reference is added to the page
   * object, which is written back under pageKey.
   */
  public static synchronized String addImageToPage(Integer pageKey,
      float[] coordinates, String[] imageInfo, String imageName,
      PDFObjectDictionary objDictionary) {
    Hashtable objectStorage = null;
    objectStorage = objDictionary.getObjectStorage();
    String xobjName = addXObjectToResources(imageName, imageInfo[0], pageKey,
        objDictionary);

    float llx = coordinates[0];
    float lly = coordinates[1];
    float urx = coordinates[2];
    float ury = coordinates[3];
    // A translation to the lower-left corner; productMatrix(scales, trans) applies it after the
    // scaling, so the image's unit square lands with its corner at (llx, lly).
    float[] trans = getTransNumbers(llx, lly);
    float[] scales = null;
    String cmCommand = null;

    // Without an upper-right corner the image keeps its own size
    if (urx == -1 || ury == -1) {
      // With -1 as either upper coordinate the image's own size is the scale: a 200 by 100 image
      // at (50, 60) gives "200.0 0.0 0.0 100.0 50.0 60.0 cm".
      float imageWidth = VersionUtil.parseFloat(imageInfo[1]);
      float imageHeight = VersionUtil.parseFloat(imageInfo[2]);
      scales = getScaleNumbers(imageWidth, imageHeight);
      cmCommand = generateCm(productMatrix(scales, trans));
    } else if (urx != 0 && ury != 0) {
      scales = getScaleNumbers(urx - llx, ury - lly);
      cmCommand = generateCm(productMatrix(scales, trans));
    }
    // Create new content object
    Integer newContentsID = FormUtil.getNextObjectNo(objDictionary
        .getObjectNumbers());
    StringBuffer newIDBuf = new StringBuffer();
    newIDBuf.append(newContentsID.toString());
    newIDBuf.append(" 0 obj");
    Contents newContents = new Contents(newIDBuf.toString());

    newIDBuf = null;
    StringBuffer contentsBuf = new StringBuffer();
    // q and Q save and restore the graphics state, so the cm change ends with this stream and
    // doesn't reach other content on the page.
    contentsBuf.append("q ");
    if (cmCommand != null) {
      contentsBuf.append(cmCommand);
    }
    contentsBuf.append(" /");
    contentsBuf.append(imageName);
    contentsBuf.append(" Do");
    contentsBuf.append(" Q");
    newContents.addContent(contentsBuf.toString());
    contentsBuf = null;
    // Add new contents to the result
    FormUtil.addNewObject(newContents.toString(), objDictionary);
    newIDBuf = new StringBuffer();
    newIDBuf.append(newContentsID.toString());
    newIDBuf.append(" 0 R");

    // The stored page text is parsed, given the reference "<n> 0 R" through addContentToFirst and
    // written back under the same key in place of the old text.
    String pageString = (String) objectStorage.get(pageKey);
    Page page = (Page) Page.createInstance(pageString, objectStorage);
    page.addContentToFirst(newIDBuf.toString());
    newIDBuf = null;
    // Add new page content
    objectStorage.put(pageKey, page.toString());
    return xobjName;
  }

  /**
   * Adds the entry "/name ref" to the XObject dictionary of the page's resources, e.g.
   * "/xdoImage_0 12 0 R". Errors are logged, and the name passed in is returned either way, so
   * callers can't tell whether the edit took place.
   */
  public static String addXObjectToResources(String xobjName,
      String xobjRef, Integer pageKey, PDFObjectDictionary objectDictionary) {
    try {

      StringBuffer nameBuffer = new StringBuffer();
      nameBuffer.append("/");
      nameBuffer.append(xobjName);
      nameBuffer.append(" ");
      nameBuffer.append(xobjRef);
      String namePair = nameBuffer.toString();
      nameBuffer = null;

      Hashtable objectStorage = null;
      objectStorage = objectDictionary.getObjectStorage();
      Integer rsrcKey = FormUtil.getResourceKey(pageKey, objectDictionary);
      String rsrcObject = (String) objectStorage.get(rsrcKey);
      StringBuffer rsrcBuffer = new StringBuffer(rsrcObject);
      int xobjIdx = rsrcObject.indexOf("/XObject");
      if (xobjIdx == -1) {
        // With no /XObject key, a new dictionary holding just this pair is inserted before the
        // last ">>", so it lands inside the outermost resource dictionary: "<< /Font ... >>"
        // becomes "<< /Font ... /XObject << /xdoImage_0 12 0 R >>\r>>".
        int lastBracketIdx = rsrcObject.lastIndexOf(">>");
        rsrcBuffer.insert(lastBracketIdx, "/XObject << " + namePair + " >>\r");
      } else {
        // The pair goes right after the first "<<" at or after /XObject, so it becomes the first
        // entry of that dictionary.
        int stIdx = rsrcObject.indexOf("<<", xobjIdx);
        rsrcBuffer.insert(stIdx + 2, " " + namePair + " ");
      }
      objectStorage.put(rsrcKey, rsrcBuffer.toString());
      rsrcKey = null;
      rsrcObject = null;
      rsrcBuffer = null;
    } catch (Exception exc) {
      Logger.log(exc);
    }
    return xobjName;
  }

  /**
   * This is the method to get matrix for rotation:
   * cos(theta) sin(theta) -sin(theta) cos(theta) 0 0
   */
  public static float[] getRotateNumbers(int angDeg) {
    float upLimit = 1.0E-7f;
    float downLimit = -1.0E-7f;
    // Sine and cosine are snapped by adjustDouble, so multiples of 90 degrees give exact 0, 1 and
    // -1; e.g. 90 gives "0 1 -1 0 0 0" and not a cosine near 6.1E-17.
    float sinValue = (float) Math.sin(VersionUtil.toRadians(angDeg));
    sinValue = adjustDouble(sinValue);
    float cosValue = (float) Math.cos(VersionUtil.toRadians(angDeg));
    cosValue = adjustDouble(cosValue);

    float[] rotate = new float[6];
    rotate[0] = cosValue;
    rotate[1] = sinValue;
    rotate[2] = sinValue * -1;
    rotate[3] = cosValue;
    rotate[4] = 0;
    rotate[5] = 0;
    return rotate;
  }

  /**
   * This is the method to get the new coordinates of vector [x,y] by product
   * vector [x,y,1] * transMatrics
   */
  public static float[] getNewXY(float[] originalXY, float[] transMatrics) {
    // With the 90-degree rotation matrix, the point (1, 0) maps to (0, 1): x' = 1*0 + 0*(-1) + 0
    // and y' = 1*1 + 0*0 + 0. A null or too short array is logged and gives null.
    try {
      float[] newXY = new float[2];
      newXY[0] = originalXY[0] * transMatrics[0] + originalXY[1]
          * transMatrics[2] + transMatrics[4];
      newXY[1] = originalXY[0] * transMatrics[1] + originalXY[1]
          * transMatrics[3] + transMatrics[5];
      return newXY;
    } catch (Throwable t) {
      Logger.log(t);
    }
    return null;
  }

  /**
   * This is the method to get matrix for translation. 1 0 0 1 x y
   */
  public static float[] getTransNumbers(float transX, float transY) {
    float[] trans = new float[6];
    trans[0] = 1;
    trans[1] = 0;
    trans[2] = 0;
    trans[3] = 1;
    trans[4] = transX;
    trans[5] = transY;
    return trans;
  }

  /**
   * This is the method to get matrix for scaling. x 0 0 y 0 0
   */
  public static float[] getScaleNumbers(float scaleX, float scaleY) {
    float[] scale = new float[6];
    scale[0] = scaleX;
    scale[1] = 0;
    scale[2] = 0;
    scale[3] = scaleY;
    scale[4] = 0;
    scale[5] = 0;
    return scale;
  }

  /**
   * This is the method to generate matrix for character placing.
   */
  public static String generateTm(float[] matrix) {
    // Writes each number with Float.toString and a trailing space, e.g. {1, 0, 0, 1, 72, 720}
    // becomes "1.0 0.0 0.0 1.0 72.0 720.0 Tm". Any array length is accepted; the six-number shape
    // is up to the caller.
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < matrix.length; i++) {
      buf.append(Float.toString(matrix[i])).append(" ");
    }
    buf.append("Tm");
    return buf.toString();
  }

  /**
   * This is the method to generate matrix for image placing.
   */
  public static String generateCm(float[] matrix) {
    // Same layout as generateTm but ends in "cm". There is no leading space, so addImageToPage
    // writes "q " before it.
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < matrix.length; i++) {
      buf.append(Float.toString(matrix[i])).append(" ");
    }
    buf.append("cm");
    return buf.toString();
  }

  /**
   * This is the method to product two 3*3 matrices a, b, c, d, e, f 0, 0, 1
   */
  public static float[] productMatrix(float[] firstM, float[] secondM) {
    // Multiplies first by second in the row-vector form, so first is applied first. Scale(2, 3)
    // times translation(10, 20) gives [2 0 0 3 10 20], while translation times scale gives [2 0 0
    // 3 20 60].
    float[] result = new float[6];
    result[0] = firstM[0] * secondM[0] + firstM[1] * secondM[2];
    result[1] = firstM[0] * secondM[1] + firstM[1] * secondM[3];
    result[2] = firstM[2] * secondM[0] + firstM[3] * secondM[2];
    result[3] = firstM[2] * secondM[1] + firstM[3] * secondM[3];
    result[4] = firstM[4] * secondM[0] + firstM[5] * secondM[2] + secondM[4];
    result[5] = firstM[4] * secondM[1] + firstM[5] * secondM[3] + secondM[5];
    return result;
  }

  /**
   * This is the method to get diagonal size of a rectangle.
   */
  public static double getDiagonal(float horizontal, float vertical) {
    // The squares are summed in float before the widening to double for the square root.
    return Math.sqrt(horizontal * horizontal + vertical * vertical);
  }

  /**
   * Linear search that returns the first index equal to searchValue, or -1. A null searchValue
   * throws NullPointerException; null elements never match.
   */
  public static int indexOf(String searchValue, String[] dataSet) {
    int dataLength = dataSet.length;
    for (int i = 0; i < dataLength; i++) {
      if (searchValue.equals(dataSet[i])) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Parses a two-rule DTD from a string: a root element with one or more "field" children, each
   * holding text. It returns the parser's doctype. Any failure is dropped silently and gives null.
   */
  public static DTD getDummyDTD() {
    DTD dtd = null;
    try {
      DOMParser domParser = new DOMParser();
      StringBuffer strBuf = new StringBuffer();
      strBuf.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
      strBuf.append("\r");
      strBuf.append("<!ELEMENT ickang (field)+>");
      strBuf.append("\r");
      strBuf.append("<!ELEMENT field (#PCDATA)>");

      StringReader strReader = new StringReader(strBuf.toString());

      domParser.parseDTD(strReader, "ickang");

      dtd = domParser.getDoctype();

      strBuf = null;
      strReader.close();
      strReader = null;
      domParser = null;
    } catch (Exception e) {
    }
    return dtd;
  }

  /**
   * Parses a config value "<type>.<path>", with an optional "(<n>)" after the path giving a TTC
   * index. E.g. "truetype./fonts/a.ttc(1)" gives type "truetype", path "/fonts/a.ttc" and ttcNo 1.
   * The split is at the first dot, and only one digit after "(" is read. A null value is logged
   * and gives null; a value with no dot gives a FontValue with no fields set.
   */
  public static FontValue getFontValue(String configFontValue) {
    FontValue fontValue = null;
    try {
      if (configFontValue == null) {
        throw new NullPointerException("The configFontValue is null.");
      }
      fontValue = new FontValue();
      int firstDotIdx = configFontValue.indexOf(".");
      fontValue.fontType = configFontValue.substring(0, firstDotIdx).trim();

      int ttcIdx = configFontValue.indexOf("(");
      // This is used for TTC file setting
      if (ttcIdx != -1) {
        fontValue.fontPath = configFontValue
            .substring(firstDotIdx + 1, ttcIdx).trim();
        fontValue.ttcNo = Integer.parseInt(configFontValue.substring(
            ttcIdx + 1, ttcIdx + 2));
      } else {
        fontValue.fontPath = configFontValue.substring(firstDotIdx + 1)
            .trim();
      }
    } catch (Exception exc) {
      Logger.log(exc);
    }
    return fontValue;
  }

  /**
   * Reserves five consecutive object numbers after the last entry in objectNumbers, e.g. last 40
   * reserves 41 to 45, and returns 41. Each slot gets an empty string, reuse number 0 and flag
   * "n", so the cross-reference data stays parallel to objectNumbers. embedSubsetTTF later fills
   * key + 0 to key + 4. An empty number list throws inside the try and gives null.
   */
  public static synchronized Integer getNewTTFKey(PDFObjectDictionary objDictionary) {
    Hashtable objectStorage = null;
    Integer newKey = null;

    try {
      Vector objectNumbers = objDictionary.getObjectNumbers();
      objectStorage = objDictionary.getObjectStorage();

      newKey = new Integer(((Integer) objectNumbers
          .elementAt(objectNumbers.size() - 1)).intValue()
          + 1);
      int newKeyValue = newKey.intValue();
      for (int i = 0; i < 5; i++) {
        Integer newKeyInt = new Integer(newKeyValue + i);
        objectStorage.put(newKeyInt, "");
        objectNumbers.addElement(newKeyInt);
        objDictionary.getReuseNumbers().addElement(new Integer(0));
        objDictionary.getAllocFlags().addElement("n");
      }
    } catch (Exception exc) {
      Logger.log(exc);
    }
    return newKey;
  }

  /**
   * Applies "font-substitute.<BaseFont>" properties to the font controller and returns the page
   * keys it collected. For TrueType values it first picks a /xdoFontN alias not already used by
   * the PDF and reserves five objects for it, so addTTFNameInfo runs before mapFont. A null config
   * is treated as empty.
   */
  public static Vector mapFontFromConfig(Properties configProp,
      FontController fontCtr, PDFParser pdfParser) {
    Vector pageKeys = null;
    if (configProp == null) {
      configProp = new Properties();
    }
    String defaultTTFPath = fontCtr.getDefaultTTFPath();
    if (defaultTTFPath != null) {
      configProp.put("font-substitute.default", defaultTTFPath);
      Logger.log("Default TTF is set ---> " + defaultTTFPath, Logger.STATEMENT);
    }
    // The enumeration is taken after "font-substitute.default" is put, so the default TrueType
    // font is mapped like any other entry.
    Enumeration propNames = configProp.propertyNames();

    pageKeys = FormUtil.getPageKeys(pdfParser.getRootKey(), pdfParser
        .getObjectStorage());
    Vector allFontNames = getAllFontNames(pageKeys, pdfParser
        .getPDFObjectDictionary());
    pdfParser.setAllFontNames(allFontNames);

    // Skips the prefix and its dot, so "font-substitute.Helvetica" yields the base font
    // "Helvetica".
    int startFontNameIdx = "font-substitute".length() + 1;

    while (propNames.hasMoreElements()) {
      String propName = (String) propNames.nextElement();
      if (propName.startsWith("font-substitute")) {
        String baseFontName = propName.substring(startFontNameIdx, propName
            .length());
        FontValue fontValue = getFontValue(configProp.getProperty(propName));
        if ("truetype".equals(fontValue.fontType)) {
          // Required the collision protection
          String newFontAlias = getAvailableFontName(allFontNames);
          Integer newFontKey = getNewTTFKey(pdfParser.getPDFObjectDictionary());
          fontCtr.addTTFNameInfo(baseFontName, newFontAlias, newFontKey);
        }
        fontCtr.mapFont(baseFontName, fontValue);
      }
    }
    return pageKeys;
  }

  /**
   * The font-name list is built once and cached on the parser. If building it fails with an
   * Exception, the name falls back to /xdoFontN with no collision check; any other Throwable gives
   * null.
   */
  public static String getAvailableFontName(PDFParser pdfParser) {

    String availableFontName = null;
    try {
      Vector allFontNames = pdfParser.getAllFontNames();
      if (allFontNames == null) {
        allFontNames = getAllFontNames(pdfParser);
        pdfParser.setAllFontNames(allFontNames);
      }
      availableFontName = getAvailableFontName(allFontNames);
      return availableFontName;
    } catch (Exception exc) {
      StringBuffer nameBuffer = new StringBuffer();
      nameBuffer.append('/');
      nameBuffer.append("xdoFont");
      nameBuffer.append(getNextFontID());
      availableFontName = nameBuffer.toString();
      return availableFontName;
    } catch (Throwable e) {
      return availableFontName;
    }
  }

  /**
   * Uses up a font ID with no check against names already in the PDF.
   */
  public static String getNextFontName() {
    StringBuffer nameBuffer = new StringBuffer();
    nameBuffer.append('/');
    nameBuffer.append("xdoFont");
    nameBuffer.append(getNextFontID());
    return nameBuffer.toString();
  }

  /**
   * Draws IDs until "/xdoFont" plus the ID is not in the list. With /xdoFont0 and /xdoFont1
   * present and the counter at 0, it tries 0 and 1 and returns /xdoFont2, leaving the counter at
   * 3; IDs that collided are not reused. A null list gives the next ID unchecked.
   */
  public static String getAvailableFontName(Vector allFontNames) {

    StringBuffer fontNameBuf = new StringBuffer();
    fontNameBuf.append('/');
    fontNameBuf.append("xdoFont");

    if (allFontNames == null) {
      return fontNameBuf.append(Integer.toString(getNextFontID())).toString();
    }

    String nextID = Integer.toString(getNextFontID());
    while (allFontNames.indexOf(fontNameBuf.toString() + nextID) != -1) {
      nextID = Integer.toString(getNextFontID());

    }
    return fontNameBuf.append(nextID).toString();
  }

  /**
   * Writes five subset font objects into the slots getNewTTFKey reserved for each new TrueType
   * alias: Type0, CIDType2, descriptor, FontFile2 and ToUnicode at fontKey + 0 to + 4. The values
   * are byte arrays, so storage then mixes byte[] and String entries. Aliases with no subset keep
   * their empty placeholders. It locks objDictionary, not the class, and returns true unless an
   * IOException propagates.
   */
  public static boolean embedSubsetTTF(PDFObjectDictionary objDictionary,
      FontController fontCtr) throws IOException {
    Hashtable objectStorage = objDictionary.getObjectStorage();

    synchronized (objDictionary) {
      PDFTTFSubset ttfSubset = null;
      XDOTable newTTFInfo = fontCtr.getNewTTFTable();

      Hashtable newTTFSubsetInfo = fontCtr.getNewTTFSubsetTable();

      Vector availableFontNames = newTTFInfo.getKeys();
      for (int i = 0; i < availableFontNames.size(); i++) {
        String availableFontName = (String) availableFontNames.elementAt(i);
        // Keys and objects of the table are read by the same index i, so they must stay in step.
        FontAlias fontAlias = (FontAlias) newTTFInfo.getObject(i);
        int newKeyValue = fontAlias.fontKey;
        ttfSubset = (PDFTTFSubset) newTTFSubsetInfo.get(availableFontName);
        ByteArrayOutputStream baos = null;

        if (ttfSubset != null) {
          PDFTTFSubset tmpSubset = ttfSubset;
          for (int j = 0; j < 5; j++) {
            baos = new ByteArrayOutputStream();
            switch (j) {
            case 0:
              tmpSubset.writeType0(baos);
              break;
            case 1:
              tmpSubset.writeCIDType2(baos);
              break;
            case 2:
              tmpSubset.writeFontDesc(baos);
              break;
            case 3:
              tmpSubset.writeFontFile2(baos);
              break;
            case 4:
              tmpSubset.writeToUnicode(baos);
              break;
            }
            // j is both the writer choice and the slot offset, so the order of the cases sets
            // which object number each font part gets.
            objectStorage.put(new Integer(newKeyValue + j), baos.toByteArray());
            baos.close();
            baos = null;
          }
        }
      }

    }
    return true;
  }

  // Converts each character of the text to its hexadecimal code
  public static String getUnicodes(String text) {
    StringBuffer unicodeBuf = new StringBuffer();
    char ch;
    int length = text.length();
    for (int i = 0; i < length; i++) {
      ch = text.charAt(i);
      // There is no zero padding: "A" gives "41" but a tab gives "9" and U+4E2D gives "4e2d", so
      // digit groups vary in width and can't be split apart again.
      unicodeBuf.append(Integer.toHexString(ch));
    }
    return unicodeBuf.toString();
  }

  /**
   * Returns the trimmed text between the first "xmlns:" and the next "=", decoded as ISO-8859-1;
   * e.g. "xmlns:ns = 'u'" gives "ns". It gives null if either marker is missing.
   */
  public static String getXMLNamespacePrefix(byte[] chunkData) {

    int attrIdx = -1;
    if ((attrIdx = indexOf("xmlns:", chunkData)) != -1) {
      int offset = attrIdx + "xmlns:".length();
      int eqIdx = indexOf("=", chunkData, offset);
      if (eqIdx != -1) {
        try {
          return new String(chunkData, offset, eqIdx - offset, "iso-8859-1")
              .trim();
        } catch (Exception exc) {
          Logger.log(exc);
        }
      }
    }
    return null;
  }

  /**
   * Finds the first occurrence of attributeName, which may also be the tail of a longer name, then
   * the next "=", then returns the trimmed text between the next two quote characters; e.g.
   * id="x1" gives "x1". Single and double quotes count alike. Without two quotes after the "=",
   * the result is null.
   */
  public static String getXMLAttributeValue(String attributeName,
      byte[] chunkData) {

    int attrIdx = -1;
    if ((attrIdx = indexOf(attributeName, chunkData)) != -1) {
      int eqIdx = indexOf("=", chunkData, attrIdx + attributeName.length());
      if (eqIdx != -1) {
        int valStIdx = -1;
        int valEdIdx = -1;
        for (int i = eqIdx + 1; i < chunkData.length; i++) {
          if (chunkData[i] == '\'' || chunkData[i] == '\"') {
            if (valStIdx == -1) {
              valStIdx = i + 1;
              // The extra step means the search for the closing quote starts two characters after
              // the opening one.
              i++;
            } else if (valEdIdx == -1) {
              valEdIdx = i;
              break;
            }
          }
        }
        if (valStIdx == -1 || valEdIdx == -1) {
          return null;
        }
        try {
          return new String(chunkData, valStIdx, valEdIdx - valStIdx,
              "iso-8859-1").trim();
        } catch (Exception exc) {
          Logger.log(exc);
        }
      }
    }
    return null;
  }

  /* Insert specified chunk data into another chunk data */
  public static byte[] insertChunkData(byte[] srcChunkData,
      byte[] destChunkData, int destIdx) throws IOException {
    ByteArrayOutputStream dataOutputStream = null;
    if (srcChunkData == null || destChunkData == null || destIdx < 0) {
      return null;
    }
    dataOutputStream = new ByteArrayOutputStream();
    if (destIdx == 0) {
      dataOutputStream.write(srcChunkData);
      dataOutputStream.write(destChunkData);
    } else if (destIdx > 0) {
      dataOutputStream.write(destChunkData, 0, destIdx);
      dataOutputStream.write(srcChunkData);
      dataOutputStream.write(destChunkData, destIdx, destChunkData.length
          - destIdx);
    }
    return dataOutputStream.toByteArray();
  }

  /**
   * Finds the pages from the document root and gathers their font names; failures are logged and
   * give null.
   */
  public static Vector getAllFontNames(PDFParser pdfParser) {
    Vector allFontNames = null;
    try {
      Vector pageKeys = FormUtil.getPageKeys(pdfParser.getRootKey(), pdfParser
          .getObjectStorage());
      allFontNames = getAllFontNames(pageKeys, pdfParser
          .getPDFObjectDictionary());
    } catch (Exception exc) {
      Logger.log(exc);
    }
    return allFontNames;
  }

  /**
   * Collects font resource names, such as "/F1", from each page's resources; names used on several
   * pages appear more than once. Pages with no resource key are skipped. Inline rewriting in
   * getFontNamesFromResources changes stored resource objects as a side effect. Any exception
   * gives null.
   */
  public static Vector getAllFontNames(Vector pageKeys,
      PDFObjectDictionary objectDictionary) {
    Vector fontStorage = new Vector();
    try {
      Hashtable objectStorage = objectDictionary.getObjectStorage();
      Integer resourceKey;
      int pageKeysLength = pageKeys.size();
      for (int i = 0; i < pageKeysLength; i++) {
        resourceKey = FormUtil.getResourceKey((Integer) pageKeys.elementAt(i),
            objectDictionary);
        if (resourceKey != null) {
          getFontNamesFromResources(resourceKey, objectStorage, fontStorage);
        }
      }
      return fontStorage;
    } catch (Exception exc) {
      Logger.log(exc);
      return null;
    }
  }

  /**
   * A null string throws NullPointerException; a string with no "<<" gives null.
   */
  public static String getFirstDictionary(String pdfString) {
    int dictStIdx = pdfString.indexOf("<<");
    if (dictStIdx < 0) {
      return null;
    }
    return FormUtil.getDictionary(dictStIdx, pdfString);
  }

  /*
   * If the /Font value is indirect object reference type, this method
   * substitutes the indirect object reference with actual object.
   */
  private static void getFontNamesFromResources(Integer rsrcKey,
      Hashtable objectStorage, Vector fontStorage) {
    if (fontStorage == null) {
      return;
    }
    try {
      String resourceString = (String) objectStorage.get(rsrcKey);
      int fontIdx = resourceString.indexOf("/Font");
      if (fontIdx == -1) {
        Logger.log("/Font is not existed in the Resources whose key is "
            + rsrcKey.toString(), Logger.STATEMENT);
        return;
      }
      String fontDict = null;
      int resourceLength = resourceString.length();
      char ch;

      // Starts after the five characters of "/Font" and skips whitespace. A "<" is an inline
      // dictionary; a digit is a reference "n g R". Anything else ends the method with no names
      // added.
      for (int i = fontIdx + 5; i < resourceLength; i++) {
        ch = resourceString.charAt(i);
        if (ch <= 0x20) {
          continue;
        }
        if (ch == '<') { // start of dictionary
          fontDict = FormUtil.getDictionary(i, resourceString);

          break;
        } else if ('0' <= ch && ch <= '9') { // indirect object reference type
          // The referenced object's first dictionary replaces "n g R" in the stored resource text,
          // e.g. "/Font 7 0 R" becomes "/Font << /F1 9 0 R >>", so later reads of these resources
          // find it inline.
          int rIdx = resourceString.indexOf("R", i);
          Integer fontID = new Integer(FormUtil.getInteger(i, resourceString));
          String fontObject = (String) objectStorage.get(fontID);
          fontDict = getFirstDictionary(fontObject);
          StringBuffer resourceBuffer = new StringBuffer(resourceString);
          resourceBuffer = VersionUtil.replace(resourceBuffer, i, rIdx + 1, fontDict);
          objectStorage.put(rsrcKey, resourceBuffer.toString());

          break;
        } else
          return;
      }
      // If the loop ends without a dictionary, fontDict is still null and the NullPointerException
      // here is caught and logged at STATEMENT level.
      Hashtable fontNVPairs = getPairsFromDict(fontDict);
      Enumeration fontNames = fontNVPairs.keys();
      while (fontNames.hasMoreElements()) {
        fontStorage.addElement(fontNames.nextElement());
      }
    } catch (Exception exc) {
      Logger.log(exc, Logger.STATEMENT);
    }
  }

  /**
   * Splits the text between the first "<<" and the last ">>" on "/". The first word of each piece
   * is the key, with "/" put back, and the rest is the value: "<< /F1 5 0 R /F2 6 0 R >>" gives
   * {/F1: "5 0 R", /F2: "6 0 R"}. A name value becomes its own key, so "<< /Type /Font >>" gives
   * /Type and /Font, both with "". No "<<" gives null.
   */
  public static Hashtable getPairsFromDict(String dictionary) {
    Hashtable nameValuePairs = new Hashtable();

    int startIdx = dictionary.indexOf("<<");
    if (startIdx == -1) {
      return null;
    }
    int endIdx = dictionary.lastIndexOf(">>");

    String dictContents = dictionary.substring(startIdx + 2, endIdx).trim();

    StringTokenizer dictTokens = new StringTokenizer(dictContents, "/");
    StringTokenizer subTokens;
    String eachToken;

    while (dictTokens.hasMoreTokens()) {
      eachToken = dictTokens.nextToken().trim();
      if ("".equals(eachToken)) {
        continue;
      }
      subTokens = new StringTokenizer(eachToken);
      String namePart = subTokens.nextToken();
      nameValuePairs.put("/" + namePart, eachToken.substring(namePart.length())
          .trim());
    }
    return nameValuePairs;
  }

  /**
   * aliasTable maps a field name to a key of valueTable. Each alias first copies that key's value
   * under the field name; then every entry of valueTable is moved across under its own key and
   * removed from valueTable. E.g. values {A: v}, aliases {B: "A"} give {B: v, A: v}, and
   * valueTable ends empty. A null table returns valueTable unchanged.
   */
  public static Hashtable applyAliases(Hashtable valueTable,
      Hashtable aliasTable) {
    if (valueTable == null || aliasTable == null) {
      return valueTable;
    }
    int valueTableSize = valueTable.size();
    Vector processedValueKeys = new Vector(valueTableSize);
    Hashtable newValueTable = new Hashtable(valueTableSize);

    // First add the value mapped by each alias
    Object eachTable;
    String fieldName;
    String valueKey;

    Enumeration fieldNames = aliasTable.keys();

    while (fieldNames.hasMoreElements()) {
      fieldName = (String) fieldNames.nextElement();
      valueKey = (String) aliasTable.get(fieldName);
      eachTable = valueTable.get(valueKey);
      if (eachTable != null) {
        newValueTable.put(fieldName, eachTable);
      }
    }
    fieldNames = null;

    // Then move over every value whose key is not in processedValueKeys
    Enumeration restFieldNames = valueTable.keys();
    while (restFieldNames.hasMoreElements()) {
      fieldName = (String) restFieldNames.nextElement();
      if (processedValueKeys.indexOf(fieldName) == -1) {
        newValueTable.put(fieldName, valueTable.remove(fieldName));
      }
    }
    restFieldNames = null;
    processedValueKeys = null;
    valueTable = null;
    return newValueTable;
  }

  /**
   * Snaps values within 1.0E-7 of 0, 1 or -1 to those exact floats, e.g. 6.1E-17 gives 0.0 and
   * 0.99999999 gives 1.0; other values are only cast, so 0.5 stays 0.5.
   */
  public static float adjustDouble(double value) {

    double upLimit_0 = 1.0E-7;
    double downLimit_0 = -1.0E-7;

    double upLimit_1 = 1.0000001;
    double downLimit_1 = 0.9999999;
    // Number 0
    if (upLimit_0 >= value && value >= downLimit_0) {
      return 0.0f;
    }
    // Number 1
    if (upLimit_1 >= value && value >= downLimit_1) {
      return 1.0f;
    }
    // Number -1
    if (-1.0 * downLimit_1 >= value && value >= -1.0 * upLimit_1) {
      return (-1.0f);
    }
    return (float) value;
  }

  /**
   * Cuts at the first colon only: "xfa:data" gives "data" and "a:b:c" gives "b:c".
   */
  public static String removeNamespacePrefix(String name) {
    if (name == null) {
      return null;
    }
    int colonIdx = name.indexOf(":");
    if (colonIdx != -1) {
      return name.substring(colonIdx + 1);
    } else {
      return name;
    }
  }

  /**
   * Creates a subdirectory of workDir named from month, day, year, "_", 12-hour hour, minute and
   * second, with no zero padding. A missing workDir throws FileNotFoundException and null gives
   * null. If mkdir fails, for instance because the name already exists from a call in the same
   * second, IOException is thrown.
   */
  public static synchronized String getDirectory(String workDir)
      throws FileNotFoundException, IOException {
    if (workDir == null) {
      return null;
    }
    if (!(new File(workDir)).exists()) {
      throw new FileNotFoundException(workDir + " is not existed");
    }

    Calendar cal = Calendar.getInstance();
    StringBuffer dateBuffer = new StringBuffer();
    String path = null;
    dateBuffer.append(workDir);
    dateBuffer.append(System.getProperty("file.separator"));
    dateBuffer.append(cal.get(Calendar.MONTH) + 1);
    dateBuffer.append(cal.get(Calendar.DAY_OF_MONTH));
    dateBuffer.append(cal.get(Calendar.YEAR));
    dateBuffer.append('_');
    dateBuffer.append(cal.get(Calendar.HOUR));
    dateBuffer.append(cal.get(Calendar.MINUTE));
    dateBuffer.append(cal.get(Calendar.SECOND));

    path = dateBuffer.toString();
    if ((new File(path)).mkdir()) {
      return path;
    }
    throw new IOException("Directory can't be created!!!");
  }

  public static int getPDFObjectAttributeIndex(String pdfObject, String attribute) {
    // Not implemented; always returns -1
    return -1;
  }

  /* It will return the attribute name index... */
  public static int getDictAttrIndex(String pdfObject, String attrName) {
    int attrIdx = -1;
    if (pdfObject == null) {
      return attrIdx;
    }

    char nextChar;
    // Only an occurrence of attrName whose value is a dictionary counts.
    int pdfObjectLength = pdfObject.length();
    int j;
    int apIdx = 0;
    // For each occurrence, the first character after it that is above 0x20 decides: "<" makes this
    // the result; anything else restarts the search from that character. E.g. "/AP /N 5 0 R /AP <<
    // >>" skips the first /AP and returns the second one's index.
    while ((apIdx = pdfObject.indexOf(attrName, apIdx)) != -1) {
      for (j = apIdx + attrName.length(); j < pdfObjectLength; j++) {
        nextChar = pdfObject.charAt(j);
        if (nextChar <= 0x20) {
          continue;
        }

        if (nextChar == '<') { // start of dictionary
          attrIdx = apIdx;
        } else {
          apIdx = j;
        }
        break;
      }
      if (attrIdx != -1) {
        break;
      }
      // Hitting the end of the string while skipping whitespace ends the search with -1.
      if (j >= pdfObjectLength) {
        break;
      }
    }
    return attrIdx;
  }

  /**
   * Reads pairs of hex digits, so "0aff" gives {0x0A, (byte) 0xFF}. With odd length the last digit
   * is dropped, and a non-hex pair throws NumberFormatException to the caller.
   */
  public static byte[] convertToByteArrayFromFileID(String fileID) {
    final int length = fileID.length() / 2;

    byte[] result = new byte[length];
    for (int i = 0; i < length; i++) {
      final byte byteEach = (byte) (Integer.parseInt(fileID.substring(i * 2,
          (i + 1) * 2), 16));
      result[i] = byteEach;
    }
    return result;
  }

  public static String[] createFileID() {
    return createFileID(null);
  }

  /**
   * Returns two equal hex IDs for a PDF trailer. The order is the given ID, then the "pdf-fileid"
   * system property, then the MD5 digest of the current time and a random number, which is 32 hex
   * characters. If MD5 or ISO-8859-1 is unavailable, the error is logged and null returned.
   */
  public static String[] createFileID(String curFileID) {
    try {
      if (curFileID != null) {
        // implicitly create the second one...
        String[] fileIDs = { curFileID, curFileID };
        return fileIDs;
      } else {
        // consult system property.
        try {
          String systemFileID = System.getProperty("pdf-fileid");
          if (systemFileID != null) {
            // implicitly, create the second one...
            String[] fileIDs = { systemFileID, systemFileID };
            return fileIDs;
          }
        } catch (Throwable t) {
          // If the property can't be read, create a new one.
        }
      }

      MessageDigest md5 = MessageDigest.getInstance("MD5");
      StringBuffer strBuffer = new StringBuffer();
      strBuffer.append(System.currentTimeMillis());
      strBuffer.append("_");
      strBuffer.append(Math.random());
      String str = strBuffer.toString();
      byte[] fileID = md5.digest(str.getBytes("iso-8859-1"));

      StringBuffer fileIDBuf = new StringBuffer();
      int currByte;
      String currStr;
      int length = fileID.length;
      for (int i = 0; i < length; i++) {
        // Masking maps negative bytes to 0 to 255, e.g. -1 gives "ff", and single digits get a
        // leading zero, so 5 gives "05".
        currByte = (fileID[i] < 0) ? (fileID[i] & (0xff)) : (fileID[i]);
        currStr = Integer.toHexString(currByte);
        if (currStr.length() == 1) {
          fileIDBuf.append("0");
        }
        fileIDBuf.append(currStr);
      }
      String fileIDStr = fileIDBuf.toString();
      // implicitly create the second one...
      String[] fileIDs = { fileIDStr, fileIDStr };
      return fileIDs;
    } catch (NoSuchAlgorithmException e) {
      Logger.log("Unexpected error!! MD5 is not supported.", Logger.ERROR);
    } catch (UnsupportedEncodingException uee) {
      Logger
          .log(
              "Unexpected error!! Converting byte[] to String is not supported.",
              Logger.ERROR);
    }
    return null;
  }

  /**
   * Copies src to dst through buffered streams and returns true when the copy loop ends normally;
   * failures are logged and give false. The output is closed first, which flushes its buffer, and
   * then the input.
   */
  public static boolean copyFile(File src, File dst) {
    boolean result = false;
    BufferedInputStream fis = null;
    BufferedOutputStream fos = null;
    try {
      fis = new BufferedInputStream(new FileInputStream(src));
      fos = new BufferedOutputStream(new FileOutputStream(dst));
      byte[] buf = new byte[FPUtil.bufSize];
      int i = 0;
      while ((i = fis.read(buf)) != -1) {
        fos.write(buf, 0, i);
      }
      result = true;
    } catch (Exception exc) {
      Logger.log(exc);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          // Nothing to close.
        }
      }
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          // Nothing to close.
        }
      }
    }
    return result;
  }

  /**
   * Checks that tmpRootDir exists and can be read and written, then makes up to 100 attempts to
   * create a subdirectory named by Logger's timestamp. The first success is returned; if all fail,
   * the result is null. A null root is logged and rethrown as NullPointerException.
   */
  public static synchronized String createTempSubDir(String tmpRootDir) throws FileNotFoundException, Exception {
    String tmpDir = null;
    try {
      File tmpRootFile = new File(tmpRootDir);
      if (!tmpRootFile.exists()) {
        throw new FileNotFoundException(
            "Please specify proper temporary information...");
      } else if (!tmpRootFile.canWrite() || !tmpRootFile.canRead()) {
        throw new FileNotFoundException(
            "There is no permission to read or write under " + tmpRootDir);
      }
      String newTmpDir = null;
      File newTmpDirFile = null;
      for (int i = 0; i < 100; i++) {
        StringBuffer newDirBuffer = new StringBuffer();
        newDirBuffer.append(tmpRootDir);
        newDirBuffer.append(System.getProperty("file.separator"));
        newDirBuffer.append(Logger.getTimeStampStr());
        newTmpDir = newDirBuffer.toString();

        newTmpDirFile = new File(newTmpDir);
        if (!newTmpDirFile.exists()) {
          if (newTmpDirFile.mkdir()) {
            tmpDir = newTmpDir;
            return tmpDir;
          }
        }
        // Waits 100 ms so the next attempt can get a different timestamp name.
        Thread.currentThread().sleep(100);
      }
    } catch (NullPointerException npe) {
      Logger.log("Please specify proper temporary information...",
          Logger.ERROR);
      throw npe;
    } catch (FileNotFoundException fnfe) {
      throw fnfe;
    } catch (Exception exc) {
      throw exc;
    }
    return tmpDir;
  }

  /**
   * Runs a FileSearch rooted at dir and calls deleteAll on it; true if both finish without an
   * exception, otherwise the error is logged and false returned.
   */
  public static boolean deleteDir(String dir) {
    try {
      String[] tempSubRootDir = new String[1];
      tempSubRootDir[0] = dir;
      FileSearch fileSearch = new FileSearch(tempSubRootDir);
      fileSearch.search();
      fileSearch.deleteAll();
      return true;
    } catch (Exception exc) {
      Logger.log(exc);
    }
    return false;
  }

  /**
   * Logs the field's "FieldCoordinate" strings, each followed by a comma, at STATEMENT level. An
   * unknown field logs nothing; a field table with no coordinate entry throws
   * NullPointerException.
   */
  public static void printFieldCoords(Hashtable fieldTable, String fieldName) {
    Hashtable eachFieldTable = (Hashtable) fieldTable.get(fieldName);
    if (eachFieldTable == null) {
      return;
    }
    String[] fieldCoords = (String[]) ((Hashtable) fieldTable.get(fieldName))
        .get("FieldCoordinate");
    StringBuffer fieldBuf = new StringBuffer();
    fieldBuf.append("fieldName ===> ");
    fieldBuf.append(fieldName);
    fieldBuf.append(" ::: ");
    for (int i = 0; i < fieldCoords.length; i++) {
      fieldBuf.append(fieldCoords[i]);
      fieldBuf.append(',');
    }
    Logger.log(fieldBuf.toString(), Logger.STATEMENT);
  }

  /**
   * To compose the line of cross-reference table or the hybrid cross-reference
   * table.
   */
  public static String composeLine(int offset, String alloc) {
    return composeLine((long) offset, 0, alloc);
  }

  /**
   * To compose the line of cross-reference table or the hybrid cross-reference
   * table.
   */
  public static String composeLine(long offset, String alloc) {
    return composeLine(offset, 0, alloc);
  }

  /**
   * To compose the line of cross-reference table or the hybrid cross-reference
   * table.
   */
  public static String composeLine(int offset, int midNum, String alloc) {
    return composeLine((long) offset, midNum, alloc);
  }

  /**
   * To compose the line of cross-reference table or the hybrid cross-reference
   * table.
   */
  public static String composeLine(long offset, int midNum, String alloc) {
    // Pads the offset to 10 digits and the number to 5, then adds the flag and CRLF: offset 1234,
    // 0 and "n" give "0000001234 00000 n\r\n", the 20-byte form of an xref entry. Longer values
    // are written in full, not cut.
    StringBuffer dummyBuf = new StringBuffer();
    String len = Long.toString(offset);
    String reuseNum = Integer.toString(midNum);
    for (int x = 0; x < 10 - len.length(); x++) {
      dummyBuf.append("0");
    }
    dummyBuf.append(len).append(' ');

    for (int y = 0; y < 5 - reuseNum.length(); y++) {
      dummyBuf.append('0');
    }
    dummyBuf.append(reuseNum);
    dummyBuf.append(' ');
    dummyBuf.append(alloc);
    dummyBuf.append("\r\n");
    return dummyBuf.toString();
  }

  /**
   * Skips whitespace from startIdx (a negative start counts as 0) and returns the first value if
   * it is a name such as "/FlateDecode" or an array such as "[/A /B]", with end positions from
   * PDFObjectTokenizer. Numbers, references, dictionaries, strings or no value at all give null.
   */
  public static String getPDFAttributeValue(int startIdx, String pdfObject) {
    if (pdfObject == null) {
      return null;
    }
    if (startIdx < 0) {
      startIdx = 0;
    }

    int objLength = pdfObject.length();
    for (int i = startIdx; i < objLength; i++) {
      char ch = pdfObject.charAt(i);
      if (ch <= 0x20) {
        continue;
      }
      if (ch == '/') {
        int nameEndIdx = PDFObjectTokenizer.getNameEndIdx(i, objLength,
            pdfObject);
        return pdfObject.substring(i, nameEndIdx);
      }
      // Array type
      else if (ch == '[') {
        int arrayEndIdx = PDFObjectTokenizer.getArrayEndIdx(i, objLength,
            pdfObject);
        return pdfObject.substring(i, arrayEndIdx);
      } else if ('0' <= ch && ch <= '9') {
        return null;
      } else if (ch == '<') {
        return null;
      } else {
        return null;
      }
    }
    return null;
  }

  public static byte[] convertToBytes(String hexaDecimalStr) {
    return convertToByteArrayFromFileID(hexaDecimalStr);
  }

  /**
   * ISO-8859-1 maps each byte to one char, so the hex digits come through unchanged; errors are
   * logged and give null.
   */
  public static byte[] convertToBytes(byte[] hexaDecimal) {
    try {
      return convertToBytes(new String(hexaDecimal, "iso-8859-1"));
    } catch (Exception exc) {
      Logger.log(exc);
    }
    return null;
  }

  /**
   * Gathers the 13 security keys, matched case-insensitively, and ignores all others. A
   * "pdf-security" value other than "true" makes the whole result null, whenever that key turns
   * up. Input with no security keys gives an empty Properties; null or empty input gives null.
   */
  public static Properties getSecurityProps(Hashtable allProps) {
    if (allProps == null || allProps.size() == 0) {
      return null;
    }
    Properties securityProp = new Properties();

    String key;
    String value;
    Enumeration keys = allProps.keys();
    while (keys.hasMoreElements()) {
      key = (String) keys.nextElement();
      if ("pdf-security".equalsIgnoreCase(key)) {
        value = (String) allProps.get(key);
        if ("true".equalsIgnoreCase(value)) {
          securityProp.put(key, value);
        } else {
          return null;
        }
      }
      else if (!"pdf-changes-allowed".equalsIgnoreCase(key)
          && !"pdf-enable-accessibility".equalsIgnoreCase(key)
          && !"pdf-enable-copying".equalsIgnoreCase(key)
          && !"pdf-encryption-level".equalsIgnoreCase(key)
          && !"pdf-no-accff".equalsIgnoreCase(key)
          && !"pdf-no-cceda".equalsIgnoreCase(key)
          && !"pdf-no-changing-the-document".equalsIgnoreCase(key)
          && !"pdf-no-printing".equalsIgnoreCase(key)
          && !"pdf-open-password".equalsIgnoreCase(key)
          && !"pdf-permissions".equalsIgnoreCase(key)
          && !"pdf-permissions-password".equalsIgnoreCase(key)
          && !"pdf-printing-allowed".equalsIgnoreCase(key)) {
        continue;
      } else {
        securityProp.put(key, allProps.get(key));
      }
    }
    return securityProp;
  }

  /**
   * Reads the configuration found by ConfigLocation.getPath(0) for the locale; with no path the
   * result is null. At STATEMENT log level every property is logged. Exceptions are logged and
   * give whatever was read, possibly null.
   */
  public static Properties getXDOSystemProperties(String localeStr) {
    Properties properties = null;
    try {
      String defaultCoreConfigPath = ConfigLocation.getPath(0);
      if (defaultCoreConfigPath != null && !"".equals(defaultCoreConfigPath)) {
        properties = ConfigReader.read(defaultCoreConfigPath, localeStr);
      }
      if (Logger.isEnabled(Logger.STATEMENT)) {
        Logger.log("XDO_TOP : " + System.getProperty("XDO_TOP"), Logger.STATEMENT);
        Logger.log("defaultCoreConfigPath : " + defaultCoreConfigPath, Logger.STATEMENT);
        if (properties != null) {
          String propName, propValue;
          StringBuffer logBuffer = null;
          final Enumeration propNames = properties.keys();
          while (propNames.hasMoreElements()) {
            propName = (String) propNames.nextElement();
            propValue = properties.getProperty(propName);
            // Passwords are not written to the log
            if (propName.toLowerCase(Locale.ENGLISH).endsWith("password")) {
              propValue = "********";
            }
            logBuffer = new StringBuffer();
            logBuffer.append("FPUtil.getXDOSystemProperties() ").append(
                "propName : ").append(propName).append(" , propValue : ")
                .append(propValue);
            Logger.log(logBuffer.toString(), Logger.STATEMENT);
          }
        } else {
          Logger.log("System property is null", Logger.STATEMENT);
        }
      }
    } catch (Exception exc) {
      Logger.log(exc, Logger.EXCEPTION);
    }
    return properties;
  }

  /**
   * Trims, then strips one pair of enclosing parentheses: " (abc) " gives "abc", while "(a" is
   * returned as "(a". A string that is empty after trimming throws
   * StringIndexOutOfBoundsException.
   */
  public static String deleteBrace(String stringValue) {
    if (stringValue == null) {
      return null;
    }
    stringValue = stringValue.trim();
    int length = stringValue.length();
    char firstCh = stringValue.charAt(0);
    char lastCh = stringValue.charAt(length - 1);
    if (firstCh == '(' && lastCh == ')') {
      return stringValue.substring(1, length - 1);
    } else {
      return stringValue;
    }
  }

  /**
   * Builds "D:YYYYMMDDHHmmSS" in 24-hour time plus a zone "+HH'mm'" from the calendar's fields. A
   * raw offset of 5.5 hours, 19800000 ms, gives 5 hours and 330 % 60 = 30 minutes, "+05'30'"; zero
   * gives "-00'00'". The raw offset leaves out daylight saving. A non-empty "qa_mod_date" system
   * property is returned instead.
   */
  public static String toPDFDate(Calendar calendar) {
    String modDateStr = System.getProperty("qa_mod_date");
    if(modDateStr != null && !"".equals(modDateStr)) {
      Logger.log("Document ModDate is specified by custom value.", Logger.EXCEPTION);
      return modDateStr;
    }
    StringBuffer dateBuffer = new StringBuffer();
    dateBuffer.append("D:").append(Integer.toString(calendar.get(Calendar.YEAR)));

    String month = Integer.toString(calendar.get(Calendar.MONTH) + 1);
    month = (month.length() == 1) ? "0" + month : month;

    String date = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
    date = (date.length() == 1) ? "0" + date : date;
    dateBuffer.append(month).append(date);

    String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
    hour = (hour.length() == 1) ? "0" + hour : hour;

    String mins = Integer.toString(calendar.get(Calendar.MINUTE));
    mins = (mins.length() == 1) ? "0" + mins : mins;

    String seconds = Integer.toString(calendar.get(Calendar.SECOND));
    seconds = (seconds.length() == 1) ? "0" + seconds : seconds;

    dateBuffer.append(hour).append(mins).append(seconds);
    TimeZone timeZone = calendar.getTimeZone();
    if (timeZone == null) {
      timeZone = TimeZone.getDefault();
    }
    int rawOffset = timeZone.getRawOffset();
    if (rawOffset == 0) {
      dateBuffer.append("-00'00'");
    } else {
      if (rawOffset > 0) {
        dateBuffer.append('+');
      } else {
        dateBuffer.append('-');
        rawOffset *= -1;
      }
      final int tzHour = (rawOffset / 3600000);
      dateBuffer.append(formatNumberToString(tzHour, 2));
      dateBuffer.append("'");
      final int tzMinL = rawOffset / 60000;
      final int tzMin = tzMinL % 60;
      dateBuffer.append(formatNumberToString(tzMin, 2));
      dateBuffer.append("'");
    }

    return dateBuffer.toString();
  }

  /**
   * Left-pads with zeros to length, e.g. (7, 2) gives "07"; longer values are unchanged. The minus
   * sign counts in the length, so (-5, 3) gives "0-5".
   */
  public static String formatNumberToString(int value, int length) {
    StringBuffer resultBuffer = new StringBuffer();
    final String valueStr = Integer.toString(value);
    final int padLength = length - valueStr.length();
    for (int i = 0; i < padLength; i++) {
      resultBuffer.append('0');
    }
    resultBuffer.append(valueStr);
    return resultBuffer.toString();
  }

  /**
   * Uses the "qa_signing_date" system property, parsed by convertToCalendar, when it is set and
   * parses; otherwise the current time. toPDFDate can still return "qa_mod_date" instead. Any
   * failure gives null.
   */
  public static String getSigningDateStr(){
    try{
      Calendar signingDate = null;
      try{
        String signingDateStr = System.getProperty("qa_signing_date");
        if (signingDateStr != null && !"".equals(signingDateStr)) {
          signingDate = convertToCalendar(signingDateStr);
          Logger.log("qa_signing_date value is used when signing", Logger.STATEMENT);
        }
      }catch(Throwable t){
        Logger.log(t, Logger.STATEMENT);
      }
      signingDate = (signingDate == null) ? Calendar.getInstance(Locale.ENGLISH) : signingDate;
      return toPDFDate(signingDate);
    }catch(Throwable t){
      Logger.log(t);
      return null;
    }
  }

  /**
   * Parses "D:" then year, month, day, 12-hour hour, minute and second in the default time zone.
   * DateFormat.parse ignores trailing text, so a zone suffix such as "-03'00'" is read past and
   * not applied. Failures are logged and give null.
   */
  public static Calendar convertToCalendar(String pdfDate){
    Calendar calendar  = null;
    try{
      final StringBuffer formatMaskBuffer = new StringBuffer();
      formatMaskBuffer.append("\'D:\'");//D:200402020636-03'00'
      formatMaskBuffer.append("yyyyMMddhhmmss");
      SimpleDateFormat dateFormatter = new SimpleDateFormat(formatMaskBuffer.toString());
      Date date = dateFormatter.parse(pdfDate);
      calendar = Calendar.getInstance();
      calendar.setTime(date);
    }catch(Throwable t){
      Logger.log(t);
    }
    return calendar;
  }

  /**
   * Absolute difference, e.g. (3, 8) and (8, 3) both give 5.
   */
  public static float getDistance(float oneEnd, float theOtherEnd) {
    float distance = oneEnd - theOtherEnd;
    return (distance > 0) ? distance : (distance * -1);
  }

  /**
   * Reads the first four numbers between the first "[" and the first "]", e.g. "[0 0 612 792]"
   * gives {0, 0, 612, 792}. Fewer than four numbers, a bad number or missing brackets are logged
   * and give null.
   */
  public static float[] getRectangle(String rectangle) {
    float[] coordArray = new float[4];
    try {
      int stIdx = rectangle.indexOf("[");
      int edIdx = rectangle.indexOf("]");
      final StringTokenizer token = new StringTokenizer(rectangle.substring(
          stIdx + 1, edIdx));
      for (int i = 0; i < 4; i++) {
        coordArray[i] = VersionUtil.parseFloat(token.nextToken());
      }
    } catch (Exception exc) {
      Logger.log(exc);
      coordArray = null;
    }
    return coordArray;
  }

  /**
   * Two lowercase hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0aff"; convertToBytes turns
   * the result back.
   */
  public static String toHexString(byte[] data) {
    if (data == null) {
      return null;
    }
    final int length = data.length;
    final StringBuffer resultBuffer = new StringBuffer();
    for (int i = 0; i < length; i++) {
      final int ch = (data[i] & 0xFF);
      final String str = Integer.toHexString(ch);
      if (str.length() == 1) {
        resultBuffer.append('0');
      }
      resultBuffer.append(str);
    }
    return resultBuffer.toString();
  }

  /**
   * True, case-insensitively, for the same 13 names that getSecurityProps collects; all other
   * names, null included, give false.
   */
  public static boolean isEncryptionProperty(String propName) {
    boolean isEncryptionProp = false;
    if ("pdf-security".equalsIgnoreCase(propName)) {
      isEncryptionProp = true;
    }
    else if ("pdf-open-password".equalsIgnoreCase(propName)) {
      isEncryptionProp = true;
    }
    else if ("pdf-permissions-password".equalsIgnoreCase(propName)) {
      isEncryptionProp = true;
    }
    else if ("pdf-permissions".equalsIgnoreCase(propName)) {
      isEncryptionProp = true;
    }
    else if ("pdf-encryption-level".equalsIgnoreCase(propName)) {
      isEncryptionProp = true;
    }
    else if ("pdf-no-printing".equalsIgnoreCase(propName)) {
      isEncryptionProp = true;
    }
    else if ("pdf-no-changing-the-document".equalsIgnoreCase(propName)) {
      isEncryptionProp = true;
    }
    else if ("pdf-no-cceda".equalsIgnoreCase(propName)) {
      isEncryptionProp = true;
    }
    else if ("pdf-no-accff".equalsIgnoreCase(propName)) {
      isEncryptionProp = true;
    }
    else if ("pdf-enable-accessibility".equalsIgnoreCase(propName)) {
      isEncryptionProp = true;
    }
    else if ("pdf-enable-copying".equalsIgnoreCase(propName)) {
      isEncryptionProp = true;
    }
    else if ("pdf-changes-allowed".equalsIgnoreCase(propName)) {
      isEncryptionProp = true;
    }
    else if ("pdf-printing-allowed".equalsIgnoreCase(propName)) {
      isEncryptionProp = true;
    }
    return isEncryptionProp;
  }

  /**
   * Inserts a space and the value before the first "]": "[ a b ]" with "c" gives "[ a b  c]". A
   * string with no "]" makes insert throw StringIndexOutOfBoundsException.
   */
  public static String insertValueToArray(String array, String newValueToBeInserted) {
    final int index4ValueBuffer = array.indexOf("]");
    StringBuffer valueBuffer = new StringBuffer(array);
    valueBuffer.insert(index4ValueBuffer, ' '+newValueToBeInserted);//array elements including newly added value are separated by space.
    return valueBuffer.toString();
  }

  /**
   * E.g. ("1", "2") gives "[ 1 2 ]".
   */
  public static String makeArray(String value1, String value2) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[ ").append(value1).append(' ').append(value2).append(" ]");
    return buffer.toString();
  }


  /**
   * URLEncoder.encode with one argument uses the platform default charset; decoding each %XX back
   * to its byte gives the text's bytes in that charset, except that spaces become "+". E.g. "a b"
   * gives the bytes of "a+b", and a literal "+" also comes back as "+".
   */
  public static byte[] escapeToPDFURI(String text) {
    if (text == null) {
      return null;
    }
    String encodedURL = URLEncoder.encode(text);
    final int length = encodedURL.length();
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    for (int i = 0; i < length; i++) {
      final char ch = encodedURL.charAt(i);
      if (ch == '%') {
        final byte b = (byte) (Integer.parseInt(encodedURL.substring(i + 1,
            i + 3), 16));
        outStream.write(b);
        i = i + 2;
      } else {
        outStream.write((byte) ch);
      }
    }
    return outStream.toByteArray();
  }

  public static byte[] getStreamData(String streamObj) throws Exception {
    // get data from the object
    int streamIdx = streamObj.indexOf("stream") + 6;
    // Data starts after "stream" and its end of line: two characters if a CR follows, assumed to
    // be CRLF, otherwise one.
    if (streamObj.charAt(streamIdx) == '\r') {
      streamIdx += 2;
    } else {
      streamIdx++;
    }
    int endStreamIdx = streamObj.indexOf("endstream");
    String streamStr = streamObj.substring(streamIdx, endStreamIdx);
    // The stream dictionary is the first dictionary after "obj"; ISO-8859-1 turns each char of the
    // stream text back into the same byte value.
    String streamDict = FormUtil.getDictionary(streamObj.indexOf("obj")+3, streamObj);
    byte[] streamData = streamStr.getBytes("iso-8859-1");
    String filterValue;
    int filterStIdx = streamDict.indexOf("/Filter");
    if (filterStIdx != -1) {
      filterValue = getFilterValue(filterStIdx+7, streamDict);

      String[] filters = splitKeywords(filterValue);
      // Filters are applied in their listed order, e.g. "[/ASCII85Decode /FlateDecode]" decodes
      // ASCII85 first. An unsupported filter is logged and the data passes unchanged to the next
      // one.
      for (int i=0; i<filters.length; i++) {

        if (filters[i].startsWith("/FlateDecode")) {
          streamData = InflateFilter.inflate(streamData);
          // DecodeParms

          int decParamIdx = streamDict.indexOf("/DecodeParms");
          if (decParamIdx != -1) {
            // These defaults are used for keys missing from DecodeParms; the added offsets 12, 10,
            // 7, 17 and 8 are the lengths of the keys, so each number is read just after its key.
            // Only the Flate branch reads DecodeParms.
            int pred = 1;
            int colors = 1;
            int bits = 8;
            int columns = 1;

            String decodeDict = FormUtil.getDictionary(decParamIdx+12, streamDict);

            int predictorIdx = decodeDict.indexOf("/Predictor");
            if (predictorIdx != -1) {
              pred = Integer.parseInt(FormUtil.getInteger(predictorIdx+10, decodeDict));
            }
            int colorsIdx = decodeDict.indexOf("/Colors");
            if (colorsIdx != -1) {
              colors = Integer.parseInt(FormUtil.getInteger(colorsIdx+7, decodeDict));
            }
            int bpcIdx = decodeDict.indexOf("/BitsPerComponent");
            if (bpcIdx != -1) {
              bits = Integer.parseInt(FormUtil.getInteger(bpcIdx+17, decodeDict));
            }
            int columnsIdx = decodeDict.indexOf("/Columns");
            if(columnsIdx != -1) {
              columns = Integer.parseInt(FormUtil.getInteger(columnsIdx+8, decodeDict));
            }
            streamData = Predictor.unfilter(streamData, pred, colors, bits,
                                            columns, 1);
          }
        }
        else if (filters[i].startsWith("/LZWDecode")) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          LZWDecoder decoder = new LZWDecoder();
          decoder.decode(streamData, baos);
          streamData = baos.toByteArray();
        }
        else if (filters[i].startsWith("/ASCII85Decode")) {
          ASCII85Decoder decoder = new ASCII85Decoder();
          streamData = decoder.decode(streamData);
        }
        else {
          Logger.log("Filter "+filterValue+" is not supported", Logger.EXCEPTION);
        }
      }
    }

    return streamData;
  }

  /**
   * Returns the /Filter value from startIdx: the trimmed inside of an array, so "[/ASCII85Decode
   * /FlateDecode]" gives "/ASCII85Decode /FlateDecode", or the trimmed name; any other value gives
   * null.
   */
  public static String getFilterValue(int startIdx, String pdfObject) {
    String filterValue = getPDFAttributeValue(startIdx, pdfObject);
    if (filterValue == null) {
      return filterValue;
    }

    int arrayStIdx = filterValue.indexOf('[');
    if (arrayStIdx != -1) {
      int arrayEdIdx = filterValue.indexOf(']');
      return filterValue.substring(arrayStIdx+1, arrayEdIdx).trim();
    } else {
      return filterValue.trim();
    }
  }

  /**
   * Splits on each "/" that isn't at position 0, keeping each slash and the text up to the next
   * one: "/ASCII85Decode /FlateDecode" gives "/ASCII85Decode " with its trailing space, then
   * "/FlateDecode". That space is why getStreamData matches with startsWith. Text before the first
   * slash is dropped, and input with no slash gives one empty entry.
   */
  public static String[] splitKeywords(String arrayString) {
     Vector<String> list = new Vector<String>();

     Pattern pattern = Pattern.compile("/[^/]*");
     Matcher matcher = pattern.matcher(arrayString);
     StringBuffer buf = new StringBuffer();
     int start = 0;
     int end = 0;
     while (matcher.find()) {
         start = matcher.start();
         if (start > 0 && end <= start) {
             list.add(buf.toString());
             buf = new StringBuffer();
         }
         end = matcher.end();
         buf.append(arrayString.substring(start, end));
     }
     list.add(buf.toString());
     return list.toArray(new String[0]);
  }

  public static int indexOfKeyword(String str, String keyword) {
    return indexOfKeyword(str, keyword, 0);
  }

  /**
   * Finds keyword only where the next character is whitespace or a delimiter, so "/Filter" isn't
   * matched inside "/FilterX". It recurses from after each false hit, one call per hit. Null or
   * empty inputs give -1.
   */
  public static int indexOfKeyword(String str, String keyword, int startIdx) {
    if (str == null || str.length() == 0) {
      return -1;
    }
    if (keyword == null || keyword.length() == 0) {
      return -1;
    }
    int idx = str.indexOf(keyword, startIdx);
    if (idx == -1) {
      return -1;
    }
    // When the keyword ends the string, or only one character follows it, the match is returned
    // without checking that character.
    if (str.length() <= idx+keyword.length()+1) {
      return idx;
    }
    char ch = str.charAt(idx+keyword.length());
    switch (ch) {
    case 0x00:
    case 0x09:
    case 0x0A:
    case 0x0C:
    case 0x0D:
    case 0x20:
    case '%':
    case '(':
    case ')':
    case '[':
    case ']':
    case '<':
    case '>':
    case '{':
    case '}':
    case '/': {
      return idx;
    }
    default: {
      return indexOfKeyword(str, keyword, idx+keyword.length());
    }
    }
  }
}
