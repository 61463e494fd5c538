package oracle.xdo.template.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.ooxml.OOXML;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.common.util.ThreadContext;
import oracle.xdo.common.xml.XSLTWrapper;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.template.Cancellable;
import oracle.xdo.template.ProcessCancelledException;
import oracle.xdo.template.excel.object.BookManager;
import oracle.xdo.template.excel.render.BookDataParser;
import oracle.xdo.template.excel.util.ExcelUtil;
import oracle.xdo.template.excel.xliff.XLIFFUtil;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

/**
 * <p>The <b>ExcelController</b> is top-level component which controls and
 * leads all processings in the execution chain. There are two running
 * chains in the component.
 * <ol><li><b>generateXSL( )</b>: Use the <code>generateXSL( )</code> to parse 
 * Excel template and generate XSLT template. The method includes 
 * <ol><li>Use <i>Workbook</i> and
 * <i>BookManager</i> to open and parse Excel template respectively
 * <li> Generate an XSLT file.
 * <li> Generate the XLIFF output, if requested.
 * </ol><li><b>process( )</b>: The <code>process()</code> method includes 
 * <ol><li>Executes <code>generateXSL()</code> method to generate the XSLT template
 * <li>Transform the XML data into the intermediate representation which is
 * Action Language in this framework
 * <li> Use the <i>BookDataParser</i> to parse the Action Language and generate
 * the final Excel output.
 * </ol></ol></p>
 * <p>Both <code>process()</code> and <code>generateXSL()</code> require 
 * <i>properties, input stream or filename of Excel template, and output.</i></p>
 * Important: ONLY ONE set config/template/data/output available during the lifetime 
 * of an instance.
 */
public class ExcelController implements Cancellable
{
    /**
     * Instance of Excel Object and the root of Excel template tree.
     */
    private Workbook mWorkbook_template = null;

    /**
     * The vector contains all defined names.
     */
    private Vector mNamesVector;

    /**
     * Instance of <i>BookManager</i>.
     */
    private BookManager bookManager = null;

    /**
     * Input XML file
     */
    private String mXMLFile = null;
    
    /**
     * Input XML inputStream
     */
    private InputStream mXMLStream = null;

    /**
     * Instance of XSL file
     */
    private File mXSLFile = null;

   /**
     * XSL output file name
     */
    private String mXSLFilename = null;

    /**
     * Properties
     */
    private Properties mProperties;

    /**
     * Output file markup
     */
    private String mOutputMarkup = null;
    
    /**
     * option to allow output only to new sheets
     */
    private boolean mNewSheet = false;
    
    /**
     * Resolved by openExcelTemplate from "system-temp-dir", falling back to java.io.tmpdir. It
     * holds the temporary XSL and Action Language files and the default XLIFF path for stream
     * templates.
     */
    String mTempDir = null;

    /**
     * Set only when the XSLT goes to a temporary file. It prefixes both temp file names so one
     * run's XSL and Action Language files share the same number.
     */
    private String mRandStr = null;

    /**
     * Holds either a path or a stream; openExcelTemplate uses the path whenever it is set.
     */
    private TemplateArgument mTemplate;
    
    private BookDataParser mBookDataParser;
    
    /**
     * Also switched on by setXLIFFInput, so loading an input XLIFF implies extraction.
     */
    private boolean mToExtractXLIFF = false;
    
    private OutputStream mXliffOutput = null;
    
    /**
     * When present, its translation units are handed to BookDataParser for the final report;
     * otherwise the parser gets null.
     */
    private XMLDocument mInXliffDoc = null;
    
    // template file is Excel or Excel 2007?
    // if this variable use to generate output, its name should be changed
    private boolean mBIsXls = false;
    
    // output: OutputStream, file name, or null
    private Object mOutput = null;
    
    // whether the excel template needs to handle the excel layout.
    // for most of the cases it can be false
    private boolean mScalable = false;
    
    /**
     * Consulted only for the default XLIFF file name when the template came from a stream.
     */
    private XLIFFUtil mXLiffUtil;
    
    /**
     * Reset by process(); the base for the seconds reported in ProcessCancelledException.
     */
    private long mProcessStartTime = System.currentTimeMillis();
    /**
     * Volatile because cancelProcess is called from a different thread than the one running
     * process().
     */
    private volatile boolean mForcedCancel = false;
    /**
     * Set only by process(), so cancelProcess does nothing when generateXSL was called on its own.
     */
    private volatile Thread mThisThread;

