/*
 * Builds the XPath "greater than" comparison string for two components, wrapping one side in
 * number() when only the other side is numeric.
 */
package oracle.xdo.template.eft.func;

import oracle.xdo.template.rtf.XSLTFunctions;

public class XSLGreater extends  XSLEQ {
    protected String makeExpression(SqlExpComponent v1,
                                   SqlExpComponent v2) {
        StringBuffer sb = new StringBuffer(100);
        // When is_numeric accepts "5" and rejects "$x", the result is "number($x)>5", so both
        // sides are compared as numbers. When both or neither are numeric, no wrapping is added.
        if (XSLTFunctions.is_numeric(valueOf(v2)) && !XSLTFunctions.is_numeric(valueOf(v1))) { 
             sb.append("number(").append(valueOf(v1)).append(")").append(">").append(valueOf(v2));
        } else if (!XSLTFunctions.is_numeric(valueOf(v2)) && XSLTFunctions.is_numeric(valueOf(v1))){
             sb.append(valueOf(v1)).append(">").append("number(").append(valueOf(v2)).append(")");
        } else 
             sb.append(valueOf(v1)).append(">").append(valueOf(v2));
        return sb.toString();    
    }
}
