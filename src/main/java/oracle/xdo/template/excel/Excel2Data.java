/*
 * Converts an Excel workbook into XDO XML, plain XML or CSV. Callers load a template by path or
 * stream, optionally set configuration and an output type, then call generate. Each generate call
 * opens a fresh Workbook from the stored template and the current properties. It then wraps the
 * workbook's names in a BookManager, writes the chosen format, and closes the workbook.
 */
package oracle.xdo.template.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.template.excel.object.BookManager;
import oracle.xdo.template.excel.util.ExcelUtil;

public class Excel2Data
{
  public static final byte OUTPUT_TYPE_XDOXML = 1;
  public static final byte OUTPUT_TYPE_XML    = 2;
  public static final byte OUTPUT_TYPE_CSV    = 3;

  private Workbook   mWorkbook = null;
  /**
   * Holds one of the OUTPUT_TYPE_* codes and defaults to XDO XML when no type is set.
   */
  private int        mOutputType = OUTPUT_TYPE_XDOXML;
  private Properties mProperties;
  private TemplateArgument mTemplate;

  public Excel2Data()
  {
    mTemplate  = new TemplateArgument();
    mProperties = new Properties();
  }

  public void setOutputType( byte outType )
  {
    // Out-of-range values are logged and ignored, so the previous type stays in effect.
    if( 0 <= outType && outType <= OUTPUT_TYPE_CSV )
      mOutputType = outType;
    else {
      Logger.log(this, "Output type " + outType + " is incorrect.", Logger.ERROR);
    }
  }

  public void loadExcel( String xlsFile ) throws IOException, XDOException
  {
    /* Check its accessibility */
    boolean isAvailable = false;
    // Any exception while checking the file is swallowed and treated as a missing file, which ends
    // in the IOException below.
    try {
      File tFile = new File( xlsFile );
      if( tFile.exists() ) {
        isAvailable = true;
      }
    }
    catch( Exception ex ) {

    }
    if( isAvailable ) {
      // Only the path is stored, and initWorkbook prefers it over a stream loaded earlier or
      // later.
      mTemplate.mPath        = xlsFile;
      return;
    }
    throw new IOException( xlsFile + " is not existed or accessible." );
  }

  public void loadExcel( InputStream inStream ) throws NullPointerException
  {
    if( inStream != null ) {
      mTemplate.mInputStream = inStream;
      return;
    }
    throw new NullPointerException( "The argument is null." );
  }

  public void generate( String outFile ) throws IOException, XDOException
  {    
    // The workbook is built here rather than at load time, so configuration set after loading
    // still applies, as long as it is set before this call.
    initWorkbook();
    
    Vector namesVector = mWorkbook.getNames();    
    BookManager bookManager = new BookManager(mWorkbook, namesVector, false);

    FileOutputStream outStream = null;
    try {
      // The file is created or truncated, and the finally block closes it even when generation
      // fails.
      outStream = new FileOutputStream( outFile );
      switch( mOutputType ) {
      case OUTPUT_TYPE_XDOXML:
        generateXDOXML( outStream , bookManager);
        break;
      case OUTPUT_TYPE_XML:
        generateXML( outStream, bookManager );
        break;
      case OUTPUT_TYPE_CSV:
        generateCSV( outStream, bookManager );
        break;
      }
      // The workbook is closed only after the chosen format has been written without an exception.
      finishWorkbook();
    }
    finally {
      ExcelUtil.safeClose( outStream );
    }
  }

  /**
   * The caller owns this stream; it is written to but not closed here.
   */
  public void generate( OutputStream outStream ) throws IOException, XDOException
  {   
    initWorkbook();
    
    Vector namesVector = mWorkbook.getNames();    
    BookManager bookManager = new BookManager(mWorkbook, namesVector, false);

   
      switch( mOutputType ) {
      case OUTPUT_TYPE_XDOXML:
        generateXDOXML( outStream, bookManager );
        break;
      case OUTPUT_TYPE_XML:
        generateXML( outStream, bookManager );
        break;
      case OUTPUT_TYPE_CSV:
        generateCSV( outStream, bookManager );
        break;
      }
      finishWorkbook();
    
  }

  public void setConfig( String propName, String propValue )
  {
    // Adds to or overwrites a key in the current property set; a later setConfig(Properties)
    // discards it.
    mProperties.put( propName, propValue );
  }

  public void setConfig( Properties prop )
  {
    // Replaces the whole set, dropping earlier entries, and keeps the caller's object itself as
    // the live configuration.
    mProperties = prop;
  }

  public void setConfig( String configFile ) throws IOException
  {
    FileInputStream inStream = null;
    try {
      inStream = new FileInputStream( configFile );
      setConfig( inStream );
    }
    finally {
      ExcelUtil.safeClose( inStream );
    }
  }

  public void setConfig( InputStream configInStream ) throws IOException
  {
    // Properties.load merges the stream's keys into the current set, overwriting any existing keys
    // with the same name.
    mProperties.load( configInStream );
  }

  
  private void initWorkbook() throws IOException
  {
	  // A stored path wins; the stream is used only when no path was loaded.
	  if(mTemplate.mPath != null)
		  mWorkbook = new Workbook(mTemplate.mPath, mProperties);
	  else // if the template is loaded by InputStream, the template path is null
		  mWorkbook = new Workbook(mTemplate.mInputStream, mProperties);
  }
  
  private void finishWorkbook() throws IOException
  {
	 mWorkbook.close();
  }
  
  private void generateXDOXML( OutputStream outStream,
                               BookManager bookManager ) throws IOException, XDOException
  {
	// Only the XDO XML output runs process first, with extra processing on, before writing with
	// the current properties.
	bookManager.process(false, mProperties);
    bookManager.generateXDOXML(outStream, mProperties);    
  }

  private void generateXML( OutputStream outStream,
                            BookManager bookManager   ) throws IOException, XDOException
  {
    bookManager.generateXML( outStream );
  }

  private void generateCSV( OutputStream outStream,
                            BookManager bookManager   ) throws IOException, XDOException
  {
    bookManager.generateCSV( outStream );
  }

  public static void printUsage()
  {
    // Usage text is logged at error level instead of being printed to a console.
    Logger.log( "usage ::: java oracle.xdo.template.excel.Excel2Data [-debug] [-property PropName PropValue] (-csv || -xml || -xdoxml) (inExcel) [outCSV]", Logger.ERROR );
    Logger.log( "(xxx) is a mandatory", Logger.ERROR );
    Logger.log( "[xxx] is an option", Logger.ERROR );
  }


}
