/*
 * Writes diagnostic text for online reports and scheduled jobs. An instance holds a
 * diagnostic-mode flag and a log file path, set through the constructor or setters. write appends
 * one message to that file through XDOLogImpl only while both are set, reopening the file on each
 * call. The two static header methods need no instance: they print a fixed banner and selected
 * entries of a Properties object as UTF-8 bytes to a caller-supplied stream, which they neither
 * flush nor close.
 */
package oracle.xdo.common.log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import oracle.xdo.common.MetaInfo;

/**
 * common diagnostic util class for dealing with diagnostic log files of
 * online report and scheduled jobs
 **/
public class DiagnosticUtil
{
  /**
   * Level passed to XDOLogImpl on every write; nothing in this class assigns it after
   * initialization, so messages are always logged at level 1.
   */
  private int mLogLevel = 1;
  private boolean mIsDiagMode = false;
  /**
   * Path that write opens in append mode; while it is null, write does nothing even in diagnostic
   * mode.
   */
  private String mLogFile = null;

  /**
   * Keys read from the Properties passed to the header methods; the four GEN_ keys also serve as
   * the labels printed in the flag section.
   */
  private static final String JOB_ID = "jobid";
  private static final String REPORT_URL = "report_url";
  private static final String GEN_EXPLAIN_PLAN = "XDO_GEN_SQL_EXPLAIN_PLAN";
  private static final String GEN_DM_DEBUG = "XDO_DM_DEBUG_FLAG";
  private static final String GEN_REPORT_DEBUG = "XDO_REPORT_DEBUG_FLAG";
  private static final String GEN_ALL_DEBUG = "XDO_ALL_DEBUG_FLAG";  
  private static final String REPORT_PARAMETER_DISPLAYS = "report_param_displays";
  private static final String REPORT_TEMPLATE = "template";
  private static final String REPORT_FORMAT = "format";
  
  /**
    * System-level diagnostic property names
    */
  //Online Diag Properties
  public static final String ENABLE_REPORT_DIAGNOSTIC = "ENABLE_REPORT_DIAGNOSTIC";
  //Batch Diag Properties
  public static final String DIAGNOSTIC_FILE = "DIAGNOSTIC_FILE";
  //Shared Diag Properties
  public static final String ENABLE_ALL_DIAGNOSTIC = "ENABLE_ALL_DIAGNOSTIC";
  

  /************ CONSTRUCTORS **************/

  public DiagnosticUtil()
  {
  }

  /**
    * Convenience constructor
    **/
  DiagnosticUtil(boolean isDebugMode, String logFile)
  {
    this.mIsDiagMode = isDebugMode;
    this.mLogFile = logFile;
  }

  /*************** UTIL METHODS ****************/

  /**
   * @return Returns debug mode.
   */
  public boolean isDiagMode()
  {
    return mIsDiagMode;
  }

  /**
    * @param isDebugMode the mIsDiagMode to set
    */
  public void setDiagMode( boolean isDebugMode ) {
    mIsDiagMode = isDebugMode;
  }

  /**
    * @return Returns the Log File location
    */
  public String getLogFile() {
    return mLogFile;
  }

  /**
    * @param logFile the log file path to set
    */
  public void setLogFile( String logFile ) {
    mLogFile = logFile;
  }

  /**
    * writes current component into a diagnostic file with predefined level
    * (defaults to 1)
    *
    * @param pThis object calling log
    * @param pString message to be written in log file
    **/
  public synchronized void write( Object pThis, String pString )
  {
    // The method is synchronized, so calls on the same instance never append to the file at the
    // same time.
    if( mIsDiagMode && mLogFile != null )
    {
      FileOutputStream out = null;
      try
      {
        // Append mode adds each message to the end of the file rather than truncating it; the file
        // is created if it does not exist.
        out = new FileOutputStream( mLogFile, true );
        PrintWriter w = new PrintWriter( new OutputStreamWriter( out, "UTF-8" ), true );

        XDOLogImpl.write( pThis, pString, mLogLevel, w );
        // Closing the PrintWriter also closes out, which is why out is then nulled; the finally
        // block closes out only when an exception skipped this step.
        w.close();
        out = null;
      }
      catch( IOException e )
      {
        // ignore the exception
      }
      finally
      {
        if( out != null )
          try
          {
            out.close();
          }
          catch( Exception e2 )
          {
          }
      }
    }
  }



