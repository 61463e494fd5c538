package oracle.xdo.common.log;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import oracle.xdo.common.MetaInfo;
import oracle.xdo.common.util.ThreadContext;

/**
 *  Logger.java
 */
public final class Logger implements XDOLogConstants
{

  /** internal variables */
  private static XDOLog mLog;
  private static DebugUtil mDebug;
  private static DiagnosticUtil mDiag;
  private static SimpleDateFormat mDateFormatter;
  /**
   * Static and shared by all threads. It is set once any message at EXCEPTION or above passes
   * through log, whether or not a sink writes it, and nothing shown resets it.
   */
  private static boolean mHasExceptions;

  /**
   * Runs once when the class loads. No setter can run earlier, so the shared defaults are always
   * installed here.
   */
  static
  {
    if(mLog == null)
    {
      mLog = new JDKLogImpl();
      mDebug = new DebugUtil();
      mDiag = new DiagnosticUtil();
      // Month, day, two-digit year, an underscore, then 24-hour time with milliseconds. The
      // formatter is shared, so it is only used under the lock in getTimeStampStr.
      mDateFormatter = new SimpleDateFormat("MMddyy_HHmmssSSS");
      mHasExceptions = false;
    }
  }

  private Logger()
  {
    // the class is not instantiatable
  }

  /**
   *  change the logger used
   *
   *  @param pLog another object implementing XDOLog
   */
  public static void setLog(XDOLog pLog)
  {
    // Replaces the log for every thread. Every method dereferences mLog, so pLog must not be null.
    mLog = pLog;
  }

  // returns the currently configured logger
  public static XDOLog getLog()
  {
    return mLog;
  }

  /**
   *  set the logging level for the current log
   *  @param pLevel the desired logging level
   */
  public static void setLevel(int pLevel)
  {
    mLog.setLevel(pLevel);
    // The notice is written at the new level itself, so a filter of the form "level >= current"
    // accepts it unless the new level is OFF.
    mLog.write("Log Level is changed to " + levelString(pLevel), pLevel);
  }

  /* convert the level to the name of the level */
  private static String levelString(int pLevel)
  {
    // Numbers match XDOLogConstants. OFF (0) and out-of-range values give "UNKNOWN".
    switch(pLevel)
    {
       case 6: return "UNEXPECTED";
       case 5: return "ERROR";
       case 4: return "EXCEPTION";
       case 3: return "EVENT";
       case 2: return "PROCEDURE";
       case 1: return "STATEMENT";
       default: return "UNKNOWN";
    }
  }

  /**
   *  get the current logging level for the log
   *  @return the current logging level
   */
  public static int getCurrentLevel()
  {
    return mLog.getCurrentLevel();
  }

  /**
   *  set the name of the module(s) for which the logging is
   *  enabled.
   *  @param pModule classname/groupname
   */
  public static void setModule(String pModule)
  {
    mLog.setModule(pModule);
  }

  /**
   *  writes the log message with the specified level
   *  @param pObj reference to the class appending to the log
   *  @param pMsg the log message to write
   *  @param pLevel the level of the message
   */
  public static void log(Object pObj, String pMsg, int pLevel)
  {
    // Ignore null pMsg.
    if(pMsg==null)
    {
      return;
    }

    // The primary log always receives the message and does its own filtering. The debug object has
    // its own threshold: 0 means nothing, otherwise it is inclusive. For example, debug level
    // EVENT (3) takes EVENT through UNEXPECTED but not PROCEDURE (2).
    mLog.write(pObj, pMsg, pLevel);
    DebugUtil debugObj = getDebugObj();
    if(debugObj.isDebugMode())
    {
      int level = debugObj.getLogLevel();
      if (level != 0 && pLevel >= level)
      {
        debugObj.write(pObj, pMsg, pLevel);
      }
    }

    DiagnosticUtil diagObj = getDiagnosticObj();
    if(diagObj.isDiagMode())
    {
      // The diagnostic object receives every message, whatever its level.
      diagObj.write(pObj, pMsg);
    }

    if (!mHasExceptions && pLevel >= EXCEPTION)
        mHasExceptions = true;

    return;
  }

