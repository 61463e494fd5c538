/*
 * Copies every byte written to two optional targets: a stream supplied by the caller, and a log
 * file buffered with 32 KB in the directory that Logger.getLogDir returns. A target that is null
 * is skipped. No log file is opened when no log directory is set. flush only pushes the caller's
 * stream and close only releases the log file, so buffered log bytes are written to disk on close.
 */
package oracle.xdo.common.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Hybrid Output Stream, writes to Log file and given Stream
 */
public class LogOutputStream extends OutputStream {
    
    public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/common/log/LogOutputStream.java /main/6 2010/04/20 17:37:34 asmith Exp $";
    
    private OutputStream mCustOutStream = null;
    private BufferedOutputStream mLogStream = null;

    public LogOutputStream(OutputStream outStream, final String filename) throws IOException {
        // The log file is opened first; if that throws, the caller's stream is never stored.
        this(filename);
        mCustOutStream = outStream;
    }
    
    public LogOutputStream(final String filename) throws IOException {
        super();
        final String logDir = Logger.getLogDir();
        if (logDir == null) {
            mLogStream = null;  // writes to Log is suppressed
            return;
        }
        final String logPath = logDir + File.separator + filename;
        
        if (logPath != null) {            
            // FileOutputStream replaces an existing file of that name rather than appending to it.
            mLogStream = new BufferedOutputStream(new FileOutputStream(logPath), 32768);  // buffering 32KB
        }
    }

    public void flush() throws IOException {
        if (mCustOutStream != null) {
            mCustOutStream.flush();
        }
    }
    
    /**
     * The caller's stream is left open for its owner, and clearing mLogStream means later writes
     * go to the caller's stream only.
     */
    public void close() throws IOException {
        if (mLogStream != null) {
            mLogStream.close();
            mLogStream = null;
        }
    }
    
    public void write(final int b) throws IOException {
        if (mCustOutStream != null) {
            // The caller's stream is written first; if it throws, the log copy is skipped for that
            // call.
            mCustOutStream.write(b);
        }
        if (mLogStream != null) {
            mLogStream.write(b);
        }
    }
    public void write(final byte []b) throws IOException {
        if (mCustOutStream != null) {
            mCustOutStream.write(b);
        }
        if (mLogStream != null) {
            mLogStream.write(b);
        }
    }
    public void write(final byte []b, int off, int len) throws IOException {
        if (mCustOutStream != null) {
            mCustOutStream.write(b, off, len);
        }
        if (mLogStream != null) {
            mLogStream.write(b, off, len);
        }
    }
}
