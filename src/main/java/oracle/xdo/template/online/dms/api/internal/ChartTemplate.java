/*
 * Gathers what a chart or gauge renderer reads from a layout item: the pivot query that yields its
 * data, the type and binding of each row and column label, and nested string maps of graph, axis,
 * series, font and gauge attributes, together with plain settings such as sizes, separators and
 * axis flags. Every member is a getter, so a renderer only reads the template.
 */
package oracle.xdo.template.online.dms.api.internal;

import java.util.List;
import java.util.Map;

import oracle.xdo.template.online.dms.api.DataQueryRequest;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.internal.BindingInfo;

/**
 * A chart or gauge: its graph type and the attributes of its graph elements, axes and series, its
 * row (series) and column (group) labels, its measures and the data query behind it.
 */
public interface ChartTemplate extends ComponentTemplate
{
  DataQueryRequest getDataQueryRequest();

  List<String> getMeasureFieldLabels();

  /**
   * Looks up the data type of the column label at the given index; getRowLabelsTypeAt does the
   * same for row labels.
   */
  IData.TYPE getColLabelsTypeAt(int index);

  IData.TYPE getRowLabelsTypeAt(int index);

  List<BindingInfo> getColLabelsBindingInfoList();

  List<BindingInfo> getRowLabelsBindingInfoList();

  /**
   * In each nested map the outer key names a group of attributes and the inner map holds that
   * group's name and value pairs.
   */
  Map<String, Map<String, String>> getGaugeProperties();

  Map<String, Map<String, String>> getGenericAttributesMap();

  Map<String, Map<String, String>> getSeriesElementAttributesMap();

  Map<String, String> getGenericPropertyAttributes(String propertyKey);

  Map<String, String> getGraphChildElementProperties();

  Map<String, String> getGraphNodeAttributes();

  Map<String, String> getTimeAxisFormatProperties();

  Map<String, String> getY1AxisViewFormatAttributes();

  Map<String, String> getY1ViewFormatAttributes();

  Map<String, String> getY2AxisViewFormatAttributes();

  Map<String, String> getY2ViewFormatAttributes();

  Map<String,Map<String,String>> getGraphFontProperties();

  String getAltText();

  String getChartLegendLabelSeparator();

  String getChartX1Separator();

  String getFoImageHeight();

  String getFoImageWidth();

  String getGaugeMeasureTitle();

  String getGaugeName();

  String getGaugeTitle();

  String getGraphType();

  String getImageHeight();

  String getImageWidth();

  String getRootTagName();

  String getSliceLabelFormat();

  String getTemplateID();

  boolean hasSubtotalColumn();

  boolean hasTimeAxis();

  boolean hasTopOrBottomFilter();

  boolean hasTotalColumn();

  boolean hideX1Axis();

  boolean hideY1Axis();

  boolean hideY2Axis();

  boolean isGauge();

  boolean isY1AxisLogScaling();

  boolean isY2AxisLogScaling();
}