  // get a DebugUtil object for the current session
  private static DebugUtil getDebugObj()
  {
    // A per-thread object stored under "xdoDebug" wins. Otherwise the process-wide instance set up
    // by init is used.
    DebugUtil debugObj = (DebugUtil)ThreadContext.contextGet("xdoDebug");
    if(debugObj == null)
    {
      debugObj = mDebug;
    }
    return debugObj;
  }

  // get a DiagnosticUtil object for the current session
  private static DiagnosticUtil getDiagnosticObj()
  {
    DiagnosticUtil diagObj =
        (DiagnosticUtil)ThreadContext.contextGet("xdoDiag");
    if(diagObj == null)
    {
      diagObj = mDiag;
    }
    return diagObj;
  }

  /**
   *  writes the log message at the STATEMENT level
   *  @param pMsg the log message to write
   */
  public static void log(String pMsg)
  {
    log(null, pMsg, STATEMENT);
  }

  /**
   *  writes the log message at the specified level
   *  @param pMsg the log message to write
   *  @param pLevel the level of the message
   */
  public static void log(String pMsg, int pLevel)
  {
    log(null, pMsg, pLevel);
  }

  /**
   * Intermediate method for writing exceptions
   */
  public static void log(Object pObj, Throwable pError, int pLevel)
  {
    // The stack trace is rendered to text so it goes through the same filters as a plain message.
    // pError must not be null.
    StringWriter sWriter = new StringWriter();
    PrintWriter pWriter = new PrintWriter(sWriter);
    pError.printStackTrace(pWriter);
    pWriter.flush();
    log(pObj, sWriter.toString(), pLevel);
    pWriter = null;
    sWriter = null; // free space
  }

  /**
   * Intermediate method for writing exceptions
   * Shortcut of log(null, exp_obj, pLevel);
   */
  public static void log(Throwable pError, int pLevel)
  {
    log(null, pError, pLevel);
  }

  /**
   * Intermediate method for writing exceptions
   * Shortcut of log(pObj, exp_obj, EXCEPTION_log_level);
   */
  public static void log(Object pObj, Throwable pError)
  {
    // The default level is EXCEPTION, so these shortcuts also set the hasExceptions flag.
    log(pObj, pError, EXCEPTION);
  }

  /**
   * Intermediate method for writing exceptions
   * Shortcut of log(null, exp_obj, EXCEPTION_log_level);
   *
   */
  public static void log(Throwable pError)
  {
    log(pError, EXCEPTION);
  }

  /**
   *  writes the log message with the specified level to both
   *  logs.
   *
   *  @param MsgID Message ID of pre-registered message
   *  @param pLevel the level of the message
   *  @param  params array of message parameter values
   */
  public static void log(String MsgID, int pLevel, Object[] params)
  {
    // Ignore null MsgID.
    if(MsgID==null)
    {
      return;
    }

    // In the message-ID path the debug object receives the raw ID, not formatted text, and the
    // diagnostic object is not written at all.
    mLog.write(MsgID, pLevel, params);
    DebugUtil debugObj = getDebugObj();
    if (debugObj.isDebugMode())
    {
        int level = debugObj.getLogLevel();

      if ((level != 0) && (pLevel >= level))
      {
        debugObj.write(null, MsgID, pLevel);
      }
    }

    if (!mHasExceptions && pLevel >= EXCEPTION)
        mHasExceptions = true;
  }

  /**
   *  checks if logging is currently enabled for the given level
   *  @param pLevel the level to check
   */
  public static boolean isEnabled(int pLevel)
  {
    // True when any sink might take the message. Debug or diagnostic mode counts whatever pLevel
    // is, so the primary log may still drop what the caller builds.
    return  mLog.isEnabled(pLevel)
                || getDebugObj().isDebugMode()
                || getDiagnosticObj().isDiagMode();
  }

