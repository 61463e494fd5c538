/*
 * Reference area for one column of normal flow. doOutput wraps its children between beginArea and
 * endArea after computing absolute positions. doFlowOutput resets the location to (0,0) first and
 * sends no begin or end. Both methods write every child in order, then drop all children except
 * the last one written.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.CombinedRectangle;
import oracle.xdo.template.fo.datatype.Direction;
import oracle.xdo.template.fo.datatype.Edge;

public class NormalFlowReferenceArea extends BlockArea
{
  public NormalFlowReferenceArea(AreaRectangle parent, Direction dir, Edge edge)
  {
    mDir = dir;
    mEdge = edge;
    // -1 means no predefined size is set.
    mPredefinedHeight = -1;
    mPredefinedWidth = -1;
    mBorder = null;
    mPadding = null;

    // The rectangle is built with no padding, border or margin, so the content fills the parent
    // rectangle.
    mCombinedRect = new CombinedRectangle(parent, null, null, null, mReferenceOrientation);

  }

  public void doOutput(Generator gen)
  {
    AreaObject area = null;

    beginArea(gen);

    calculateAbsolutePosition();

    int size = mChildren.size();
    for (int i = 0; i < size; i++)
    {
			area = (AreaObject)mChildren.elementAt(i);

			area.doOutput(gen);
    }

    // keep only the last child area
    mChildren.removeAllElements();
    // When there were no children, area is still null and the list stays empty.
    if(area != null)
    {
      mChildren.addElement(area);
    }

    endArea(gen);
  }

  public void doFlowOutput(FlowLayoutGenerator gen)
	{
    AreaObject area = null;

    // must set (0,0) not mEdge.mEdge
    mCombinedRect.setAreaLocation(0, 0);

    // Calculate absolute position of the contents
    calculateAbsolutePosition();

    int size = mChildren.size();
    for (int i = 0; i < size; i++)
    {
			area = (AreaObject)mChildren.elementAt(i);
      area.doFlowOutput(gen);
    }

    // end output
    // Flowの場合出力する必要はない

    mChildren.removeAllElements();
    // Same trimming as doOutput: only the last child written is kept for the next pass.
    if(area != null)
    {
      mChildren.addElement(area);
    }
	}

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.NORMAL_FLOW_REFERENCE;
  }
}
