package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.util.Convert;

/**
 * Area of fo:block-container: a reference area, turned by its reference-orientation when
 * written, and placed at top/left when absolute-position is absolute or fixed.
 */
public class BlockContainerArea extends BlockArea
{
  private boolean mAbsolute;

  public BlockContainerArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, aInfo, prop);
    String pos = prop.getOwnProperty(AttrKey.FO_ABSOLUTE_POSITION);
    if ("absolute".equals(pos) || "fixed".equals(pos))
    {
      mAbsolute = true;
      // Left and top default to 0, and the container's area is placed there instead of in the
      // flow.
      mCombinedRect.setAreaLocation(Convert.convertLength(prop.getProperty(AttrKey.FO_LEFT, "0")),
                                    Convert.convertLength(prop.getProperty(AttrKey.FO_TOP, "0")));
    }
  }

  /** An absolutely placed container takes no room in the flow. */
  public boolean isAbsolute()
  {
    return mAbsolute;
  }

  public void doOutput(Generator gen)
  {
    // Without orientation no rotation pair is written.
    if (mReferenceOrientation == 0)
    {
      super.doOutput(gen);
      return;
    }
    // The rotation turns about the centre of the area box, in points.
    float cx = (mCombinedRect.getAreaX() + mCombinedRect.getAreaWidth() / 2f) / 1000f;
    float cy = (mCombinedRect.getAreaY() + mCombinedRect.getAreaHeight() / 2f) / 1000f;
    gen.startRotation(mReferenceOrientation, cx, cy, 0, 0);
    super.doOutput(gen);
    gen.endRotation();
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.BLOCK_CONTAINER;
  }
}
