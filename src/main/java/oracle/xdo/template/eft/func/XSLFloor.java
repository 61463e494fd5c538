/*
 * Supplies the floor expression text to the single-argument machinery inherited from XSLToChar.
 */
package oracle.xdo.template.eft.func;

/* ***********************************************************************
   class XSLFloor


   template   floor function
   ***********************************************************************/

public class XSLFloor extends XSLToChar
{
    protected String makeExpression(SqlExpComponent v1)
    {
        StringBuffer sb = new StringBuffer(100);

        // The argument is wrapped in number() first, so A yields floor(number(A)) and non-numeric
        // text becomes NaN under XPath rules.
        sb.append("floor(number(").append(valueOf(v1)).append("))");

        return sb.toString();
    }

}
