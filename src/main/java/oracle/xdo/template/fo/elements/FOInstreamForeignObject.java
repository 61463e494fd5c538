package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.InstreamForeignObjectArea;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * fo:instream-foreign-object: its content (SVG, chart XML, image bytes) is in the property
 * foreign-object.
 */
public class FOInstreamForeignObject extends FOExternalGraphic
{
  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    // Only the area type differs; layout, done in one call and then finished, comes from
    // FOExternalGraphic.
    return new InstreamForeignObjectArea(aTree, aInfo, mProperties);
  }
}
