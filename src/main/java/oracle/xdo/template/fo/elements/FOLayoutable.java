/*
 * Declares what a layoutable formatting object must provide: creating its area, a layout step that
 * returns a Status, resetting its rendering status, and keep and keep-with-next constraints for
 * line, column and page.
 */
package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * This is a common interface for all layoutable objects.
 *
 */
public interface FOLayoutable
{
  /**
   * Byte values shared by all the keep getters and setters below.
   */
  static final byte KEEP_AUTO   =  0;
  static final byte KEEP_ALWAYS = -1;

  AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties props);
  public int getStackDir();
  Status doLayout(AreaTree aTree, AreaInfo aInfo);
  void unsetRenderStatus();

  byte getKeepWithLine();
  byte getKeepWithColumn();
  byte getKeepWithPage();
  void setKeepWithLine(byte id);
  void setKeepWithColumn(byte id);
  void setKeepWithPage(byte id);
  byte getKeepWithNextLine();
  byte getKeepWithNextColumn();
  byte getKeepWithNextPage();
  void setKeepWithNextLine(byte id);
  void setKeepWithNextColumn(byte id);
  void setKeepWithNextPage(byte id);

  /**
   * Wraps a status code and the produced area, which may be null, into a Status.
   */
  Status createResultStatus(byte status, AreaObject area);
}
