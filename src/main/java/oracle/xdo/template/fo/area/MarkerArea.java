package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.CombinedRectangle;
import oracle.xdo.template.fo.elements.FOMarker;

/**
 * Where an fo:marker stands in the flow: no content, only the marker, so that the page it falls
 * on is known for fo:retrieve-marker.
 */
public class MarkerArea extends AreaObject
{
  public FOMarker mMarker;

  public MarkerArea(FOMarker marker, int y)
  {
    mMarker = marker;
    // A zero-size rectangle at y gives the marker a place in the flow without taking room.
    mCombinedRect = new CombinedRectangle(new AreaRectangle(0, y, 0, 0), null, null, null, 0);
  }

  /**
   * Nothing to size, draw or output.
   */
  public void updateRectangle(byte stackDir)
  {
  }

  public void doOutput(Generator gen)
  {
  }

  public void doFlowOutput(FlowLayoutGenerator gen)
  {
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.OTHER;
  }
}
