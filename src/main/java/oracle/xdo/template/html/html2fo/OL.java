/*
 * Numbers the items of an ordered list just before the list's own output is built. Each LI child
 * gets a label from a running number that starts at the start attribute. The label is formatted by
 * the item's own list-style-type or, failing that, the list's. Other contents are skipped and do
 * not advance the number.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** HTML2FO - OL class
 *
 * for ordered list
 */
public class OL extends ListBlock
{
    private int mStart = 1;

    /**
     * The HTML type attribute becomes the list-wide default label style; start sets the first
     * number.
     */
    public OL(Hashtable attrs, StyleSheetManager ssm) {
        super("ol", attrs, ssm);
        if (attrs.containsKey("type")) {
            setAttribute("list-style-type", ListUtil.getListStyleType((String) attrs.get("type")));
        }
        if (attrs.containsKey("start")) {
            try {
                // A non-numeric start keeps 1; zero and negative values are taken as they are.
                mStart = Integer.parseInt(((String) attrs.get("start")).trim());
            } catch (NumberFormatException e) {
                // keep 1
            }
        }
    }

    public String toString() {
        String labelType = getAttribute("list-style-type");
        int number = mStart;
        for (int i = 0; i < mContents.size(); i++) {
            Object obj = mContents.elementAt(i);
            if (obj instanceof LI) {
                LI item = (LI) obj;
                String type = item.getAttribute("list-style-type");
                // An item's own type overrides the list-wide default.
                if (type == null)
                    type = labelType;

                String label;
                // Upper-case styles upper-case the lower-case result; decimal and any unrecognised
                // type give plain digits.
                if ("lower-alpha".equals(type) || "lower-latin".equals(type))
                    label = ListUtil.numberToAlphabet(number);
                else if ("upper-alpha".equals(type) || "upper-latin".equals(type))
                    label = ListUtil.numberToAlphabet(number).toUpperCase();
                else if ("lower-roman".equals(type))
                    label = ListUtil.numberToRoman(number);
                else if ("upper-roman".equals(type))
                    label = ListUtil.numberToRoman(number).toUpperCase();
                else
                    label = String.valueOf(number);
                // With start 5 and no type, the items get "5." and "6.".
                item.setItemLabel(label + ".");
                number++;
            }
        }

        // Labels must be set before the list output is built, since each item writes its label
        // then.
        return super.toString();
    }
}
