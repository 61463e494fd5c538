/*
 * Renders an unordered list, giving each LI a bullet character chosen from its list-style-type
 * before the ListBlock rendering runs.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** HTML2FO - UL class
 *
 * for unordered list
 */
public class UL extends ListBlock
{
    public UL(Hashtable attrs, StyleSheetManager ssm) {
        super("ul", attrs, ssm);
        if (attrs.containsKey("type")) {
            setAttribute("list-style-type", (String) attrs.get("type"));
        }
    }

    public String toString() {
        String labelType = getAttribute("list-style-type");
        for (int i = 0; i < mContents.size(); i++) {
            Object obj = mContents.elementAt(i);
            if (obj instanceof LI) {
                LI item = (LI) obj;
                String type = item.getAttribute("list-style-type");
                // An item's own list-style-type wins; otherwise the list's value applies.
                if (type == null)
                    type = labelType;

                // Any type other than square or circle, null included, keeps this default, so an
                // item of type disc gets 0x2022.
                char labelChar = (char) 0x2022;  // Unicode: Bullet
                if ("square".equals(type))
                    labelChar = (char) 0x25AA;  // Unicode: Black Small Square
                else if ("circle".equals(type))
                    labelChar = (char) 0x25E6;  // Unicode: White Bullet
                item.setItemLabel(Character.toString(labelChar));
            }
        }

        return super.toString();
    }
}
