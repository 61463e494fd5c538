package oracle.xdo.template;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Vector;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.log.LogOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.ThreadContext;
import oracle.xdo.template.eft.EFTGenerator;

/**
 * This class is the interface for EFT generation process.
 * <br>
 * <br>
 * The processor will generate the EFT for electronic
 * fund transfer.
 * 
 * This API generates the EFT file using XML and XSL(t).
 * The output of the XSL transformation is used to generate
 * the EFT file.
 */
public class EFTGeneratorProcessor implements Cancellable
{
  private static final String XDO_PREFIX = "xdo_";
  private static final String DATA_POSTFIX = "_eft_data";
  /**
   * Equal to DATA_POSTFIX; template logs are told apart only by the extension.
   */
  private static final String TEMPLATE_POSTFIX = "_eft_data";
  private static final String TEMPLATE_EXT  = ".xsl";
  
  private static final String DATA_EXT     = ".xml";
  
  private static final String OUT_POSTFIX = "_eft_out";
  
  private static final String OUT_EXT     = ".eft";
    
  private EFTGenerator generator;
  
  /**
   * Shared by all instances, so it is only updated in the synchronized static getLogFileName.
   */
  private static int mLogFileIndexNum = 0;
  private String mSessionTimestamp;
  private Vector mToBeClosed;

  /**
   * Constructor
   */
  public EFTGeneratorProcessor()
  {
    initParams();
    generator = new EFTGenerator();
  }

  private void initParams()
  {
    Logger.init();
    Logger.log(this, "EFTGeneratorProcessor constructor is called.", 
      Logger.STATEMENT);
    mSessionTimestamp = Logger.getTimeStampStr();
    mToBeClosed = new Vector();
  }
  
  /**
   * Set a sequence number value.
   * A sequence number is a named number used when creating the file
   * within the EFT format.
   * @param   name   sequence number name
   * @param   number sequence number value
   */
  public final void setSequenceNumber(String name, String number)
  {
    Logger.log(this, "EFTGeneratorProcessor.setSequenceNumber('"+name+"', '"
        + number + "') is called.", Logger.STATEMENT);
    generator.setSequenceNumber(name, number);
  }
  
  /**
   * Return the sequence number value by name.
   * @param   name  sequence number name
   * @return  sequence number value
   */
  public final String getSequenceNumber(String name)
  {
    Logger.log(this, "EFTGeneratorProcessor.getSequenceNumber('"+name
      +"') is called.", Logger.STATEMENT);
    return generator.getSequenceNumber(name);
  }

  /**
   * Load XML data for the EFT generation.
   * @param   xml XML data file path
   */
  public void loadXML(String xml)
  {
    Logger.log(this, "EFTGeneratorProcessor.loadXML('"+xml+"') is called.", 
      Logger.STATEMENT);
    try
    {
      // Load failures are logged and not rethrown; a bad input is only noticed when process runs.
      generator.loadXML((InputStream) getXMLInput(xml));
    }
    catch(Exception e)
    {
      Logger.log(this, e);
    }
  }

  /**
   * Load XML data for the EFT generation.
   * @param   xml XML data InputStream
   */
  public void loadXML(InputStream xml)
  {
    Logger.log(this, "EFTGeneratorProcessor.loadXML(InputStream) is called.", 
      Logger.STATEMENT);
    try
    {
      generator.loadXML((InputStream) getXMLInput(xml));
    }
    catch(Exception e)
    {
      Logger.log(this, e);
    }
  }

  /**
   * Load XML data for the EFT generation.
   * @param   xml XML data Reader
   */
  public void loadXML(Reader xml)
  {
    Logger.log(this, "EFTGeneratorProcessor.loadXML(Reader) is called.", 
      Logger.STATEMENT);
    try
    {
      generator.loadXML((Reader) getXMLInput(xml));
    }
    catch(Exception e)
    {
      Logger.log(this, e);
    }
  }

