package oracle.xdo.common.pdf.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;

/**
 * Wraps the Outside In Export SDK, reached only by reflection, so this class compiles and loads
 * without that library on the classpath; checkLibrary reports whether it is present.
 */
public class PDFExporter {
  private Properties mConfigProps = new Properties();
  private String mTmpDirPath = System.getProperty("java.io.tmpdir");
  /**
   * Static, so setBaseDirectory affects every instance; checkInFile reads it at each call rather
   * than caching it.
   */
  private static File mBaseDirectory = null;
  
  public static void setBaseDirectory (File baseDirectory) {
    mBaseDirectory = baseDirectory;
  }
  
  public PDFExporter() {
    Logger.init(); 
  }

  /**
   * Constructs a PDFExporter object with configuration values given as a Properties object.
   * @param configProps Java Properties object which contains the settings to be passed on to Outside In Export.
   */
  public PDFExporter(Properties configProps) {
    // Chaining to the no-arg constructor runs Logger.init before any settings are applied.
    this();
    // A null argument keeps the empty Properties, so conversion runs with all defaults.
    if (configProps != null) {
      mConfigProps = configProps;
    }
  }

  /**
   * Constructs a PDFExporter object with optional configuration valued supplied
   * using a configuration file.
   * @param configFilePath Absolute path of the configuration file which contains the settings to be passed to Outside In.
   *                       If it is set to null or An empty String, no property will be used and all default values will be used.
   *                       If file does not exist or is not accessible, a FileNotFoundException will be thrown.
   * @exception FileNotFoundException Thrown when the file does not exist or is not reachable.
   * @exception IOException Thrown when an I/O error occurs.
   */
  public PDFExporter(String configFilePath) throws FileNotFoundException, IOException {
    this();
    // if there is a file specified in the input argument, load and use its values
    if ((configFilePath != null) &&
        (configFilePath.length() > 0)) {
      File configFile = new File(configFilePath);
      // Missing, a directory, or unreadable all raise the same FileNotFoundException with no
      // message; the reason is only in the log.
      if (!configFile.exists() ||
          !configFile.isFile() ||
          !configFile.canRead()) {
        Logger.log(this, "Cannot read the configuration file " + configFilePath + ".", Logger.ERROR);

        throw new FileNotFoundException();
      }

      BufferedReader bufferedReader = null;
      try {
        bufferedReader = new BufferedReader(new FileReader(configFile));
        String line = null;

        while ((line = bufferedReader.readLine()) != null) {
          processLine(line);
        }

      } finally {
        if (bufferedReader != null) {
          try {
            bufferedReader.close();
          } catch (Exception e) {}
        }
      }
    }
  }

  /**
    * Private method to read a non-empty line from the PDFExporter configuration file.
    * When the line is not empty, it adds the contents into the Properties object.
    * @param line a line read from the configuration file.
    */
  private void processLine(String line) {
    // Everything from the first '#' onward is a comment, so a value can never contain '#'.
    int indPound = line.indexOf('#');

    String trimmedLine = (indPound == -1) ? line.trim(): line.substring(0, indPound).trim();
    if (trimmedLine.length() == 0) {
      //this is line is empty, use the next line
      return;
    }

    StringTokenizer tokenizer = new StringTokenizer(trimmedLine);

    // Key and value are split on whitespace, so a key cannot hold a space; a line with a key but
    // no value makes nextToken throw NoSuchElementException out of the constructor.
    String key = tokenizer.nextToken();
    String value = tokenizer.nextToken();

    //some of the values might have a space character, if that is the case just append
    //the rest of the tokens again
    while(tokenizer.hasMoreTokens()) {
      // Runs of whitespace inside a value collapse to one space, e.g. "a   b" is stored as "a b".
      value = value + " " + tokenizer.nextToken();
    }

    // A key that appears twice keeps its last value.
    mConfigProps.setProperty(key, value);
  }

  /**
   * Method to get the absolute path of the temporary directory used in the
   * conversion, which by default will be the system temporary directory
   * identified by the "java.io.tmpdir" system property.
   * @return absolute path of the temp directory to be used while converting
   * @see setTempDir
   */
  public String getTempDir() {
    return mTmpDirPath;
  }

  /**
   * Method to set the temp directory used in the conversion to be
   * different from the default. By default will be the system temporary directory
   * identified by the "java.io.tmpdir " system property.
   *
   * @param tmpDirPath path of the directory to be used as temp directory
   *
   * @see getTempDir
   */
  public void setTempDir(String tmpDirPath) {
    // Not checked here; a bad path only fails when convert creates its temp files.
    mTmpDirPath = tmpDirPath;
  }

