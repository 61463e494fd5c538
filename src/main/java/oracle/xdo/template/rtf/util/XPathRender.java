package oracle.xdo.template.rtf.util;

import java.io.StringReader;
import java.util.Vector;

import oracle.xdo.XDOException;
import oracle.xdo.template.rtf.FOTemplate.FODocument;
import oracle.xdo.template.rtf.xpath.ParseException;
import oracle.xdo.template.rtf.xpath.Token;
import oracle.xdo.template.rtf.xpath.XPathParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Rewrites the XPath expressions of a generated stylesheet so that an XSLT 2.0 processor gives
 * them their XSLT 1.0 meaning where a template relies on it: a path that selects several nodes
 * stands for its first node when its value is output (xsl:value-of), used as a sort key,
 * passed to a string or number function, or used in arithmetic. Such paths are written as
 * (path)[1]. Every select and test expression is parsed, so a malformed one is reported.
 */
public class XPathRender
{
  protected XMLDocument mDocument;

  public XPathRender(XMLDocument doc)
  {
    mDocument = doc;
  }

  public void process() throws XDOException
  {
    // This is a live list in document order, but the loop only changes attributes, so its length
    // and order stay fixed.
    NodeList nl = mDocument.getElementsByTagName("*");
    for (int i = 0; i < nl.getLength(); i++)
    {
      Element e = (Element)nl.item(i);
      String tag = e.getTagName();
      if (!tag.startsWith("xsl:"))
      {
        continue;
      }
      // Only value-of and sort reduce their select to one value. The selects of for-each,
      // apply-templates and the like keep all their nodes, so only paths inside them are wrapped.
      boolean single = "xsl:value-of".equals(tag) || "xsl:sort".equals(tag);
      rewrite(e, "select", single);
      // A test is a boolean, and a node-set in it is true when non-empty in both versions, so only
      // inner paths are wrapped.
      rewrite(e, "test", false);
    }
  }

  public FODocument getXMLDocument()
  {
    // Valid only when the constructor was given an FODocument; otherwise the cast throws
    // ClassCastException.
    return (FODocument)mDocument;
  }

  private void rewrite(Element e, String attr, boolean single) throws XDOException
  {
    if (!e.hasAttribute(attr))
    {
      return;
    }
    try
    {
      e.setAttribute(attr, render(e.getAttribute(attr), single));
    }
    catch (ParseException pe)
    {
      // The parser knows only the expression text, so the tag and attribute name here tell where
      // the bad expression is.
      throw new XDOException(e.getTagName() + " " + attr + ": " + pe.getMessage());
    }
  }

  /**
   * The expression written again from its tokens, with the paths that need it taken to their
   * first node; single: the whole expression is used as one value.
   */
  public static String render(String expr, boolean single) throws ParseException
  {
    XPathParser parser = new XPathParser(new StringReader(expr));
    parser.parse();
    Vector tokens = parser.getGrammar();
    // Cloned so that adding the whole-expression range leaves the parser's own list alone.
    Vector ranges = (Vector)parser.getPathRanges().clone();
    if (single && parser.isPath())
    {
      // For a single /A/B this gives (/A/B)[1].
      ranges.addElement(new int[] { 0, tokens.size() });
    }

    int n = tokens.size();
    // There are n + 1 slots because a range ending after the last token closes at index n.
    int[] opens = new int[n + 1];
    int[] closes = new int[n + 1];
    for (int i = 0; i < ranges.size(); i++)
    {
      int[] r = (int[])ranges.elementAt(i);
      opens[r[0]]++;
      closes[r[1]]++;
    }

    StringBuffer sb = new StringBuffer(expr.length() + 16);
    Token prev = null;
    for (int i = 0; i < n; i++)
    {
      // Closes are written before opens at the same token, so one range ends before the next
      // starts: $a + $b gives ($a)[1] + ($b)[1].
      for (int c = 0; c < closes[i]; c++)
      {
        sb.append(")[1]");
      }
      Token t = (Token)tokens.elementAt(i);
      boolean spaced = isSpaced(t, prev);
      // The space is skipped when the output already ends with one, so spacing never doubles.
      if (spaced && sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ')
      {
        sb.append(' ');
      }
      for (int o = 0; o < opens[i]; o++)
      {
        sb.append('(');
      }
      sb.append(t.image);
      // Other tokens are joined tight, so the input's own whitespace is not kept: child::A stays
      // child::A.
      if (spaced || t.kind == XPathParser.COMMA)
      {
        sb.append(' ');
      }
      prev = t;
    }
    for (int c = 0; c < closes[n]; c++)
    {
      sb.append(")[1]");
    }
    return sb.toString().trim();
  }

  /** binary operators are written with a space on each side */
  private static boolean isSpaced(Token t, Token prev)
  {
    switch (t.kind)
    {
      case XPathParser.UNION: case XPathParser.PLUS: case XPathParser.EQ: case XPathParser.NEQ:
      case XPathParser.LT: case XPathParser.LE: case XPathParser.GT: case XPathParser.GE:
      case XPathParser.MULTIPLY: case XPathParser.AND: case XPathParser.OR: case XPathParser.DIV:
      // These are words and would run into their neighbours without spaces: $a eq 1 must not
      // become $aeq1.
      case XPathParser.MOD: case XPathParser.VALUE_OPERATOR: case XPathParser.KEYWORD:
        return true;
      case XPathParser.VARIABLE:
        // the variable of for, some, every
        return prev != null && prev.kind == XPathParser.NAME;
      case XPathParser.MINUS:
        // a minus after an operand is binary
        if (prev == null)
        {
          // A leading minus stays attached: -$a gives -($a)[1].
          return false;
        }
        switch (prev.kind)
        {
          case XPathParser.RPAREN: case XPathParser.RBRACKET: case XPathParser.LITERAL:
          case XPathParser.NUMBER: case XPathParser.NAME: case XPathParser.VARIABLE:
          case XPathParser.WILDCARD: case XPathParser.DOT: case XPathParser.DOUBLE_DOT:
            return true;
          default:
            return false;
        }
      default:
        return false;
    }
  }
}
