package oracle.xdo.common.log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.StringTokenizer;

import oracle.xdo.common.config.ConfigLocation;
import oracle.xdo.common.tmp.TmpFile;

/**
 * common diagnostic util class
 **/
public class DebugUtil
{
    public static final String DEBUG_CFG = "xdodebug.cfg";  //the default XDO config file name
    public static final String LOG_FILE = "xdo.log"; //the default XDO log file name
    /**
     * Levels run from 0 (OFF) to 6 (UNEXPECTED); 1 (STATEMENT) is also the fallback for unknown
     * names.
     */
    private int mLogLevel = 1;
    private boolean mIsDebugMode = false;
    private String mLogDir = null;

    /**
     * 1024*1024*1024 = 1,073,741,824 bytes; the int product stays below Integer.MAX_VALUE, so it
     * does not overflow before widening to long. Log directories with less usable space are
     * rejected.
     */
    private final long FREE_SPACE_THRESHOLD = 1024*1024*1024; //in bytes

    /************ CONSTRUCTORS **************/

    public DebugUtil()
    {
    }

    /**
    * Convenience constructor
    **/
    DebugUtil(int logLevel, boolean isDebugMode, String logDir)
    {
        this.mLogLevel = logLevel;
        this.mIsDebugMode = isDebugMode;
        this.mLogDir = logDir;
    }

    /*************** UTIL METHODS ****************/

    /**
    * Converts a given diagnostic string into a numeric logging level
    **/
    protected static int getLogLevelFromString(String logLevelStr)
    {
            int logLevel = 1;

            // Matching is exact and case-sensitive; any other string, such as "error", yields 1. A
            // null string throws.
            if( logLevelStr.equals("UNEXPECTED") )
                logLevel = 6;
            else if( logLevelStr.equals("ERROR") )
                logLevel = 5;
            else if( logLevelStr.equals("EXCEPTION") )
                logLevel = 4;
            else if( logLevelStr.equals("EVENT") )
                logLevel = 3;
            else if( logLevelStr.equals("PROCEDURE") )
                logLevel = 2;
            else if( logLevelStr.equals("STATEMENT") )
                logLevel = 1;
            else if( logLevelStr.equals("OFF") )
                logLevel = 0;

            return logLevel;
    }

    /**
    * Extract the information on debug mode and logging level from an input String
    **/
    private void parseLine( String line)
        throws IOException
    {
        // Tokens split on every '=', so "LogDir=/a=b" yields value "/a", and a line without a
        // value is skipped. This only sets fields; it never turns debug mode on.
        StringTokenizer st = new StringTokenizer( line, "=" );
        String param;
        String val;

        try
        {
          param = st.nextToken().trim();
          val = st.nextToken().trim();
        }
        catch( Exception e )
        {
          return;
        }

        if( param.equals( "LogLevel" ) )
          mLogLevel = getLogLevelFromString(val);
        else if( param.equals( "LogDir" ) )
          mLogDir = val;
    }

    /**
    * Checks diagnostic config file. If not found, revert to default values for
    * debug properties
    **/
    public void checkConfigFile() 
    {
       //check config file
        String debugCfg = ConfigLocation.getPath(2);
        // With no config file every field is reset, so an earlier configuration does not stay in
        // effect.
        if (debugCfg == null)
        {
            //no config file is found. revert to default values
            this.mIsDebugMode = false;
            this.mLogDir = null;
            this.mLogLevel = 1;
            return;
        }

        FileReader fr = null;
        try
        {
            fr = new FileReader(debugCfg);
            this.parseFile(fr);
            // parseFile closes the reader itself, so fr is cleared to skip a second close; after a
            // failure, finally still closes it.
            fr = null;
        }
        catch(IOException e)
        {
            // A read failure falls back to the same defaults.
            this.mIsDebugMode = false;
            this.mLogDir = null;
            this.mLogLevel = 1;
        }
        finally
        {
            if (fr != null)
                try{fr.close();}catch(Exception e2){ /* do nothing*/ }
        }
    }

     /**
    * @return Returns debug mode.
    */
    public boolean isDebugMode() {
        return mIsDebugMode;
    }

