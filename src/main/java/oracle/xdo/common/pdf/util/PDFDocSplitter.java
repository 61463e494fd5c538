package oracle.xdo.common.pdf.util;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.pdf.PDFParser;
import oracle.xdo.template.pdf.PDFWriter;
import oracle.xdo.template.pdf.util.FormUtil;
import oracle.xdo.template.pdf.util.PDFObjectDictionary;

/**
 *
 * <p>
 * This utility allows an application to split a large PDF document into
 * multiple smaller sized PDF documents.
 * </p>
 * <p>
 * Note that the user can control the maximum permitted number of pages in each
 * document.
 * </p>
 *
 */
public class PDFDocSplitter
{
  public static final String RCS_ID =
    "$Header: /vob/tmp/xdo/src/oracle/xdo/common/pdf/util/PDFDocSplitter.java,v 1.5 2008/01/08 00:10:04 devuser2 Exp $";

  protected Object    mInputPDF;
  protected String    mTmpDir;
  protected Properties mConfig;
  protected int       mMaxPages;
  protected boolean   mUseScalableFeature;

  /**
   * Constructor
   */
  public PDFDocSplitter()
  {
    init();
  }

  /**
   * This constructor takes the full path to the input file.
   *
   * @param inputPDF The full path to the input file.
   */
  public PDFDocSplitter(String inputPDF)
  {
    init();
    setInputPDF(inputPDF);
  }

  /**
   * This constructor takes an InputStream of the input file.
   *
   * @param inputPDF The InputStream of the input file.
   */
  public PDFDocSplitter(InputStream inputPDF)
  {
    init();
    setInputPDF(inputPDF);
  }

  /**
   * Initialize all variables with default value.
   */
  public void init()
  {
    mTmpDir              = null;
    mConfig              = null;
    mInputPDF            = null;
    mMaxPages            = 100;
    mUseScalableFeature = true; 
  }

  /**
   * Set the maxiumum number of pages in the output PDF documents
   * @param maxPages Maximum number of pages allowed in an output document
   */
  public void setMaxPages(int maxPages)
  {
    mMaxPages = maxPages;
  }

  /**
   * Turn the scalable (low memory) parsing on or off
   * @param flag true=> use scalable features, false=> with-memory only mode
   */
  public void setUseScalable(boolean flag)
  {
    mUseScalableFeature = flag;
  }

  /**
   * Set the configuration as defined by XDO Core's
   * oracle.xdo.common.config.ConfigReader
   * @param prop The properties object
   */
  public void setConfig(Properties prop)
  {
    mConfig = prop;
  }

  /**
   * An explicit system-temp-dir in the config takes priority over the JVM temporary directory. A
   * trailing separator is ensured so file names can be appended directly.
   */
  protected void checkTmpDir()
  {
    if (mConfig != null)
    {
      // A config that lacks the key sets mTmpDir back to null, so the JVM default is used below.
      mTmpDir = mConfig.getProperty("system-temp-dir");
    }

    if (mTmpDir == null)
    {
      mTmpDir = System.getProperty("java.io.tmpdir");
    }

    if (!mTmpDir.endsWith(File.separator))
    {
      mTmpDir += File.separator;
    }
  }

  /**
   * Set the input PDF if it is a file. This is an alternative to
   * using the constructor with the same signature.
   * @param inputPDF Full path to the input file.
   */
  public void setInputPDF(String inputPDF)
  {
    mInputPDF = inputPDF;
  }

  /**
   * Set the input PDF if it is an InputStream. This is an
   * alternative to using the constructor with the same signature.
   * @param inputPDF InputStream of the input file
   */
  public void setInputPDF(InputStream inputPDF)
  {
    mInputPDF = inputPDF;
  }

