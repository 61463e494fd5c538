/*
 * Describes how a list of one field's values is shown: the field's ID, name, item type, binding
 * and formatter, the ORIENTATION, and container size and margin strings.
 */
package oracle.xdo.template.online.dms.api.internal;

import java.util.Map;

import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.internal.BindingInfo;
import oracle.xdo.template.online.dms.common.internal.DataFormatter;

/**
 * A list (or selector) of the distinct values of one field.
 */
public interface ListTemplate extends ComponentTemplate
{
  public static enum ORIENTATION
  {
    VERTICAL, HORIZONTAL
  };

  String getFieldID();

  String getFieldName();

  IData.TYPE getItemType();

  BindingInfo getBindingInfo();

  DataFormatter getDataFormatter();

  ORIENTATION getOrientation();

  /**
   * The sort order is a plain string here, unlike the IData.SORT_ORDER enum that repeat sections
   * return.
   */
  String getSortOrder();

  String getContainerWidth();

  String getContainerHeight();

  String getContainerMargin();

  Map<String, String> getNonCSSAttributes();
}
