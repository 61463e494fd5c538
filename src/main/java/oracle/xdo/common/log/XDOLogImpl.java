/*
 * Formats log lines and prints them to a PrintWriter, by default one wrapping the JVM's standard
 * output in UTF-8. The level starts at EXCEPTION and can be changed by system properties in the
 * constructor or by setLevel. The module pattern starts as "all". Each instance write checks level
 * and module before it calls the static formatter, which other code can also call with its own
 * writer.
 */
package oracle.xdo.common.log;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;

/**
 * This is the default implementation of Log which writes messages
 * using PrintWriter
 */
public class XDOLogImpl implements XDOLog
{
    private PrintWriter mOut;
    private int mLevel = EXCEPTION;
    private String mModule = "all";

    private StringBuffer mBuf;

    /**
     * Field defaults are set before initParameters runs, so an absent or unrecognized AFLOG_LEVEL
     * keeps EXCEPTION.
     */
    public XDOLogImpl()
    {
        initParameters();
        initPrintWriter(getDefaultPrintStream());
    }

    /**
     * A PrintWriter passed in is used as is, with its own flush setting; any other Writer is
     * wrapped in an autoflushing PrintWriter.
     */
    public void setDestination(Writer pOut)
    {
        initPrintWriter(pOut);
    }

    /**
     * Streams are wrapped in a UTF-8 writer with autoflush, so each println reaches the stream at
     * once.
     */
    public void setDestination(OutputStream pOut)
    {
        initPrintWriter(pOut);
    }

    public void setLevel(int pLevel)
    {
        mLevel = pLevel;
    }

    public int getCurrentLevel()
    {
        return mLevel;
    }

    public void setModule(String pModule)
    {
        mModule = pModule;
    }

    public static void write(Object pThis, String pString, int pLevel, PrintWriter out)
    {
        // Builds one line as [timestamp][class name][LEVEL] message. For example, an ERROR logged
        // for a String gives [stamp][java.lang.String][ERROR] text. A null object gives empty
        // brackets, and a level outside 0..6 leaves the level brackets empty.
        StringBuffer buf = new StringBuffer();
        buf.append("[" + Logger.getTimeStampStr() + "]");
        if (pThis == null)
          buf.append ('[').append(']');
        else
          buf.append('[').append(pThis.getClass().getName()).append(']');
        buf.append('[');
        switch (pLevel)
        {
          case OFF       : buf.append("OFF");       break;
          case STATEMENT : buf.append("STATEMENT"); break;
          case PROCEDURE : buf.append("PROCEDURE"); break;
          case EVENT     : buf.append("EVENT");     break;
          case EXCEPTION : buf.append("EXCEPTION"); break;
          case ERROR     : buf.append("ERROR");     break;
          case UNEXPECTED: buf.append("UNEXPECTED");break;
        }
        buf.append("] ").append(pString);

        out.println(buf.toString());
    }

    public void write(Object pThis, String pString, int pLevel)
    {
        // OFF suppresses every message. Otherwise a message passes when its level is at least
        // mLevel: with mLevel EXCEPTION (4), an ERROR (5) is written and an EVENT (3) is dropped.
        // Messages with no object skip the module filter.
        if(mLevel != OFF && pLevel >= mLevel)
        {
            if(pThis == null || isMatch(pThis, mModule))
            {
                write(pThis, pString, pLevel, mOut);
            }
        }
    }

    public void write(String pString, int pLevel)
    {
        write(null, pString, pLevel);
    }

    public boolean isEnabled(int pLevel)
    {
        // Compares only the level; the module pattern is not consulted here.
        if(mLevel > pLevel)
            return false;
        return true;
    }

    private static boolean isMatch(Object pObj, String pExp)
    {
        boolean isMatch = false;
        // Patterns are matched against the object's full class name. "%.lang.String" matches
        // java.lang.String by suffix and "java.lang%" matches it by prefix. A pattern without %
        // must equal the name exactly, so "java.io" does not match java.io.File.
        if(pExp.equals("all") || pExp.equals("%"))
        {
            isMatch = true;
        }
        else
        {
            String name = pObj.getClass().getName();
            if(pExp.startsWith("%"))
            {
                if(name.endsWith(pExp.substring(1)))
                    isMatch = true;
            }
            else if(pExp.endsWith("%"))
            {
                if(name.startsWith(pExp.substring(0, pExp.length() -1)))
                    isMatch = true;
            }
            else
            {
                if(name.equals(pExp))
                    isMatch = true;
            }
        }
        return isMatch;
    }

    private void initPrintWriter(OutputStream pOut)
    {
        try
        {
            mOut = new PrintWriter(new OutputStreamWriter(pOut, "UTF-8"), true);
        }
        catch(UnsupportedEncodingException ex)
        {
            // UTF-8 is always supported
        }
    }

    private void initPrintWriter(Writer pOut)
    {
        if(pOut instanceof PrintWriter)
        {
            mOut = (PrintWriter)pOut;
        }
        else
        {
            mOut = new PrintWriter(pOut, true);
        }
    }

    // looks up System.out by reflection
    private PrintStream getDefaultPrintStream()
    {
        try
        {
            char[] chars = {'j', 'a', 'v', 'a', '.', 'l', 'a', 'n', 'g', '.', 'S', 'y', 's', 't', 'e', 'm'};
            String name = new String(chars);
            Class clazz = Class.forName(name);
            Field field = clazz.getField("out");

            Object out = field.get(null);

            return (PrintStream)out;
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    private void initParameters()
    {
        // Names must match exactly and in upper case; at most one of these checks can match.
        if(System.getProperty("AFLOG_LEVEL") != null)
        {
            if(System.getProperty("AFLOG_LEVEL").equals("UNEXPECTED"))
                mLevel = XDOLogConstants.UNEXPECTED;
            if(System.getProperty("AFLOG_LEVEL").equals("ERROR"))
                mLevel = XDOLogConstants.ERROR;
            if(System.getProperty("AFLOG_LEVEL").equals("EXCEPTION"))
                mLevel = XDOLogConstants.EXCEPTION;
            if(System.getProperty("AFLOG_LEVEL").equals("EVENT"))
                mLevel = XDOLogConstants.EVENT;
            if(System.getProperty("AFLOG_LEVEL").equals("PROCEDURE"))
                mLevel = XDOLogConstants.PROCEDURE;
            if(System.getProperty("AFLOG_LEVEL").equals("STATEMENT"))
                mLevel = XDOLogConstants.STATEMENT;
            if(System.getProperty("AFLOG_LEVEL").equals("OFF"))
                mLevel = XDOLogConstants.OFF;
        }
        // Checked after AFLOG_LEVEL, so AFLOG_ENABLED=FALSE turns logging OFF whatever level was
        // named.
        if(System.getProperty("AFLOG_ENABLED") != null &&
           System.getProperty("AFLOG_ENABLED").equals("FALSE"))
        {
            mLevel = XDOLogConstants.OFF;
        }
    }
    
    // messages by ID are not written by this implementation
    public void write(String MsgID, int pLevel, Object[] params) {}
}
