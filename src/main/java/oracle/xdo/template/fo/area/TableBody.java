/*
 * Table body area with no output markup of its own.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * Area of fo:table-body: its rows stacked.
 */
public class TableBody extends BlockArea
{
  public TableBody(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, aInfo, prop);
  }

  /**
   * Passes each child row to the generator in order, so the rows land inside whatever table the
   * enclosing area has started.
   */
  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    for (int i = 0; i < mChildren.size(); i++)
      ((AreaObject) mChildren.elementAt(i)).doFlowOutput(gen);
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.TABLE_BODY;
  }
}
