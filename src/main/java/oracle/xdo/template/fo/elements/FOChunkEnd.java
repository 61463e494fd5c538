package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.Status;

/**
 * Marks where the part of the document read so far ends: laying it out returns ST_CHUNK_END so
 * the layout goes back to read more; its parent then removes it.
 */
public class FOChunkEnd extends FOInline
{
  public Status doLayout(AreaTree aTree, AreaInfo aInfo)
  {
    // Yields no area; only the ST_CHUNK_END status tells the caller to read more.
    setRenderingStatus(RDR_FINISHED);
    return createResultStatus(Status.ST_CHUNK_END, (AreaObject) null);
  }
}
