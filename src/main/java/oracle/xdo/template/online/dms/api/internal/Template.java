package oracle.xdo.template.online.dms.api.internal;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.internal.DMSFilter;
import oracle.xdo.template.online.dms.common.internal.Item;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;

/**
 * An item of a report template (a report layout): its kind, place in the item tree, style
 * attributes as FO properties, and the data it reads.
 */
public interface Template extends Item
{
  /**
   * The kind of an item. Components such as TABLE, CHART and LIST render their own data.
   */
  public static enum TYPE
  {
    REPORT, REPORT_HEADER, REPORT_FOOTER, PAGE_HEADER, PAGE_FOOTER, DATA_FIELD, TEXT_BOX, IMAGE, DYNAMIC_IMAGE,
    TABLE, CROSSTAB, CHART, GAUGE, LIST, REPEAT_SECTION, LAYOUT_GRID, LAYOUT_GRID_CELL, COMPOSITE_FIELD
  };

  String getTemplateID();

  String getTemplateName();

  TYPE getTemplateType();

  /**
   * The item's place in the item tree. The parent can be reset, so the tree can be rebuilt.
   */
  Template getParent();

  void setParent(Template parent);

  List<Template> getChildTemplates();

  boolean hasChildren();

  /** Whether the item renders its own data (a table, list, chart, ...). */
  boolean isComponent();

  /**
   * The report the item belongs to.
   */
  ReportTemplate getOwner();

  /** The nearest repeat section around the item, or null. */
  RepeatSectionTemplate getAncestorRepeater();

  Locale getLocale();

  TimeZone getTimeZone();

  Map<String, String> getFoProperties();

  /** The given style properties with their lengths converted for FO. */
  Map<String, String> toFoProperties(Map<String, String> props);

  BusinessContext getBusinessContext();

  /**
   * The path of the records the item reads. It can be set per item.
   */
  String getContextPath();

  void setContextPath(String contextPath);

  /**
   * The filter applied to the item's records.
   */
  DMSFilter getFilter();

  /**
   * The paths of the data fields the item reads.
   */
  Set<String> getUsedDataFields();

  ExpressionHandler getExpressionHandler();
}
