/*
 * Lays out an external graphic in one call. The first doLayout builds a GraphicArea from the
 * object's properties, registers its id for the current page and marks the object finished; later
 * calls return ST_OK with no area.
 */
package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.GraphicArea;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * fo:external-graphic: an image from src.
 */
public class FOExternalGraphic extends FOInline
{
  public Status doLayout(AreaTree aTree, AreaInfo aInfo)
  {
    if (isFinishedRendering())
      return createResultStatus(Status.ST_OK, (AreaObject) null);
    AreaObject a = createAreaObject(aTree, aInfo, mProperties);
    setRenderingStatus(RDR_FINISHED);
    return createResultStatus(Status.ST_OK, a);
  }

  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    AreaObject a = new GraphicArea(aTree, aInfo, mProperties);
    a.setId(aTree.mIdMgr, mProperties.getOwnProperty(AttrKey.FO_ID), aTree.getCurPageNumber(), aTree.mFormat);
    return a;
  }
}