    /**
    * @return Returns directory location for log files. Returns null if DebugMode has been turned off.
    */
    public String getLogDir() {
        return mLogDir;
    }

    /**
    * @return Returns currently set log level. Defaults to 1 if no debug properties have been set.
    */
    public int getLogLevel() {
        return mLogLevel;
    }

    public InputStream logFile(InputStream in, String filename)
    {
        // Outside debug mode the stream is returned untouched and nothing is copied.
        if (!this.mIsDebugMode) return in;

        String path = this.mLogDir + java.io.File.separator + filename;
        return createLogFile(in, path);
    }

    public InputStream logFile(InputStream in, String prefix, String ext)
    {
        if (!this.mIsDebugMode) return in;

        try
        {
            // If the temp file can't be created, the original stream is handed back unread.
            java.io.File lf = TmpFile.createTmpFile(prefix, ext, mLogDir);
            return createLogFile(in, lf.getPath());
        }
        catch(java.io.IOException ioe)
        {
            return in;
        }
    }

    /*
     * a method for logging an incoming input stream.
     * This log method is to read an input stream from a source and write and duplicate the content
     * of the stream into a local log file and return a new input stream to the same log file.
     * @param InputStream in The incoming stream to be logged
     * @param String fullpathname the full pathname of the log file
     * @return InputStream an input stream to the log file that contains the same content as the incoming stream.
     */
    private InputStream createLogFile(InputStream in, String fullpathname)
    {
        InputStream in_ret = null;
        OutputStream out = null;
        FileInputStream input_ret = null;

        try
        {
            out = new FileOutputStream( fullpathname );
        }
        catch( IOException e )
        {
            if( out != null )
                try{out.close();}catch(Exception e2){}
            // Only when the file can't be opened is the original stream returned, still unread.
            return in;
        }

        // The whole input is drained into the file before anything is returned, and in is not
        // closed here. If copying fails part way, null is returned and in is already partly
        // consumed.
        try
        {
            byte[] buff = new byte[32 * 1024];
            int count = 0;
            while( (count = in.read(buff, 0, buff.length)) != -1 ) {
                out.write(buff, 0, count);
            }
            out.close();
            // Cleared so finally does not close it twice.
            out = null;
            input_ret = new FileInputStream( fullpathname );
            in_ret = new BufferedInputStream( input_ret, 32 * 1024 );
            // Cleared so finally does not close the stream now wrapped by in_ret; the caller owns
            // it.
            input_ret = null;
        }
        catch( IOException e )
        {
            return null;
        }
        finally
        {
            if( out != null )
                try{out.close();}catch(Exception e2){}
            if (input_ret != null)
                try{input_ret.close();}catch(Exception e2){}
        }

        return in_ret;
    }

    public Reader logFile(Reader in, String filename)
    {
        if (!this.mIsDebugMode) return in;

        String path = this.mLogDir + java.io.File.separator + filename;
        return createLogFile(in, path);
    }

    public Reader logFile(Reader in, String prefix, String ext)
    {
        if (!this.mIsDebugMode) return in;
        try
        {
            java.io.File lf = TmpFile.createTmpFile(prefix, ext, mLogDir);
            return createLogFile(in, lf.getPath());
        }
        catch(java.io.IOException ioe)
        {
            return in;
        }
    }

