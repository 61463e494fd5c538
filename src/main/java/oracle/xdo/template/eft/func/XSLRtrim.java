package oracle.xdo.template.eft.func;

/**
 * Right trim built from XPath 1.0 functions and xdoxslt:instr, reusing XSLToChar's single-argument
 * plumbing.
 */
public class XSLRtrim extends XSLToChar
{

public XSLRtrim()
{
    super();
}

/**
 * Keeps the prefix up to the last non-space character, found as the last occurrence of the last
 * character of the normalized value. For "a  b " the result is substring(..., 1, 4) = "a  b"; an
 * all-blank value gives an empty last character, which instr finds at 0, so the result is empty.
 */
protected String makeExpression(SqlExpComponent text)
{
    StringBuffer    buff = new StringBuffer(100);
    String v1v = valueOf(text);

    buff.append("substring(string(").append(v1v).append("), ");
    buff.append("1, ");
    buff.append("xdoxslt:instr(string(").append(v1v).append("), ");
    buff.append("substring(normalize-space(").append(v1v).append("), string-length(normalize-space(").append(v1v).append(")), 1), ");
    buff.append("number(-1), number(1)))");

    return buff.toString();
}

}
