/*
 * Holds a stack of SpanReferenceArea children, each covering a run of spanning or non-spanning
 * content. getNextArea reuses the last span while its span flag matches the request; otherwise it
 * closes that span and appends a new one. getNextColumn asks the existing span for a fresh column.
 * A null result from either tells the caller there is no more room. Spans are only added through
 * createSpanRefArea, which gives them this area as parent.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.template.fo.datatype.CombinedRectangle;
import oracle.xdo.template.fo.datatype.Direction;
import oracle.xdo.template.fo.datatype.Edge;

public class MainReferenceArea extends AreaObject
{
  public byte mColumnCount;
  public int mColumnGap;

  public MainReferenceArea(CombinedRectangle parent
            , Direction dir
            , Edge edge
            , byte columncount
            , int columngap)
  {
    mDir = dir;
    mEdge = edge;
    mColumnCount = columncount;
    mColumnGap = columngap;
    mBorder = null;
    mPadding = null;


    mCombinedRect = new CombinedRectangle(parent);
  }

  public BlockArea getNextArea(boolean span)
  {
    BlockArea area = null;
    if (!mChildren.isEmpty())
    {
      SpanReferenceArea spanArea = (SpanReferenceArea)mChildren.lastElement();

      // In the same span mode, the method first tries the space left in the current span, then a
      // new column if the span has one, and otherwise returns null.
      if (spanArea.mIsSpan == span)
      {
        area = spanArea.getNextArea(span);

        if (area != null)
        {
          return area;
        } else
        {
          if (spanArea.hasMoreColumn())
          {
            return spanArea.createNormalFlowRefArea(span);
          } else
          {
            return null;
          }
        }
      } else
      {
        // On a change of span mode, the last span is sized with stack direction 1 before a new
        // span is stacked after it.
        spanArea.updateRectangle((byte) 1);
      }
    }

    SpanReferenceArea spanArea = createSpanRefArea(span);
    area = spanArea.getNextArea(span);
    return area;
  }

  public AreaObject getNextColumn(boolean span)
  {
    BlockArea area = null;

    if (!mChildren.isEmpty())
    {
      // Once a span exists, a spanning request never gets another column.
      if(span == true)
      {
        return null;
      }

      SpanReferenceArea spanArea = (SpanReferenceArea)mChildren.lastElement();

      if (spanArea.hasMoreColumn())
      {
        return spanArea.createNormalFlowRefArea(span);
      } else
      {
        return null;
      }
    }

    SpanReferenceArea spanArea = createSpanRefArea(span);
    area = spanArea.getNextArea(span);
    return area;
  }

  private SpanReferenceArea createSpanRefArea(boolean isSpan)
  {
    // The new span is given this area's available info for direction 1.
    AreaInfo info = getAvailableAreaInfo(1);
    SpanReferenceArea span = new SpanReferenceArea(info
                                , mDir
                                , mEdge
                                , mColumnCount
                                , mColumnGap);
    span.setSpanInfo(isSpan);
    span.mParent = this;
    mChildren.addElement(span);
    return span;
  }

  /**
   * An empty area reports true; otherwise only the first span, at index 0, is asked.
   */
  public boolean hasMoreColumn()
  {
    if(mChildren.isEmpty())
    {
      return true;
    }
    SpanReferenceArea spanArea = (SpanReferenceArea)mChildren.elementAt(0);
    return spanArea.hasMoreColumn();
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.MAIN_REFERENCE;
  }
}