    /*
     * a method for logging an incoming reader.
     * This log method is to read an reader from a source and write and duplicate the content
     * of the reader into a local log file and return a new reader to the same log file.
     * @param Reader in The incoming reader to be logged
     * @param String fullpathname the full pathname of the log file
     * @return Reader an reader to the log file that contains the same content as the incoming reader.
     */
    private Reader createLogFile(Reader in, String fullpathname)
    {
        Reader r_ret = null;
        OutputStreamWriter w = null;
        FileOutputStream out = null;
        FileInputStream fin = null;
        try
        {
            out = new FileOutputStream( fullpathname );
            // Written as UTF-8 and read back as UTF-8 below, so characters round-trip whatever the
            // platform default encoding is.
            w = new OutputStreamWriter(out, "UTF-8");
        }
        catch( IOException e )
        {
            if( w != null )
                try{w.close();}catch(Exception e2){}
            if (out != null)
                try{out.close();}catch(Exception e2){}
            return in;
        }

        try
        {
            char[] buff = new char[32 * 1024];
            int count = 0;
            while( (count = in.read(buff, 0, buff.length)) != -1 ) {
                w.write(buff, 0, count);
            }
            w.close();
            w = null;
            fin = new FileInputStream( fullpathname );
            r_ret = new BufferedReader(new InputStreamReader(fin, "UTF-8"), 32 * 1024 );
            // Cleared so finally leaves open the stream now owned by r_ret.
            fin = null;
        }
        catch( IOException e )
        {
            return null;
        }
        finally
        {
            if( w != null )
                try{w.close();}catch(Exception e2){}
            if (fin != null)
                try{fin.close();}catch(Exception e2){}
        }

        return r_ret;
    }


    /**
    * writes to log file
    * @param pThis object calling log
    * @param pString message to be written in log file
    * @param pLevel log level of the message
    **/
    public synchronized void write( Object pThis, String pString, int pLevel )
    {
        //should write to a global file owned by XDO. recommended log file = xdo.log
        //should append message to the file every time a write() is called.

        if( mIsDebugMode && mLogDir != null)
        {
            FileOutputStream out = null;
            try
            {
                // Each call opens the log in append mode and closes it again; synchronized keeps
                // calls on the same instance from interleaving. Both debug mode and a log
                // directory are required, and I/O errors are dropped.
                String logPath = mLogDir + java.io.File.separator + LOG_FILE;
                out = new FileOutputStream(logPath, true);
                PrintWriter w = new PrintWriter( new OutputStreamWriter(out, "UTF-8"), true );

                XDOLogImpl.write(pThis, pString, pLevel, w);
                w.close();
                // Closing w closed out as well, so out is cleared to skip a second close.
                out = null;
            }
            catch( IOException e )
            {
                // ignore the exception
            }
            finally
            {
                if (out != null)
                    try{out.close();}catch(Exception e2){}
            }
        }
    }

    /**
    * private because this is only a util method for checkConfigFile();
    **/
    private void parseFile( FileReader f )
        throws IOException
    {
        String line = null;
        String logLevel = null;
        String logDir = null;
        BufferedReader in = new BufferedReader( f );

        // Later lines override earlier ones for the same key; lines lacking a key or a value are
        // skipped.
        while( (line = in.readLine()) != null )
        {
            StringTokenizer st = new StringTokenizer( line, "=" );
            String param;
            String val;

            try
            {
              param = st.nextToken().trim();
              val = st.nextToken().trim();
            }
            catch( Exception e )
            {
              continue;
            }

            if( param.equals( "LogLevel" ) )
              logLevel = val;
            else if( param.equals( "LogDir" ) )
              logDir = val;
        }
        // Also closes the FileReader passed in.
        in.close();

        // Debug mode needs both keys and a directory that passes isvalidLogDirectory; otherwise
        // all fields return to defaults.
        if( logLevel != null && logDir != null )
        {
            if (isvalidLogDirectory(logDir))
            {
                mIsDebugMode = true;
                mLogDir = logDir;
                mLogLevel = getLogLevelFromString(logLevel);
            }
            else
            {
                mIsDebugMode = false;
                mLogDir = null;
                mLogLevel = 1;
            }
        }
        else
        {
            mIsDebugMode = false;
            mLogDir = null;
            mLogLevel = 1;
        }
    }

   private boolean isvalidLogDirectory( String LogDirectory)
    {
        File xdoLogDir = new File(LogDirectory);
        // The directory must exist, be writable and have at least FREE_SPACE_THRESHOLD usable
        // bytes.
        if(xdoLogDir.exists() && xdoLogDir.isDirectory() && xdoLogDir.canWrite()
                && xdoLogDir.getUsableSpace() >= FREE_SPACE_THRESHOLD)
        {
            return true;
        }
        return false;
    }
}
