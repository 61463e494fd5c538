/*
 * Builds an XPath less-than comparison between two operands. When only one side's value is numeric
 * text, the other side is wrapped in number() so that the comparison is numeric.
 */
package oracle.xdo.template.eft.func;

import oracle.xdo.template.rtf.XSLTFunctions;

public class XSLLittler extends XSLEQ {
  protected String makeExpression(SqlExpComponent left, SqlExpComponent right) {
    StringBuffer sb = new StringBuffer(100);

    // For example, a right value of 100 against a non-numeric left value L yields number(L)<100.
    // When both sides or neither side is numeric, both are emitted as they are.
    if (XSLTFunctions.is_numeric(valueOf(right)) &&
        !XSLTFunctions.is_numeric(valueOf(left)))
      sb.append("number(").append( valueOf(left) ).append(")")
      .append("<").append( valueOf(right) );
    else if (!XSLTFunctions.is_numeric(valueOf(right)) &&
        XSLTFunctions.is_numeric(valueOf(left)))
      sb.append( valueOf(left) ).append("<")
      .append("number(").append( valueOf(right) ).append(")");
    else
      sb.append( valueOf(left) ).append("<").append( valueOf(right) );

    return sb.toString();
  }
}