  /**
   * from and to are zero-based and inclusive; every page outside that range is removed from the
   * parser's object dictionary.
   */
  public void removePages(
    int from,
    int to,
    PDFParser pdfParser)
  {
    PDFObjectDictionary objectDictionary = pdfParser.getPDFObjectDictionary();
    Hashtable objectStorage = objectDictionary.getObjectStorage();

    // put list of all page keys in the original PDF into a vector
    Vector pageKeys = FormUtil.getPageKeys(
      pdfParser.getRootKey(),
      objectStorage);

    int pageCount = pageKeys.size();
    Vector pagesToRemove = new Vector();

    Logger.log("Extracting Pages between: " + from + " to " + to + " out of " + pageCount + " total...", Logger.STATEMENT);

    // For every page in the original PDF,
    // check if the page should be removed
    for (int i = 0; i<pageCount; i++)
    {
      // For example, with from=2 and to=4 out of 7 pages, pages 0, 1, 5 and 6 are removed.
      if (i < from || i > to)
      {
          Integer currentPageKey = (Integer)pageKeys.elementAt(i);     // get page key
          pagesToRemove.addElement(currentPageKey); // this page is outside the range and should be removed
      }
    } // for

    // Remove the pages specified!
    if (pagesToRemove.size() > 0)
        PDFUtil.removePages(pagesToRemove, objectDictionary);
  } // removePages()

