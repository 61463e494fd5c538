/*
 * Flattens an XML data file into CSV or XML output in two passes. First, process() SAX-parses the
 * input with a DataModelBuilder as content handler to build a DataModel. Then it hands that model,
 * the same input file and the output stream to a DocLoader. Settings come from the setters plus a
 * Properties object that checkOtherProperties() reads at the start of every run, and setData and
 * setOutput must both be called before process(). A stream input is copied to a temporary file,
 * and that file and the streams are recorded in mToBeCleaned and released when process() ends.
 * cancelProcess() may come from another thread, such as ProcessCancel; it sets a volatile flag and
 * forwards to the active DocLoader.
 */
package oracle.xdo.common.xml.flatten;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Properties;

import oracle.xdo.XDOException;
import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.io.FileUtil;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.LimitedCache;
import oracle.xdo.common.util.XDOVector;
import oracle.xdo.common.xml.XDOSAXParser;
import oracle.xdo.template.Cancellable;
import oracle.xdo.template.ProcessCancelledException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 This is the public api of FlattenXML.
 <p>
 Usage:<br>
 FlattenXML docParser = new FlattenXML();
 docParser.setOutputType(FlattenXML.OUT_TYPE_...);
 docParser.setData(...);
 docParser.setOutput(...);
 docParser.process();
 
 @see DocLoader
 **/
public class FlattenXML implements Cancellable 
{
  /**
   * Property name for user specified delimiter like comma, tab, etc between
   * columns in a row. If not specified, default delimiter is the comma.
   */
  public static final String DELIMITER_CHAR = "XML2CSV_DELIMITER_CHAR";

  /**
   * Property name to denotes which element is the actual element holding
   * row in the XML.
   * User can specify a local name (no namespace), as long a unique element in the 
   * data file with this LocalName. 
   */
  public static final String FLAT_ELEMENT = "flat_element";

  /**
   * Denotes Output is XML
   */
  public static final int OUT_TYPE_XML = 0;
  /**
   * Denotes Output is CSV
   */
  public static final int OUT_TYPE_CSV = 1;
  
  /**
   * Row limit used when the flattenxml-max-rows property is absent or empty: 100 * 1024 = 102400.
   */
  public static final int DEFAULT_MAX_ROWS = 100 * 1024;

    /**
     * Receives the SAX events in parse() and holds both the resulting DataModel and the mStatus
     * flag that process() checks for parse success.
     */
    private DataModelBuilder mDataModelBuilder;
    //
    private File mXmlFile = null;
    /**
     * The setData overloads refuse to set this field when mXmlFile is already set, and the
     * reverse.
     */
    private InputStream mXmlInStream = null;
    private File mOutFile = null;
    private File mLogFile = null;
    /**
     * As with the input, setOutput refuses to set this field when mOutFile is already set, and the
     * reverse; this stream is closed by process() like any internally opened one.
     */
    private OutputStream mOutStream = null;
    private int mOutType = OUT_TYPE_XML;
    private String mOutEncoding = "UTF-8";
    //Temporary files and streams to be closed or deleted after process()
    private XDOVector mToBeCleaned = new XDOVector();
    //
    private Properties mProps = null;
    //
    private String mFlatRootElement;
    /**
     * Replaced only by a DELIMITER_CHAR property of exactly one character.
     */
    private char mDelimiter = ',';
    private boolean mTrimSpaces = false;
    /**
     * Passed to DocLoader.setMaxRows; checkOtherProperties() sets it to -1 for a non-positive or
     * unparseable property value.
     */
    private int mMaxRows = DEFAULT_MAX_ROWS;

  //Cancellable 
    private volatile boolean mIsCancelled = false;
    /**
     * Non-null only while DocLoader.process runs, so that cancelProcess() has something to forward
     * the cancellation to.
     */
    private DocLoader mDocLoader = null; 
    /**
     * Reset at the start of each process() call and used only to report how many seconds passed
     * before a cancellation.
     */
    private long mProcessStartTime = System.currentTimeMillis();

