/*
 * Writes text log lines to a PrintWriter made from a Writer, an OutputStream, a named file or
 * System.out, keeping only lines whose level and source class pass the current filters. Every
 * constructor and setDestination call goes through initPrintWriter, which replaces mOut. setLevel
 * and setModule change the thresholds that write(Object, String, int) checks on each call. The
 * String-only write delegates to it, and the Throwable, Message and encoded overloads do nothing.
 */
package oracle.xdo.common.log;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.Message;

public class LogImpl
implements Log {

// Constants -----------------------------------------------------
  
  public static final String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/common/log/LogImpl.java,v 1.4 2007/08/08 21:45:58 jdoe Exp $";
  
  private PrintWriter  mOut;
  /**
   * The default of 4 keeps only levels 4 to 6 (EXCEPTION, ERROR, UNEXPECTED); a value of 0 makes
   * write drop every line.
   */
  private int          mLevel = 4;
  /**
   * "all" matches every source; any other value is matched as a prefix of the source's class name.
   */
  private String       mModule = "all";

// Public Methods ------------------------------------------------

  public LogImpl(Writer pOut) 
  {
    initPrintWriter(pOut);
  }

  public LogImpl(OutputStream pOut) 
  {
    initPrintWriter(pOut);
  }
  
  public LogImpl(String pFilename) 
  {
    FileOutputStream fos = null;
    
    try {
      fos = new FileOutputStream(pFilename);
      initPrintWriter(fos);
    } catch (Exception e) {
      // If the file cannot be opened or wrapped, output falls back to System.out, and any stream
      // that was opened is closed.
      initPrintWriter(getDefaultPrintStream());
      // the file stream is only released when it cannot be used
      try {
        if (fos != null)
          fos.close();
        
        fos = null;
      } catch (Exception e1) {
        fos = null;
      }
    }
  }
  
  public LogImpl() 
  {
    initPrintWriter(getDefaultPrintStream());
  }

  public void setDestination(Writer pOut) 
  {
    initPrintWriter(pOut);
  }

  public void setDestination(OutputStream pOut) 
  {
    initPrintWriter(pOut);
  }

  public void setLevel(int pLevel) 
  {
    mLevel = pLevel;
  }

  public void setModule(String pModule) 
  {
    mModule = pModule;
  }
  
  public void writeEncoded(Object pThis, String pStringe, int pLevel)
  {
  }

  public void write(final Object pThis, final String pString, final int pLevel) 
  {
    // Example with mLevel 4: a call at level 3 returns here, and a call at level 5 goes on to the
    // module check.
    if (mLevel == 0)
      return;
    if (pLevel < mLevel)
      return;
    // A null source always passes the module filter, so write(String, int) calls are filtered by
    // level only.
    if (mModule.equals("all") || pThis == null || pThis.getClass().getName().startsWith(mModule)) {
      // Builds lines such as "[com.acme.Foo][ERROR]text", or "[][EVENT]text" with no source;
      // levels outside 0 to 6 give empty brackets.
      StringBuffer buf = new StringBuffer();
      if (pThis == null) {
        buf.append('[').append(']');
      } else {
        buf.append('[').append(pThis.getClass().getName()).append(']');
      }
      buf.append('[');
      switch (pLevel) {
        case 0:
          buf.append("OFF");
          break;
        case 1:
          buf.append("STATEMENT");
          break;
        case 2:
          buf.append("PROCEDURE");
          break;
        case 3:
          buf.append("EVENT");
          break;
        case 4:
          buf.append("EXCEPTION");
          break;
        case 5:
          buf.append("ERROR");
          break;
        case 6:
          buf.append("UNEXPECTED");
          break;
      }
      buf.append(']').append(pString);
      
      // Locking on the writer keeps lines from concurrent threads from interleaving.
      synchronized (mOut) {
        mOut.println(buf.toString());
      }
    }
  }
  
  public void write(String pString, int pLevel) 
  {
    write(null, pString, pLevel);
  }

  public void write(Object pThis, Throwable pError, int pLevel) 
  {
    //TODO: implement me
  }

  public void write(Object pThis, Message pMessage, int pLevel) 
  {
    //TODO: implement me
  }
  
  public boolean test(Object pThis, int pLevel) 
  {
    // TODO: implement me
    return false;
  }

  public boolean isEnabled(final int pLevel) 
  {
    // Example with mLevel 4: level 3 gives false and level 4 gives true; the module setting is not
    // consulted.
    if (mLevel > pLevel) {
      return false;
    }
		return true;
  }

// Private Methods -----------------------------------------------

  private void initPrintWriter(OutputStream pOut) 
  {
    try {
      // Autoflush is on, so each println in write reaches the stream at once.
      mOut = new PrintWriter(
                  new OutputStreamWriter(pOut, "UTF-8")
                  ,true
             );
    } catch (UnsupportedEncodingException e) {
      // DO NOTHING, UTF-8 is always present
    }
  }

  private void initPrintWriter(Writer pOut) 
  {
    // An existing PrintWriter is reused as is, keeping its own flush behaviour.
    if (pOut instanceof PrintWriter) {
      mOut = (PrintWriter)pOut;
    } else {
      mOut = new PrintWriter(pOut, true);
    }
  }
  
  private PrintStream getDefaultPrintStream()
  {
    try {
      // Looks up System.out through reflection and returns null on any failure.
      Class systemClass = Class.forName("java.lang.System");
      Field outField = systemClass.getField("out");
      Object outObject = outField.get(null);
      
      return (PrintStream)outObject;
    } catch (Exception e) {
      return null;
    }
  }
}
