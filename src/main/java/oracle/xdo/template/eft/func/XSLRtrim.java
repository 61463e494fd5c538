package oracle.xdo.template.eft.func;

/**
 * Right trim built from XPath 1.0 functions only, reusing XSLToChar's single-argument plumbing.
 */
public class XSLRtrim extends XSLToChar
{

public XSLRtrim()
{
    super();
}

/**
 * Keeps the prefix up to the end of the last non-space word: leading whitespace length plus
 * normalized length. For "  ab " the result is substring(..., 1, 2+2) = "  ab". This assumes
 * internal whitespace is single spaces, since normalize-space collapses runs.
 */
protected String makeExpression(SqlExpComponent text)
{
    StringBuffer    buff = new StringBuffer(100);
    String v1v = valueOf(text);

    buff.append("substring(string(").append(v1v).append("), ");
    buff.append("1, ");
    buff.append("string-length(substring-before(").append(v1v).append(", normalize-space(").append(v1v).append(")))+");
    buff.append("string-length(normalize-space(").append(v1v).append(")))");

    return buff.toString();
}

}
