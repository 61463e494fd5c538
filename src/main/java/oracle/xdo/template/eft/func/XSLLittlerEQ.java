/*
 * Builds an XPath less-than-or-equal comparison between two operands. When only one side's value
 * is numeric text, the other side is wrapped in number() so that the comparison is numeric.
 */
package oracle.xdo.template.eft.func;

import oracle.xdo.template.rtf.XSLTFunctions;

public class XSLLittlerEQ extends XSLEQ {
  protected String makeExpression(SqlExpComponent left, SqlExpComponent right) {
    StringBuffer sb = new StringBuffer(100);
    // For example, a left value of 5 against a non-numeric right value R yields 5<=number(R). When
    // both sides or neither side is numeric, both are emitted unchanged.
    if (XSLTFunctions.is_numeric(valueOf(right)) &&
        !XSLTFunctions.is_numeric(valueOf(left)))
      sb.append("number(").append( valueOf(left) ).append(")")
      .append("<=").append( valueOf(right) );
    else if (!XSLTFunctions.is_numeric(valueOf(right)) &&
        XSLTFunctions.is_numeric(valueOf(left)))
      sb.append( valueOf(left) ).append("<=")
      .append("number(").append( valueOf(right) ).append(")");
    else
      sb.append( valueOf(left) ).append("<=").append( valueOf(right) );

    return sb.toString();
  }
}
