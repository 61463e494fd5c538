package oracle.xdo.template.rtf.shape;

import oracle.xdo.template.rtf.PDFPropertyProvider;
import oracle.xdo.template.rtf.RTF2FOTextFilter;
import oracle.xdo.template.rtf.RTFParagraph;
import oracle.xdo.template.rtf.group.RTFGroupProvider;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The text of a text box (\shptxt): a paragraph read while the shape is, and written into the
 * shape's block-container in the character formatting of the paragraph the shape is in. Its
 * text goes through the template's text filter (the runtime object "parser"), so a text box
 * can hold template statements.
 */
public class RTFShapeParagraph extends RTFParagraph
{
  /**
   * Set while newLine runs. A line end that comes back in through parseText then takes the normal
   * path instead of starting another newLine.
   */
  private boolean mInNewLine = false;

  public RTFShapeParagraph(RTFGroupProvider provider)
  {
    super(provider, null, null);
  }

  public final void setIntbl(boolean intbl)
  {
    mIntbl = intbl;
  }

  /**
   * A paragraph or line end reaches the text box as text ("\n", "\r"): it ends a line of the
   * text box as \par and \line end a line of a paragraph.
   */
  public boolean parseText(String text)
  {
    if (!mInNewLine && null == mExt && ("\n".equals(text) || "\r".equals(text)))
    {
      mInNewLine = true;
      newLine(text);
      mInNewLine = false;
      return true;
    }
    return super.parseText(text);
  }

  /**
   * The character formatting keywords of the text box reach the paragraph the shape is in
   * (its setters take them first), so the text takes its font, size, style and color from it.
   */
  protected void takeFormatting(RTFParagraph p)
  {
    setF(p.getF());
    setFs(p.getFs());
    // The paragraph reports bold and italic as booleans; the setters take 1 or 0.
    setB(p.getB() ? 1 : 0);
    setI(p.getI() ? 1 : 0);
    setCf(p.getCf());
    // Underline is only turned on here, never off.
    if (p.getUl())
    {
      setUl();
    }
  }

  /**
   * Writes the text as blocks of the container, starting with the block given.
   */
  public Node writeFO(XMLDocument document, Element container, Element block)
  {
    // The parser object may be a text filter, a property provider or both; each is taken on its
    // own.
    Object parser = getRuntimeObj(document, "parser");
    if (parser instanceof RTF2FOTextFilter)
    {
      setRTF2FOTextFilter((RTF2FOTextFilter)parser);
    }
    if (parser instanceof PDFPropertyProvider)
    {
      setPDFPropertyProvider((PDFPropertyProvider)parser);
    }
    Object paragraph = getRuntimeObj(document, "paragraph");
    // Skipped when the current paragraph is this one, which would copy its own formatting.
    if (paragraph instanceof RTFParagraph && paragraph != this)
    {
      takeFormatting((RTFParagraph)paragraph);
    }
    // The text box starts with no last block, so its text does not continue the outer paragraph's
    // block. Both values are put back in finally, even when the transform throws.
    Object lastBlock = getRuntimeObj(document, "lastblock");
    setRuntimeObj(document, "lastblock", null);
    try
    {
      return getTransformedFO(document, container, block);
    }
    finally
    {
      setRuntimeObj(document, "paragraph", paragraph);
      setRuntimeObj(document, "lastblock", lastBlock);
    }
  }
}
