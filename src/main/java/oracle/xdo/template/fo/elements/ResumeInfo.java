package oracle.xdo.template.fo.elements;

import java.io.Serializable;

import oracle.xdo.template.fo.area.AreaObject;

/**
 * What a formatting object needs to continue its layout after a break: the area it was filling.
 */
public class ResumeInfo implements Serializable
{
  /**
   * Not serialized, so after deserialization the current area is null.
   */
  private transient AreaObject mCurrentArea;

  public AreaObject getCurrentArea()
  {
    return mCurrentArea;
  }

  public void setCurrentArea(AreaObject area)
  {
    mCurrentArea = area;
  }
}