  /**
   * Split the input PDF into mMaxPages-page
   * documents. The maximum number of pages can be set by setMaxPages and the
   * default is 100. The last document outputted may contain less than mMaxPages
   *
   * @return The String array with full path of each output document.
   * @throws Exception If any parsing or I/O Exceptions occur
   */
  public String[] process() throws Exception
  {
    checkTmpDir();

    if (mInputPDF != null)
    {
      InputStream inputPDF = PDFUtil.getInputStream(mInputPDF);

      Vector outputFiles = new Vector(1);
      PDFParser originalParser = null;
      if (mUseScalableFeature)
      {
          // The scalable parser keeps its object storage under mTmpDir, which is why checkTmpDir
          // runs first.
          originalParser = new PDFParser(inputPDF, "oracle.xdo.template.pdf.util.ScalableHashtable", mTmpDir);
      }
      else
      {
          originalParser = new PDFParser(inputPDF);
      }
      // The whole document has been parsed at this point, so the input stream is no longer needed.
      inputPDF.close();

      int totalPageCount = PDFUtil.getPageCount(originalParser);
      int currentPage = 0;

      int i=0;
      while (currentPage < totalPageCount)
      {
        // Each chunk works on a clone, so removing pages never alters originalParser for later
        // chunks.
        PDFParser pdfParser = (PDFParser)originalParser.clone();
        String newPDFFile = PDFUtil.getUniqueRandomFilename(
          "pdfout",
          "pdf",
          mTmpDir);
        int from = currentPage;
        // Clamped to the last page, so the final chunk may be shorter. For example, 250 pages with
        // mMaxPages=100 gives 0-99, 100-199 and 200-249.
        int to = Math.min(currentPage + mMaxPages - 1, totalPageCount - 1);
        removePages(from, to, pdfParser);
        OutputStream outStream = null;
        try
        {
          outStream = PDFUtil.getOutputStream(newPDFFile);
          PDFWriter pdfWriter = new PDFWriter(pdfParser);
          pdfWriter.generatePDF(outStream);

          /**
           * Register a well-formed file as a process result.
           */
          outputFiles.addElement(newPDFFile);
          outStream.flush();
          outStream.close();
          pdfParser.clean();
        }
        finally
        {
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (Exception e) {}
            }
        }
        // A non-positive mMaxPages would never advance currentPage, so this loop relies on
        // setMaxPages receiving a value greater than 0.
        currentPage += mMaxPages;
        i++;
      }
      originalParser.clean();
      originalParser = null;

      String[] outputFilesArray = new String[outputFiles.size()];
      outputFiles.copyInto(outputFilesArray);

      // Reset all instance variables everytime process is finished
      // so that it can be reused properly.
      init();

      return outputFilesArray;
    }
    else
    {
      throw new Error("PDF Input Stream not set!");
    }
  }

  public static void printUsage()
  {
      Logger.log("Usage: java oracle.xdo.common.pdf.util.PDFDocSplitter [-debug <true or false>] [-maxPages <max # of pages>] -dir <output dir> -pdf <input pdf>", Logger.ERROR);
      Logger.log("-pdf < file>: Input PDF file (REQUIRED)", Logger.ERROR);
      Logger.log("-dir <directory>: Specify output directory (REQUIRED)", Logger.ERROR);
      Logger.log("-debug <true or false>: Turns on or off debugging (OPTIONAL)", Logger.ERROR);
      Logger.log("-maxPages <number greater than 0>: Maximum number of pages in each output file (OPTIONAL, default is 100)", Logger.ERROR);
      Logger.log("-useScalable <true or false>: Turns on or off low memory option for PDFParser (OPTIONAL, default is true)", Logger.ERROR);
  }

  /**
   * <p>
   * Main routine. This is good for command line tests or when this class is
   * being used as a command line utility.
   * </p>
   * <pre>
   * Usage: java oracle.xdo.common.pdf.util.PDFDocSplitter
   *        [-debug <true or false>]
   *        [-maxPages <maximum number of pages>]
   *        -pdf <input PDF file>
   *        -dir <output dir>
   * </pre>
   *
   * @param args The command line arguments
   *             <dl>
   *             <dt>-pdf file</dt>
   *             <dd>Specify input file (REQUIRED)</dd>
   *             <dt>-dir directory</dt>
   *             <dd>Specify out directory (REQUIRED)</dd>
   *             <dt>-debug "true" or "false"</dt>
   *             <dd>Turns on or off debugging mode(OPTIONAL)</dd>
   *             <dt>-maxPages <# of Pages></dt>
   *             <dd>Specify # of pages that can exist(OPTIONAL, default is 100)</dd>
   *             <dt>-useScalable <true or false></dt>
   *             <dd>Turns on or off low memory option for PDFParser(OPTIONAL, default is true)</dd>
   *             </dl>
   */
  public static void main(String[] args)
  {
    Properties config = new Properties();
    Hashtable argMapping = new Hashtable(4);
    for (int i = 0; i < args.length; i++)
    {
      String arg = args[i];
      if (arg.startsWith("-"))
      {
        String key = arg.substring(1);
        // Every dash-prefixed argument takes the next argument as its value; a flag given as the
        // last argument throws ArrayIndexOutOfBoundsException.
        String value = args[i+1];
        argMapping.put(key, value);
      }
    }

    String tmp = (String)argMapping.get("dir");
    if (tmp != null)
    {
        // The output directory is passed as the temp directory, so the split files are written
        // there.
        config.put("system-temp-dir", tmp);
    }

    String debug = (String)argMapping.get("debug");
    if ((debug != null)
        && (debug.equals("true")))
    {
      Logger.setLevel(Logger.STATEMENT);
    }

    String maxPages = (String)argMapping.get("maxPages");
    String pdfIn = (String)argMapping.get("pdf");
    String useScalable = (String)argMapping.get("useScalable");

    if ((pdfIn == null)
      || (tmp == null))
    {
        Logger.log("Invalid arguments", Logger.ERROR);
        printUsage();
        System.exit(1);
    }

    try {
        PDFDocSplitter pdfDocSplitter = new PDFDocSplitter();

        if (maxPages != null)
        {
            pdfDocSplitter.setMaxPages(Integer.parseInt(maxPages));
        }

        if ((useScalable != null)
          && (useScalable.equals("false")))
        {
            pdfDocSplitter.setUseScalable(false);
        }

        pdfDocSplitter.setConfig(config);
        pdfDocSplitter.setInputPDF(pdfIn);

        String[] output = pdfDocSplitter.process();

        for (int i = 0; i < output.length; i++)
        {
          Logger.log("PDFDocSplitter generated output: " + output[i], Logger.STATEMENT);
        } // for
    } catch (Exception e) {
        Logger.log(e);
    }
  } // main()
} // PDFDocSplitter
