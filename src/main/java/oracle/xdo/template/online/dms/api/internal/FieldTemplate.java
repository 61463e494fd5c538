package oracle.xdo.template.online.dms.api.internal;

import java.util.List;

import oracle.xdo.template.online.dms.common.internal.BindingInfo;
import oracle.xdo.template.online.dms.common.internal.DataFormatter;
import oracle.xdo.template.online.dms.common.internal.IValueExpression;
import oracle.xdo.template.online.dms.common.internal.UrlProperty;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;

/**
 * A data field of a template: the field or formula it shows, its format, conditional formats and
 * link.
 */
public interface FieldTemplate extends Template
{
  /**
   * The path of the field, or the formula it shows.
   */
  String getFieldID();

  String getFieldName();

  BindingInfo getBindingInfo();

  DataFormatter getDataFormatter();

  IValueExpression getValueExpression();

  /** Whether the field is a function (an aggregate) rather than a plain field. */
  boolean isFunctor();

  /** Whether the field shows a constant. */
  boolean isLiteral();

  /**
   * When true, getUrlProperty gives the field's link.
   */
  boolean hasUrlProperty();

  UrlProperty getUrlProperty();

  /**
   * Whether the field sits inside a repeating element of the layout.
   */
  boolean hasRepeatingAncester();
}
