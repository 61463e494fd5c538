package oracle.xdo.common.log;

import java.util.logging.Level;

/**
 * JDK Logger Adapter
 */

public class JDKLogImpl implements XDOLog {

  /**
   * The logger is tied to the XDOMessages resource bundle, so the message id passed to the
   * parameterized write is looked up there before its placeholders are filled.
   */
  private java.util.logging.Logger mLogger = 
    java.util.logging.Logger.getLogger ("oracle.xdo", "oracle.xdo.common.log.XDOMessages");

  /**
   * JDK level int values are cached so JDKLevelToAppLevel can compare plain ints. Only exact
   * matches map; any in-between custom level falls to the default.
   */
  private static final int OFF = Level.OFF.intValue();
  private static final int SEVERE = Level.SEVERE.intValue();
  private static final int WARNING = Level.WARNING.intValue();
  private static final int INFO = Level.INFO.intValue();
  private static final int CONFIG = Level.CONFIG.intValue();
  private static final int FINE = Level.FINE.intValue();
  private static final int FINER = Level.FINER.intValue();
  private static final int FINEST = Level.FINEST.intValue();



  public boolean isEnabled (int level) {
    return mLogger.isLoggable (appLevelToJDKLevel(level));
  }


  public void setLevel (int level) {
    mLogger.setLevel (appLevelToJDKLevel(level));
  }  

  public int getCurrentLevel () {
    java.util.logging.Logger logger = mLogger;
    while (logger.getLevel() == null && logger.getParent() != null) {
      logger = logger.getParent();
    }
    Level level = logger.getLevel();
    return JDKLevelToAppLevel(level == null ? INFO : level.intValue());
  }

  public void setModule (String moduleName) {
    // do nothing
    // JDK Logger does not supports modules
  }

  public void write (Object source, String msg, int appLevel) {
    String className;
    String methodName;
    Level xdkLevel = appLevelToJDKLevel (appLevel);

    if (mLogger.isLoggable(xdkLevel)) {
      if (source== null) {
        // run stack trace
        StackTraceElement [] elems = (new Throwable()).getStackTrace();
        // Frame 0 is this method and frame 1 its direct caller, so frame 2 is one call further
        // out. When that frame is the Logger facade, frame 3 is taken instead. The length test
        // guards the elems[3] read.
        className = elems[2].getClassName();
        methodName = elems[2].getMethodName();
        
        // calls made through oracle.xdo.common.log.Logger would identify
        // the caller as "Logger"; skip that frame in this case.
        if (className.equals("oracle.xdo.common.log.Logger") & elems.length>3) {
          // check the caller for Logger as well
          elems = (new Exception()).getStackTrace();
          className = elems[3].getClassName();
          methodName = elems[3].getMethodName();
        }
      }
      else {
        // With a source object there is no stack walk: only its class name is recorded, and the
        // method name is left empty.
        className = source.getClass().getName();
        methodName  = "";
      }
      
      // write to JDK Log Handlers
      mLogger.logp (appLevelToJDKLevel(appLevel), 
                    className, methodName,
                    msg);
    }
  }

  public void write (String msg, int appLevel) {
    String className;
    String methodName;

    Level xdkLevel = appLevelToJDKLevel(appLevel);
    if (mLogger.isLoggable(xdkLevel)) {

      // run stack trace
      StackTraceElement [] elems = (new Throwable()).getStackTrace();
      className = elems[2].getClassName();
      methodName = elems[2].getMethodName();
      if (className.equals("oracle.xdo.common.log.Logger") & elems.length>3) {
        elems = (new Exception()).getStackTrace();
        className = elems[3].getClassName();
        methodName = elems[3].getMethodName();
      }

      // write to JDK Log Handlers
      mLogger.logp (appLevelToJDKLevel(appLevel), 
                    className, methodName,
                    msg);
    }
  }
  
  /**
   * write message with message Bundle
   * @param appLevel log level to write
   * @param MsgID message id (or simply message) to look for Messages bundle resource
   * @param params Parameters for placeholders
   */
  public void write (String MsgID, int appLevel, Object [] params) {
      String className;
      String methodName;
      
      Level xdkLevel = appLevelToJDKLevel (appLevel);
      if (mLogger.isLoggable(xdkLevel)) {
          
          // run stack trace
          StackTraceElement [] elems = (new Throwable()).getStackTrace();
          className = elems[2].getClassName();
          methodName = elems[2].getMethodName();
          // calls made through oracle.xdo.common.log.Logger would identify
          // the caller as "Logger"; skip that frame in this case.
          if (className.equals("oracle.xdo.common.log.Logger") & elems.length>3) {
              // check the caller for Logger as well
              elems = (new Exception()).getStackTrace();
              className = elems[3].getClassName();
              methodName = elems[3].getMethodName();
          }
          
          // write to JDK Log Handlers
          mLogger.logp (xdkLevel, className, methodName, MsgID, params);
      } // end of if
  }

  /**
   * Convert from Application Module Log Levels to JDK Log Level
   *
   * ----------------------------
   *   App Desc       App Log Lv
   * ----------------------------
   * LOG_OFF          0
   * LOG_VERBOSE      1
   * LOG_PROCEDURE    2
   * LOG_EVENT        3
   * LOG_EXCEPTION    4
   * LOG_UNEXPECTED   6
   * LOG_ERROR        5
   * ----------------------------
   */
  public static Level appLevelToJDKLevel(int level) {
    Level jdkLevel;
    // Both 5 and 6 map to SEVERE. Any other value maps to ALL: setLevel with it turns on every
    // message, and isEnabled with it is true only when the logger level is ALL.
    switch (level) {
      case (0):
        jdkLevel = Level.OFF;
        break;
      case (1): 
        jdkLevel = Level.FINE;
        break;
      case (2): 
        jdkLevel = Level.CONFIG;
        break;
      case (3): 
        jdkLevel = Level.INFO;
        break;
      case (4): 
        jdkLevel = Level.WARNING;
        break;        
      case (5): 
        jdkLevel = Level.SEVERE;
        break;
      case (6): 
        jdkLevel = Level.SEVERE;
        break;        
      default: 
        jdkLevel = Level.ALL;
    }
    return jdkLevel;
  }



  /**
   * JDK Log Level to Application Module Log Levels Map
   *
   * ----------------------------
   *   App Desc       App Log Lv
   * ----------------------------
   * LOG_OFF          0
   * LOG_VERBOSE      1
   * LOG_PROCEDURE    2
   * LOG_EVENT        3
   * LOG_EXCEPTION    4
   * LOG_UNEXPECTED   6
   * LOG_ERROR        5
   * ----------------------------
   */
  public static int JDKLevelToAppLevel (int level) {
    // The reverse mapping is lossy. SEVERE always comes back as 6, so setLevel(5) followed by
    // getCurrentLevel() gives 6. FINER and FINEST read as 1, and ALL or any unlisted value reads
    // as 3.
    int xdkLevel = 3;  // Default is INFO
    if (OFF == level) {
      xdkLevel = 0;
    }
    else if (SEVERE == level) {
      xdkLevel = 6;
    }
    else if (WARNING == level) {
      xdkLevel = 4;
    }
    else if (INFO == level) {
      xdkLevel = 3;
    }
    else if (CONFIG == level) {
      xdkLevel = 2;
    }
    else if (FINE == level) {
      xdkLevel = 1;
    }
		else if (FINER == level) {
      xdkLevel = 1;
    }
		else if (FINEST == level) {
      xdkLevel = 1;
    }
		else {
			xdkLevel = 3;
    }
    return xdkLevel;
  }





}
