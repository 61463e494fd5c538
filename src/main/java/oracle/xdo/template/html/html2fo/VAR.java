/*
 * Converts the HTML var element as an inline named var with no extra properties.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** HTML2FO - VAR
 *
 */
public class VAR extends Inline
{
    public VAR(Hashtable attrs, StyleSheetManager ssm) {
        super("var", attrs, ssm);
    }
}