  /**
   * Converts the given input document to PDF.
   * @param inStream InputStream of the document to be converted to PDF
   * @param outStream OutputStream of the resulting PDF document
   * @param timeout maximum time to be spent for conversion
   *
   * @return true in case conversion is successful, false otherwise
   * @exception NullPointerException if the InputStream or OutputStream is null.
   */
  public boolean convert(InputStream inStream,
                         OutputStream outStream,
                         long timeout) throws Exception {
    // Both streams are needed; either null logs and throws NullPointerException rather than
    // returning false.
    if ((inStream != null) && (outStream != null)) {
      String inFilePath = null;
      String outFilePath = null;
      FileInputStream resultPDFInStream = null;

      try {
        // The input is spooled to a temp file because the export call works on file paths, not
        // streams.
        inFilePath = PDFUtil.writeInputStreamToRandomFile(inStream, mTmpDirPath);
        outFilePath = TmpFile.createTmpFile("pdftemplate", "tmp", mTmpDirPath).getCanonicalPath();

        boolean result = convert(inFilePath, outFilePath, timeout);
        // On failure nothing is written to outStream, and the caller learns of it only from the
        // false return.
        if (result) {
          resultPDFInStream = new FileInputStream(outFilePath);

          byte[] data = new byte[1024];
          int bytesRead = 0;
          while ((bytesRead = resultPDFInStream.read(data)) != -1) {
            outStream.write(data, 0, bytesRead);
          }
          // outStream is flushed but not closed; the caller still owns it.
          outStream.flush();
        }
        return result;
      } finally {
        if (resultPDFInStream != null) {
          resultPDFInStream.close();
        }
        if (inFilePath != null) {
          new File(inFilePath).delete();
        }
        if (outFilePath != null) {
          new File(outFilePath).delete();
        }
      }
    } else {
      Logger.log(this, "The input stream or output stream must not be null.", Logger.ERROR);
      throw new NullPointerException();
    }
  }

  /**
   * Check if the given file exists. If not, and mBaseDirectory is is defined,
   * try to construct a new File with that directory as the base and check if
   * that exists or not.
   *
   * @return Canonical path of this file, based on the current state of mBaseDirectory
   */
  private String checkInFile(String inFilePath) throws IOException {
    File inFile = new File(inFilePath);
    if (!inFile.exists()) {
      if (mBaseDirectory == null) {
        throw new FileNotFoundException("The file " + inFilePath + " does not exist.");
      }

      inFile = new File(mBaseDirectory, inFilePath);
      if (!inFile.exists()) {
        throw new FileNotFoundException("The file " + inFilePath + " does not exist.");
      }
    }
    return inFile.getCanonicalPath();
  }

  /**
   * Converts the given input document into PDF.
   * @param inFilePath absolute path of the document to be converted to PDF
   * @param outFilePath absolute path of the resulting PDF.
   * @param timeout maximum time to be spent for conversion
   *
   * @return true in case conversion is successful, false otherwise
   * @exception FileNotFoundException if the specified input file does not exist.
   * @exception NullPointerException if the specified input or output file path is null or an empty String.
   */
  public boolean convert(String inFilePath,
                         String outFilePath,
                         long timeout) throws Exception {
    if ((inFilePath != null) &&
        (inFilePath.length() != 0) &&
        (outFilePath != null) &&
        (outFilePath.length() != 0)) {
      // Runs before the reflective calls, so a missing input file fails fast with
      // FileNotFoundException.
      inFilePath = checkInFile(inFilePath);
      // Output format id passed to the export call; it always requests PDF.
      String outputid = "FI_PDF";
      try {
        // Load the Outside In classes and methods through reflection

        // first get the important classes
        Class exportClass = Class.forName("com.outsideinsdk.Export");

        // get the constructor and the methods we will use
        Constructor constructor = exportClass.getConstructor(new Class[] { Properties.class });
        Method convertMethod = exportClass.getMethod("convert",
                                                     new Class[] {
                                                     String.class,
                                                     String.class,
                                                     String.class,
                                                     long.class
                                                     });

        // run the conversion method
        Object result = convertMethod.invoke(constructor.newInstance(new Object[] { mConfigProps }),
                                             new Object[] {
                                             inFilePath, outFilePath, outputid,
                                             new Long(timeout)
                                             });

        // interpret the result and return accordingly
        Class statusClass = Class.forName("com.outsideinsdk.ExportStatusCode");

        // get the relevant methods and constants
        Method getCodeMethod = statusClass.getMethod("getCode",
                                                     new Class[] { });
        // The status code is compared by number, taken from SCCERR_OK, not by object identity.
        Field okField = statusClass.getField("SCCERR_OK");
        Object sccerr_ok = okField.get(null);

        // compare the code with SCCERR_OK
        int resultInt = ((Integer)getCodeMethod.invoke(result, new Object[] { })).intValue();
        int okInt = ((Integer)getCodeMethod.invoke(sccerr_ok, new Object[] { })).intValue();
        if (resultInt == okInt) {
          Logger.log(this, result.toString(), Logger.STATEMENT);
          Logger.log(this, "Conversion Successful.", Logger.STATEMENT);
          return true;
        } else {
          Logger.log(this, result.toString(), Logger.ERROR);
          Logger.log(this, "Conversion Failed.", Logger.ERROR);
          return false;
        }
      } catch (ClassNotFoundException e) {
        Logger.log(this, "Cannot find Export class. Please make sure that you installed Outside In PDF Export correctly.", Logger.ERROR);
        // Rethrown after logging so callers can tell a missing library from a failed conversion,
        // which returns false.
        throw e;
      } catch (Exception e) {
        Logger.log(this, "Problem happened while converting " + inFilePath + ".", Logger.ERROR);
        throw e;
      }
    } else {
      Logger.log(this, "The input or output file path must not be null or size zero.", Logger.ERROR);
      throw new NullPointerException();
    }
  }

  /**
   * Checks for the existance of the Outside In Export library.
   * @return true in case the library exists, false otherwise
   */
  public static boolean checkLibrary() {
    try {
      Class.forName("com.outsideinsdk.Export");
    } catch (ClassNotFoundException e) {
      return false;
    }

    return true;
  }
}
