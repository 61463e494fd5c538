/*
 * Owns the workbook's sheet list and defined names, and holds the shared strings, styles and
 * content types that sheets reach through it. Sheets are created through this object so that each
 * gets its number and a back-reference to it. outputTo writes the sheets in list order, defined
 * names sorted by name, and calculation settings. It then writes the relationships part, which
 * links each sheet and the styles, shared strings and theme parts.
 */
package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;

import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.ContentTypesXml;
import oracle.xdo.excel.xlsx.XLSXWriterProps;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * xl/workbook.xml and its relationships: the sheets in order, the defined names and the
 * calculation settings. It also gives the sheets access to the shared strings and the styles.
 */
public class WorkbookXml implements Part {
    private SharedStringsXml mSharedStrings;
    private StylesXml mStyles;
    private ContentTypesXml mContentTypes;
    private XLSXWriterProps mProps;
    /**
     * Holds SheetXml objects in display order; a sheet's number is its position plus one.
     */
    private Vector mSheets = new Vector();
    /**
     * Maps each defined name to its reference string; a name defined again replaces the earlier
     * reference.
     */
    private Hashtable mNames = new Hashtable();
    private boolean mFullCalcOnLoad = false;

    public WorkbookXml(SharedStringsXml sharedStrings, StylesXml styles, ContentTypesXml contentTypes,
                       XLSXWriterProps props) {
        mSharedStrings = sharedStrings;
        mStyles = styles;
        mContentTypes = contentTypes;
        mProps = props;
    }

    public String getPartName() {
        return "/xl/workbook.xml";
    }

    public String getContentType() {
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";
    }

    public SharedStringsXml getSharedStrings() {
        return mSharedStrings;
    }

    public StylesXml getStyles() {
        return mStyles;
    }

    /**
     * Adds a sheet at the end; sheets are numbered from 1.
     */
    public SheetXml createSheet(String sheetName) {
        // The number given is the position the sheet is about to take, plus one.
        SheetXml sheet = new SheetXml(this, mSheets.size() + 1, sheetName, mProps);
        mSheets.addElement(sheet);
        return sheet;
    }

    /**
     * Adds a sheet right after the named one (at the end if there is none) and renumbers the
     * sheets that follow.
     */
    public SheetXml createSheetAfter(String afterSheetName, String sheetName) {
        // With no sheet of that name, pos stays at the end and the sheet is appended.
        int pos = mSheets.size();
        for (int i = 0; i < mSheets.size(); i++) {
            if (((SheetXml)mSheets.elementAt(i)).getSheetName().equals(afterSheetName)) {
                pos = i + 1;
                break;
            }
        }
        SheetXml sheet = new SheetXml(this, pos + 1, sheetName, mProps);
        mSheets.insertElementAt(sheet, pos);
        // Only the sheets after the insertion point move. For example, with sheets A, B and C,
        // adding after A makes the new sheet 2, B becomes 3 and C becomes 4.
        for (int i = pos + 1; i < mSheets.size(); i++) {
            ((SheetXml)mSheets.elementAt(i)).setSheetNo(i + 1);
        }
        return sheet;
    }

    /**
     * @param sheetNo 0-based position
     */
    public SheetXml getSheet(int sheetNo) {
        // Unlike sheet numbers, this index starts at 0, so getSheet(0) is sheet 1.
        if (sheetNo < 0 || sheetNo >= mSheets.size()) {
            return null;
        }
        return (SheetXml)mSheets.elementAt(sheetNo);
    }

    public SheetXml getSheet(String sheetName) {
        // Names are compared exactly, case included, and the first match wins.
        for (int i = 0; i < mSheets.size(); i++) {
            SheetXml sheet = (SheetXml)mSheets.elementAt(i);
            if (sheet.getSheetName().equals(sheetName)) {
                return sheet;
            }
        }
        return null;
    }

    /**
     * The list itself is returned, not a copy, so changes through it change the workbook's sheets.
     */
    public Vector getSheets() {
        return mSheets;
    }

    /**
     * @param range the reference, e.g. Sheet1!$A$1:$B$4
     */
    public void defineName(String name, String range) {
        mNames.put(name, range);
    }

    public String getDefinedNameRange(String name) {
        return (String)mNames.get(name);
    }

    public Hashtable getNames() {
        return mNames;
    }

    public void deleteNames() {
        mNames.clear();
    }

    /**
     * Delegates so sheets can number their cell styles through the workbook.
     */
    public int getXFNo(CellStyle s) {
        return mStyles.getXFNo(s);
    }

    public void addPartToContentTypes(DrawingXml drawing) {
        mContentTypes.addPart(drawing);
    }

    public void setFullCalcOnLoad(boolean b) {
        mFullCalcOnLoad = b;
    }

    public void outputTo(ZIPWriter out) throws IOException {
        // Relationships are gathered while writing; each sheet's id comes from adding it here
        // inside the loop.
        Rels rels = new Rels("xl/_rels/workbook.xml.rels");

        out.putNextEntry(new ZipEntry("xl/workbook.xml"));
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        out.println("<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "
                    + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">");
        out.println("<bookViews><workbookView/></bookViews>");
        out.print("<sheets>");
        for (int i = 0; i < mSheets.size(); i++) {
            SheetXml sheet = (SheetXml)mSheets.elementAt(i);
            // The relationship id returned here is what the sheet element refers to by r:id.
            String rId = rels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet",
                                  sheet.getPartNameRelative());
            // sheetId is the position plus one, so it matches the numbering that createSheet and
            // createSheetAfter keep.
            out.print("<sheet name=\"" + XMLEscape.escape(sheet.getSheetName()) + "\" sheetId=\"" + (i + 1) + "\"");
            if (sheet.getHiddenState() == SheetXml.STATE_HIDDEN) {
                out.print(" state=\"hidden\"");
            } else if (sheet.getHiddenState() == SheetXml.STATE_VERY_HIDDEN) {
                out.print(" state=\"veryHidden\"");
            }
            out.print(" r:id=\"" + rId + "\"/>");
        }
        out.println("</sheets>");
        if (!mNames.isEmpty()) {
            out.print("<definedNames>");
            // Sorting by name makes the output independent of the hash table's order.
            TreeMap sorted = new TreeMap(mNames);
            for (Object name : sorted.keySet()) {
                out.print("<definedName name=\"" + XMLEscape.escape((String)name) + "\">"
                          + XMLEscape.escape((String)sorted.get(name)) + "</definedName>");
            }
            out.println("</definedNames>");
        }
        // fullCalcOnLoad asks the reader to recalculate all formulas when the file is opened.
        out.println(mFullCalcOnLoad ? "<calcPr fullCalcOnLoad=\"1\"/>" : "<calcPr/>");
        out.println("</workbook>");
        out.closeEntry();

        // These three are added after the sheets, so their ids follow the sheets' ids. Targets are
        // relative to xl/, where workbook.xml sits.
        rels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles", "styles.xml");
        rels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings",
                 "sharedStrings.xml");
        rels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme", "theme/theme1.xml");
        // The relationships part is written as its own entry after the workbook entry has been
        // closed.
        rels.outputTo(out);
    }
}
