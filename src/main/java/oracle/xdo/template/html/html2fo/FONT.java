package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML FONT element.
 * The FONT element has the following attributes which control font characteristics.
 *<UL>
 * <LI> size : Font size.
 * <LI> face : Font faces.
 * <LI> color: Specifies the color of the rendered font.
 *</UL>
 */
public class FONT extends Inline {
    public FONT(Hashtable attrs, StyleSheetManager ssm) {
        super("font", attrs, ssm);

        // size
        String size = null;
        size = (String) attrs.get("size");
        if( size != null) { 
            // A value already in length form is copied through unchanged.
            if( HTML2FOUtil.isLength(size)) {
                // No need to convert size.
            } else {
                // Relative sizes become percentages; "+1" to "+5" step by 10% and "+6" and "+7"
                // jump to 175% and 200%. The absolute sizes 1 to 7 map to fixed points, so 3
                // becomes 12pt. Any other value is passed through as written.
                if      (size.equals("+1")) size = "110%";
                else if (size.equals("+2")) size = "120%";
                else if (size.equals("+3")) size = "130%";
                else if (size.equals("+4")) size = "140%";
                else if (size.equals("+5")) size = "150%";
                else if (size.equals("+6")) size = "175%";
                else if (size.equals("+7")) size = "200%";
                else if (size.equals("-1")) size = "90%";
                else if (size.equals("-2")) size = "80%";
                else if (size.equals("-3")) size = "70%";
                else if (size.equals("-4")) size = "60%";
                else if (size.equals("-5")) size = "50%";
                else if (size.equals("-6")) size = "40%";
                else if (size.equals("-7")) size = "30%";
                else if (size.equals("1"))  size = "8pt";
                else if (size.equals("2"))  size = "10pt";
                else if (size.equals("3"))  size = "12pt";
                else if (size.equals("4"))  size = "14pt";
                else if (size.equals("5"))  size = "18pt";
                else if (size.equals("6"))  size = "24pt";
                else if (size.equals("7"))  size = "36pt"; 
            }

            setAttribute("font-size", size);
        }

        // color
        String color = null;
        color = (String) attrs.get("color");
        if( color != null) {
            // color and face are copied through unchanged.
            setAttribute("color", color);
        }

        // face
        String face = null;
        face = (String) attrs.get("face");
        if( face != null) {
            setAttribute("font-family", face);
        }
    }
}