    /**
     * Constructor
     */
    public FlattenXML() 
    {
        mDataModelBuilder = new DataModelBuilder(this);
    }

    /**
     * Set the desired output type. Available values:
     * <ul>
     * <li><code>OUT_TYPE_CSV</code></li>
     * <li><code>OUT_TYPE_XML</code></li>
     * <ul>
     * XML is the default.
     */
    public void setOutputType(int type) 
    {
        mOutType = type;
    }

    /**
     * Input XML File.
     */
    public void setData(File xmlFile) throws XDOException 
    {
        // Only the other overload is rejected; calling setData(File) twice simply replaces the
        // file.
        if (mXmlInStream != null) 
            {throw new XDOException("Trying to call twice, setData(InputStream) has already been called.");}
        mXmlFile = xmlFile;
    }

    /**
     * Input XML stream. Note that, for large data files,  
     * this is slower than calling setData(File xmlFile).
     */
    public void setData(InputStream inSource) throws XDOException 
    {
        if (mXmlFile != null) 
            {throw new XDOException("Trying to call twice, setData('"+mXmlFile.toString()+"') has already been called.");}
        mXmlInStream = inSource;
    }

    /**
     * Output File.
     */
    public void setOutput(File outFile) throws XDOException 
    {
        if (mOutStream != null) 
                {throw new XDOException("Trying to call twice, setOutput(OutputStream) has already been called.");}
        mOutFile = outFile;
    }

    /**
     * Output stream.
     */
    public void setOutput(OutputStream outStream) throws XDOException 
    {
        if (mOutFile != null) 
            {throw new XDOException("Trying to call twice, setOutput('"+mOutFile.toString()+"') has already been called.");}
        mOutStream = outStream;
    }

    /**
     Set configuration properties.
     */

    public void setConfig(Properties props) 
    {
        mProps = props;
    }

    /**
     * Set character encoding for the output
     */
    public void setOutputEncoding(String outEncoding) 
    {
        // A null or unsupported name is logged and ignored, so the previous encoding (UTF-8 unless
        // changed) stays in effect.
        if (outEncoding != null && Charset.isSupported(outEncoding)) 
        {
            mOutEncoding = outEncoding;
        } else 
        {
            Logger.log(this, "Output Encoding '" + outEncoding + " is not supported", Logger.ERROR);
        }
    }

  /**
   * Specify Flat Root Element. This should be a "local name" or "qualified name" for
   * the element you want to be flattened. Example, the PoLine for XML PurchaseOrder.
   * This is only needed if we have more than one elements represent a row in metadata.
   */
  public void setFlatRootElement(String fren)
  {
    // A FLAT_ELEMENT property overrides this value when process() runs checkOtherProperties(), and
    // a blank property resets it to null.
    mFlatRootElement = fren;
  }

  /**
   * Set log file to debug DocLoader query flow.
   */
    private void setLogFile(File logFile) 
    {
        // Private and set only from main(); the file is passed through to DocLoader.process.
        mLogFile = logFile;
    }

