package oracle.xdo.template.rtf;

import oracle.xdo.common.font.Font;
import oracle.xdo.template.rtf.basic.RTFText;

/**
 * Measures text for the template builders: the font a run of text is drawn in, the width and
 * line height of a run (points), and the length of the current line laid out so far (used to
 * place tab stops and list labels).
 */
public interface PDFPropertyProvider
{
  /**
   * Adds to the length of the current line laid out so far.
   */
  public void addLayoutLength(float length);

  public float getLayoutLength();

  public void setLayoutLength(float length);

  /**
   * The layout length of the label of the current list item.
   */
  public float getLabelLayoutLength();

  /**
   * Width of the run; the parser gives it in twips, to compare with indents and tab stops.
   */
  public float getLayoutStrlen(RTFText text);

  public float getLineHeight(RTFText text);

  public Font getPDFFont(RTFText text);
}
