package oracle.xdo.excel.xlsx.objects;

import java.io.IOException;

import oracle.xdo.common.util.AutoExpandVector;
import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.ZipOrTmpWriter;
import oracle.xdo.excel.xlsx.parts.SheetXml;
import oracle.xdo.excel.xlsx.parts.WorkbookXml;

/**
 * One row of a sheet: its cells by column number and the row settings (height in points, -1 for
 * the default; style; hidden; thick borders).
 */
public class Row {
    private WorkbookXml mWorkbook;
    private SheetXml mSheet;
    public AutoExpandVector mCells = new AutoExpandVector();
    private float mHeight = -1f;
    private CellStyle mStyle = null;
    private boolean mCustomFormat = false;
    private boolean mCustomHeight = false;
    private boolean mCompatibleMode = false;
    private boolean mThickBot = false;
    private boolean mThickTop = false;
    private boolean mHidden = false;

    public Row(WorkbookXml wb, SheetXml sheet) {
        mWorkbook = wb;
        mSheet = sheet;
    }

    /**
     * A copy of the row and its cells, for the given sheet.
     */
    public Row(WorkbookXml wb, SheetXml sheet, Row org) {
        this(wb, sheet);
        mHeight = org.mHeight;
        // The style object is shared with the source row, not copied.
        mStyle = org.mStyle;
        mCustomFormat = org.mCustomFormat;
        mCustomHeight = org.mCustomHeight;
        mCompatibleMode = org.mCompatibleMode;
        mThickBot = org.mThickBot;
        mThickTop = org.mThickTop;
        mHidden = org.mHidden;
        int last = org.mCells.maxIndex();
        // minIndex is negative for a row without cells, so the i >= 0 guard keeps the loop from
        // running.
        for (int i = org.mCells.minIndex(); i >= 0 && i <= last; i++) {
            Cell c = (Cell)org.mCells.elementAt(i);
            if (c != null) {
                // Cells are copied for the target workbook, so shared-string ids from another
                // workbook are turned into inline text.
                mCells.setAt(i, new Cell(wb, c));
            }
        }
    }

    /**
     * The cell at the column, created when missing.
     */
    public Cell getCell(int colNo) {
        // Columns that were never set give null here.
        Cell c = (Cell)mCells.elementAt(colNo);
        if (c == null) {
            c = new Cell(mWorkbook);
            mCells.setAt(colNo, c);
        }
        return c;
    }

    /**
     * @return the cell at the column, or null
     */
    public Cell getCellEx(int colNo) {
        return (Cell)mCells.elementAt(colNo);
    }

    public void deleteCell(int colNo) {
        if (colNo < mCells.size()) {
            mCells.setElementAt(null, colNo);
        }
    }

    public int getFirstColumnNo() {
        return mCells.minIndex();
    }

    public int getLastColumnNo() {
        return mCells.maxIndex();
    }

    public float getRowHeight() {
        return mHeight;
    }

    public void setRowHeight(float height) {
        mHeight = height;
    }

    public CellStyle getStyle() {
        return mStyle;
    }

    public void setStyle(CellStyle s) {
        mStyle = s;
    }

    public boolean getCustomFormat() {
        return mCustomFormat;
    }

    public void setCustomFormat(boolean b) {
        mCustomFormat = b;
    }

    public boolean getCustomHeight() {
        return mCustomHeight;
    }

    public void setCustomHeight(boolean b) {
        mCustomHeight = b;
    }

    /**
     * In compatible mode the row is written even when it has no cells, so its height is kept.
     */
    public void setCompatibleMode(boolean b) {
        mCompatibleMode = b;
    }

    public boolean getThickBot() {
        return mThickBot;
    }

    public void setThickBot(boolean b) {
        mThickBot = b;
    }

    public boolean getThickTop() {
        return mThickTop;
    }

    public void setThickTop(boolean b) {
        mThickTop = b;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setHide(boolean b) {
        mHidden = b;
    }

    /**
     * Writes the row element with its cells (rowNo is 0-based). A row without cells is written
     * only when it is hidden, styled, or in compatible mode.
     */
    public void outputTo(ZipOrTmpWriter out, int rowNo) throws IOException {
        int first = mCells.minIndex();
        // first < 0 means the row has no cells.
        if (first < 0 && !mHidden && mStyle == null && !mCompatibleMode) {
            return;
        }
        // The r attribute is 1-based, so rowNo 0 is written as r="1".
        StringBuilder sb = new StringBuilder("<row r=\"").append(rowNo + 1).append('"');
        if (mStyle != null) {
            sb.append(" s=\"").append(mWorkbook.getXFNo(mStyle)).append('"');
        }
        if (mCustomFormat) {
            sb.append(" customFormat=\"1\"");
        }
        // The height of -1 stands for the default height and is not written.
        if (mHeight >= 0) {
            sb.append(" ht=\"").append(mHeight).append('"');
        }
        if (mHidden) {
            sb.append(" hidden=\"1\"");
        }
        if (mCustomHeight) {
            sb.append(" customHeight=\"1\"");
        }
        if (mThickTop) {
            sb.append(" thickTop=\"1\"");
        }
        if (mThickBot) {
            sb.append(" thickBot=\"1\"");
        }
        sb.append('>');
        out.print(sb.toString());
        int last = mCells.maxIndex();
        // Empty columns are skipped. Each cell gets its own column number, so gaps still produce
        // the right references.
        for (int i = first; i >= 0 && i <= last; i++) {
            Cell c = (Cell)mCells.elementAt(i);
            if (c != null) {
                c.outputTo(out, i, rowNo);
            }
        }
        out.println("</row>");
    }
}
