/*
 * Lets part writers send text to either a ZIPWriter or a PrintWriter through one print/println
 * pair. The constructor used fixes the target through mIsZip, and the other writer field stays
 * null.
 */
package oracle.xdo.excel.xlsx;

import java.io.IOException;
import java.io.PrintWriter;

import oracle.xdo.generator.util.ZIPWriter;

/**
 * File / ZIP accessor
 */
public class ZipOrTmpWriter {
    private boolean mIsZip; /* true: ZIP, false: File */
    private ZIPWriter mZip = null;
    private PrintWriter mFile = null;
    
    public ZipOrTmpWriter(ZIPWriter out) {
      mZip = out;
      mIsZip = true;
    }

    public ZipOrTmpWriter(PrintWriter out) {
      mFile = out;
      mIsZip = false;
    }

    public void print(String s) throws IOException {
        if(mIsZip) {
            mZip.print(s);
        } else {
            mFile.print(s);
        }
    }

    public void println(String s) throws IOException {
        if(mIsZip) {
            mZip.println(s);
        } else {
            mFile.println(s);
        }
    }
    
}
