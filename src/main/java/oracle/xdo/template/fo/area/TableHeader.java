/*
 * Table header area that is laid out and output as a table body; it differs only in the layout
 * area type it reports.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * Area of fo:table-header.
 */
public class TableHeader extends TableBody
{
  public TableHeader(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, aInfo, prop);
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.TABLE_HEADER;
  }
}
