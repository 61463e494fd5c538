package oracle.xdo.template.online.dms.api.internal;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.online.dms.common.internal.BindingInfo;
import oracle.xdo.template.online.dms.common.internal.DataAggregator;
import oracle.xdo.template.online.dms.common.internal.IValueExpression;
import oracle.xdo.template.online.dms.common.internal.UrlProperty;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;

/**
 * A template item that renders its own data: its fields, their bindings, the aggregations of its
 * group levels, its filters and links.
 */
public interface ComponentTemplate extends Template
{
  /**
   * Whether the item is built of several fields; see CompositeFieldTemplate.
   */
  boolean isComposite();

  Map<String, BindingInfo> getBindingInfoMap();

  List<String> getFieldIDs();

  List<FieldTemplate> getFieldTemplates();

  /**
   * The aggregation and the value expressions of one group level, looked up by level number.
   */
  DataAggregator getDataAggregatorAt(int level);

  List<IValueExpression> getValueExpressionAt(int level);

  /**
   * The fields that the filters and the conditional formats refer to.
   */
  Set<String> getFilterBindings();

  Set<String> getConditionalFormatBindings();

  List<UrlProperty> getUrlProperties();

  /**
   * The handler of the component's own filter formula, which is separate from the item's general
   * expression handler.
   */
  ExpressionHandler getFilterExpressionHandler();
}