    /**
     * Constructor 
     */
    public ExcelController() 
    {
        // mProperties starts non-null so the stream and name/value setConfig overloads can be used
        // before any setConfig(Properties).
        mTemplate = new TemplateArgument();
        mProperties = new Properties();
        mXLiffUtil = new XLIFFUtil();
    }

    /**
     * The configuration interface argument for properties passed from engine. 
     * @param prop Properties required for transformation
     */
    public void setConfig(Properties prop) 
    {
        // Replaces the whole set, dropping entries added earlier by the other setConfig overloads.
        // A null here is replaced by an empty set in openExcelTemplate.
        mProperties = prop;
    }
    
    /**
     * <p>The <code>setConfig(InputStream)</code> method.</p>
     * <p>The configuration interface argument for properties passed from engine.</p> 
     * @param configInStream Input stream of properties required for transformation.
     */
    public void setConfig(InputStream configInStream) throws IOException
    {
        // Adds to the existing entries, overriding keys already present; the caller keeps
        // ownership of the stream.
        mProperties.load(configInStream);
    }

    /**
     * <p>The <code>setConfig(String)</code> method.</p>
     * <p>The configuration interface argument for properties passed from engine.</p> 
     * @param configFile Filename of properties required for transformation.
     */
    public void setConfig(String configFile) throws IOException
    {
        FileInputStream inStream = null;
        try
        {
            inStream = new FileInputStream(configFile);
            setConfig(inStream);
        }
        finally
        {
            // Runs on a failed load too, so the file handle is never left open by this method.
            ExcelUtil.safeClose(inStream);
        }
    }

    /**
     * <p>The <code>setExtractXLIFF()</code> method.</p>
     * <p>To extract the translatable content from the input Excel template.</p> 
     * @param extractXLIFF 
     *      <li><b>true</b>: The API generates XLIFF document from the translatable content
     *          of the input Excel template, and save it into the output location.</li>
     *      <br>
     *      <li><b>false</b>: (default). The API ignores any operation to the XLIFF.</li>
     */
    public void setExtractXLIFF(boolean extractXLIFF)
    {
        mToExtractXLIFF = extractXLIFF;
    }
    
    /**
     * <p>The <code>setConfig(String, String)</code> method.</p>
     * <p>Convenience configuration interface for applications to programmatically
     * configure the template parsing and rendering behaviors.</p>
     * @param propName The name of the configuration property.
     * @param propValue The value of the configuration property.
     */
    public void setConfig(String propName, String propValue)
    {
        mProperties.put(propName, propValue);
    }

    /**
     * Set the filename for Excel template.
     * Parameter "inExcelFile" is a string. It represents the path and name of 
     * the existing Excel template. 
     */
    public void setTemplate(String inExcelFile) throws IOException
    {
        File testFile = new File(inExcelFile);
        // Checked up front so a bad path fails when set rather than later while opening the
        // workbook.
        if (testFile.exists()) {
            mTemplate.mPath = inExcelFile;
        } else {
            throw new IOException(inExcelFile + " is not existed or accessible." );
        }
    }

    /**
     * Set the inputStream for input Excel template
     * Parameter "inStream" is a inputStream. 
     */
     public void setTemplate (InputStream inStream) throws NullPointerException {
        
        if (inStream != null) {
            // Ignored by openExcelTemplate if a path was also set via setTemplate(String).
            mTemplate.mInputStream = inStream;
        } else {
            throw new NullPointerException("The argument is null." );
        }
    }

    /**
     * <p>The <code> setData(InputStream) </code> method.</p>
     * <p> Set the inputstream for the input XML Data.</p>
     *  @param xmlStream InputStream
     */
    public void setData(InputStream xmlStream) throws Exception
    {
        mXMLStream = xmlStream;
        // Clearing the file name marks the stream as caller-owned, so processActionLanguage will
        // not close it.
        mXMLFile = null;
    }

    /**
     * The <code> setData(String)</code> method.
     * Parameter filename is a string. It represents the filename of
     * the input XML Data
     */
    public void setData(String xmlPath) throws Exception
    {
        // This stream is opened here and closed by processActionLanguage right after the
        // transformation, or by process on any other exit.
        mXMLStream = new FileInputStream(xmlPath);
        mXMLFile = xmlPath;
    }

    /**
     * <p>The <code>setXLIFFInput( ) </code> method.</p>
     * <p> Set the input stream for input XLIFF.</p>
     * @param inXliffFile: Filename of input xliff document
     */
    public void setXLIFFInput(String inXliffFile) throws Exception {
        FileInputStream xmlStream = null;
        try {
            if (new File(inXliffFile).exists()) {
                xmlStream = new FileInputStream(inXliffFile);
            } else {
                throw new Exception(inXliffFile + 
                        " is not existed or accessible.");
            }
            
            DOMParser dataMgr = new DOMParser();
            dataMgr.parse(xmlStream);
            mInXliffDoc = dataMgr.getDocument();
            // Loading a translation also turns on XLIFF handling, as with setExtractXLIFF(true).
            mToExtractXLIFF = true;
        }
        finally {
            ExcelUtil.safeClose(xmlStream);
        }
    }
    
