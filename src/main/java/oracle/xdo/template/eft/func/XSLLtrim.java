package oracle.xdo.template.eft.func;

/**
 * Strips leading whitespace in pure XPath by starting the substring just after the text that comes
 * before the first character of normalize-space(value).
 */
public class XSLLtrim extends XSLToChar {

  protected String makeExpression(SqlExpComponent expr) {
    StringBuffer sb = new StringBuffer(100);
    String exprValue = valueOf(expr);

    // For "  ab", the start is 2+1 = 3 and the length is 4*1, so the result is "ab". An all-blank
    // value gives a length of 4*0, so the result is empty.
    sb.append("substring(string(").append(exprValue).append("), ")
    .append("string-length(substring-before(").append(exprValue).append(", ").
    append("substring(normalize-space(").append(exprValue).append("), 1, 1)))+1, ").
    append("string-length(").append(exprValue).append(")*number(string-length(normalize-space(").append(exprValue).append("))>0))");

    return sb.toString();
  }
}
