package oracle.xdo.excel.xlsx.objects;

import java.io.IOException;

import oracle.xdo.excel.xlsx.CellRef;
import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.ZipOrTmpWriter;
import oracle.xdo.excel.xlsx.parts.WorkbookXml;
import oracle.xdo.generator.util.XMLEscape;

/**
 * One cell of a sheet: its value (type 0 number, 1 string, 3 blank, 4 boolean, 5 error), an
 * optional formula whose cached result the value is, its style, its merge spans and its
 * conditional format number (-1: none).
 */
public class Cell {
    public static final int TYPE_NUMERIC = 0;
    public static final int TYPE_STRING = 1;
    public static final int TYPE_BLANK = 3;
    public static final int TYPE_BOOLEAN = 4;
    public static final int TYPE_ERROR = 5;

    private WorkbookXml mWorkbook;
    private int mType = TYPE_BLANK;
    private double mNumber;
    private boolean mBoolean;
    // string or error text
    private String mString;
    private boolean mRichText;
    // index in the shared strings when the string came from there
    private int mStringId = -1;
    private String mFormula;
    private CellStyle mStyle;
    private int mColSpan = 1;
    private int mRowSpan = 1;
    private int mCFNo = -1;
    private String mLink;

    public Cell(WorkbookXml wb) {
        mWorkbook = wb;
    }

    /**
     * A copy of the cell for another (or the same) workbook.
     */
    public Cell(WorkbookXml wb, Cell c) {
        mWorkbook = wb;
        mType = c.mType;
        mNumber = c.mNumber;
        mBoolean = c.mBoolean;
        mString = c.mString;
        mRichText = c.mRichText;
        mStringId = c.mStringId;
        // A shared-string id only has meaning in its own workbook. The text is fetched from the
        // source workbook and kept inline, and rich text is recognised by its leading "<r>".
        if (mStringId >= 0 && wb != c.mWorkbook) {
            mString = c.mWorkbook.getSharedStrings().getString(mStringId);
            mStringId = -1;
            mRichText = mString != null && mString.startsWith("<r>");
        }
        mFormula = c.mFormula;
        mStyle = c.mStyle;
        mColSpan = c.mColSpan;
        mRowSpan = c.mRowSpan;
        mCFNo = c.mCFNo;
        mLink = c.mLink;
    }

    public int getType() {
        return mType;
    }

    /**
     * Resets only the string fields. mNumber and mBoolean keep their old values, and the type
     * decides which one is read.
     */
    private void clearValue(int type) {
        mType = type;
        mString = null;
        mStringId = -1;
        mRichText = false;
    }

    public double getNumericValue() {
        return mNumber;
    }

    public void setNumericValue(double val) {
        clearValue(TYPE_NUMERIC);
        mNumber = val;
    }

    /**
     * @param isRichText the string is the markup of rich text runs (&lt;r&gt;...&lt;/r&gt;)
     */
    public void setStringValue(String val, boolean isRichText) {
        // A null string makes the cell blank, not a string cell with no text.
        if (val == null) {
            clearValue(TYPE_BLANK);
            return;
        }
        clearValue(TYPE_STRING);
        mString = val;
        mRichText = isRichText;
    }

    /**
     * The value is the string at this index of the workbook's shared strings.
     */
    public void setStringId(int id) {
        clearValue(TYPE_STRING);
        mStringId = id;
    }

    /**
     * @return the text of a string cell (rich text runs joined), or null
     */
    public String getStringValue() {
        if (mType != TYPE_STRING) {
            return null;
        }
        String s = mString;
        boolean rich = mRichText;
        // A cell set by id holds no text of its own, so the text is looked up on every call.
        if (s == null && mStringId >= 0) {
            s = mWorkbook.getSharedStrings().getString(mStringId);
            rich = s != null && s.startsWith("<r>");
        }
        return rich ? richToText(s) : s;
    }

    /**
     * The text of the t elements of rich text markup.
     */
    private static String richToText(String markup) {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (true) {
            int start = markup.indexOf("<t", pos);
            if (start < 0) {
                break;
            }
            int gt = markup.indexOf('>', start);
            // A "<t" at the very end of the markup is treated as if '>' followed it.
            char next = start + 2 < markup.length() ? markup.charAt(start + 2) : '>';
            if (gt < 0) {
                break;
            }
            // Skips other tags starting with "<t" (e.g. "<tab>", since the next char is neither
            // '>' nor ' ') and empty "<t/>", which has no text.
            if ((next != '>' && next != ' ') || markup.charAt(gt - 1) == '/') {
                pos = gt + 1;
                continue;
            }
            int end = markup.indexOf("</t>", gt);
            if (end < 0) {
                break;
            }
            sb.append(markup, gt + 1, end);
            pos = end + 4;
        }
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                 .replace("&apos;", "'").replace("&amp;", "&");
    }

