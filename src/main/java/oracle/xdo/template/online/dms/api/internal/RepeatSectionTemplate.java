package oracle.xdo.template.online.dms.api.internal;

import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.internal.BindingInfo;

/**
 * A section repeated for each value (group) of a field; sections may nest.
 */
public interface RepeatSectionTemplate extends ComponentTemplate
{
  /**
   * The select of the section's binding, naming the field whose values it repeats for.
   */
  String getBindingSelect();

  BindingInfo getBindingInfo();

  boolean hasSort();

  IData.SORT_ORDER getSortOrder();

  boolean isGrouping();

  RepeatSectionTemplate getRepeatSectionParent();

  /** The nesting depth of the section. */
  int getDepth();

  /**
   * The index of the section's field in the field view. setViewFieldIndex stores it.
   */
  int getViewFieldIndex();

  void setViewFieldIndex(int index);
}
