package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.Status;

/**
 * fo:retrieve-marker (in static content): lays out the content of the marker of its class that
 * the page holds (first or last one starting on the page), or else the last one of an earlier
 * page.
 */
public class FORetrieveMarker extends FOInline
{
  public Status doLayout(AreaTree aTree, AreaInfo aInfo)
  {
    if (isFinishedRendering())
      return createResultStatus(Status.ST_OK, (AreaObject) null);
    // The element is finished even if no marker is found, so it is not laid out again in this
    // pass.
    setRenderingStatus(RDR_FINISHED);
    String cls = mProperties.getProperty(AttrKey.FO_RETRIEVE_CLASS_NAME);
    String pos = mProperties.getProperty(AttrKey.FO_RETRIEVE_POSITION, "first-starting-within-page");
    // Any retrieve-position starting with "last" asks for the last marker; every other value asks
    // for the first.
    FOMarker m = aTree.getPageMarker(cls, pos.startsWith("last"));
    if (m == null)
      return createResultStatus(Status.ST_OK, (AreaObject) null);
    for (int i = 0; i < m.getChildren().size(); i++)
    {
      FOObject c = (FOObject) m.getChildren().elementAt(i);
      // The same marker can be laid out on several pages. Its children take this element's
      // properties as parent and are reset first.
      c.reParentProperty(mProperties);
      if (c instanceof FOLayoutable)
        ((FOLayoutable) c).unsetRenderStatus();
    }
    AreaObject area = createAreaObject(aTree, aInfo, mProperties);
    new LineBuilder(aTree, this, area).layoutChildren(m.getChildren());
    area.updateRectangle(BLOCKDIR);
    return createResultStatus(Status.ST_OK, area);
  }
}