    public boolean getBooleanValue() {
        return mBoolean;
    }

    public void setBooleanValue(boolean val) {
        clearValue(TYPE_BOOLEAN);
        mBoolean = val;
    }

    /**
     * @return the error text, e.g. #N/A, or null
     */
    public String getErrorValue() {
        return mType == TYPE_ERROR ? mString : null;
    }

    public void setErrorValue(String err) {
        clearValue(TYPE_ERROR);
        mString = err;
    }

    /**
     * @return the formula without its leading '=', or null
     */
    public String getFormula() {
        return mFormula;
    }

    public void setFormula(String formula) {
        mFormula = formula;
    }

    /**
     * @return a copy of the cell's style (the workbook's default style when it has none)
     */
    public CellStyle getStyle() {
        if (mStyle == null) {
            // Returns copies, so changes by the caller never alter this cell or the workbook's
            // default style.
            return new CellStyle(mWorkbook.getStyles().getDefaultStyle());
        }
        return new CellStyle(mStyle);
    }

    public void setStyle(CellStyle s) {
        mStyle = s;
    }

    /**
     * Drops the value and the formula; the style stays.
     */
    public void setBlank() {
        clearValue(TYPE_BLANK);
        mFormula = null;
    }

    /**
     * Makes the cell the top left of a merged area of colSpan x rowSpan cells.
     */
    public void setSpans(int colSpan, int rowSpan) {
        // Spans below 1 are raised to 1, so 0 or a negative value means a single cell.
        mColSpan = Math.max(colSpan, 1);
        mRowSpan = Math.max(rowSpan, 1);
    }

    public int getColSpan() {
        return mColSpan;
    }

    public int getRowSpan() {
        return mRowSpan;
    }

    public boolean isMerged() {
        return mColSpan > 1 || mRowSpan > 1;
    }

    public int getCFNo() {
        return mCFNo;
    }

    public void setCFNo(int cfNo) {
        mCFNo = cfNo;
    }

    /**
     * @return the hyperlink address of the cell, or null
     */
    public String getLink() {
        return mLink;
    }

    public void setLink(String target) {
        mLink = target;
    }

    private static String numberString(double d) {
        // Whole numbers under 1e15 are written without ".0", so 3.0 gives "3". Others go through
        // Double.toString, so 1e20 gives "1.0E20".
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long)d);
        }
        return Double.toString(d);
    }

    /**
     * Writes the c element. A blank cell without a style or formula is not written.
     */
    public void outputTo(ZipOrTmpWriter out, int colNo, int rowNo) throws IOException {
        // Style number 0 is the default. A blank cell with no formula whose style maps to 0 writes
        // nothing.
        int xf = mStyle == null ? 0 : mWorkbook.getXFNo(mStyle);
        if (mType == TYPE_BLANK && mFormula == null && xf == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder(64);
        sb.append("<c r=\"").append(CellRef.toString(colNo, rowNo)).append('"');
        if (xf != 0) {
            sb.append(" s=\"").append(xf).append('"');
        }
        String v = null;
        switch (mType) {
        case TYPE_NUMERIC:
            // NaN and infinity have no number form in the file, so they are written as the #NUM!
            // error.
            if (Double.isNaN(mNumber) || Double.isInfinite(mNumber)) {
                sb.append(" t=\"e\"");
                v = "#NUM!";
            } else {
                v = numberString(mNumber);
            }
            break;
        case TYPE_STRING:
            // A string that is a formula's cached result is written inline as t="str" and not
            // added to the shared strings.
            if (mFormula != null) {
                sb.append(" t=\"str\"");
                v = XMLEscape.escape(getStringValue());
            } else {
                sb.append(" t=\"s\"");
                // An inline text value goes into the workbook's shared strings only when the cell
                // is written.
                int id = mStringId >= 0 ? mStringId
                    : mWorkbook.getSharedStrings().addString(mString, Boolean.valueOf(mRichText));
                v = String.valueOf(id);
            }
            break;
        case TYPE_BOOLEAN:
            sb.append(" t=\"b\"");
            v = mBoolean ? "1" : "0";
            break;
        case TYPE_ERROR:
            sb.append(" t=\"e\"");
            v = XMLEscape.escape(mString);
            break;
        }
        sb.append('>');
        if (mFormula != null) {
            sb.append("<f>").append(XMLEscape.escape(mFormula)).append("</f>");
        }
        if (v != null) {
            sb.append("<v>").append(v).append("</v>");
        }
        sb.append("</c>");
        out.print(sb.toString());
    }
}