  /**
   * Load the XSL template for the EFT generation.
   * @param   xsl XSL template file path
   */
  public void loadXSL(String xsl)
  {
    Logger.log(this, "EFTGeneratorProcessor.loadXSL('"+xsl+"') is called.", 
      Logger.STATEMENT);
    try
    {
      generator.loadXSL((InputStream) getXSLInput(xsl));
    }
    catch(Exception e)
    {
      Logger.log(this, e);
    }
  }

  /**
   * Load the XSL template for the EFT generation.
   * @param   xsl XSL template InputStream
   */
  public void loadXSL(InputStream xsl)
  {
    Logger.log(this, "EFTGeneratorProcessor.loadXSL(InputStream) is called.", 
      Logger.STATEMENT);
    try
    {
      generator.loadXSL((InputStream) getXSLInput(xsl));
    }
    catch(Exception e)
    {
      Logger.log(this, e);
    }
  }

  /**
   * Load the XSL template for the EFT generation.
   * @param   xsl XSL template Reader
   */
  public void loadXSL(Reader xsl)
  {
    Logger.log(this, "EFTGeneratorProcessor.loadXSL(Reader) is called.", 
      Logger.STATEMENT);
    try
    {
      generator.loadXSL((Reader) getXSLInput(xsl));
    }
    catch(Exception e)
    {
      Logger.log(this, e);
    }
  }

  /**
   * Generate EFT data file in "out" OutputStream.
   * @param   out OutputStream
   */
  public void process(OutputStream out) throws XDORuntimeException
  {
    long processStartTime = System.currentTimeMillis();
    // Recorded so cancelProcess can target the running thread; cleared again in closeAllIOs.
    mThisThread = Thread.currentThread();
    try
    {
      long ts = System.currentTimeMillis();
      Logger.log(this, "EFTGeneratorProcessor.process(OutputStream)"+
        " is called.", Logger.STATEMENT);
      out = (OutputStream) getOutput(out);
      // should clear the OutputStream object created explicitly
      ThreadContext.addCleaningTask(out, "close", null) ;
      checkAndThrowCancelledException(processStartTime);
      
      generator.generate(out);
      Logger.log("EFTGeneratorProcessor.process time used: "
        +(System.currentTimeMillis()-ts)+"ms", Logger.STATEMENT);
    }
    catch(ProcessCancelledException pce)
    {
      throw pce; // rethrow
    }
    catch(Exception e)
    {
      // A failure caused by cancellation is reported as ProcessCancelledException rather than
      // wrapped.
      checkAndThrowCancelledException(processStartTime);
      throw new XDORuntimeException(e);
    }
    finally
    {
      // Runs on every outcome, clearing cancel state, the session timestamp and thread context, so
      // one instance can be reused for another run.
      closeAllIOs();
    }
  }

  /**
   * Set a form control parameter value for the generation.
   * @param   name  parameter name
   * @param   value parameter value
   */
  public void setContextParam(String name, String value)
  {
    Logger.log(this, 
      "EFTGeneratorProcessor.setContextParam('"+name+"', '"+ value+"').", 
      Logger.STATEMENT);
    generator.setContextParam(name, value);
  }

  /**
   * Return a form control parameter value by name.
   * @param   name  parameter name
   */
  public String getContextParam(String name)
  {
    Logger.log(this, 
      "EFTGeneratorProcessor.getContextParam('"+name+"').", 
      Logger.STATEMENT);
    return generator.getContextParam(name);
  }

  private Object getXMLInput(Object xml) throws IOException
  {
    Object log = xml;
    if (xml instanceof String)
    {
      xml = getInputStream((String) xml);
      // Streams this class opens itself are closed by closeAllIOs; streams passed in by the caller
      // are not added.
      mToBeClosed.addElement(xml);
    }
    
    if (xml instanceof InputStream)
      log = logInputFile((InputStream)xml, DATA_POSTFIX, DATA_EXT);
    else if (xml instanceof Reader)
      log = logInputFile((Reader) xml, DATA_POSTFIX, DATA_EXT);

    // A different object means the input was wrapped for logging, and the wrapper also needs
    // closing.
    if (log != xml)
    {
      xml = log;
      mToBeClosed.addElement(xml);
    }
    return xml;
  }

