package oracle.xdo.template.rtf;

import oracle.xml.parser.v2.XMLDocument;

/**
 * Takes the text of a paragraph as it is written into the template document; the template
 * parser compiles the &lt;?...?&gt; statements found in it.
 */
public interface RTF2FOTextFilter
{
  /**
   * The template document the text is written into.
   */
  public XMLDocument getDocument();

  /**
   * Writes a piece of text at the context node of foc.
   * @param hidden the text is hidden (\v)
   * @param cleanup the text ends a line or the paragraph, so pending text is flushed
   * @param inform the text is only reported (it was already written)
   */
  public void handleText(FOContext foc, String text, boolean hidden, boolean cleanup,
                         boolean inform);
}