  /**
   * Perform the XML flattening process
   */
  public void process() throws XDOException
  { 

    mProcessStartTime = System.currentTimeMillis();
    try
    {
      // -- check params
      File xmlFile = mXmlFile;
      if (mXmlFile == null && mXmlInStream == null)
        throw new XDOException("The setData(...) has not been called.");

      if (mOutFile == null && mOutStream == null)
        throw new XDOException("The setOutput(...) has not been called.");

      String tmpDirName = null;
      // The system-temp-dir property takes precedence over java.io.tmpdir; the directory is
      // created if missing because the temp input copy and DocLoader both use it.
      if(mProps != null)
          tmpDirName = mProps.getProperty("system-temp-dir");

        if( tmpDirName == null) 
        {
            tmpDirName = System.getProperty("java.io.tmpdir");
            Logger.log(this, "System tmp directory '"+tmpDirName+"' is used.", Logger.PROCEDURE);  
        }

        File tmpDir = new File(tmpDirName);
        try {
            if(!tmpDir.exists()) 
                tmpDir.mkdirs();
        } catch(Exception ioe) 
            {throw new XDOException(ioe);}

        // Must run before parse() and before the DocLoader is built, because it pushes the trim
        // flag into the builder and sets the delimiter, flat element, trim flag and row limit read
        // below.
        checkOtherProperties();
        
        // -- convert inputstream to a temp file
        if(xmlFile == null && mXmlInStream != null)
        {
            // The stream is copied to a file so that both passes can read the input through a file
            // URL, which is why setData(File) is the faster path.
            xmlFile = File.createTempFile("XDOFlattenXML", ".xml", tmpDir);
            mToBeCleaned.addElement(xmlFile);
        
            //NOTE: Anything inserted into this vector must either have method
            //      close(), or it should be a File. It won't be cleared if neither
            //      are true
            mToBeCleaned.addElement(mXmlInStream);
          FileUtil.writeLargeFile(mXmlInStream, xmlFile);
        }
        
        // -- Step 1 -- build the datamodel from xml file by saxparsing
        String xmlUrlName = xmlFile.toURI().toURL().toExternalForm();
        InputSource xmlInputSOurce = new InputSource(xmlUrlName);
        
        // parse() logs and swallows its exceptions, so failure shows up only through getStatus()
        // returning false.
        parse(xmlInputSOurce, null);
        if(!getStatus())
            throw new XDOException("Failed to parse XML data file '"+xmlUrlName+"'.");
        
        //-- Step 2 -- "flatten" or put data back to plain text.
        DataModel dm = getDataModel();

        OutputStream flattenOut = null;
        
      // Checked before the output file is opened, so a run cancelled during parsing creates no
      // output file.
      checkAndThrowCancelledException();
      
        if(mOutFile!=null) 
            flattenOut = new FileOutputStream(mOutFile);
        else 
            flattenOut = mOutStream;
        
            // Registered even when it is the caller's own stream, so the stream is closed once
            // process() returns.
            mToBeCleaned.addElement(flattenOut);

        // The BOM flag is passed on as a string and defaults to "true" when there are no
        // properties or the property is missing.
        String csvBom = (mProps != null) ? mProps.getProperty("csv-output-bom") : null;
        if(csvBom == null)
        {
            csvBom = "true";
        }
    
      // DocLoader reads xmlFile a second time, guided by the DataModel built in step 1.
      mDocLoader = new DocLoader(dm, mFlatRootElement, mTrimSpaces);
        mDocLoader.setOutputEncoding(mOutEncoding);
        mDocLoader.setDelimiter(mDelimiter);
        mDocLoader.setCsvOutputEncodingBom(csvBom);
        mDocLoader.setOutputType(mOutType);
        mDocLoader.setMaxRows(mMaxRows);
        mDocLoader.process(xmlFile, flattenOut, tmpDir, mLogFile);
      mDocLoader = null;

    } 
  catch(XDORuntimeException xdore)
    {
    // Runtime exceptions propagate even after cancellation.
    throw xdore;
  } 
  catch(XDOException xdoExp) 
    {
      // After cancelProcess(), checked exceptions are swallowed and process() returns normally,
      // since the failure is expected to come from the cancellation.
      if(!mIsCancelled)
      throw xdoExp;
  } 
  catch(Exception otherExps) 
    {
      if(!mIsCancelled)
      throw new XDOException(otherExps);
  } 
  finally 
    {
        mDocLoader = null;
        // Runs on every exit path, so temporary files are deleted and registered streams closed
        // even when an exception propagates.
        cleanResources();
    }
    }
    
   
    /**
     Some properties are by-passed by DataLoader.
     */
    private void checkOtherProperties() 
    {
        // Without properties the fields keep their current values, including any left from an
        // earlier run on this instance.
        if(mProps == null)
            return;
        
        String delimiterValue = mProps.getProperty(DELIMITER_CHAR);
        // A tab ("\t") is accepted; an empty value or a multi-character one such as ";;" is
        // ignored.
        if(delimiterValue != null && (delimiterValue.length() == 1)) 
            {mDelimiter = delimiterValue.charAt(0);}
            
        String flatElement = mProps.getProperty(FLAT_ELEMENT);
        if(flatElement != null) {
            flatElement = flatElement.trim();
            mFlatRootElement = (flatElement.length() == 0)? 
                        null: flatElement;
        }

        String trimSpaces = mProps.getProperty("flattenxml-trim-whitespaces", "false");
        mTrimSpaces = "true".equalsIgnoreCase(trimSpaces);
        // The builder needs the flag during parsing, and DocLoader receives the same value in
        // process().
        mDataModelBuilder.setTrimSpaces(mTrimSpaces);
        
        //
        String maxRowsStr = mProps.getProperty("flattenxml-max-rows");
        // Example: "500" gives 500, "0" or "-3" give -1, "abc" fails to parse so val stays 0 and
        // gives -1, and an absent or empty value gives 102400.
        if(maxRowsStr != null && maxRowsStr.length() > 0) 
        {
            int val = 0;
            try {
                val = Integer.parseInt(maxRowsStr);
            } catch(Exception e) {}
            if(val <= 0) 
                mMaxRows = -1;
            else 
                mMaxRows = val;
        } else 
            mMaxRows = DEFAULT_MAX_ROWS;
    }
 