  private Object getXSLInput(Object xml) throws IOException
  {
    Object log = xml;
    if(xml instanceof String)
    {
      xml = getInputStream((String) xml);
      mToBeClosed.addElement(xml);
    }
    
    // Uses the data postfix, so XSL log names differ from data logs only by extension.
    if (xml instanceof InputStream)
      log = logInputFile((InputStream) xml, DATA_POSTFIX, TEMPLATE_EXT);
    else if (xml instanceof Reader)
      log = logInputFile((Reader) xml, DATA_POSTFIX, TEMPLATE_EXT);

    if (log != xml)
    {
      xml = log;
      mToBeClosed.addElement(xml);
    }
    return xml;
  }
  
  private Object getOutput(Object out) throws IOException
  {
    if (out instanceof String)
    {
      out = getOutputStream((String) out);
      mToBeClosed.addElement(out);
    }
    
    OutputStream result = (OutputStream) out;
    // only if the debug mode is activated, 
    // the processing is forwarded to a log file.
    try
    {
      // If the log file cannot be created, output goes straight to the given stream.
      if (Logger.isDebugMode())
      {
        String fname = getLogFileName(OUT_POSTFIX, OUT_EXT);
        Logger.log(this, "   Log file '" + fname 
              + "' is created.", Logger.STATEMENT);
        result = new LogOutputStream((OutputStream) out, fname);
        mToBeClosed.addElement(result);
      }
    }
    catch(IOException e) 
    {
      Logger.log(this, e, Logger.EXCEPTION);
      result = (OutputStream) out;
    }
    return result;
  }

  private static InputStream    getInputStream(String filePath) 
    throws IOException
  {
    return new BufferedInputStream(new FileInputStream(filePath));
  }
  
  private static OutputStream   getOutputStream(String filePath) 
    throws IOException
  {
    return new BufferedOutputStream(new FileOutputStream(filePath));
  }
  
  private InputStream logInputFile(InputStream ins, String base, 
    String ext)
  {
    String fname = getLogFileName(base, ext);
    if (Logger.isDebugMode())
      Logger.log(this, "   Log file '" + fname 
            + "' is created.", Logger.STATEMENT);
    return Logger.logFile(ins, fname);
  }

  private Reader logInputFile(Reader reader, String base, 
    String ext)
  {
    String fname = getLogFileName(base, ext);
    if (Logger.isDebugMode())
      Logger.log(this, "   Log file '" + fname 
            + "' is created.", Logger.STATEMENT);
    return Logger.logFile(reader, fname);
  }

  private String getLogFileName(String base, String ext)
  {
    // Null after closeAllIOs, so a later call starts a new timestamp.
    if (mSessionTimestamp == null)
    {
      Logger.init();
      mSessionTimestamp = Logger.getTimeStampStr();
    }
    return getLogFileName(mSessionTimestamp, base, ext);
  }

  private static final synchronized 
    String getLogFileName(String times, String base, String ext)
  {
    mLogFileIndexNum++;
    // Wraps before overflow so the index stays positive.
    if (mLogFileIndexNum >= Integer.MAX_VALUE)
      mLogFileIndexNum = 1;
    return XDO_PREFIX+times+base+mLogFileIndexNum+ext;
  }

