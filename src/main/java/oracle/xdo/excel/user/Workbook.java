package oracle.xdo.excel.user;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.ooxml.OOXML;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.excel.common.ExcelProps;
import oracle.xdo.excel.common.FileCopy;
import oracle.xdo.excel.user.bimpl.BWorkbookImpl;
import oracle.xdo.excel.user.common.WorkbookImpl;
import oracle.xdo.excel.user.ximpl.XWorkbookImpl;

/**
 * An Excel workbook opened for reading and editing. The file type decides the implementation: an
 * xlsx package is read by the OOXML implementation, anything else as a BIFF8 (.xls) workbook. A
 * workbook given as a stream is first copied to a temporary file, which is kept until close().
 */
public class Workbook implements Cloneable {
    private String mPath;
    private boolean mIsTmpFile = false;
    private Properties mProps;
    private WorkbookImpl mImpl;

    public Workbook(String path, Properties props) throws IOException {
        mPath = path;
        mProps = props;
        open();
    }

    public Workbook(InputStream in, Properties props) throws IOException {
        mProps = props;
        // The stream goes to a file in the system temp directory named by props, since both
        // implementations read from a File.
        File tmp = TmpFile.createTmpFile("xdo", ".tmp", new ExcelProps(props).mSystemTempDir);
        FileCopy.copy(in, tmp);
        mPath = tmp.getAbsolutePath();
        mIsTmpFile = true;
        open();
    }

    private void open() throws IOException {
        ExcelProps props = new ExcelProps(mProps);
        File f = new File(mPath);
        // Only an xlsx package takes the OOXML path; anything else is read as BIFF8.
        if (OOXML.checkFileType(mPath) == OOXML.TYPE_XLSX) {
            mImpl = new XWorkbookImpl(f, props);
        } else {
            try {
                mImpl = new BWorkbookImpl(f, props);
            } catch (IOException e) {
                // A failed constructor leaves no Workbook to close, so the temporary copy is
                // removed here.
                if (mIsTmpFile) {
                    f.delete();
                }
                throw e;
            }
        }
    }

    /**
     * The file the workbook was read from: the given path, or the temporary copy of the stream.
     */
    public String getFilePath() {
        return mPath;
    }

    /**
     * Opens the same source again as an independent workbook.
     */
    public Object clone() {
        try {
            // A stream-backed workbook is copied to a temporary file of its own, so closing one
            // copy does not delete the other's file.
            if (mIsTmpFile) {
                InputStream in = new java.io.FileInputStream(mPath);
                try {
                    return new Workbook(in, mProps);
                } finally {
                    in.close();
                }
            }
            // The file is read again, so changes not yet saved are not in the clone.
            return new Workbook(mPath, mProps);
        } catch (IOException e) {
            // clone cannot throw a checked exception, so the IOException is wrapped.
            throw new RuntimeException(e);
        }
    }

    public Name createName(String nameStr) {
        return mImpl.createName(nameStr);
    }

    public void deleteName(String nameStr) {
        mImpl.deleteName(nameStr);
    }

    public void deleteNames() {
        mImpl.deleteNames();
    }

    public Vector getNames() {
        return mImpl.getNames();
    }

    public Name getName(String nameStr) {
        return mImpl.getName(nameStr);
    }

    public int getNumberOfSheets() {
        return mImpl.getNumberOfSheets();
    }

    public String getSheetName(int index) {
        return mImpl.getSheetName(index);
    }

    public int getSheetNo(String sheetName) {
        return mImpl.getSheetNo(sheetName);
    }

    public Sheet getSheet(String sheetName) {
        return mImpl.getSheet(sheetName);
    }

    public Sheet getSheet(int index) {
        return mImpl.getSheet(index);
    }

    public Sheet createSheet(String sheetName) {
        return mImpl.createSheet(sheetName);
    }

    public Sheet createSheetAfter(String sheetName, String newSheetName) {
        return mImpl.createSheetAfter(sheetName, newSheetName);
    }

    /**
     * Copies the sheet named sheetName to a new sheet right after it.
     */
    public Sheet copySheet(Sheet sheet, String sheetName, String newSheetName) {
        return mImpl.copySheet(sheet, sheetName, newSheetName);
    }

    public void saveAs(OutputStream out) throws IOException {
        mImpl.saveAs(out);
    }

    public void saveAs(String fileName) throws IOException {
        mImpl.saveAs(fileName);
    }

    public void close() throws IOException {
        try {
            mImpl.close();
        } finally {
            // The temporary copy is deleted even when closing the implementation throws.
            if (mIsTmpFile) {
                new File(mPath).delete();
            }
        }
    }
}
