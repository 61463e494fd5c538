/*
 * Turns the cell styles handed out during writing into the styles part. getXFNo gives each
 * distinct CellStyle an xf number in order of first use, with xf 0 held by the default style.
 * Nothing is shared until outputTo: it then renders every xf's font, fill, border and alignment as
 * markup and puts equal markup into one table entry. It writes the tables, the xfs that point into
 * them, and any dxfs and custom palette set beforehand, in the element order the SpreadsheetML
 * schema requires.
 */
package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;

import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.Color;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * xl/styles.xml. Every distinct CellStyle becomes one cell format (xf); xf 0 is the default style.
 * Fonts, fills, borders and custom number formats are shared between the xfs that use equal ones.
 */
public class StylesXml implements Part {
    /**
     * Position in the array is the style code, so code 1 gives "thin" and code 0 "none".
     */
    private static final String[] BORDER_STYLES = { "none", "thin", "medium", "dashed", "dotted", "thick",
        "double", "hair", "mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot",
        "slantDashDot" };
    private static final String[] FILL_PATTERNS = { "none", "solid", "mediumGray", "darkGray", "lightGray",
        "darkHorizontal", "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal",
        "lightVertical", "lightDown", "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625" };
    private static final String[] H_ALIGN = { "general", "left", "center", "right", "fill", "justify",
        "centerContinuous", "distributed" };
    private static final String[] V_ALIGN = { "top", "center", "bottom", "justify", "distributed" };

    /**
     * mXfs gives the style of each xf number, and mXfNos maps back from style to number; both must
     * change together.
     */
    private ArrayList<CellStyle> mXfs = new ArrayList<CellStyle>();
    private HashMap<CellStyle, Integer> mXfNos = new HashMap<CellStyle, Integer>();
    private ArrayList<String> mIndexedColors = null;
    private String mDxfs = null;

    /**
     * Starting with a default style guarantees xf 0 exists before any other style is numbered.
     */
    public StylesXml() {
        CellStyle def = new CellStyle();
        mXfs.add(def);
        mXfNos.put(def, Integer.valueOf(0));
    }

    public String getPartName() {
        return "/xl/styles.xml";
    }

    public String getContentType() {
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml";
    }

    /**
     * Replaces the style of xf 0, the one cells without a style of their own show.
     */
    public void setDefaultStyle(CellStyle s) {
        // The old default's entry is removed first; otherwise a later cell with that old style
        // would still be given xf 0.
        mXfNos.remove(mXfs.get(0));
        CellStyle def = new CellStyle(s);
        mXfs.set(0, def);
        mXfNos.put(def, Integer.valueOf(0));
    }

    public CellStyle getDefaultStyle() {
        return mXfs.get(0);
    }

    /**
     * @return the xf number of the style, adding an xf for a style not seen before
     */
    public int getXFNo(CellStyle s) {
        // A cell with no style uses xf 0, the default.
        if (s == null) {
            return 0;
        }
        Integer no = mXfNos.get(s);
        if (no != null) {
            return no.intValue();
        }
        // A new CellStyle is built from s and becomes the stored key and entry, rather than s
        // itself.
        CellStyle copy = new CellStyle(s);
        int n = mXfs.size();
        mXfs.add(copy);
        mXfNos.put(copy, Integer.valueOf(n));
        return n;
    }

    /**
     * A custom palette: the rgb strings ("FFRRGGBB") of the indexed colors, in index order.
     */
    public void setCustomIndexedColors(ArrayList<String> colors) {
        mIndexedColors = colors;
    }

    /**
     * The differential formats (used by conditional formats), as the whole dxfs element.
     */
    public void setDxfs(String dxfs) {
        mDxfs = dxfs;
    }

    private static String color(String tag, Color c) {
        String atts = c.getXMLAttributes();
        // An empty attribute string means no color is set, so the element is left out entirely.
        return atts.length() == 0 ? "" : "<" + tag + atts + "/>";
    }

    private static String code(String[] names, int code, String def) {
        // Codes outside the table fall back to def; for example, a fill pattern of 25 is written
        // as "solid".
        return (code >= 0 && code < names.length) ? names[code] : def;
    }

