package oracle.xdo.template.rtf.xpath2;

/**
 * A token of an XPath expression as the XSL optimizer sees it: a token of the template XPath
 * parser (oracle.xdo.template.rtf.xpath) with its kind renumbered, so that the path separators
 * carry the numbers the optimizer's axis rules test (SLASH 7, SLASH_SLASH 51).
 */
public class Token extends oracle.xdo.template.rtf.xpath.Token
{
  /** "/" */
  public static final int SLASH = 7;
  /** "//" */
  public static final int SLASH_SLASH = 51;
  /** every other kind is the template parser's kind plus this offset */
  public static final int OFFSET = 100;

  public Token(oracle.xdo.template.rtf.xpath.Token t)
  {
    // The kind is renumbered before the base class stores it. The columns are copied so that
    // positions still point into the expression.
    super(toKind(t.kind), t.image);
    beginColumn = t.beginColumn;
    endColumn = t.endColumn;
  }

  /**
   * The kind of a token of the template XPath parser in this numbering.
   */
  public static int toKind(int kind)
  {
    switch (kind)
    {
      case oracle.xdo.template.rtf.xpath.XPathParser.SLASH:
        return SLASH;
      case oracle.xdo.template.rtf.xpath.XPathParser.DOUBLE_SLASH:
        return SLASH_SLASH;
      default:
        // Template kinds 0 and above land at 100 or more, so they never meet 7 or 51. For example,
        // kind 3 becomes 103.
        return kind + OFFSET;
    }
  }
}