  /** indicate if the log has exceptions above (EXCEPTION) */
  public static boolean hasExceptions()
  {
    return mHasExceptions;
  }

  /**
   * Synchronized because the shared SimpleDateFormat is not thread-safe.
   */
  public static synchronized String getTimeStampStr()
  {
    return mDateFormatter.format(new Date());
  }



  //
  // *** DebugUtil Begin ***
  //

  /**
   * Initialize debug mode based on the debug configuration file.
   */
  public static void init()
  {
    // Configures the process-wide debug object, not a per-thread one. When debug is on, its level
    // is also pushed to the primary log.
    mDebug.checkConfigFile();
    if(mDebug.isDebugMode())
    {
      log("Logger.init(): *** DEBUG MODE IS ON. ***", STATEMENT);
      log("Logger.init(): LogDir="+mDebug.getLogDir(), STATEMENT);
      setLevel(mDebug.getLogLevel());
    }
    else
    {
      log("Logger.init(): *** DEBUG MODE IS OFF. ***", STATEMENT);
    }
  }

  /**
   * Initialize debug mode for the current thread with the given debug
   * directory and debug level.
   * @param xdoDebugDir - the location to write debug messages.
   * @param debugLevelStr - the name of the debug level
   */
  public static void threadDebugInit(File xdoDebugDir, String debugLevelStr)
  {
    // With a null directory nothing is set up and nothing is logged.
    if (xdoDebugDir == null)
     return; // no debug directory provided, so cannot enable debug mode

    // Level names are matched after trimming and upper-casing. A null or blank name leaves the
    // level at OFF.
    if (debugLevelStr != null)
      debugLevelStr = debugLevelStr.trim().toUpperCase();

    int debugLevel = OFF;
    if(debugLevelStr != null && debugLevelStr.length() > 0)
    {
      debugLevel = DebugUtil.getLogLevelFromString(debugLevelStr);
    }

    // initialize the debug obj if and only if the level is in fact non-zero!
    if ((debugLevel != OFF) && (ThreadContext.contextGet("xdoDebug") == null))
    {
      try
      {
        if (!xdoDebugDir.exists())
        {
          // always create the log directory
          xdoDebugDir.mkdirs();
        }

        // The result of mkdirs is not checked. Testing existence again covers both an existing
        // directory and a failed creation.
        if (xdoDebugDir.exists())
        {
          // we know we were able to create this tmp dir.
          String tmpDir = xdoDebugDir.getAbsolutePath();
          DebugUtil tDebug = new DebugUtil(debugLevel, true, tmpDir);
          // Installed before the notices are logged, so they also reach the new per-thread object.
          // UNEXPECTED is the highest level, so they pass any non-zero threshold.
          ThreadContext.contextPut("xdoDebug", tDebug);
          log("Logger.threadDebugInit(): *** DEBUG MODE IS ON *** Level=" + debugLevelStr, UNEXPECTED);
          log("Logger.threadDebugInit(): DebugDir=" + tmpDir, UNEXPECTED);
          log(MetaInfo.getVersion(), PROCEDURE);
        }
        else
        {
          // if we can't get the debug directory, we should log that its missing, but
          // continue on without debugging.
          log("Logger.threadDebugInit(): I/O error, DebugDir '" + xdoDebugDir + "' doesn't exist.", UNEXPECTED);
        }
      }
      catch(Exception allExp)
      {
        log("Logger.threadDebugInit(): *** DEBUG MODE IS OFF *** Level=" + debugLevelStr, UNEXPECTED);
        log("Logger.threadDebugInit(): I/O error accessing DebugDir=" + xdoDebugDir , UNEXPECTED);
      }

    }
  }