    /*******************************************************************
     **                   XML PARSER
     ******************************************************************/

    private void parse(File inFile, ErrorHandler errHan) 
    {
        // Opens the file as a stream and delegates to the InputSource overload. The status is held
        // at false and restored only if that call returns without throwing. The stream is closed
        // in finally.
        boolean oldStatus = mDataModelBuilder.mStatus;
        InputStream bis = null;
        try {
            mDataModelBuilder.mStatus = false;
            bis = new FileInputStream(inFile);
            parse(new InputSource(bis), errHan);
            mDataModelBuilder.mStatus = oldStatus;
        } catch(Exception ex) 
        {
            Logger.log(this, ex);
        } finally 
        {
           try {if(bis != null) bis.close();} catch(IOException ex){}
        }
    }
 
    private void parse(InputSource inSource, ErrorHandler errHan) 
    {
        // The status is forced to false during parsing and restored to its prior value only when
        // parser.parse returns normally, so any caught exception leaves it false.
        boolean oldStatus = mDataModelBuilder.mStatus;
        SaxErrorHandler ourErrHandler = null;
        long time1 = System.currentTimeMillis();
                
        XDOSAXParser parser = new XDOSAXParser(new Properties());
        parser.setPreserveWhitespace(false);
        parser.setContentHandler(mDataModelBuilder);
        // A fresh SaxErrorHandler is used when the caller supplies none; it only counts and logs
        // problems.
        if(errHan == null) {
            ourErrHandler = new SaxErrorHandler();
            errHan = (ErrorHandler) ourErrHandler;
        }
        parser.setErrorHandler(errHan);
        try {
            mDataModelBuilder.mStatus = false;
            parser.parse(inSource);
            mDataModelBuilder.mStatus = oldStatus;
        } catch(SAXParseException ex) 
        {
            // Exceptions are not logged once cancelProcess() has been called.
            if(!mIsCancelled)
              Logger.log(this, ex);
        } catch(SAXException ex) 
        {
            if(!mIsCancelled)
              Logger.log(this, ex);
        } catch(IOException ex) 
        {
            if(!mIsCancelled)
            Logger.log(this, ex);
        } catch(XDOException ex)
        {
            if(!mIsCancelled)
            Logger.log(this, ex);
        }
        long time2 = System.currentTimeMillis();
        // Elapsed milliseconds are shown as seconds: 1500 ms prints 1.500000.
        Logger.log(this, String.format("Parsing-1 XML to construct model. Time: %f secs", (float)((time2-time1)/1000.00)), Logger.PROCEDURE);
    }

