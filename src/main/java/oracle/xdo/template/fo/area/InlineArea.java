package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * Area of an inline-level object (fo:inline, list item label/body...): it holds line or glyph
 * areas and takes the size of its children.
 */
public class InlineArea extends AreaObject
{
  public InlineArea()
  {
    super();
  }

  public InlineArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, aInfo, prop);
  }

  /**
   * This area is always inline content.
   */
  protected boolean isInlineContent()
  {
    return true;
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.INLINE;
  }
}
