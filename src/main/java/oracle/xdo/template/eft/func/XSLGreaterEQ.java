/*
 * Builds the XPath "greater than or equal" comparison string for two components, using the same
 * numeric-coercion rule as the greater-than comparison.
 */
package oracle.xdo.template.eft.func;

import oracle.xdo.template.rtf.XSLTFunctions;

public class XSLGreaterEQ extends  XSLEQ {
    protected String makeExpression(SqlExpComponent v1,
                                   SqlExpComponent v2) {
        
        StringBuffer sb = new StringBuffer(100);
        // When is_numeric rejects the first side, e.g. "$x" against "10", the result is
        // "number($x)>=10"; the mirrored case wraps the second side instead.
        if (XSLTFunctions.is_numeric(valueOf(v2)) && !XSLTFunctions.is_numeric(valueOf(v1))) { 
             sb.append("number(").append(valueOf(v1)).append(")").append(">=").append(valueOf(v2));
        } else if (!XSLTFunctions.is_numeric(valueOf(v2)) && XSLTFunctions.is_numeric(valueOf(v1))){
             sb.append(valueOf(v1)).append(">=").append("number(").append(valueOf(v2)).append(")");
        } else 
             sb.append(valueOf(v1)).append(">=").append(valueOf(v2));                     
        return sb.toString();
    }
}