    private boolean getStatus() 
    {
        return mDataModelBuilder.mStatus;
    }

    private DataModel getDataModel() 
    {
        return mDataModelBuilder.mDataModel; 
    }

    /**
     * Closes every stream and Reader in a first pass and deletes Files only in a second pass, so
     * no registered stream still holds a temporary file open when it is deleted.
     */
    private void cleanResources() {
        int size = mToBeCleaned.size();
        // try to close all InputStream, Reader & OutputStream first
        for(int i=0; i<size; i++) {
            Object toBeClose = mToBeCleaned.elementAt(i);
            if(toBeClose instanceof InputStream) {
                try{((InputStream) toBeClose).close();}
                catch(IOException ex) {}
            } else if(toBeClose instanceof Reader) {
                try{((Reader) toBeClose).close();}
                catch(IOException ex) {}
            } else if(toBeClose instanceof OutputStream) {
                try{((OutputStream) toBeClose).close();}
                catch(IOException ex) {}
            } else if(!(toBeClose instanceof File)) {
                Logger.log(this, "Object class '" + toBeClose.getClass().toString() +
                                "' is not supported by cleanResources()", Logger.ERROR);
            }
        }
        // then delete all the temporary files
        for(int i=0; i<size; i++) {
            Object toBeClose = mToBeCleaned.elementAt(i);
            if(toBeClose instanceof File)
                ((File) toBeClose).delete();
        }
        // Emptied so that a later process() call on this instance does not close or delete these
        // objects again.
        mToBeCleaned.removeAllElements();
    }

        /**
         * Cancel the process, all cleanup should already happen after
         * the process() is called
         */
        @Override
        public void cancelProcess()
        {
          Logger.log(this, "Method cancelProcess() starts cancelling "+this.getClass().getSimpleName(), Logger.EVENT);

          // Volatile, so the worker thread running process() sees the flag set by the cancelling
          // thread.
          mIsCancelled = true;

          // Read into a local once, because process() may set the field to null between the check
          // and the call.
          DocLoader docLoader = mDocLoader;
          if(docLoader != null)
          {
            docLoader.cancelProcess();
          }

        }

  protected void checkAndThrowCancelledException() 
  {
    if(mIsCancelled)
    {
        // Whole seconds, truncated: 2900 ms reports 2.
        int timeTaken = (int) ((System.currentTimeMillis() - mProcessStartTime) / 1000L);
        Logger.log(getClass().getSimpleName()+" was cancelled after "+timeTaken+" seconds", Logger.EVENT);
      // Thrown as an unchecked exception, since this method declares none.
      throw new ProcessCancelledException(this, timeTaken);
    }
  }


  /**
   * Thread that calls cancelProcess() on a FlattenXML after a random delay, for exercising
   * cancellation while process() runs.
   */
  public static class ProcessCancel extends Thread 
    {
    private FlattenXML mFxml;
    private long mDelay1, mDelay2;
    private long mDelay = 0L;
    
    public ProcessCancel(FlattenXML fxml, long delay1, long delay2)
    {
      mFxml = fxml;
      mDelay1 = delay1;
      mDelay2 = delay2;
      // The delay is drawn uniformly from delay1 up to delay2; for example, delay1=1000,
      // delay2=3000 and a random value of 0.5 give 2000 ms.
      mDelay = mDelay1 + (long)((mDelay2-mDelay1) * Math.random());
    } 
    