    /**
     * <p>The <code>setOutput( ) </code> method.</p>
     * <p>Set the output target from the output stream.</p>
     * @param outStream The OututStream for the output Excel report.
     */
    public void setOutput(OutputStream outStream)
    {
        // mOutput holds a stream or a file name and is passed unchanged to BookDataParser.
        mOutput = outStream;
    }

     /**
     * <p>The <code>setOutput( )</code> method.</p>
     * <p> Set the output target from the output filename.</p>
     *  @param outExcelFile The output file name for the generated Excel report.
     */
    public void setOutput(String outExcelFile)
    {
        mOutput = outExcelFile;
    }
    
    /**
     * When set, the XSLT is written to this file instead of a temporary file.
     */
    public void setXSLOutput(String outFile) {
        mXSLFilename = outFile;
    }
    
    /**
     * <p>The <code>setXLIFFOutput( )</code> method.</p>
     * <p> Set the output stream for generated XLIFF.</p>
     * @param outStream The OutputStream for the extracted translatable contents.
     */
    public void setXLIFFOutput(OutputStream outStream) {
        mXliffOutput = outStream;
    }
    
    /**
     * <p>The <code> setXLIFFOutput( )</code> method.</p>
     * <p> Set the output xliff filename.</p>
     * @param path The file name for the extracted translatable contents.
     */
    public void setXLIFFOutput(String path) throws IOException {
        // A null path falls back to the template name with an "xlf" extension, or a default name
        // in the temp directory.
        if (path == null) {
            path = getDefaultXliffOutput();
        }
        
        mXliffOutput = new FileOutputStream(path);
        setXLIFFOutput(mXliffOutput);
    }
    
