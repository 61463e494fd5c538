/*
 * Writes a theme part whose content never changes, built in memory and written as one entry.
 * outputTo assembles the color scheme from the COLORS table, a major and minor font, and the
 * format scheme's fill, line, effect and background fill lists, each with three entries. Most of
 * that content comes from the two small helpers.
 */
package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.zip.ZipEntry;

import oracle.xdo.generator.util.ZIPWriter;

/**
 * xl/theme/theme1.xml: a fixed default theme (colors, fonts and the three-level format scheme).
 * Theme color indexes used by the styles (0-11) refer to its color scheme.
 */
public class Theme1Xml implements Part {
    /**
     * Order matters: a style's theme color index is a position in this array, so index 0 is dk1
     * and 4 is accent1.
     */
    private static final String[][] COLORS = {
        { "dk1", "<a:sysClr val=\"windowText\" lastClr=\"000000\"/>" },
        { "lt1", "<a:sysClr val=\"window\" lastClr=\"FFFFFF\"/>" },
        { "dk2", "<a:srgbClr val=\"1F497D\"/>" }, { "lt2", "<a:srgbClr val=\"EEECE1\"/>" },
        { "accent1", "<a:srgbClr val=\"4F81BD\"/>" }, { "accent2", "<a:srgbClr val=\"C0504D\"/>" },
        { "accent3", "<a:srgbClr val=\"9BBB59\"/>" }, { "accent4", "<a:srgbClr val=\"8064A2\"/>" },
        { "accent5", "<a:srgbClr val=\"4BACC6\"/>" }, { "accent6", "<a:srgbClr val=\"F79646\"/>" },
        { "hlink", "<a:srgbClr val=\"0000FF\"/>" }, { "folHlink", "<a:srgbClr val=\"800080\"/>" } };

    public Theme1Xml() {
    }

    public String getPartName() {
        return "/xl/theme/theme1.xml";
    }

    public String getContentType() {
        return "application/vnd.openxmlformats-officedocument.theme+xml";
    }

    private static String fontGroup(String tag, String latin) {
        // Only the Latin typeface is named; the ea and cs entries are present with empty
        // typefaces.
        return "<a:" + tag + "><a:latin typeface=\"" + latin + "\"/><a:ea typeface=\"\"/><a:cs typeface=\"\"/></a:" + tag + ">";
    }

    private static String solid(String mod) {
        // phClr is the placeholder color, so each fill takes whatever color the referring shape
        // supplies, with mod applying a tint or shade to it.
        return "<a:solidFill><a:schemeClr val=\"phClr\">" + mod + "</a:schemeClr></a:solidFill>";
    }

    public void outputTo(ZIPWriter out) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The XML declaration and the closing tag end in CRLF; the rest is one line.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");
        sb.append("<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" name=\"Office Theme\">");
        sb.append("<a:themeElements><a:clrScheme name=\"Office\">");
        for (String[] c : COLORS) {
            sb.append("<a:").append(c[0]).append('>').append(c[1]).append("</a:").append(c[0]).append('>');
        }
        sb.append("</a:clrScheme><a:fontScheme name=\"Office\">");
        sb.append(fontGroup("majorFont", "Cambria")).append(fontGroup("minorFont", "Calibri"));
        sb.append("</a:fontScheme><a:fmtScheme name=\"Office\"><a:fillStyleLst>");
        // Tint and shade values are in thousandths of a percent, so 50000 is a 50% tint and 80000
        // an 80% shade.
        sb.append(solid("")).append(solid("<a:tint val=\"50000\"/>")).append(solid("<a:shade val=\"80000\"/>"));
        sb.append("</a:fillStyleLst><a:lnStyleLst>");
        // Widths in EMUs, the DrawingML unit with 12700 per point: 9525 is 0.75 pt, 25400 is 2 pt
        // and 38100 is 3 pt.
        for (int w : new int[] { 9525, 25400, 38100 }) {
            sb.append("<a:ln w=\"").append(w).append("\" cap=\"flat\" cmpd=\"sng\" algn=\"ctr\">")
              .append(solid("")).append("<a:prstDash val=\"solid\"/></a:ln>");
        }
        sb.append("</a:lnStyleLst><a:effectStyleLst>");
        // Each effect style is an empty effect list, giving the three entries with no effects.
        for (int i = 0; i < 3; i++) {
            sb.append("<a:effectStyle><a:effectLst/></a:effectStyle>");
        }
        sb.append("</a:effectStyleLst><a:bgFillStyleLst>");
        sb.append(solid("")).append(solid("<a:tint val=\"95000\"/>")).append(solid("<a:shade val=\"90000\"/>"));
        sb.append("</a:bgFillStyleLst></a:fmtScheme></a:themeElements>");
        sb.append("<a:objectDefaults/><a:extraClrSchemeLst/></a:theme>\r\n");

        out.putNextEntry(new ZipEntry("xl/theme/theme1.xml"));
        out.print(sb.toString());
        out.closeEntry();
    }
}