    private static String font(CellStyle s) {
        StringBuilder sb = new StringBuilder("<font>");
        int st = s.getFontStyle();
        // Bits of the font style: 1 bold, 2 italic, 8 strike, and 4, 0x10, 0x20, 0x40 for the
        // underline kinds.
        if ((st & 1) != 0) sb.append("<b/>");
        if ((st & 2) != 0) sb.append("<i/>");
        if ((st & 8) != 0) sb.append("<strike/>");
        // Only one underline element is written; single underline (4) wins over double, which wins
        // over the two accounting forms.
        if ((st & 4) != 0) sb.append("<u/>");
        else if ((st & 0x10) != 0) sb.append("<u val=\"double\"/>");
        else if ((st & 0x20) != 0) sb.append("<u val=\"singleAccounting\"/>");
        else if ((st & 0x40) != 0) sb.append("<u val=\"doubleAccounting\"/>");
        float size = s.getFontSize();
        // Whole sizes are written without a fraction, so 11.0 gives "11" while 10.5 stays "10.5".
        sb.append("<sz val=\"").append(size == (int)size ? String.valueOf((int)size) : String.valueOf(size)).append("\"/>");
        sb.append(color("color", s.getFontColorCT()));
        if (s.getFontFamily() != null) {
            sb.append("<name val=\"").append(XMLEscape.escape(s.getFontFamily())).append("\"/>");
        }
        // Negative family type or charset means unset, and the element is omitted.
        if (s.getFontFamilyType() >= 0) sb.append("<family val=\"").append(s.getFontFamilyType()).append("\"/>");
        if (s.getFontCharset() >= 0) sb.append("<charset val=\"").append(s.getFontCharset()).append("\"/>");
        return sb.append("</font>").toString();
    }

    private static String fill(CellStyle s) {
        int p = s.getFillPattern();
        // Pattern 0 yields exactly the reserved fill 0 markup, so such styles share fillId 0.
        if (p == 0) {
            return "<fill><patternFill patternType=\"none\"/></fill>";
        }
        String bg = color("bgColor", s.getBackgroundFillColorCT());
        return "<fill><patternFill patternType=\"" + code(FILL_PATTERNS, p, "solid") + "\">"
            + color("fgColor", s.getForegroundFillColorCT())
            + (bg.length() == 0 ? "<bgColor indexed=\"64\"/>" : bg) + "</patternFill></fill>";
    }

    private static String side(String tag, int style, Color c) {
        // A zero or negative style gives an empty side element, which the border element still
        // needs for each side.
        if (style <= 0) {
            return "<" + tag + "/>";
        }
        return "<" + tag + " style=\"" + code(BORDER_STYLES, style, "thin") + "\">" + color("color", c) + "</" + tag + ">";
    }

    private static String border(CellStyle s) {
        StringBuilder sb = new StringBuilder("<border");
        if (s.getDiagonalUp()) sb.append(" diagonalUp=\"1\"");
        if (s.getDiagonalDown()) sb.append(" diagonalDown=\"1\"");
        sb.append('>');
        sb.append(side("left", s.getLeftBorderStyle(), s.getLeftBorderColorCT()));
        sb.append(side("right", s.getRightBorderStyle(), s.getRightBorderColorCT()));
        sb.append(side("top", s.getTopBorderStyle(), s.getTopBorderColorCT()));
        sb.append(side("bottom", s.getBottomBorderStyle(), s.getBottomBorderColorCT()));
        sb.append(side("diagonal", s.getDiagonalBorderStyle(), s.getDiagonalBorderColorCT()));
        return sb.append("</border>").toString();
    }

    private static String alignment(CellStyle s) {
        StringBuilder sb = new StringBuilder();
        if (s.getHorizontalAlignment() != 0) sb.append(" horizontal=\"").append(code(H_ALIGN, s.getHorizontalAlignment(), "general")).append('"');
        // Vertical code 2 is "bottom", the default, so only other values are written; horizontal
        // code 0 ("general") is likewise skipped.
        if (s.getVerticalAlignment() != 2) sb.append(" vertical=\"").append(code(V_ALIGN, s.getVerticalAlignment(), "bottom")).append('"');
        if (s.getTextRotation() != 0) sb.append(" textRotation=\"").append(s.getTextRotation()).append('"');
        if (s.getWrapText()) sb.append(" wrapText=\"1\"");
        if (s.getIndent() > 0) sb.append(" indent=\"").append(s.getIndent()).append('"');
        if (s.getShrinkToFit()) sb.append(" shrinkToFit=\"1\"");
        if (s.getTextDirection() != CellStyle.DIR_CONTEXT) sb.append(" readingOrder=\"").append(s.getTextDirection()).append('"');
        // null tells outputTo to write the xf as an empty element without applyAlignment.
        return sb.length() == 0 ? null : "<alignment" + sb + "/>";
    }

