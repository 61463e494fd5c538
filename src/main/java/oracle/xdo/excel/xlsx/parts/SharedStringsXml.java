package oracle.xdo.excel.xlsx.parts;

import oracle.xdo.generator.util.XMLEscape;

/**
 * xl/sharedStrings.xml: the table of the workbook's strings. A plain string is kept as its text;
 * a rich text string as the markup of its runs ("&lt;r&gt;...&lt;/r&gt;").
 */
public abstract class SharedStringsXml implements Part {

    /**
     * @return the index of the string in the table; an equal string added before gives the same index
     */
    public abstract int addString(String str, Boolean isRichText);

    /**
     * @return the string at the index (the run markup for rich text), or null
     */
    public abstract String getString(int index);

    public String getPartName() {
        return "/xl/sharedStrings.xml";
    }

    public String getContentType() {
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml";
    }

    /**
     * The si element of one string.
     */
    protected static String toXML(String str, boolean isRichText) {
        if (isRichText) {
            // The run markup is inserted unescaped, so it must already be well-formed XML.
            return "<si>" + str + "</si>";
        }
        // xml:space="preserve" keeps leading and trailing spaces of the text.
        return "<si><t xml:space=\"preserve\">" + XMLEscape.escape(str) + "</t></si>";
    }

    protected static String key(String str, Boolean isRichText) {
        // The prefix keeps a plain string and a rich text with the same characters apart. A null
        // flag counts as plain.
        return (isRichText != null && isRichText.booleanValue() ? "R" : "T") + str;
    }
}
