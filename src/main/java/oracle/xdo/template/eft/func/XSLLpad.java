/*
 * Emits a call to the xdoxslt:lpad extension. The value and the padding are coerced by string()
 * and the target length by number(). Argument handling is inherited from XSLRpad, and only the
 * generated call differs.
 */
package oracle.xdo.template.eft.func;

public class XSLLpad extends XSLRpad {

  protected String makeExpression(SqlExpComponent value, SqlExpComponent length, SqlExpComponent padding) {
    StringBuffer sb = new StringBuffer(30);
    sb.append("xdoxslt:").append("lpad(")
      .append("string(").append(valueOf(value)).append("),")
      .append("number(").append(valueOf(length)).append("),")
      .append("string(").append(valueOf(padding)).append("))");
    return sb.toString();
  }
}
