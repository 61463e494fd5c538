package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipEntry;

import oracle.xdo.excel.xlsx.CellRange;
import oracle.xdo.excel.xlsx.TableAttribute;
import oracle.xdo.excel.xlsx.objects.Cell;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * xl/tables/tableN.xml: a table with an autofilter over a range of a sheet. The cells of the
 * range's first row name the columns, so they must be set before the table is written.
 */
public class TableXml implements Part {
    private TableAttribute mAttr;
    private int mId;
    private SheetXml mSheet;

    public TableXml(TableAttribute ta, int id, SheetXml sheet) {
        mAttr = ta;
        mId = id;
        mSheet = sheet;
    }

    public String getPartName() {
        return "/xl/tables/table" + mId + ".xml";
    }

    public String getContentType() {
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml";
    }

    /**
     * The header text of a column: the cell's string or number, or ColumnN when it is empty.
     * Names must be unique, so a repeated one gets a number appended.
     */
    private String columnName(int colNo, int n, HashSet<String> used) {
        // The header cell is read when the table is written, not when it is created.
        Cell c = mSheet.getCellEx(colNo, mAttr.mStartRowNo);
        String name = null;
        if (c != null) {
            // Type 1 is read as a string and type 0 as a number. Any other type gets the default
            // name.
            if (c.getType() == 1) {
                name = c.getStringValue();
            } else if (c.getType() == 0) {
                double d = c.getNumericValue();
                // Whole numbers below 1e15 lose the fraction: 3.0 gives "3", while 2.5 stays
                // "2.5".
                name = (d == Math.rint(d) && Math.abs(d) < 1e15) ? String.valueOf((long)d) : String.valueOf(d);
            }
        }
        if (name == null || name.length() == 0) {
            // n is the 1-based column position, so an empty third column gets "Column3".
            name = "Column" + n;
        }
        String base = name;
        // Names are compared without case: "Name" then "name" gives "name2", and a further one
        // "name3".
        for (int i = 2; used.contains(name.toLowerCase()); i++) {
            name = base + i;
        }
        used.add(name.toLowerCase());
        return name;
    }

    public void outputTo(ZIPWriter out) throws IOException {
        String ref = CellRange.rangeString(mAttr.mStartColNo, mAttr.mStartRowNo, mAttr.mEndColNo, mAttr.mEndRowNo);
        // Both ends are inclusive: columns 2 to 4 give a count of 3.
        int count = mAttr.mEndColNo - mAttr.mStartColNo + 1;

        out.putNextEntry(new ZipEntry("xl/tables/table" + mId + ".xml"));
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        // The table name and display name come from the id, so ids must differ across the
        // workbook.
        out.print("<table xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" id=\"" + mId
                  + "\" name=\"Table" + mId + "\" displayName=\"Table" + mId + "\" ref=\"" + ref + "\" totalsRowShown=\"0\">");
        out.print("<autoFilter ref=\"" + ref + "\"/>");
        out.print("<tableColumns count=\"" + count + "\">");
        HashSet<String> used = new HashSet<String>();
        for (int i = 0; i < count; i++) {
            out.print("<tableColumn id=\"" + (i + 1) + "\" name=\""
                      + XMLEscape.escape(columnName(mAttr.mStartColNo + i, i + 1, used)) + "\"/>");
        }
        out.print("</tableColumns>");
        out.print("<tableStyleInfo name=\"TableStyleMedium9\" showFirstColumn=\"0\" showLastColumn=\"0\" "
                  + "showRowStripes=\"1\" showColumnStripes=\"0\"/>");
        out.println("</table>");
        out.closeEntry();
    }
}
