package oracle.xdo.template.mobile.dms.api.internal;

import java.util.List;

import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;
import oracle.xdo.template.mobile.dms.common.internal.DataFormatter;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;
import oracle.xdo.template.mobile.dms.common.internal.UrlProperty;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;

/**
 * A data field of a template: the field or formula it shows, its format, conditional formats and
 * link.
 */
public interface FieldTemplate extends Template
{
  /**
   * The field path or formula the field shows.
   */
  String getFieldID();

  String getFieldName();

  BindingInfo getBindingInfo();

  DataFormatter getDataFormatter();

  IValueExpression getValueExpression();

  /** Whether the field is a function (an aggregate) rather than a plain field. */
  boolean isFunctor();

  /**
   * One handler per conditional format, in the order they are tested.
   */
  List<ExpressionHandler> getConditionExpressionHandlers();

  boolean hasUrlProperty();

  UrlProperty getUrlProperty();

  /**
   * Whether a repeating item encloses the field.
   */
  boolean hasRepeatingAncester();
}