    /**
     * Start to generate Excel Report 
     */
    public void process() throws IOException, XDOException, Exception
    {       
        // Reset per run so a cancellation reports the time spent in this run only.
        mProcessStartTime = System.currentTimeMillis();
        // Recorded so cancelProcess knows a run is active and which thread's context to clear.
        mThisThread = Thread.currentThread();

        try
        {
            generateXSL();
            if (bookManager != null) {
                processActionLanguage();
            } else if (mOutput instanceof OutputStream) {
                // a template without names is the report itself
                mWorkbook_template.saveAs((OutputStream)mOutput);
            } else {
                mWorkbook_template.saveAs((String)mOutput);
            }
        }
        finally
        {
            // Closes the data file opened by setData(String) on every exit.
            if (mXMLFile != null && mXMLStream != null) {
                try {
                    mXMLStream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            // Closes the template workbook whether generation or rendering failed.
            if (mWorkbook_template != null)
                mWorkbook_template.close();
            
        }
    }
  
    /**
     * <p>The <b>generateXSL</b> method is responsible for parsing the input 
     * Excel template and generating intermediate XSLT template, and XLIFF
     * contents. User could retrieve the XSLT and XLIFF from the output file(s).
     * They are generated according to the input properties.</p>
     */
    public void generateXSL() throws IOException, XDOException
    {
        // Open Template
        checkAndThrowCancelledException();
        openExcelTemplate( );
        
        mNamesVector = mWorkbook_template.getNames( );
        // A template without defined names produces neither XSLT nor XLIFF.
        if ( mNamesVector == null || mNamesVector.size( ) == 0 ) 
        {
            return;
        }

        // Parse Excel Template
        parseExcelTemplate( );
        
        // Generate XSLT
        generateXSLTOutput( );
        
        // Extract XLIFF Data
        generateXLIFFOutput( );
    }

    /**
     * Open Excel Template using <b>Workbook</b> object
     */
    private void openExcelTemplate(  ) throws IOException, XDOException{
       
        String msg = "Start to open Excel Template.";
        Logger.log(this, msg, Logger.EVENT);
       
        // setConfig(Properties) may have stored null.
        if (mProperties == null) {
            mProperties = new Properties();
        }
        
        // Only "true" or "false", in any case, change mScalable; any other or missing value leaves
        // it as it was.
        String value = mProperties.getProperty("excel-template-scalable");
        if("false".equalsIgnoreCase(value)) {
            mScalable = false;
        } else if ("true".equalsIgnoreCase(value)) {
            mScalable = true;
        }
        
        // Get system temp directory property
        mTempDir = mProperties.getProperty("system-temp-dir");
        // Written back so Workbook and later consumers of the properties see the resolved
        // directory.
        if (mTempDir == null || mTempDir.length() == 0) {
            mTempDir = System.getProperty("java.io.tmpdir");
            mProperties.put("system-temp-dir", mTempDir);
        }
        
        mOutputMarkup = mProperties.getProperty("excel-output-markup");
 
        // Only turns the option on; it is never reset to false here.
        if("true".equalsIgnoreCase(mProperties.getProperty("excel-output-newsheet")))
        {
            mNewSheet = true;
        }
        
        int templateType = 1;
        if(mTemplate.mPath != null) {
            mWorkbook_template = new Workbook(mTemplate.mPath, mProperties);
            templateType = OOXML.checkFileType(mTemplate.mPath);
        } else {
            mWorkbook_template = new Workbook(mTemplate.mInputStream, mProperties);
            templateType = OOXML.checkFileType(mWorkbook_template.getFilePath());
        }
        
        // Any result other than 1 sets mBIsXls, which is then passed to BookDataParser.
        if(templateType == 1) {
            mBIsXls = false;
        } else {
            mBIsXls = true;
        }
                
    }
    
    /**
     * Parse the input Excel template
     */
    private void parseExcelTemplate()
    {
        // Parse Excel Template 
        bookManager = new BookManager( mWorkbook_template, mNamesVector, mScalable);
        
        // The extraction flag is passed here because translatable content is gathered while
        // parsing, before generateXLIFFOutput runs.
        bookManager.process( mToExtractXLIFF, mProperties );
    }

    /**
     * Generate XSLT
     */
    private void generateXSLTOutput() throws IOException
    {
        String msg = "Start to generate XSLT template.";
        Logger.log(this, msg, Logger.EVENT);

        // Generate XSLT Output
        // Define XSLT Output        
        FileOutputStream xslOutStream = null;
        try { 
            // A caller-given name keeps the XSLT at that path. Otherwise it goes to a temp file
            // that processActionLanguage reads back and deletes outside debug mode.
            // A number in 0–999. For example, Math.random() of 0.4271 gives 427, so the names
            // start "427xdoXSL" and "427xdoAL".
            int rand = (int) (Math.random() * 1000);
            mRandStr = Integer.toString(rand);
            if (mXSLFilename != null)
            {
                mXSLFile = new File(mXSLFilename);
                xslOutStream = new FileOutputStream(mXSLFilename) ;
            }
            else 
            {
                String prefix = new StringBuffer(mRandStr)
                    .append("xdoXSL").toString();
                mXSLFile = TmpFile.createTmpFile(prefix, ".xsl", mTempDir);
                xslOutStream = new FileOutputStream(mXSLFile) ;
            }
            
            bookManager.generateXSLT(xslOutStream);
        }
        finally {
            // Closed before processActionLanguage reopens the file for reading.
            ExcelUtil.safeClose(xslOutStream);
        }
    }
    
    /**
     * Generate the Action Language file using Java XSLT Transformer
     */
    private void processActionLanguage() throws Exception
    {
        String msg = "Start to generate intermediate Excel report.";
        Logger.log(this, msg, Logger.EVENT);

        /** Check the memory usage for debugging only **/
        ExcelUtil.checkMemoryUsage();

        checkAndThrowCancelledException();
        long startTime = System.currentTimeMillis();
        
        // Temporary Action Language file
        String prefix = new StringBuffer(mRandStr)
            .append("xdoAL").toString();
        // Shares mRandStr and mTempDir with the XSL temp file.
        File alFile = TmpFile.createTmpFile( prefix, ".xml",  mTempDir );
        
        FileOutputStream alOutStream = null;
        FileInputStream xslInStream = null;
        FileInputStream alInStream = null;
	
        try {
            // Action Language output stream
            alOutStream = new FileOutputStream( alFile );
            // input XSL file
            xslInStream = new FileInputStream( mXSLFile );
            // create XSLT transformer
            
            XSLTWrapper newXSLT = new XSLTWrapper(mProperties);
            
            // perform transformation on posibly big data
            newXSLT.transform( mXMLStream, xslInStream, alOutStream );
            newXSLT = null;           // GC may collect
            // the data file opened by setData(String) is no longer needed
            if( mXMLFile != null )
                mXMLStream.close();
            
            // Elapsed time uses integer division into whole seconds, so 2500 ms logs as 2.
            if ( Logger.isDebugMode() )
            {
                long endTime = System.currentTimeMillis();
                long difference = ( endTime - startTime ) / 1000;
                
                msg = ExcelUtil.logMemoryStatus("XSLTWrapper.transform", difference);
                Logger.log(this, msg, Logger.EVENT);
            }

            // Checked between the two heavy passes so a cancellation during the transform stops
            // before rendering starts.
            checkAndThrowCancelledException();

            Hashtable units = null;
            if (mInXliffDoc != null)
            {
            	units = XLIFFUtil.XLIFF2TransUnits(mInXliffDoc);
            }
            // Parser Action Language
            msg = "Start to generate final Excel report.";
            Logger.log(this, msg, Logger.EVENT);

            /** Check the memory usage for debugging only **/
            ExcelUtil.checkMemoryUsage();
  
            
            startTime = System.currentTimeMillis();
            
            alInStream = new FileInputStream( alFile );
            mBookDataParser = new BookDataParser(mWorkbook_template, 
                    mOutputMarkup, mNewSheet, units, mOutput, mBIsXls);
            mBookDataParser.parserXMLDocument( alInStream );
     
            if ( Logger.isDebugMode() )
            {
                long endTime = System.currentTimeMillis();
                long difference = ( endTime - startTime ) / 1000;
                
                msg = ExcelUtil.logMemoryStatus("BookDataParser.parserXMLDocument", difference);
                Logger.log(this, msg, Logger.STATEMENT);
            }
        }
        catch ( Exception e ) {
            // If the run was cancelled, ProcessCancelledException replaces the original error.
            // Otherwise the error is logged and rethrown.
            checkAndThrowCancelledException();
            Logger.log(this, e);
            throw e;   
        }
        finally {
            ExcelUtil.safeClose( alOutStream );
            ExcelUtil.safeClose( xslInStream );
            ExcelUtil.safeClose( alInStream );
            // In debug mode both intermediate files are kept for inspection.
            if ( !Logger.isDebugMode() ) 
            {
                // Delete intermediate files
                alFile.delete( );
                // an XSL file the caller named is kept
                if (mXSLFilename == null)
                    mXSLFile.delete( );
            }
            // Clears the thread context on every exit, including failures and cancellation.
            ThreadContext.clear();
        }
    }

    /**
     * Get the default xliff output file name.
     * 
     * @return The default xliff filename.
     */
    private String getDefaultXliffOutput() {
        StringBuffer buffer = new StringBuffer();
        if (mTemplate.mPath != null) {
            // For example, "/t/report.xls" keeps "/t/report." and becomes "/t/report.xlf".
            int pos = mTemplate.mPath.lastIndexOf(".");
            buffer.append(mTemplate.mPath.substring(0, pos + 1));
            buffer.append("xlf");
        } else {
            buffer.append(mTempDir);
            buffer.append("/");
            buffer.append(mXLiffUtil.getDefaultXliffFilename());
        }
        
        return buffer.toString();
    }

    /**
     * Generate XLIFF Data
     * @throws IOException 
     */
    private void generateXLIFFOutput() throws IOException
    { 
    	// Extraction requested without an explicit output falls back to the default path.
    	if (mToExtractXLIFF && mXliffOutput == null) {
    	    String path = null;
    		setXLIFFOutput(path);
        }
    	// Called even when extraction is off; the flag is passed on to BookManager.
    	bookManager.generateXLIFFOutput(mToExtractXLIFF, mXliffOutput, mProperties);
    }
    
    /**
    * Abort the current process. 
    * Cancel an out-of-time operation:
    *  - any subsequent engine calls should be disabled.
    */
    @Override
    public void cancelProcess()
    {
        // Only a running process can be cancelled, and only once
        Thread me = mThisThread;
        // A null thread means process() has not started. The flag makes sure the parser is told to
        // cancel only once.
        if (me != null && !mForcedCancel)
        {
            mForcedCancel = true;
            // Clears the worker thread's context from the cancelling thread.
            ThreadContext.clear(me);
            
            // The parser exists only once rendering has begun. Earlier stages stop at their next
            // checkAndThrowCancelledException.
            if (mBookDataParser != null)
            {
                mBookDataParser.cancelProcess();
            }
        }
    }

    /**
     * Throws when cancelProcess has run, reporting the whole seconds since process() started. For
     * example, 61500 ms reports 61.
     */
    private void checkAndThrowCancelledException()
    {
        if (mForcedCancel)
        {
            int timeTaken = (int) ((System.currentTimeMillis() - mProcessStartTime)/1000);
            throw new ProcessCancelledException(this, timeTaken);
        }
    }

    
}
