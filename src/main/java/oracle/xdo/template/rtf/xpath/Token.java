package oracle.xdo.template.rtf.xpath;

/**
 * A token of an XPath expression: its kind (one of the XPathParser constants, e.g.
 * XPathParser.NAME = 28 for a name test) and its text as written.
 */
public class Token
{
  public int kind;

  public String image;

  /** Columns (1-based) of the token's first and last character; the expression is one line. */
  public int beginLine = 1;
  /**
   * endColumn is inclusive: $a at the start has beginColumn 1 and endColumn 2.
   */
  public int beginColumn;
  public int endLine = 1;
  public int endColumn;

  /** The token after this one; null at the end. */
  public Token next;

  public Token()
  {
  }

  /**
   * The columns and next are left for the tokenizer to set.
   */
  public Token(int kind, String image)
  {
    this.kind = kind;
    this.image = image;
  }

  public String toString()
  {
    return image;
  }
}