    @Override
    public void run() 
    {
      try
      {
        System.out.println("ProcessCancel: Delay is set to "+mDelay);
        // If the sleep is interrupted, the exception is logged and no cancellation happens.
        sleep(mDelay);
        Logger.log(this, "ProcessCancel: calling FlattenXML.cancelProcess()", Logger.EXCEPTION);
        mFxml.cancelProcess();
      } 
      catch (Exception e) 
      {
        Logger.log(e);
      }
    } 
    
    public long getDelay()
    {
      return mDelay;
    }
    
  } // -- class ProcessCancel

 
  public static void main(String[] args) 
    {
    if (args.length < 1) 
    {
      System.err.println("Usage: [-xml | -csv] [-max:maxrow] <input XML file1> <input XML file2> ...");
      System.err.println("       append filename with ::<element-name> to change flat root element");
            return;
        }
        
        Properties props = new Properties();
        
        // Each run's temp files go to java.io.tmpdir.
        props.setProperty("system-temp-dir", System.getProperty("java.io.tmpdir")); 
        
    int outType = OUT_TYPE_XML;
  
        Logger.setLevel(Logger.STATEMENT);
        // Arguments are handled in order, so -xml, -csv and -max: affect only the files listed
        // after them, and the shared props carry -max: to every later file.
        for (int i = 0; i < args.length; i++) 
        {
            long time1 = System.currentTimeMillis(); 
        
            String command = args[i];
            
            if (command.equalsIgnoreCase("-xml"))
            {
              outType = OUT_TYPE_XML;
      continue;
      } 
      else if (command.equalsIgnoreCase("-csv")) 
      {
        outType = OUT_TYPE_CSV;
        continue;
      }
      else if(command.startsWith("-max:"))
      {
        String maxRows = command.substring(5);
        props.setProperty("flattenxml-max-rows", maxRows);
        continue;
      }
      
      String flatRootElement = null;
      String inFileName = args[i];
      int elmNameIdx=0;
      // Example: "po.xml::PoLine" gives input "po.xml" with flat root element "PoLine".
      if ((elmNameIdx=inFileName.indexOf("::"))>= 0)
      {
        flatRootElement = inFileName.substring(elmNameIdx+2);
        inFileName = inFileName.substring(0,elmNameIdx);
      }
      
        //
      String infoFileName = Utils.getBasename(inFileName, false)+ "_info.txt";
      // Outputs are placed beside the input: "data/po.xml" with -csv gives "data/po_info.txt",
      // "data/po_out.csv" and "data/po.log".
      String outFileName = Utils.getBasename(inFileName, false)+ ((outType==OUT_TYPE_CSV)?"_out.csv":"_out.xml");
      String logFileName = Utils.getBasename(inFileName, false)+ ".log";
      
      File inFile = new File(inFileName);
      File outFile = new File(outFileName);
        File logFile = new File(logFileName);
  
      FlattenXML docParser = new FlattenXML();
      try 
      {
        docParser.setConfig(props);        
      docParser.setFlatRootElement(flatRootElement);
        docParser.setData(inFile);
        docParser.setOutput(outFile);
            docParser.setLogFile(logFile);
            //Library params
            docParser.setOutputType(outType);
            
            docParser.process();
        
            // call printXPath to see the datamodel
            DataModel dm = docParser.getDataModel();
            PrintStream infOut = new PrintStream(infoFileName);
            // Writes the DataModel that the builder kept from the completed run into the info
            // file.
            dm.printXPath(infOut);
            infOut.close();infOut = null;
      }
      catch (Exception e) 
      {
        Logger.log(docParser, e);
        Logger.log("DocumentParser: Failed to parse document '"+inFileName+"'.", Logger.EXCEPTION);
        // A failure on one file stops the remaining files from being processed.
        return;
      }
      
            long time2 = System.currentTimeMillis();
      System.out.format("FlattenXML: complete '%s' in %d sec.\n", outFile.getAbsolutePath(), (int)((time2-time1)/1000.00));
      
    }

    // Printed once after all files are done.
    System.out.println(LimitedCache.getStatistics());

    }
  
}
