/*
 * Turns an HTML table cell into an XSL-FO table-cell wrapping a block. The constructor maps HTML
 * presentation attributes to FO property names through setAttribute. toString later merges these
 * own properties with the cell-level ones inherited through mCellAttrs, then splits the result
 * between the fo:table-cell tag and the fo:block inside it.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;
import java.util.Iterator;

import oracle.xdo.template.html.parser.HTMLUtil;

/** HTML2FO - TableCell class
 *
 * abstract
 */
public abstract class TableCell extends TableObject
{
    public TableCell(String name, Hashtable attrs, StyleSheetManager ssm) {
        super(name, attrs, ssm);

        // properties defined as HTML attributes
        if (attrs.containsKey("rowspan")) {
            setAttribute("number-rows-spanned", (String) attrs.get("rowspan"));
        }
        if (attrs.containsKey("colspan")) {
            setAttribute("number-columns-spanned", (String) attrs.get("colspan"));
        }
        if (attrs.containsKey("align")) {
            setAttribute("text-align", (String) attrs.get("align"));
        }
        if (attrs.containsKey("valign")) {
            String attrval = (String) attrs.get("valign");
            setAttribute("vertical-align", attrval);
        }
        if (attrs.containsKey("bgcolor")) {
            // If HTMLUtil.getColorValue gives null, the raw bgcolor text is passed on unchanged.
            String val = (String) attrs.get("bgcolor");
            String hexval = HTMLUtil.getColorValue(val);
            if (hexval != null)
                val = hexval;
            setAttribute("background-color", val);
        }
        // Only the presence of nowrap matters; its value is ignored.
        if (attrs.containsKey("nowrap")) {
            setAttribute("wrap-option", "no-wrap");
        }
        if (attrs.containsKey("width"))
            setAttribute("width", (String) attrs.get("width"));
        if (attrs.containsKey("height"))
            setAttribute("height", (String) attrs.get("height"));
    }

    public String toString() {
        // separate properties between block and table-cell
        FormattingObject obj = null;

        // copy attributes
        Hashtable attrs = new Hashtable();
        // Own properties are put last, so they override an inherited value with the same key.
        attrs.putAll(mCellAttrs);
        attrs.putAll(mAttrs);

        Hashtable cellAttrs = new Hashtable();
        Hashtable blockAttrs = new Hashtable();

        Iterator iter = attrs.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            Object value = attrs.get(key);
            // Box and alignment properties go on the cell and the rest go on the block; for
            // example, text-align ends in -align and goes to the cell, while font-size goes to the
            // block.
            if (key.startsWith("background") || key.startsWith("padding") ||
                key.startsWith("border") || key.endsWith("-spanned") ||
                key.endsWith("-align") || key.equals("width") || key.equals("height"))
                cellAttrs.put(key, value);
            else
                blockAttrs.put(key, value);
        }

        StringBuffer buf = new StringBuffer();
        buf.append("<fo:table-cell").append(getAttributesString(cellAttrs)).append(">");
        // With no contents no block is written, so any block-bound properties are dropped.
        if (mContents.size() > 0)
            buf.append("<fo:block").append(getAttributesString(blockAttrs)).append(">");
        for (int i = 0; i < mContents.size(); i++)
            buf.append(mContents.elementAt(i).toString());
        if (mContents.size() > 0)
            buf.append("</fo:block>");
        buf.append("</fo:table-cell>");
        return buf.toString();
    }
}