  /**
   * Initialize debug mode based on the provided Properties object containing all
   * configuration values..  Sets Debug File Name and Debug Level..
   * @param props - the Properties object containing all configuration options
   */
  public static void threadDebugInit(Properties props)
  {
    // props must not be null.
    String debugLevelStr = props.getProperty("xdo-debug-level");

    if (debugLevelStr != null)
      debugLevelStr = debugLevelStr.trim().toUpperCase();

    int debugLevel = OFF;
    if(debugLevelStr != null && debugLevelStr.length() > 0)
    {
      debugLevel = DebugUtil.getLogLevelFromString(debugLevelStr);
    }

    // initialize the debug obj if and only if the level is in fact non-zero!
    if ((debugLevel != OFF) && (ThreadContext.contextGet("xdoDebug") == null))
    {
      String tmpDir = null;
      File tmpDirFile = null;
      // Falls back to the JVM temp directory. A "xdodebug" subdirectory is always appended and
      // created. Unlike the File overload, its existence is not re-checked.
      tmpDir = props.getProperty("system-temp-dir");
      if (tmpDir == null)
      {
        tmpDir = System.getProperty("java.io.tmpdir");
      }

      try
      {
        tmpDirFile = new File(tmpDir);
        tmpDirFile = new File(tmpDirFile, "xdodebug");
        tmpDirFile.mkdirs();
        tmpDir = tmpDirFile.getAbsolutePath();
        // always create the log directory
        DebugUtil tDebug = new DebugUtil(debugLevel, true, tmpDir);
        ThreadContext.contextPut("xdoDebug", tDebug);
        log("Logger.threadDebugInit(): *** DEBUG MODE IS ON *** Level=" + debugLevelStr, UNEXPECTED);
        log("Logger.threadDebugInit(): LogDir=" + tmpDir, UNEXPECTED);
        log(MetaInfo.getVersion(), PROCEDURE);
      }
      catch(Exception allExp)
      {
        log("Logger.threadDebugInit(): *** DEBUG MODE IS OFF *** Level=" + debugLevelStr, UNEXPECTED);
        log("Logger.threadDebugInit(): I/O error accessing LogDir=" + tmpDir, UNEXPECTED);
      }
    }
  }

  /**
   * Initialize diagnostic mode based on the provided Properties object containing all
   * configuration values.
   */
  public static void threadDiagnosticInit(Properties props) {
    if (ThreadContext.contextGet("xdoDiag") == null)
    {
      DiagnosticUtil tDiag = null;
      try {
        // the report-level setting takes precedence over the global one
        boolean isDiag=false;
        // Boolean.parseBoolean gives true only for "true" in any case. Any other value, including
        // a misspelling, means off.
        if ( props.getProperty("ENABLE_REPORT_DIAGNOSTIC") !=null ) {
          isDiag = Boolean.parseBoolean(props.getProperty("ENABLE_REPORT_DIAGNOSTIC"));
        } else if ( props.getProperty("ENABLE_ALL_DIAGNOSTIC") !=null ) {
          isDiag = Boolean.parseBoolean(props.getProperty("ENABLE_ALL_DIAGNOSTIC"));
        } 
        

        // An object is installed even when isDiag is false, so this thread no longer falls back to
        // the shared mDiag.
        tDiag = new DiagnosticUtil(isDiag, props.getProperty("DIAGNOSTIC_FILE"));
        ThreadContext.contextPut("xdoDiag", tDiag);
      } catch (Exception allExp) {
        log("Logger.threadDiagnosticInit(): *** DIAGNOSTIC MODE IS OFF *** ", UNEXPECTED);
      }
    }
  }


  /**
   * clear the debug obj for the current context
   */
  public static void threadDebugClear()
  {
    // Identity comparison, so only a per-thread object triggers the notice. It is logged before
    // clearing so that object still receives it.
    if(getDebugObj() != mDebug)
    {
      log("Logger.threadDebugClear() is called.", UNEXPECTED);
    }
    // threadDebugClear and threadDiagnosticClear both end in the same ThreadContext.clear() call.
    ThreadContext.clear();
  }
  
