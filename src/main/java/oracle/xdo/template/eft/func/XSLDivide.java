/*
 * Supplies only the expression text for division; argument checking and variable creation come
 * from XSLAdd.
 */
package oracle.xdo.template.eft.func;

/* ***********************************************************************
   class XSLDivide

   template   division operation
   ***********************************************************************/

public class XSLDivide extends XSLAdd
{
    protected String makeExpression(SqlExpComponent v1,
                                    SqlExpComponent v2)
    {
        StringBuffer sb = new StringBuffer(100);

        // Operands A and B give xdoxslt:div(A,B), so the extension function does the division
        // rather than the XPath div operator.
        sb.append("xdoxslt:").append("div").append("(").
          append(valueOf(v1)).append(",").
          append(valueOf(v2)).append(")");

        return sb.toString();
    }
}
