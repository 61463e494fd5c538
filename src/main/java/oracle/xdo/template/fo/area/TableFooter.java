package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * Area of fo:table-footer; mOmitFooter (table-omit-footer-at-break) leaves it out where the table
 * breaks.
 */
public class TableFooter extends TableBody
{
  public boolean mOmitFooter;

  /**
   * TableArea.updateRectangle recognises footers by this class and moves them after the bodies.
   */
  public TableFooter(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, aInfo, prop);
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.TABLE_FOOTER;
  }
}