  /**
   * clear the diagnostic obj for the current context
  */
 public static void threadDiagnosticClear()
 {
     if(getDiagnosticObj() != mDiag)
     {
       log("Logger.threadDiagnosticClear() is called.", STATEMENT);
     }
     ThreadContext.clear();
 } 
  
  
  /**
   * Find out if Debug mode is on, for the current session (thread).
   * @return - a boolean value indicating the debug mode setting for this thread/session.
   */
  public static boolean isDebugMode()
  {
    // Reflects the current thread's object, or the shared one when none is installed.
    return getDebugObj().isDebugMode();
  }

  /**
   * return the directory for logging debug files (if needed)..
   * @return - a String indicating the complete path to the directory for logging
   */
  public static String getLogDir()
  {
    return getDebugObj().getLogDir();
  }

  /**
   * write the contents of the specified input stream to a file in the debug
   * directory and return the same stream for local processing.
   * @param in - the input stream to be formatted.
   * @param filename - the name to use for the formatted output file
   * @return - the stream provided as input (in)
   */
  public static InputStream logFile(InputStream in, String filename)
  {
    // Returns the same stream passed in, so callers keep reading from the returned value.
    return getDebugObj().logFile(in, filename);
  }

  /**
   * write the contents of the specified input stream to a file and return the same
   * stream for local processing.
   * @param in - the input stream to be formatted.
   * @param prefix - a string containing the preferred prefix for the formatted output file
   * @param ext - a string containing the preferred extension for the formatted output file.
   * @return - the stream provided as input (in)
   */
  public static InputStream logFile(InputStream in, String prefix, String ext)
  {
     return getDebugObj().logFile(in, prefix, ext);
  }

  /**
   * write the contents of the specified reader to a file in the debug
   * directory and return the same reader for local processing.
   * @param in - the reader to be formatted.
   * @param filename - the name to use for the formatted output file
   * @return - the reader provided as input (in)
   */
  public static Reader logFile(Reader in, String filename)
  {
     return getDebugObj().logFile(in, filename);
  }

  /**
   * write the contents of the specified reader to a file and return the same
   * reader for local processing.
   * @param in - the reader to be formatted.
   * @param prefix - a string containing the preferred prefix for the formatted output file
   * @param ext - a string containing the preferred extension for the formatted output file.
   * @return - the reader provided as input (in)
   */
  public static Reader logFile(Reader in, String prefix, String ext)
  {
     return getDebugObj().logFile(in, prefix, ext);
  }
  //
  // *** DebugUtil End ***
  //

  //
  // *** test ***
  //

