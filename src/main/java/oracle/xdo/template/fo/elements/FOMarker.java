package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * A marker is a collection of formatting objects that may be copied from
 * within a flow object to the fragment of content represented by a page
 * viewport, even if the source flow object is not on that page.
 *
 * <p>The fo:retrieve-marker formatting object specifies the marker
 * class-name of a marker, and the level of information to be copied, and
 * indicates that the fo:marker whose descendants are to be copied, as
 * specified by its retrieve-position and retrieve-boundary property,
 * follows that retrieve-marker.
 */
public class FOMarker extends FOObject
                      implements FOLayoutable
{
  private String  mClassName;

  public void init(FOObject parentObj, SimpleProperties prop)
  {
    super.init(parentObj, prop);
    mCanHaveText = true;
    mStackDir = BLOCKDIR;
    // The class name is read once at init and is the key that retrieve-marker uses to find this
    // marker.
    mClassName = prop.getProperty(AttrKey.FO_MARKER_CLASS_NAME);
  }

  public final String getClassName()
  {
    return mClassName;
  }

  public final void setMarkerPosition(int pos)
  {
    // Position 1 is given when the marker is first laid out and 2 when its parent finishes
    // rendering.
    mATree.getMarkers().addMarker(this, pos);
  }

  public final void undoMarker()
  {
    mATree.getMarkers().undoMarker(this);
  }

  //
  // Layoutable implementation
  //
  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo,
                                     FOProperties props)
  {
    // A marker produces no area of its own; its content is copied where it is retrieved.
    return null;
  }

  public Status doLayout(AreaTree aTree, AreaInfo aInfo)
  {
    if(isFinishedRendering())
    {
      return createResultStatus(Status.ST_OK, null);
    }

    // The marker only registers with its parent and is marked finished; it takes up no layout
    // space, so it always reports status 0.
    mParent.addMarker(this);
    setRenderingStatus(RDR_FINISHED);

    return createResultStatus(Status.ST_OK, null);
  }

  public void unsetRenderStatus()
  {
    // This undoes doLayout: the parent link, rendering status and marker-table entry are all
    // rolled back so the marker can be laid out again.
    mParent.delMarker(this);
    setRenderingStatus(RDR_NOTFINISHED);
    undoMarker();
  }

  /**
   * Markers never take part in keep constraints, so every keep getter returns auto and every
   * setter ignores its value.
   */
  public byte getKeepWithLine()
  {
    return FOLayoutable.KEEP_AUTO;
  }

  public byte getKeepWithColumn()
  {
    return FOLayoutable.KEEP_AUTO;
  }

  public byte getKeepWithPage()
  {
    return FOLayoutable.KEEP_AUTO;
  }

  public void setKeepWithLine(byte id)
  {
  }

  public void setKeepWithColumn(byte id)
  {
  }

  public void setKeepWithPage(byte id)
  {
  }

  public byte getKeepWithNextLine()
  {
    return FOLayoutable.KEEP_AUTO;
  }

  public byte getKeepWithNextColumn()
  {
    return FOLayoutable.KEEP_AUTO;
  }

  public byte getKeepWithNextPage()
  {
    return FOLayoutable.KEEP_AUTO;
  }

  public void setKeepWithNextLine(byte id)
  {
  }

  public void setKeepWithNextColumn(byte id)
  {
  }

  public void setKeepWithNextPage(byte id)
  {
  }

  public Status createResultStatus(byte status, AreaObject area)
  {
    Status myStatus = new Status(); 
    myStatus.setStatus(status);
    myStatus.setArea(area);
    // Status 1 is counted as another layout attempt; the last status is always recorded, whatever
    // its value.
    if (status == 1) {
        mLayoutCount++;
    }
    mPageLastStatus = status;

    return myStatus;
  }
  //
  // End of Layoutable implementation
  //

}