  private void closeAllIOs()
  {
    Logger.log(this, "EFTGeneratorProcessor.closeAllIOs() is called.", 
      Logger.STATEMENT);
    // A cancel that came too late to be thrown is dropped here and does not affect the next run.
    mIsCancel = false;
    mThisThread = null;
    int size = mToBeClosed.size();
    if (size > 0)
    {
      for (int i=0;i<size;i++)
      {
        closeObject(mToBeClosed.elementAt(i));
      }
      mToBeClosed.removeAllElements();
    }
    mSessionTimestamp = null;
    ThreadContext.clear();
    Logger.log(this,
      "EFTGeneratorProcessor.closeAllIOs(Object) done."
      +" All IOs are cleared.", Logger.STATEMENT);
  }

  /**
   * Close errors are ignored so one failure does not stop the rest from closing. File entries are
   * deleted.
   */
  private void closeObject(Object toBeClose)
  {
    try
    {
      if (toBeClose == null)
        return;
      if (toBeClose instanceof InputStream)
      {
        ((InputStream) toBeClose).close();
      }
      else if (toBeClose instanceof Reader)
      {
        ((Reader) toBeClose).close();
      }
      else if (toBeClose instanceof OutputStream)
      {
        ((OutputStream) toBeClose).close();
      }
      else if (toBeClose instanceof File)
      {
        ((File) toBeClose).delete();
      }
    }
    catch(Exception e) 
    {}
  }

  /**
   * main method. 
   * The class can be used standalone also.
   */
  public static final void main (String[] args)
  {
    long ts = System.currentTimeMillis();
    OutputStream os = null;
    
    // the last three arguments are the xml, xsl and output files
    if (args.length<3) 
    {
      Logger.log("Usage: java oracle.xdo.template.EFTGeneratorProcessor"
        +" [[-seq <<seqname>=<seqvalue>>] ...]"
        +" <xml_file> <xsl_file> <output_file>", Logger.ERROR);
      System.exit(-1);
    }
    
    EFTGeneratorProcessor gp = new EFTGeneratorProcessor();
    
    // Options come before the last three arguments; "-seq" takes the next argument as name=value,
    // split at the first '='.
    for ( int i = 0; i<args.length - 3; i++ )
    {
      if ( "-seq".equals( args[i] ) ) 
      {
        i++;
        int j = args[i].indexOf("=");
        gp.setSequenceNumber(
          args[i].substring(0, j),
          args[i].substring(j+1, args[i].length()) );
      }
    }

    try 
    {
      gp.loadXML( args[args.length-3] );
      gp.loadXSL( args[args.length-2]);
      
      os = new BufferedOutputStream(new FileOutputStream(
          args[args.length-1]));
      gp.process(os);
      
      Logger.log("Time used: " + (System.currentTimeMillis()-ts) +"ms", 
        Logger.EVENT);
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
    }
    finally
    {
      try
      {
        if(os != null)
          os.close();
        os = null;
      }
      catch (Exception e2)
      {
        os = null;
      }
    }
  }
  // thread cancelling related methods
  private volatile Thread  mThisThread;
  private volatile boolean    mIsCancel = false;

  /**
   * Cancels the thread process in multithreading environment.
   * <p>
   * Once the process cancel method is called, a ProcessCancelledException 
   * is thrown by the running process.
   */
  public void cancelProcess()
  {
    Thread me = mThisThread ;
    // Only the first cancel of a running process acts; calls with no process running are ignored.
    if (me != null && (! mIsCancel) ) 
    {
      mIsCancel = true ;
      // Clears the running thread's context so its cleaning tasks run and the work is interrupted.
      ThreadContext.clear(me) ;
    }
  }

  private void checkAndThrowCancelledException(long processStartTime)
      throws ProcessCancelledException
  {
    // The flag is reset before throwing so the exception is raised once per cancel.
    if ( mIsCancel ) 
    {
      mIsCancel = false ;
      // Elapsed time in whole seconds, e.g. 2500 ms gives 2.
      int timeTaken = (int) ( ( System.currentTimeMillis() 
        - processStartTime) / 1000 ) ;
      throw new ProcessCancelledException(this, timeTaken) ;
    }
  }
}
