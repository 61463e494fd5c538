/*
 * Concatenates plain text files byte for byte into one output file, and can drop a header repeated
 * at the start of each file after the first. The constructor opens the output, setConfig may turn
 * header removal off, each addDocument appends one file, and close releases the output. With
 * removal on, the first 8K block of the first file containing a line break is kept in mFirstLine.
 * Each later file's first block is compared against it, and the identical leading bytes up to
 * their last line break are skipped when there are at least 8.
 */
package oracle.xdo.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

import oracle.xdo.common.log.Logger;

/**
 * TextMerger is specialized on merging plain text files.
 */
public class TextMerger {

    /**
     * Property key read by setConfig; any value other than a case-insensitive "true" turns header
     * removal off.
     */
    public static final String ETEXTMERGE_REMOVE_DUPPLICATE_FIRSTLINE ="etext-merge-remove-duplicate-firstline";
    private OutputStream mOutStream;
    /**
     * Holds the whole first read block of that file, not just its first line; null until such a
     * file is added.
     */
    private byte[] mFirstLine;
    /**
     * Reused for every read, so only the first 8K of a file takes part in header matching.
     */
    private byte[] mByteBuffer = new byte[8*1024];  //8k block size
    private boolean mRemoveDupFirstLine = true;

    public TextMerger(File outFile)
        throws IOException {
        // Creates or truncates the output file, which stays open until close or a failed
        // addDocument.
        mOutStream = new FileOutputStream(outFile);
        Logger.log(this, "<init>('" + outFile.getName() + "') is called.", Logger.STATEMENT);
    }

    public void setConfig(Properties xdoProps) {
        if ( xdoProps == null) return;
        String removeDupFirstLine = xdoProps.getProperty(ETEXTMERGE_REMOVE_DUPPLICATE_FIRSTLINE, "true");
        // Settings can only switch removal off; a later call with "true" does not switch it back
        // on.
        if ( !Boolean.parseBoolean( removeDupFirstLine  ) )
           mRemoveDupFirstLine = false;
        Logger.log(this, "Property: " + ETEXTMERGE_REMOVE_DUPPLICATE_FIRSTLINE + "=" +
                   mRemoveDupFirstLine, Logger.STATEMENT);
    }

    /**
     *  returns the length up to the last line break within the identical
     *  beginning bytes, or -1 if there is none
     */
    private int findFirstSameBytes(byte[] match, byte[] src, int srcLng) {
        int idx = -1;
        int lng = Math.min(match.length, srcLng);
        int endLng = -1;
        for( int i= 0; i<lng; i++) {
            int ch = match[i];
            if ( ch == '\n' || ch == '\r' ) {
               // Keeps the length just past each line-break byte of match, so the result ends on a
               // line boundary; for "AB\nX" against "AB\nY" it is 3.
               endLng = i + 1;
            }
            if ( match[i] != src[i] ) {
                idx = i;
                break;
            }
        }
        return endLng;
    }

    /**
     * Appends the content of the given file to the output. If enabled, the
     * leading line(s) repeating the beginning of the first document are skipped.
     *
     * @param file   text file to merge in
     */

    public void addDocument(File file)
        throws IOException {
        boolean completed = false;
        InputStream inFileStream = null;
        
        // mOutStream is null after close or after an earlier failure.
        if ( mOutStream == null ) {
            Logger.log(this, "Output is not available for writing. Please check previous errors.", 
                        Logger.ERROR);
            throw new IOException("Output may already been closed, not available for writing.");
        }
        Logger.log(this, "addDocument('" + file.getName() + "') is called.", Logger.STATEMENT);
        try {
            int count = 0;
            inFileStream = new FileInputStream(file);
            // count is -1 for an empty file; getFirstLine then returns null, nothing is written
            // and the loop below ends at once.
            count = inFileStream.read(mByteBuffer);
            int firstStartIdx = 0;
            if ( mRemoveDupFirstLine ) {
                byte[] flbuf = getFirstLine(mByteBuffer, count);
                if ( flbuf != null ) {
                    if ( mFirstLine == null ) {
                        mFirstLine = flbuf;
                    } else {
                        int endLng = findFirstSameBytes(mFirstLine, flbuf, count);
                        // Example: both files start "HDR,ABC\r\n" and differ inside the next line,
                        // so endLng is 9, writing starts at index 9 and 9 fewer bytes are written.
                        if ( endLng >= 8 ) {
                            firstStartIdx = endLng;
                            count -= endLng;
                            Logger.log(this, "First duplicate line removed for '" + file.getName()  + "'.", Logger.PROCEDURE);
                        } 
                    }
                }
            }
            if ( count > 0 ) {
                mOutStream.write(mByteBuffer, firstStartIdx, count);
            }
            while((count = inFileStream.read(mByteBuffer))>=0) {
                mOutStream.write(mByteBuffer, 0, count);
            }
            completed = true;
        } finally {
            if ( inFileStream != null ) {
                try {
                    inFileStream.close();
                } catch (Exception e) {}
            }
            // Any exception leaves completed false; the output is then closed and nulled, so every
            // later addDocument throws.
            if ( !completed ) {
                if ( mOutStream != null ) {
                    try {
                        mOutStream.close();
                    } catch (Exception e) {}
                }
                mOutStream = null;
            }
        }
    }
    
    private byte[] getFirstLine(byte[] buf, int lng) throws IOException {
        char ch = 0;
        int i, lineLng = -1;
        for( i=0; i<lng; i++ ) {
            ch = (char)buf[i];
            if ( ch == '\n' || ch == '\r' ) {
               lineLng = i + 1;   
               if ( i+1 < lng ) { // check whether it's a "\r\n"
                  char ch2 = (char)buf[i+1];
                  if (  ch2 != ch && (ch2 == '\n' || ch2 == '\r' ) ) {
                     lineLng = i + 1;
                  }
               }
               break;
            }
        }
        if ( lineLng > 0) {
           // Returns the whole read block, which findFirstSameBytes later matches against.
           return Arrays.copyOf(buf, lng);
        } else {
           return null;
        }
    }
    
    public void close() {
        Logger.log(this, "close() is called.", Logger.STATEMENT);
        if ( mOutStream != null ) {
            try {
                mOutStream.close();
            } catch (Exception e) {}
        }
        mOutStream =null;
    }
}