  public static void main(String[] args)
  {
    // Manual check of the level and module filters. Each block repeats all levels with an owner
    // (the String "a") and without one. Ownerless messages skip the module filter in XDOLogImpl.
    init();

    setLevel(PROCEDURE);

    log(null, "====================== no module setting", UNEXPECTED);
    log("a", "unexcpected string", UNEXPECTED);
    log("a", "error string", ERROR);
    log("a", "exception string", EXCEPTION);
    log("a", "event string", EVENT);
    log("a", "procedure string", PROCEDURE);
    log("a", "statement string", STATEMENT);
    log("unexcpected null", UNEXPECTED);
    log("error null", ERROR);
    log("exception null", EXCEPTION);
    log("event null", EVENT);
    log("procedure null", PROCEDURE);
    log("statement null", STATEMENT);

    // "java.lang%"
    setModule("java.lang%");
    log(null, "====================== 'java.lang%' match", UNEXPECTED);
    log("a", "unexcpected string", UNEXPECTED);
    log("a", "error string", ERROR);
    log("a", "exception string", EXCEPTION);
    log("a", "event string", EVENT);
    log("a", "procedure string", PROCEDURE);
    log("a", "statement string", STATEMENT);
    log("unexcpected null", UNEXPECTED);
    log("error null", ERROR);
    log("exception null", EXCEPTION);
    log("event null", EVENT);
    log("procedure null", PROCEDURE);
    log("statement null", STATEMENT);

    // "%.lang.String"
    setModule("%.lang.String");
    log(null, "====================== '%.lang.String' match", UNEXPECTED);
    log("a", "unexcpected string", UNEXPECTED);
    log("a", "error string", ERROR);
    log("a", "exception string", EXCEPTION);
    log("a", "event string", EVENT);
    log("a", "procedure string", PROCEDURE);
    log("a", "statement string", STATEMENT);
    log("unexcpected null", UNEXPECTED);
    log("error null", ERROR);
    log("exception null", EXCEPTION);
    log("event null", EVENT);
    log("procedure null", PROCEDURE);
    log("statement null", STATEMENT);

    setModule("java.io");
    log(null, "====================== java.io match", UNEXPECTED);
    log("a", "unexcpected string", UNEXPECTED);
    log("a", "error string", ERROR);
    log("a", "exception string", EXCEPTION);
    log("a", "event string", EVENT);
    log("a", "procedure string", PROCEDURE);
    log("a", "statement string", STATEMENT);
    log("unexcpected null", UNEXPECTED);
    log("error null", ERROR);
    log("exception null", EXCEPTION);
    log("event null", EVENT);
    log("procedure null", PROCEDURE);
    log("statement null", STATEMENT);

    // "all"
    setModule("all");
    log(null, "====================== all match again", UNEXPECTED);
    log("a", "unexcpected string", UNEXPECTED);
    log("a", "error string", ERROR);
    log("a", "exception string", EXCEPTION);
    log("a", "event string", EVENT);
    log("a", "procedure string", PROCEDURE);
    log("a", "statement string", STATEMENT);
    log("unexcpected null", UNEXPECTED);
    log("error null", ERROR);
    log("exception null", EXCEPTION);
    log("event null", EVENT);
    log("procedure null", PROCEDURE);
    log("statement null", STATEMENT);

    // log(Throwable)
    log(null, "====================== log", UNEXPECTED);
    log(new Exception("no level exception"));
    log(new Exception("unexpected"), UNEXPECTED);
    log(new Exception("error"), ERROR);
    log(new Exception("exception"), EXCEPTION);
    log(new Exception("event"), EVENT);
    log(new Exception("procedure"), PROCEDURE);
    log(new Exception("statement"), STATEMENT);

    // "java.lang"
    setModule("java.lang");
    log(null, "====================== log java.lang match ", UNEXPECTED);
    log("a", new Exception("no level exception string"));
    log("a", new Exception("unexpected string"), UNEXPECTED);
    log("a", new Exception("error string"), ERROR);
    log("a", new Exception("exception string"), EXCEPTION);
    log("a", new Exception("event string"), EVENT);
    log("a", new Exception("procedure string"), PROCEDURE);
    log("a", new Exception("statement string"), STATEMENT);
    log(new Exception("no level exception null"));
    log(new Exception("unexpected null"), UNEXPECTED);
    log(new Exception("error null"), ERROR);
    log(new Exception("exception null"), EXCEPTION);
    log(new Exception("event null"), EVENT);
    log(new Exception("procedure null"), PROCEDURE);
    log(new Exception("statement null"), STATEMENT);

    // "java.io"
    setModule("java.io");
    log(null, "====================== log java.io match ", UNEXPECTED);
    log("a", new Exception("no level exception string"));
    log("a", new Exception("unexpected string"), UNEXPECTED);
    log("a", new Exception("error string"), ERROR);
    log("a", new Exception("exception string"), EXCEPTION);
    log("a", new Exception("event string"), EVENT);
    log("a", new Exception("procedure string"), PROCEDURE);
    log("a", new Exception("statement string"), STATEMENT);
    log(new Exception("no level exception null"));
    log(new Exception("unexpected null"), UNEXPECTED);
    log(new Exception("error null"), ERROR);
    log(new Exception("exception null"), EXCEPTION);
    log(new Exception("event null"), EVENT);
    log(new Exception("procedure null"), PROCEDURE);
    log(new Exception("statement null"), STATEMENT);
  }
}