    /**
     * Gives the item's position in the table, adding it at the end on first sight. Because
     * LinkedHashMap keeps insertion order, the keys come out in id order when listed.
     */
    private static int indexOf(LinkedHashMap<String, Integer> table, String item) {
        Integer i = table.get(item);
        if (i == null) {
            i = Integer.valueOf(table.size());
            table.put(item, i);
        }
        return i.intValue();
    }

    private static void list(ZIPWriter out, String tag, LinkedHashMap<String, Integer> table) throws IOException {
        out.print("<" + tag + " count=\"" + table.size() + "\">");
        for (String item : table.keySet()) {
            out.print(item);
        }
        out.println("</" + tag + ">");
    }

    /**
     * Tables are rebuilt on each call from the current xfs, so styles added later change the ids.
     */
    public void outputTo(ZIPWriter out) throws IOException {
        LinkedHashMap<String, Integer> fonts = new LinkedHashMap<String, Integer>();
        LinkedHashMap<String, Integer> fills = new LinkedHashMap<String, Integer>();
        LinkedHashMap<String, Integer> borders = new LinkedHashMap<String, Integer>();
        LinkedHashMap<String, Integer> numFmts = new LinkedHashMap<String, Integer>();
        // the first two fills are reserved
        fills.put("<fill><patternFill patternType=\"none\"/></fill>", Integer.valueOf(0));
        fills.put("<fill><patternFill patternType=\"gray125\"/></fill>", Integer.valueOf(1));

        StringBuilder xfs = new StringBuilder();
        // mXfs is walked from xf 0, so font 0 and border 0 are always the default style's. The
        // apply flags below are therefore set only where an xf differs from those entries.
        for (CellStyle s : mXfs) {
            int fontId = indexOf(fonts, font(s));
            int fillId = indexOf(fills, fill(s));
            int borderId = indexOf(borders, border(s));
            int numFmtId = s.getNumberFormatId();
            // A negative id marks a custom format code: the first distinct code gets 164, the next
            // 165, and an equal code reuses its number.
            if (numFmtId < 0) {
                numFmtId = 164 + indexOf(numFmts, s.getNumberFormat());
            }
            String align = alignment(s);
            xfs.append("<xf numFmtId=\"").append(numFmtId).append("\" fontId=\"").append(fontId)
               .append("\" fillId=\"").append(fillId).append("\" borderId=\"").append(borderId).append("\" xfId=\"0\"");
            if (numFmtId != 0) xfs.append(" applyNumberFormat=\"1\"");
            if (fontId != 0) xfs.append(" applyFont=\"1\"");
            if (fillId != 0) xfs.append(" applyFill=\"1\"");
            if (borderId != 0) xfs.append(" applyBorder=\"1\"");
            if (align != null) {
                xfs.append(" applyAlignment=\"1\">").append(align).append("</xf>");
            } else {
                xfs.append("/>");
            }
        }

        // The xf markup was built first because the font, fill, border and format tables are
        // complete only after every style has been visited.
        out.putNextEntry(new ZipEntry("xl/styles.xml"));
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        out.println("<styleSheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");
        if (!numFmts.isEmpty()) {
            out.print("<numFmts count=\"" + numFmts.size() + "\">");
            for (String code : numFmts.keySet()) {
                // The same 164 offset as in the xf loop keeps each format's id equal to what the
                // xfs use.
                out.print("<numFmt numFmtId=\"" + (164 + numFmts.get(code).intValue()) + "\" formatCode=\""
                          + XMLEscape.escape(code) + "\"/>");
            }
            out.println("</numFmts>");
        }
        list(out, "fonts", fonts);
        list(out, "fills", fills);
        list(out, "borders", borders);
        out.println("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
        out.print("<cellXfs count=\"" + mXfs.size() + "\">");
        out.print(xfs.toString());
        out.println("</cellXfs>");
        out.println("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>");
        // The dxfs markup is written as given; without it, an empty dxfs element keeps the
        // position in the sequence.
        out.println(mDxfs != null ? mDxfs : "<dxfs count=\"0\"/>");
        out.println("<tableStyles count=\"0\" defaultTableStyle=\"TableStyleMedium9\" defaultPivotStyle=\"PivotStyleLight16\"/>");
        // Colors come last in the stylesheet, and only a non-empty custom palette is written.
        if (mIndexedColors != null && !mIndexedColors.isEmpty()) {
            out.print("<colors><indexedColors>");
            for (String rgb : mIndexedColors) {
                out.print("<rgbColor rgb=\"" + rgb + "\"/>");
            }
            out.println("</indexedColors></colors>");
        }
        out.println("</styleSheet>");
        out.closeEntry();
    }
}