  /**
   * Writes the job banner, job id, report URL, parameter display text and diagnostic flags. A
   * missing property prints as the text null, since getProperty returns null and concatenation
   * renders it that way. An I/O failure stops output part-way, leaving earlier lines written, and
   * shows up only as a stack trace on standard error.
   */
  public static void writeHeader( Properties jobProperties, OutputStream diagnosticOut )
  {
    try
    {
      diagnosticOut.write( " Oracle BI Publisher Scheduled Job Log \n".getBytes( "UTF-8" ) );
      diagnosticOut.write( "---------------------------------------\n \n".getBytes( "UTF-8" ) );

      diagnosticOut.write( ( "\t Job ID: " + jobProperties.getProperty( JOB_ID ) + "\n \n" ).getBytes( "UTF-8" ) );
      diagnosticOut.write( ( "\t Report URL: " + jobProperties.getProperty( REPORT_URL ) + "\n \n" ).getBytes( "UTF-8" ) );
      diagnosticOut.write( ( "\t Report Parameters: " +
        jobProperties.getProperty( REPORT_PARAMETER_DISPLAYS ) + "\n \n" )
        .getBytes( "UTF-8" ) );

      diagnosticOut.write( "\t Diagnostic Flags: \n".getBytes( "UTF-8" ) );
      // When the all-debug flag is "on" in any letter case, the three individual flags print as
      // off whatever their stored values; e.g. XDO_ALL_DEBUG_FLAG=ON with XDO_DM_DEBUG_FLAG=true
      // still prints XDO_DM_DEBUG_FLAG: off.
      if ( "on".equalsIgnoreCase( jobProperties.getProperty( GEN_ALL_DEBUG ) ) )
      {
        diagnosticOut.write( ( "\t \t" +GEN_DM_DEBUG +": off \n" ).getBytes( "UTF-8" ) );
        diagnosticOut.write( ( "\t \t" +GEN_EXPLAIN_PLAN +": off \n" ).getBytes( "UTF-8" ) );
        diagnosticOut.write( ( "\t \t" +GEN_REPORT_DEBUG +": off \n" ).getBytes( "UTF-8" ) );
        diagnosticOut.write( ( "\t \t" +GEN_ALL_DEBUG +": on \n \n" ).getBytes( "UTF-8" ) );
      }
      else
      {
        // Otherwise each flag's raw value is printed with no space after the colon, e.g.
        // XDO_DM_DEBUG_FLAG:true, or XDO_DM_DEBUG_FLAG:null when unset.
        diagnosticOut.write( ( "\t \t"+GEN_DM_DEBUG+":" + jobProperties.getProperty( GEN_DM_DEBUG ) + "\n" )
          .getBytes( "UTF-8" ) );
        diagnosticOut.write( ( "\t \t"+GEN_EXPLAIN_PLAN+":" + jobProperties.getProperty( GEN_EXPLAIN_PLAN ) + "\n" )
          .getBytes( "UTF-8" ) );      
        diagnosticOut.write( ( "\t \t"+GEN_REPORT_DEBUG+":" + jobProperties.getProperty( GEN_REPORT_DEBUG ) + "\n" )
          .getBytes( "UTF-8" ) );
        diagnosticOut.write( ( "\t \t"+GEN_ALL_DEBUG+":" + jobProperties.getProperty( GEN_ALL_DEBUG ) + "\n \n" )
          .getBytes( "UTF-8" ) );
      }

      diagnosticOut.write( ( "Diagnostics  Generated by " + MetaInfo.getProduct() + "\n" ).getBytes( "UTF-8" ) );
      diagnosticOut.write( "========================================================\n \n".getBytes( "UTF-8" ) );


    }
    catch( UnsupportedEncodingException e )
    {
      // UnsupportedEncodingException has to be caught before IOException because it is a subclass;
      // every Java platform must support UTF-8, so this branch is not expected to run.
      e.printStackTrace();
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }

  }

  /**
   * Online counterpart of writeHeader: writes the banner, report URL, template, output format and
   * parameter display text, with no job id and no flag section. Missing properties print as null,
   * errors only print a stack trace, and the stream is left open.
   */
  public static void writeOnlineHeader( Properties onlineProps, OutputStream diagnosticOut )
  {
    try
    {
      diagnosticOut.write( " Oracle BI Publisher Online Report Log \n".getBytes( "UTF-8" ) );
      diagnosticOut.write( "---------------------------------------\n \n".getBytes( "UTF-8" ) );     
      diagnosticOut.write( ( "\t Report URL: " +
        onlineProps.getProperty( REPORT_URL ) +
        "\n \n" ).getBytes( "UTF-8" ) );
      diagnosticOut.write( ( "\t Report Template: " +
        onlineProps.getProperty( REPORT_TEMPLATE ) +
        "\n \n" ).getBytes( "UTF-8" ) );            
      diagnosticOut.write( ( "\t Report Format: " +
        onlineProps.getProperty( REPORT_FORMAT ) +
        "\n \n" ).getBytes( "UTF-8" ) );
      diagnosticOut.write( ( "\t Report Parameters: " +
        onlineProps.getProperty( REPORT_PARAMETER_DISPLAYS ) +
        "\n \n" ).getBytes( "UTF-8" ) );


      diagnosticOut.write( ( "Diagnostics  Generated by " + MetaInfo.getProduct() + "\n" ).getBytes( "UTF-8" ) );
      diagnosticOut.write( "========================================================\n \n".getBytes( "UTF-8" ) );


    }
    catch ( UnsupportedEncodingException e )
    {
      e.printStackTrace();
    }
    catch ( IOException e )
    {
      e.printStackTrace();
    }

  }
  
  
}
