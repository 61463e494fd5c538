/*
 * Turns a chart or gauge template element into the attribute maps a graph renderer needs. Each
 * constructor passes the element to the grid base class and then calls __init. __init reads the
 * row, column and measure bindings under Graph/LocalGridData through init, then converts the flat
 * attribute map into per-element maps with processChartProperties or processGaugeProperties. Many
 * of those steps remove the keys they consume from getAttributes(), so steps that run later see
 * only what is left, and the order of the calls matters. After that, __init derives measure
 * labels, field IDs, the context path, running-total start values and data types, which the
 * getters at the end expose.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.xdo.template.online.dms.api.DataQueryRequest;
import oracle.xdo.template.online.dms.api.internal.ChartTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.DMSLoggerManager;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.internal.BindingInfo;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.util.DMSDataUtil;
import oracle.xdo.template.online.dms.util.DMSHelper;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Joins the grid base class's field and data handling with chart-specific state; most fields below
 * are filled once during construction and afterwards mainly read through the getters near the end.
 */
public class XPTChart extends XPTGrid implements ChartTemplate {
  protected static Logger sLog = 
    DMSLoggerManager.getLogger("oracle.xdo.template.online.dms.service.xpt");
  /**
   * Cached in __init from the chartGType attribute; it decides bIsPieOrRing.
   */
  String mGraphType = null;
  /**
   * Number format attributes for the whole chart; in the shown code only a non-empty
   * chartDecimalDigit fills it, setting decimalDigit and decimalDigitUsed.
   */
  private Map<String,String> mViewFormatAttributes = new TreeMap<String,String>();
  /**
   * Allowed series marker shapes, filled in __init; handleChartSeriesItems stores a markerShape
   * value only when it is in this set, so other values are dropped without a warning.
   */
  private HashSet<String> mSeriesMarkerShapes = new HashSet<String>();
  /**
   * Allowed series line styles, used the same way as mSeriesMarkerShapes for lineStyle values.
   */
  private HashSet<String> mSeriesLineStyles = new HashSet<String>();
  /**
   * Attribute keys that populateGaugeChildProperties accepts; each starts with the five-character
   * prefix that method strips with substring(5).
   */
  private Set<String> mGaugeChildPropertyHints = new TreeSet<String>();
  Map<String,String> mChartObjectAttributes = null;
  /**
   * Font and text properties of the category-axis title, gathered from chartX1Title keys;
   * processChartProperties registers this map in mGraphFontProperties under O1Title or X1Title,
   * depending on the graph type.
   */
  Map<String,String> mX1TitleProperties = null;
  /**
   * Keyed by the series prefix of the property name, for example chartSeries2, with each value
   * holding that series' attributes plus a zero-based id; stays null until the first chartSeries
   * key is seen.
   */
  Map<String,Map<String,String>> mSeriesElementAttributesMap = null;
  /**
   * Element name (Title, LegendArea, PlotArea, Y1Axis, Background and so on) mapped to the
   * attributes that element gets; inner maps are created on demand by getGenericAttributesMap or
   * getGenericPropertyAttributes.
   */
  Map<String,Map<String,String>> mGenericAttributesMap = 
    new TreeMap<String,Map<String,String>>();
  /**
   * Attributes of the graph or gauge root node; a new map is assigned in processChartProperties or
   * processGaugeProperties, so __init expects one of them to have run before it reads graphType.
   */
  Map<String,String> mGraphNodeAttributes = null;
  /**
   * Legend labels keyed by zero-based series index, from attributes chartLegendLabel1 to
   * chartLegendLabel9; chartLegendLabel3 lands under key 2. __init and the BAR_HORIZ_CLUST title
   * logic read it.
   */
  Map<Integer,String> mChartLegendLabels = new TreeMap<Integer,String>();
  /**
   * Gauge child element name mapped to its attributes, such as Indicator, IndicatorBar, Threshold0
   * to Threshold2, Background and LegendArea, as built by populateGaugeChildProperties.
   */
  Map<String,Map<String,String>> mGaugeChildProperties = 
    new TreeMap<String,Map<String,String>>();
  /**
   * Set to an empty map for charts in processChartProperties and returned unchanged by
   * getGraphChildElementProperties; stays null for gauges.
   */
  Map<String,String> mGraphChildProperties = null;
  static Set<String> sTypesForLineGraph = new java.util.TreeSet<String>();
  static {   
    sTypesForLineGraph.add("LINE_HORIZ_ABS");
    sTypesForLineGraph.add("LINE_HORIZ_ABS_2Y");
    sTypesForLineGraph.add("LINE_HORIZ_ABS_SPLIT2Y");
    sTypesForLineGraph.add("LINE_HORIZ_PERCENT");
    sTypesForLineGraph.add("LINE_HORIZ_STACK");
    sTypesForLineGraph.add("LINE_HORIZ_STACK_2Y");
    sTypesForLineGraph.add("LINE_HORIZ_STACK_SPLIT2Y");
    sTypesForLineGraph.add("LINE_VERT_ABS");
    sTypesForLineGraph.add("LINE_VERT_ABS_2Y");
    sTypesForLineGraph.add("LINE_VERT_ABS_SPLIT2Y");
    sTypesForLineGraph.add("LINE_VERT_PERCENT");
    sTypesForLineGraph.add("LINE_VERT_STACK");
    sTypesForLineGraph.add("LINE_VERT_STACK_2Y");
    sTypesForLineGraph.add("LINE_VERT_STACK_SPLIT2Y");
    sTypesForLineGraph.add("LINE_SELECT_POINT");
    sTypesForLineGraph.add("COMBINATION_VERT_ABS");
  }
 
  /**
   * Gauge name from the name attribute; when that is absent, processGaugeProperties derives it
   * from the first measure field ID.
   */
  String mGaugeName = null;
  /**
   * Set from gaugeRowLabel; when it is unset, getGaugeMeasureTitle fills it lazily from the first
   * measure label.
   */
  String mGaugeMeasureTitle = null;
  /**
   * Set from gaugeColLabel; getGaugeTitle reports an empty value as null.
   */
  String mGaugeTitle = null;

  /**
   * Sizes come from chartWidth/chartHeight or gaugeWidth/gaugeHeight. The Fo pair sends px values
   * through DMSDataUtil.convertMeasure first, while the plain pair only drops the px suffix and
   * rounds, so for px input both pairs hold numbers without a unit.
   */
  String mFoImageWidth = null;
  String mFoImageHeight = null;
  String mImageWidth = null;
  String mImageHeight = null;

  /**
   * One-based positions, within the extended handler lists, of the handlers built from
   * alternateSort children; collectLabelsBindingInfo has a worked example. They stay null when no
   * binding nodes are found.
   */
  List<Integer> mAlternateRowSortIndices = null;
  List<Integer> mAlternateColSortIndices = null;

  /**
   * Label expression handlers in binding order, with each alternate-sort handler placed just
   * before the handler of its own binding.
   */
  List<ExpressionHandler> mExtendedRowHandlers = null;
  List<ExpressionHandler> mExtendedColHandlers = null;
  
  /**
   * Row label, column label and measure bindings that init reads in document order; their list
   * positions match mRowFieldIDs, mColumnFieldIDs and mMeasureFieldIDs.
   */
  List<XPTRepeatableField> mXPTRowLabels = null;
  List<XPTRepeatableField> mXPTColumnLabels = null;
  List<XPTAggregateField> mXPTMeasureBindings = null;
  String mMeasureNames = null;
  /**
   * One legend label per measure, parallel to mMeasureFieldIDs, computed at the end of __init or
   * replaced through setMeasureFieldLabels.
   */
  List<String> mMeasureFieldLabels = null;

  /**
   * Translates the chartPlotAreaDataLabelPosition value into a marker text placement; a position
   * not listed here makes get return null.
   */
  static Map<String,String> sDataLabelPositionMap;
  static {
    sDataLabelPositionMap = new TreeMap<String,String>();
    sDataLabelPositionMap.put("CENTER", "MTP_CENTER");
    sDataLabelPositionMap.put("OUTSIDE", "MTP_OUTSIDE_MAX");
    sDataLabelPositionMap.put("MAX_EDGE", "MTP_ON_MAXEDGE");
    sDataLabelPositionMap.put("INSIDE_MIN", "MTP_INSIDE_MIN");
    sDataLabelPositionMap.put("INSIDE_MAX", "MTP_INSIDE_MAX");
  }

  /**
   * Font and text properties per chart element (Title, LegendText, Y1Title, O1TickLabel,
   * MarkerText and so on), filled lazily through getGraphFontPropertiesMap.
   */
  Map<String,Map<String,String>>  mGraphFontProperties = 
    new TreeMap<String,Map<String,String>>();
  /**
   * The Graph child of the template element, set by init; when it is missing, init leaves all
   * bindings unset.
   */
  XMLElement mXptGraphNode = null;
  /**
   * Chosen by the constructor and stored by __init; it selects gauge or chart processing and the
   * root tag name.
   */
  boolean bIsGauge = false;
  /**
   * One running-total start value per measure, in mXPTMeasureBindings order: 0.0 for measures
   * whose formula keeps a running total, NaN for the rest.
   */
  List<Double> mCumulator = new ArrayList<Double>();
  /**
   * Separators for X1 labels and legend labels, defaulting to sDimensionSeparator; a Separator
   * attribute with an empty value also falls back to that default.
   */
  private String mChartX1Separator = sDimensionSeparator;
  private String mChartLegendLabelSeparator = sDimensionSeparator;
 
  /**
   * Y1 and Y2 axis attributes, seeded in __init with automatic scaling, an automatic tick step and
   * a linear scale, then overwritten by processY1AxisOrY2AxisProperties.
   */
  private Map<String, String> mY1AxisAttributes = new TreeMap<String, String>();
  private Map<String, String> mY2AxisAttributes = new TreeMap<String, String>();
  /**
   * Template property name mapped to axis attribute name; Y1 and Y2 keys share targets, and the
   * axis map is chosen later by whether the key contains Y1.
   */
  private Map<String, String> mY1AxisOrY2AxisProperties = new TreeMap<String, String>();
  /**
   * Axis value attribute mapped to the flag that must be switched off when that value is given;
   * scaledLogarithmic maps to logarithmicBase instead, which the caller handles separately.
   */
  private Map<String, String> mAxisAttributeMapping = new TreeMap<String, String>();
  /**
   * Data types of the column and row label fields, in binding order, read by index through
   * getColLabelsTypeAt and getRowLabelsTypeAt.
   */
  private List<IData.TYPE> mColLabelsType = new java.util.ArrayList<IData.TYPE>();
  private List<IData.TYPE> mRowLabelsType = new java.util.ArrayList<IData.TYPE>();
  /**
   * True for PIE, RING and PIE_MULTI; for these, turning on data labels also turns on slice
   * labels.
   */
  private boolean bIsPieOrRing = false;

  /**
   * Alt text from the alt attribute; it is an empty string when that attribute is absent and is
   * never null.
   */
  private String mAltText = "";
  
  //true when created for chart generation
  private boolean bForChartGenerator  = false;

  
  /**
   * Y1/Y2 number format keys that processY1OrY2ViewFormatPropertyKeys removes from the attributes
   * and converts, so the main property loop never sees them.
   */
  static Set<String> sY1OrY2ViewFormatPropertyKeys;
  /**
   * Number formats for the axis tick labels and for the data values of each Y axis; at the end of
   * processY1OrY2ViewFormatPropertyKeys the axis maps inherit missing entries from the data maps.
   */
  Map<String, String> mY1AxisViewFormatAttributes = new TreeMap<String,String>();
  Map<String, String> mY2AxisViewFormatAttributes = new TreeMap<String,String>();
  Map<String, String> mY1ViewFormatAttributes = new TreeMap<String,String>();
  Map<String, String> mY2ViewFormatAttributes = new TreeMap<String,String>();
  

  /**
   * Set only when a chartY1AxisLogScaling or chartY2AxisLogScaling value is true; the base written
   * into the axis attributes is mDefaultLogarithmicBase.
   */
  boolean bY1AxisLogScaling;
  boolean bY2AxisLogScaling;
  String mDefaultLogarithmicBase = "10";
  
  static {
      sY1OrY2ViewFormatPropertyKeys = new TreeSet<String>();
      sY1OrY2ViewFormatPropertyKeys.add("chartPlotAreaScaleFactor");
      sY1OrY2ViewFormatPropertyKeys.add("chartPlotAreaDataDecimals");
      sY1OrY2ViewFormatPropertyKeys.add("chartY1DataDecimals");
      sY1OrY2ViewFormatPropertyKeys.add("chartY1AxisDecimals");
      sY1OrY2ViewFormatPropertyKeys.add("chartY1AxisVisible");
      sY1OrY2ViewFormatPropertyKeys.add("chartY2DataDecimals");
      sY1OrY2ViewFormatPropertyKeys.add("chartY2AxisDecimals");
      sY1OrY2ViewFormatPropertyKeys.add("chartY2AxisVisible");
      sY1OrY2ViewFormatPropertyKeys.add("chartY1Format");
      sY1OrY2ViewFormatPropertyKeys.add("chartY2Format");
      sY1OrY2ViewFormatPropertyKeys.add("chartY1CurrencySymbol");
      sY1OrY2ViewFormatPropertyKeys.add("chartY2CurrencySymbol");
   }
   
   /**
    * Axis visibility flags; each one becomes false only when its attribute is exactly false.
    */
   boolean bX1AxisVisible = true;
   boolean bY1AxisVisible = true;
   boolean bY2AxisVisible = true;
   
   /**
    * Pie slice label format from chartPieSliceFormat, which __init removes from the attributes.
    */
   String mSliceLabelFormat = null;

  /**
   * Names of number and date view format attributes.
   */
  private static Set<String> sViewFormatAttributeKeys;
  static {
      sViewFormatAttributeKeys = new TreeSet<String>();
      sViewFormatAttributeKeys.add("ISOC");
      sViewFormatAttributeKeys.add("numberType");
      sViewFormatAttributeKeys.add("numberTypeUsed");
      sViewFormatAttributeKeys.add("decimalDigit");
      sViewFormatAttributeKeys.add("decimalDigitUsed");
      sViewFormatAttributeKeys.add("currencySymbol");
      sViewFormatAttributeKeys.add("currencySymbolUsed");
      sViewFormatAttributeKeys.add("oracleDateFormat");
      sViewFormatAttributeKeys.add("oracleDateFormatUsed");
      sViewFormatAttributeKeys.add("javaDateFormat");
      sViewFormatAttributeKeys.add("javaDateFormatUsed");
  }
   
  /**
   * Wraps a flat property map in a new Chart element that holds one Property child, with key and
   * value attributes, per entry in the map's iteration order. The element is appended to a fresh
   * document, so it has an owner document for later element creation.
   */
  private static XMLElement toChartElement(Map<String, String> properties) {
      XMLDocument doc = new XMLDocument();
      XMLElement xptChartElement = (XMLElement) doc.createElement("Chart");
      for (Map.Entry<String, String>  ent : properties.entrySet()) {
          Element prop = doc.createElement("Property");
          xptChartElement.appendChild(prop);
          prop.setAttribute("key", ent.getKey());
          prop.setAttribute("value",ent.getValue());        
      }
      doc.appendChild(xptChartElement);
      return xptChartElement;
  }
  
  //for chart generation only
  public XPTChart(Map<String, String> chartProperties,
                  BusinessContext businessContext) {
      // The element is built as the argument to super. __init is always passed false here, so this
      // constructor only produces charts, and bForChartGenerator is set after __init, so __init
      // still runs with it false.
      super(toChartElement(chartProperties), businessContext);
      __init(false);
      bForChartGenerator = true;
  }
  
  public boolean isForChartGenerator() {
      return bForChartGenerator;
  }
  
  /**
   * A one-way switch; nothing in the shown code clears the flag again.
   */
  public void setForChartGenerator() {
      bForChartGenerator = true;
  }
  
  
  /**
   * Collects expression handlers for label bindings. For each binding that has an alternateSort
   * child, an extra handler built from the first such child goes in front of the binding's own
   * handler, and its one-based position is recorded. With bindings A (alternate), B and C
   * (alternate), the handlers are altA, A, B, altC, C and the indices are 1 and 4.
   */
  private void collectLabelsBindingInfo(NodeList nodes, boolean isRow) throws FormulaException {
      List<Integer> indices = null;
      List<ExpressionHandler> expressionHandlers = null;
      // A null or empty node list leaves the row or column lists untouched, so they keep their
      // earlier values, which start as null.
      int sz = (nodes != null)  ? nodes.getLength() : 0;
      
      if (sz > 0) {
          if (isRow) {
              mAlternateRowSortIndices = new java.util.ArrayList<Integer>();
              indices = mAlternateRowSortIndices;
              mExtendedRowHandlers = new java.util.ArrayList<ExpressionHandler>();
              expressionHandlers = mExtendedRowHandlers;
         } else {
              mAlternateColSortIndices = new java.util.ArrayList<Integer>();
              indices = mAlternateColSortIndices;
              mExtendedColHandlers = new java.util.ArrayList<ExpressionHandler>();
              expressionHandlers = mExtendedColHandlers; 
         }      
      }

      int offset = 0;
      for (int  i=0; i < sz; i++) {
          XMLElement binding = (XMLElement)nodes.item(i);
          ExpressionHandler eh = DMSHelper.createExpressionHandler(binding, 
                                            mBusinessContext);
          NodeList li =  binding.getChildrenByTagName("alternateSort");
          if (li != null && li.getLength() > 0) {
              if (indices == null)
                indices = new ArrayList<Integer>();
              // i counts bindings and offset counts alternate handlers already added, so i +
              // offset is the zero-based slot the alternate handler takes, and adding one makes it
              // one-based; the post-increment bumps offset after it is used.
              indices.add(i +  offset++ + 1);
              ExpressionHandler altEh = DMSHelper.createExpressionHandler((XMLElement)li.item(0), mBusinessContext);
              expressionHandlers.add(altEh);
          }
          expressionHandlers.add(eh);      
      }      
  }
  
  public List<Integer> getAlternateRowSortIndices() {
      return mAlternateRowSortIndices;
  }

  public List<Integer> getAlternateColSortIndices() {
      return mAlternateColSortIndices;
  }

 
  public List<ExpressionHandler> getRowExpressionHandlers() {
      return mExtendedRowHandlers;
  }

  public List<ExpressionHandler> getColumnExpressionHandlers() {
      return mExtendedColHandlers;
  }
  
  /**
   * Of the constructors shown, only this one calls collectLabelsBindingInfo, so only it fills the
   * alternate-sort indices and the extended handler lists.
   */
  public XPTChart(XMLElement xptChartElement, 
                  BusinessContext businessContext,
                  boolean isGauge) {
      super(xptChartElement, businessContext);
      XPath xpath = XPathFactory.newInstance().newXPath();
      // The // step matches binding elements at any depth below RowLabels or ColLabels, not only
      // direct children.
      String rowGroups = "Graph/LocalGridData/RowLabels//binding";
      String columnGroups = "Graph/LocalGridData/ColLabels//binding";

      try {
          NodeList rowNodes = (NodeList) xpath.evaluate(rowGroups, 
                                xptChartElement, XPathConstants.NODESET);          
          collectLabelsBindingInfo(rowNodes, true);     
          NodeList colNodes = (NodeList) xpath.evaluate(columnGroups, 
                                xptChartElement, XPathConstants.NODESET);
          collectLabelsBindingInfo(colNodes, false);                                                                                    
      } catch (FormulaException e) {
          sLog.warning("Evaluation chart row/column label formula failed.");
          throw new RuntimeException("Formula evaluation for Row/Column label failed. \n", e);
      } catch (XPathExpressionException e1) {
          sLog.warning("Evaluation chart row/column label binding xpath failed.");
      }      
      __init(isGauge);
  }
    
  public XPTChart(XMLElement xptChartElement, 
                  BusinessContext businessContext,
                  DataQueryRequest dataRequest,
                  boolean isGauge) {
      // Passes the data request to the base class; __init then takes the initWithDataRequest
      // branch when mDataRequest is non-null.
      super(xptChartElement, businessContext, dataRequest);
      __init(isGauge);
  }

  public XPTChart(XMLElement xptChartElement, 
                 ReportTemplate reportTemplate,
                 boolean isGauge) {
      // Builds the chart from a report template instead of a business context.
      super(xptChartElement, reportTemplate);
      __init(isGauge);
  }

  public XPTChart(XMLElement xptChartElement, 
                  BusinessContext businessContext,
                  boolean isGauge,
                  DataQueryRequest dataResquest) {
      // Matches the data request constructor above with the arguments reordered, and also marks
      // the instance for chart generation after __init.
      super(xptChartElement, businessContext, dataResquest);
      __init(isGauge);
      bForChartGenerator = true;
  }

  public boolean isPieOrRing() {
      return bIsPieOrRing;
  }
  
  /**
   * Runs in a fixed order: it consumes alt and the pie slice format, seeds defaults and mapping
   * tables, reads bindings through init, turns attributes into element properties, and then
   * derives labels, field IDs, accumulators and types. The mapping tables must be filled before
   * the property processing that reads them.
   */
  private void __init(boolean isGauge) {
      // Removed so the alt text never reaches the property loops as a chart property.
      String altText = getAttributes().remove("alt");
      if (altText != null)
          mAltText = altText;
     
      mGraphType = getGraphType();     

      // A missing chartGType leaves bIsPieOrRing false.
      if (mGraphType != null)
        bIsPieOrRing = mGraphType.equals("PIE") 
                     || mGraphType.equals("RING")
                     || mGraphType.equals("PIE_MULTI");
    
      // Reset here; only processY1AxisOrY2AxisProperties sets them to true.
      bY1AxisLogScaling = false;
      bY2AxisLogScaling  = false;
      
      Map<String, String> chartAttrs = getAttributes();
      mSliceLabelFormat = chartAttrs.remove("chartPieSliceFormat");
      
      // Default time axis formats; when a date column exists, processTimeAxisFormat replaces them
      // with attribute values and renames their keys.
      mTimeAxisFormatProperties = new TreeMap<String, String>();
      mTimeAxisFormatProperties.put("chartTimeAxisTimeFormat", "AUTOMATIC");
      mTimeAxisFormatProperties.put("chartTimeAxisDayFormat", "AUTOMATIC");
      mTimeAxisFormatProperties.put("chartTimeAxisMonthFormat", "AUTOMATIC");
      mTimeAxisFormatProperties.put("chartTimeAxisQuarterFormat", "AUTOMATIC");
      mTimeAxisFormatProperties.put("chartTimeAxisYearFormat", "AUTOMATIC");
      
      mTemplateType = isGauge ? Template.TYPE.GAUGE : Template.TYPE.CHART;
      
      // Keys that populateGaugeChildProperties treats as gauge child properties; any gauge
      // attribute outside this set goes on to the root attribute and size checks.
      mGaugeChildPropertyHints.add("gaugeBackgroundFillColor");
      mGaugeChildPropertyHints.add("gaugeIndicatorType");
      mGaugeChildPropertyHints.add("gaugeIndicatorFillColor");
      mGaugeChildPropertyHints.add("gaugeLegendAreaVisible");
      mGaugeChildPropertyHints.add("gaugeThreshold1FillColor");
      mGaugeChildPropertyHints.add("gaugeThreshold1MaxValue");
      mGaugeChildPropertyHints.add("gaugeThreshold2FillColor");
      mGaugeChildPropertyHints.add("gaugeThreshold2MaxValue");
      mGaugeChildPropertyHints.add("gaugeThreshold3FillColor");

      mSeriesMarkerShapes.add("MS_NONE");
      mSeriesMarkerShapes.add("MS_SQUARE");
      mSeriesMarkerShapes.add("MS_CIRCLE");
      mSeriesMarkerShapes.add("MS_DIAMOND");
      mSeriesMarkerShapes.add("MS_PLUS");
      mSeriesMarkerShapes.add("MS_TRIANGLE_DOWN");
      mSeriesMarkerShapes.add("MS_TRIANGLE_UP");

      mSeriesLineStyles.add("LS_SOLID");
      mSeriesLineStyles.add("LS_DASH");
      mSeriesLineStyles.add("LS_DOTTED");
      mSeriesLineStyles.add("LS_DASH_DOT");
  
      // Both axes map to the same attribute names; processY1AxisOrY2AxisProperties picks
      // mY1AxisAttributes or mY2AxisAttributes by the Y1 in the key.
      mY1AxisOrY2AxisProperties.put("chartY1MaxValue", "axisMaxValue");
      mY1AxisOrY2AxisProperties.put("chartY1MinValue", "axisMinValue");
      mY1AxisOrY2AxisProperties.put("chartY2MaxValue", "axisMaxValue");
      mY1AxisOrY2AxisProperties.put("chartY2MinValue", "axisMinValue");
      
      mY1AxisOrY2AxisProperties.put("chartY1TickStep", "majorTickStep");
      mY1AxisOrY2AxisProperties.put("chartY2TickStep", "majorTickStep");

      // These defaults make the axes fully automatic; giving a minimum, maximum or tick step later
      // sets the matching flag to false.
      mY1AxisAttributes.put("axisMaxAutoScaled", "true");
      mY1AxisAttributes.put("axisMinAutoScaled", "true");
      mY2AxisAttributes.put("axisMaxAutoScaled", "true");
      mY2AxisAttributes.put("axisMinAutoScaled", "true");

      mY1AxisAttributes.put("majorTickStepAutomatic", "true");
      mY2AxisAttributes.put("majorTickStepAutomatic", "true");
      
      mAxisAttributeMapping.put("axisMaxValue", "axisMaxAutoScaled");
      mAxisAttributeMapping.put("axisMinValue", "axisMinAutoScaled");
      mAxisAttributeMapping.put("majorTickStep", "majorTickStepAutomatic");
      
      // Log scaling goes through the scaledLogarithmic entry, whose mapping to logarithmicBase
      // tells processY1AxisOrY2AxisProperties to write a base instead of an auto flag.
      mY1AxisOrY2AxisProperties.put("chartY1AxisLogScaling", "scaledLogarithmic");
      mY1AxisOrY2AxisProperties.put("chartY2AxisLogScaling", "scaledLogarithmic");
      
      mY1AxisAttributes.put("scaledLogarithmic", "false");
      mY2AxisAttributes.put("scaledLogarithmic", "false");
      mAxisAttributeMapping.put("scaledLogarithmic", "logarithmicBase");
      // The visibility keys map to an empty name, so for these keys only the visible=false case
      // can act in processY1AxisOrY2AxisProperties.
      mY1AxisOrY2AxisProperties.put("chartY1AxisVisible", "");
      mY1AxisOrY2AxisProperties.put("chartY2AxisVisible", "");
      
      // Stored before the processing below, which branches on isGauge.
      bIsGauge = isGauge;
      boolean debugPrint = false;
  
      // Both branches reach init; initWithDataRequest just delegates to it.
      if (mDataRequest == null) {
          init(debugPrint);
      } else {
          initWithDataRequest(debugPrint);
      }      
      
      // Property processing runs after init, because gauge naming reads mMeasureFieldIDs and the
      // time axis check reads mColLabelsType, both filled by init.
      if (!isGauge) {
          processChartProperties();
      }
      else
        processGaugeProperties();
      
      // graphType comes from chartGType through populateGraphNodeAttibutes; for gauges it is
      // absent, so the BAR_ check is skipped.
      String graphType = mGraphNodeAttributes.get("graphType");
      boolean needMeasureFieldLabel = true;
      String o1Title = "";
      // For a BAR_ chart with a non-empty O1 title, at least one row label and no column labels,
      // the measure labels are left empty. processChartProperties has already registered O1Title
      // for bar types, so attrs is present here.
      if (graphType != null && graphType.startsWith("BAR_") ) {
          Map<String, String> attrs = mGraphFontProperties.get("O1Title");
          o1Title = attrs.get("Text");
          if (o1Title != null && o1Title.length() > 0 && mNumColumns == 0 
              && mNumRows > 0)
            needMeasureFieldLabel = false;         
      }

      // Each measure gets the legend label at the same zero-based index when that label is
      // non-empty, otherwise the measure binding's field label, otherwise the element name of its
      // field ID. When needMeasureFieldLabel is false every label stays an empty string, since
      // both later branches also require it to be true.
      if (mMeasureFieldIDs != null && mMeasureFieldIDs.size() > 0) {
          mMeasureFieldLabels = new ArrayList<String>();
          for (int i = 0; i < mMeasureFieldIDs.size(); i++) {
              String label  = "";
              if (needMeasureFieldLabel) {
                  if (mChartLegendLabels != null) {
                      label = mChartLegendLabels.get(i);
                      if (label == null || label.isEmpty()) {
                          XPTAggregateField aggField = mXPTMeasureBindings.get(i);
                          label = aggField.hasFieldLabel()  ? aggField.getFieldLabel() :
                                     DMSXmlUtil.element(mMeasureFieldIDs.get(i));
                      }
                   }                          
              } else if (needMeasureFieldLabel && mChartLegendLabels.size() > 0) {
                   label = mChartLegendLabels.get(i);
              } else if (graphType != null && needMeasureFieldLabel 
                         && graphType.startsWith("BAR_") && o1Title != null) {
                  label =  o1Title;
              }
              mMeasureFieldLabels.add(label);
          }
      }

      // Hands the three binding lists to the base class; any of them may be null when the template
      // has no such bindings.
      updateBindingInfoMap(mXPTRowLabels, mXPTColumnLabels, mXPTMeasureBindings);
      if (mFieldIDs== null)
        mFieldIDs = new ArrayList<String>();
      
      // When no field IDs are known yet, they are rebuilt from the row IDs, the column IDs, the
      // used data fields and each measure ID that is an absolute path starting with /; relative
      // measure IDs are left out.
      if (mFieldIDs.size() == 0) {
          if (mRowFieldIDs != null)
            mFieldIDs.addAll(mRowFieldIDs);
          if (mColumnFieldIDs != null)
            mFieldIDs.addAll(mColumnFieldIDs);              
          if (mMeasureFieldIDs != null) {
              if (mUsedDataFields != null) {
                  for (String fld : mUsedDataFields)
                    mFieldIDs.add(fld);
              }
              for (String fld: mMeasureFieldIDs) {
                  if (fld.startsWith("/"))
                    mFieldIDs.add(fld);
              }
          }
       } 
      // The longest context path over these IDs becomes mContextPath; with no IDs the inherited
      // value is kept.
      if (mFieldIDs != null && mFieldIDs.size() > 0)
        mContextPath = DMSDataUtil.findLongestContextPath(mFieldIDs);
      
      // Fills one accumulator slot per measure, so callers can index mCumulator with a measure
      // index.
      if (mXPTMeasureBindings != null) {
          for (int i =0; i < mXPTMeasureBindings.size(); i++) {
              XPTFormulaBinding bnd = mXPTMeasureBindings.get(i).getFormulaBinding();
              Double v =  bnd.hasRunningTotal() ? 0.0 : Double.NaN;
              mCumulator.add(v);
          }
      }

      // Records one data type per field template, in insertion order; init adds row templates,
      // then column templates, then measures, and getRowLabelType and getColumnLabelType rely on
      // that order. A template with a formula uses the formula's type, otherwise the XSD type of
      // its select path is mapped, and an unknown XSD type adds null.
      int tmpCnt = mFieldTemplates != null ? mFieldTemplates.size() : 0;
      for (int i = 0; i < tmpCnt; i++) {
           XPTDataField f = (XPTDataField)mFieldTemplates.get(i);
           XPTFormulaBinding fb = f.getFormulaBinding();
           Expression expr =fb.getExpression();
          
          if (expr != null)
              mTemplateTypes.add(expr.getDataType());
          else {
              String sel = fb.getBindingSelect();
              String  xsdType = mBusinessContext.getFieldXSDTypes().get(sel);
              mTemplateTypes.add(ExpressionContext.DATAFIELD_TYPES.get(xsdType));
          }
      }
  }

  List<ExpressionContext.DATA_TYPE>  mTemplateTypes = new java.util.ArrayList<ExpressionContext.DATA_TYPE>();

  /**
   * groupLevel is one-based, so with two row levels, level 2 reads index 1; with no row labels the
   * result is null.
   */
  public ExpressionContext.DATA_TYPE getRowLabelType(int groupLevel) {
      return (mNumRows == 0) ? null : mTemplateTypes.get(groupLevel - 1);
  }

  /**
   * Column types follow the row types, so with two row levels, column level 1 reads index 2.
   */
  public ExpressionContext.DATA_TYPE getColumnLabelType(int groupLevel) {
      return (mNumColumns == 0) ? null : mTemplateTypes.get(mNumRows + groupLevel - 1);
  }

  
  /**
   * Returns true when the axis holds something other than the defaults: log scaling set to true,
   * or any attribute whose value is false, such as axisMaxAutoScaled after a maximum was given.
   * The seeded defaults on their own (true flags and scaledLogarithmic false) give false.
   */
  boolean hasY1AxisOrY2AxisAttributes(Map<String, String> axisAttributes) {
      for (Map.Entry<String, String>  ent : axisAttributes.entrySet()) {
          String key = ent.getKey();
          String value = ent.getValue();
          if (key.equals("scaledLogarithmic")) {
              if ("true".equals(value))
                return true;              
          } else if (key.equals("visible") && "false".equals(value)) {
              return true;          
          } else if ("false".equals(value)) 
            return true;          
      }
      return false;
  }  
  
  /**
   * Returns the list itself, not a copy.
   */
  public List<Double> getCumulator() { return mCumulator; }
   
  @Override
  public Map<String,Map<String,String>>  getGraphFontProperties() {
    return mGraphFontProperties;
  }

  public List<XPTAggregateField> getMeasureBindings() {
    return mXPTMeasureBindings;
  }
  
  /**
   * Font attribute names accepted in graph font maps; any other Font subkey is logged as
   * unsupported.
   */
  static Set<String> sGraphFontAttributes = new TreeSet<String>();

  static {
    sGraphFontAttributes.add("name");
    sGraphFontAttributes.add("style");
    sGraphFontAttributes.add("size");
    sGraphFontAttributes.add("fontColor");
    sGraphFontAttributes.add("graphProportionalFontSize");
    sGraphFontAttributes.add("bold");
    sGraphFontAttributes.add("italic");
    sGraphFontAttributes.add("underline");
  }
  
  /**
   * Default separator for X1 labels and legend labels.
   */
  static String sDimensionSeparator = "-";
  
  /**
   * Maps gauge root attributes: gaugeType keeps its name, while gaugeMaxValue, gaugeMinValue and
   * gaugeAnimationOnDisplay drop the gauge prefix. Any other key returns false, so the caller goes
   * on to its remaining checks.
   */
  private boolean populateGaugesetNodeAttibutes(String key, String value) {
    boolean bSuccess = true;
    
    if (key.equals("gaugeType") )
      mGraphNodeAttributes.put(key,  value);
    else if (key.equals("gaugeMaxValue"))
      mGraphNodeAttributes.put("maxValue",  value);
    else if (key.equals("gaugeMinValue"))
      mGraphNodeAttributes.put("minValue",  value);
    else if (key.equals("gaugeAnimationOnDisplay"))
      mGraphNodeAttributes.put("animationOnDisplay",  value);
    else
      bSuccess = false;                  
    return bSuccess;
  }
  
  /**
   * Stores a gauge child property when the key is one of mGaugeChildPropertyHints and returns
   * whether it was, so the caller skips further handling of that key.
   */
  private boolean populateGaugeChildProperties(String key, String value) {
    boolean bSuccess  = mGaugeChildPropertyHints.contains(key);
    
    if (bSuccess) {
      // Strips the five-character gauge prefix, so gaugeThreshold2MaxValue becomes
      // Threshold2MaxValue.
      String subkey = key.substring(5);
      if (subkey.startsWith("Indicator")) {
       Map<String,String> indicatorMappedValue = 
         mGaugeChildProperties.get("Indicator");
        
       Map<String,String> indicatorBarMappedValue = 
          mGaugeChildProperties.get("IndicatorBar");
       
        // Indicator and IndicatorBar are created together on the first indicator key, so a later
        // indicator key finds both.
        if (indicatorMappedValue == null) {
          indicatorMappedValue = new TreeMap<String,String>();
          indicatorBarMappedValue = new TreeMap<String,String>();
          mGaugeChildProperties.put("Indicator", indicatorMappedValue);
          mGaugeChildProperties.put("IndicatorBar", indicatorBarMappedValue);
        }
         
         String attrKey =  null;
         if (subkey.equals("IndicatorType"))
           attrKey = "type";
         else if (subkey.equals("IndicatorFillColor"))
           attrKey = "fillColor";
         if (attrKey != null)
           indicatorMappedValue.put(attrKey, value);
         
         // The indicator type and fill colour are written to IndicatorBar as well.
         indicatorBarMappedValue.put(attrKey, value);
        } else if (subkey.startsWith("Threshold")) {
          // Threshold numbers shift to zero-based map keys: Threshold1 goes to Threshold0, 2 to 1
          // and 3 to 2. gaugeThreshold2MaxValue therefore sets thresholdMaxValue in Threshold1.
          String mapKey = "Threshold";
          int  idx  = mapKey.length();
          if (subkey.substring(idx, idx + 1).equals("1"))
              mapKey += "0";
          else if (subkey.substring(idx, idx + 1).equals("2"))
              mapKey += "1";
          else if (subkey.substring(idx, idx + 1).equals("3"))
              mapKey += "2";
          Map<String, String> mappedValue = mGaugeChildProperties.get(mapKey);
          if (mappedValue == null) {
              mappedValue = new TreeMap<String,String>();
              mGaugeChildProperties.put(mapKey, mappedValue);
          }
          String attrKey = null;
          if (subkey.endsWith("FillColor")) 
            attrKey = "fillColor";
          else if (subkey.endsWith("MaxValue")) 
            attrKey = "thresholdMaxValue";
          mappedValue.put(attrKey, value);               
        } else if (subkey.equals("BackgroundFillColor")) {
            // Background and LegendArea get a new map each time, which replaces any earlier one.
            Map<String, String> mappedValue = new TreeMap<String, String>();
            mGaugeChildProperties.put("Background", mappedValue );
            mappedValue.put("fillColor", value);
        } else if (subkey.equals("LegendAreaVisible")) {
            Map<String, String> mappedValue = new TreeMap<String, String>();
            mGaugeChildProperties.put("LegendArea", mappedValue );
            mappedValue.put("visible", value);
        }
    }
    
    return bSuccess;    
  }
 
 
  /**
   * Only values ending in px change. With applyConversion the value first goes through
   * DMSDataUtil.convertMeasure and the last two characters of its result are dropped; without it
   * only the px suffix is dropped. The number is then rounded to a whole value, so 300.6px without
   * conversion gives 301. Other values and null come back unchanged, and a non-numeric body throws
   * NumberFormatException.
   */
  private String getConvertedLength(String v, boolean applyConversion) {
      String converted  = v;
      if (v != null && v.endsWith("px")) {
          if (applyConversion)
            converted = DMSDataUtil.convertMeasure(v);
          double dv = Double.valueOf(converted.substring(0, converted.length()-2));                                              
          long lv = Math.round(dv);
          converted = String.valueOf(lv);
      }
      return converted;    
  }
  
  /**
   * Routes each gauge attribute in turn: child properties first, then root node attributes, then
   * size, name and titles; anything else is logged unless it is a supported CSS key.
   */
  private void processGaugeProperties() {
      Map<String, String> attrs = getAttributes();
      mGraphNodeAttributes = new TreeMap<String,String>();
      
      for (Map.Entry<String, String>  ent : attrs.entrySet()) {
          String key = ent.getKey();
          String value = ent.getValue();
          if (populateGaugeChildProperties(key, value) || 
              populateGaugesetNodeAttibutes(key, value)) {    
              continue;         
          }

          if (key.equals("gaugeWidth")) {
              mFoImageWidth = getConvertedLength(value, true);
              mImageWidth = getConvertedLength(value, false);
          } else if (key.equals("gaugeHeight")) {
              mFoImageHeight = getConvertedLength(value, true);
              mImageHeight = getConvertedLength(value, false);
          } else if (key.equals("name"))
            mGaugeName = value;
          else if (key.equals("gaugeRowLabel"))
            mGaugeMeasureTitle =  value; 
          else if (key.equals("gaugeColLabel"))
            mGaugeTitle =  value;
          else {
              if (!IData.SUPPORTED_CSS_KEYS.contains(key) && !"name".equals(key))
                sLog.warning("Unsupported Gauge property: " + key);
          }
     }
     
     // Without a name attribute, the gauge takes the last path step of the first measure field ID,
     // so /DATA/ROW/AMOUNT gives AMOUNT; an ID whose only slash is at index 0 is kept whole. This
     // step expects at least one measure binding.
     if (mGaugeName == null) {
         String measureFieldID = mMeasureFieldIDs.get(0);
         if (measureFieldID != null) {
             mGaugeName = measureFieldID;          
             int idx = measureFieldID.lastIndexOf("/");
             if (idx > 0)   mGaugeName = measureFieldID.substring(idx+1);            
         }
     }    
  
  }


 void initWithDataRequest(boolean debugPrint) {
     init(debugPrint);
  }
  
  
  /**
   * Reads LocalGridData under the Graph child: row and column labels come from repeatWith/binding
   * grandchildren, and measures from the first RowData under DataValues. Each binding becomes a
   * field template with its ID and type recorded, and mNumRows, mNumColumns or mNumMeasures grows
   * by one per binding.
   */
  @Override
  void init(boolean debugPrint){
    mXptGraphNode = DMSXmlUtil.getFirstChildByTagName("Graph", mXptElement);
    // Without a Graph child nothing is read, and all binding lists stay null.
    if (mXptGraphNode == null)
      return;
    XMLElement localGridData = DMSXmlUtil.getFirstChildByTagName("LocalGridData", mXptGraphNode);
    XMLElement rowLabels = DMSXmlUtil.getFirstChildByTagName("RowLabels", localGridData);
    final String ctxPath =  mBusinessContext.getContextPath();
    List<XMLElement> elemList =
        DMSXmlUtil.getGrandChildrenByTagNames("repeatWith", "binding",
                                              rowLabels);
    IData.TYPE type;
    // The row lists are created only when at least one row binding exists, so a chart without row
    // bindings leaves them null.
    if (elemList != null && elemList.size() > 0) {
      mXPTRowLabels = new ArrayList<XPTRepeatableField>(elemList.size());
      mRowFieldIDs = new ArrayList<String>(elemList.size());
      for (XMLElement elem : elemList) {
          XPTRepeatableField rfld =
            new XPTRepeatableField(elem, mBusinessContext, ctxPath);
        addFieldTemplate(rfld);
        String fldID = rfld.getFieldID();
        type = mBusinessContext.getFieldType(fldID);
        mRowLabelsType.add(type);
        mRowFieldIDs.add(fldID);
        mXPTRowLabels.add(rfld);
        mNumRows++;
        ExpressionHandler eh = rfld.getExpressionHandler();
        // A non-terminal label expression is marked multivalued; otherwise the field itself is
        // recorded as used.
        if (eh != null && !eh.isTerminalExpression())
            eh.setMultivalued(true);
        else
          addUsedField(fldID);
      }
    }

     XMLElement colLabels = DMSXmlUtil.getFirstChildByTagName("ColLabels", localGridData);
     List<XMLElement> elemList2 = 
         DMSXmlUtil.getGrandChildrenByTagNames("repeatWith", "binding",
                                               colLabels);
     // Unlike the row lists, the column lists are created for any non-null result, so an empty
     // ColLabels gives empty lists rather than null.
     if (elemList2 != null) {
       mXPTColumnLabels = new ArrayList<XPTRepeatableField>(elemList2.size());
       mColumnFieldIDs = new ArrayList<String>(elemList2.size());
       for (XMLElement elem : elemList2) {
           XPTRepeatableField cfld = new XPTRepeatableField(elem, mBusinessContext, ctxPath);
           String fldID = cfld.getFieldID();
           mColumnFieldIDs.add(fldID);
           ExpressionHandler eh = cfld.getExpressionHandler();
           type = mBusinessContext.getFieldType(fldID);
           // When the business context has no type for the column field, the label formula's data
           // type is converted and used instead.
           if (eh != null && type == null) {
                ExpressionContext.DATA_TYPE ty = 
                  eh.getExpression().getDataType();
                type = DMSDataUtil.convertType(ty);
           }
           mColLabelsType.add(type);
           mXPTColumnLabels.add(cfld);
           addFieldTemplate(cfld); 
           mNumColumns++;
           if (eh != null && !eh.isTerminalExpression())
             eh.setMultivalued(true);
           else
             addUsedField(fldID);
         }
     }


    List<XMLElement> rowDataList = 
        DMSXmlUtil.getGrandChildrenByTagNames("DataValues", "RowData", 
                                              localGridData);

    // Only the first RowData element supplies measures.
    if (rowDataList != null && rowDataList.size() > 0) {
        XMLElement rowData = rowDataList.get(0);
        List<XMLElement> bindings = 
            DMSXmlUtil.getGrandChildrenByTagNames("repeatWith", "binding", 
                                                  rowData);
        if (bindings != null && bindings.size() > 0) {
            mXPTMeasureBindings = new ArrayList<XPTAggregateField>(bindings.size());
            mMeasureFieldIDs =  new ArrayList<String>(bindings.size());
            for (XMLElement elem : bindings) {
                // A default summation formula is added before the field is built, so each measure
                // binding is given an aggregation.
                takeDefaultAggregationIfNonSpecified(elem);
                XPTAggregateField aggrfld = new XPTAggregateField(elem, mBusinessContext,ctxPath);
                mXPTMeasureBindings.add(aggrfld);
                addFieldTemplate(aggrfld);
                String fldID  = aggrfld.getFieldID();
                mMeasureFieldIDs.add(fldID);
                mNumMeasures++;
                addUsedFieldSet(aggrfld.getUsedDataFields());
            }
        }
        // Summary values are filled for each grouping level, from 1 up to the combined row and
        // column field count, and then once more for the grand total.
        int fldCnt = getRowFieldCount() + getColumnFieldCount();
        for (int j = 0; j < fldCnt; j++)
            populateSummaryExpressionValuesAtLevel(j + 1, rowData);
        populateSummaryExpressionValues(fldCnt, rowData);
    }
    // Runs after all bindings are read, so the used field set covers rows, columns and measures.
    updateUsedFieldSet();                                
  }

  
  /**
   * Gives a binding that has no formula child a summation of its own select path with runningTotal
   * false: a binding that selects /A/B gets formula, then function name=summation, then parameter,
   * then field with the text /A/B. The template DOM itself is changed, with nodes created in the
   * template element's owner document.
   */
  private void takeDefaultAggregationIfNonSpecified(XMLElement elem) {
      NodeList fli = elem.getChildrenByTagName("formula");
      if (fli == null || fli.getLength() == 0) {
          Document owner  = mXptElement.getOwnerDocument();
          Element formula = owner.createElement("formula");
          formula.setAttribute("runningTotal", "false");
          elem.appendChild(formula);
          Element sumFunc = owner.createElement("function");
          formula.appendChild(sumFunc);
          sumFunc.setAttribute("name", "summation");
          Element param  = owner.createElement("parameter");
          sumFunc.appendChild(param);
          Element fld = owner.createElement("field");
          param.appendChild(fld);
          String bindSel = elem.getAttribute("select");
          fld.setTextContent(bindSel);
      }
  }

  /**
   * Maps root graph attributes and returns true when it consumed the key. chartG keys drop the
   * prefix and lower their first letter, with these exceptions: chartGAntialiasing becomes
   * graphicAntialiasing, chartGType becomes graphType, and chartGEffect becomes seriesEffect, with
   * true mapped to SE_AUTO_GRADIENT and anything else to SE_NONE.
   */
  private  boolean populateGraphNodeAttibutes(String key, String value) {
      boolean success = false;      
   
      if (key.startsWith("chartG") && key.length() > 6) {        
          String k = key.substring(6);
          if (k.equals("Antialiasing"))
            k =  "graphicAntialiasing";
          else if (k.equals("Type"))
            k = "graphType";
          else if (k.equals("Effect")) {
              value = "true".equals(value) ? "SE_AUTO_GRADIENT" : "SE_NONE";
              k =  "seriesEffect";
          } else           
            k = k.substring(0, 1).toLowerCase() + k.substring(1);
          mGraphNodeAttributes.put(k, value);
          success = true;
      } else if (key.equals("chartAnimationOnDisplay")) {
          mGraphNodeAttributes.put("animationOnDisplay", value);
          success = true;
      } else if (key.equals("chartDisplayMarker")) {
          // Any value other than false, null included, turns markers on; false leaves the
          // attribute unset.
          if (!"false".equals(value))
            mGraphNodeAttributes.put("markerDisplayed", "true");
          success = true;
      } else if (key.equals("chartDecimalDigit")) {
          // An empty digit count is consumed but leaves the view format unchanged.
          if (value != null &&  value.length() > 0) {
              mViewFormatAttributes.put("decimalDigitUsed", "true");
              mViewFormatAttributes.put("decimalDigit", value);
          }
          success = true;
      } else if (key.equals("chartVisualEffects")) {
          // An empty value maps to NONE; any other value is passed through as is.
          if ("".equals(value))
            mGraphNodeAttributes.put("visualEffects", "NONE");
          else
            mGraphNodeAttributes.put("visualEffects", value);
          success = true;
      }   
      
      return success;        
  }
  

  /**
   * Returns the map for mapKey, creating and registering an empty one first, so callers can write
   * into the result directly.
   */
  private Map<String, String> getGenericAttributesMap(String mapKey) {
    Map<String,String> genericAttrs = mGenericAttributesMap.get(mapKey);
    if (genericAttrs == null) {
        genericAttrs = new TreeMap<String, String>();
        mGenericAttributesMap.put(mapKey, genericAttrs);
    }    
    return genericAttrs;
  }
  
  /**
   * The same lazy creation, for font property maps.
   */
  private Map<String,String> getGraphFontPropertiesMap(String mapKey) {
    Map<String, String> valMap = mGraphFontProperties.get(mapKey);
    if (valMap == null) {
      valMap = new TreeMap<String,String>();
      mGraphFontProperties.put(mapKey, valMap);
    } 
    return valMap;
  }
  
  /**
   * Handles title, legend, axis line, plot area, grid and font properties. Most branches write
   * element attributes right away, while branches that set mapKey, subKey and valMap leave the
   * font or visibility write to the block at the end. It returns false only for unmatched keys and
   * for legend area keys.
   */
  private boolean populateIndependentGraphFontProperties(String key, String value) {
    boolean success = true;
    Map<String,String> valMap = null;
    String mapKey = null;
    String subKey = null;
  
    if ((key.endsWith("LineWidth") ||  key.endsWith("LineColor")) 
       && (key.startsWith("chartY1") || key.startsWith("chartY2"))) {

      // For chartY1LineColor the prefix is Y1 and the suffix lineColor, written to the Y1Axis map
      // together with the auto flags. processChartProperties later copies mY1AxisAttributes into
      // the Y1Axis map, and its entries replace these flags.
      String prefix = key.substring(5, 7);
      String suffix = key.substring(7, 8).toLowerCase() + key.substring(8);
      String properKey =  prefix + "Axis";
      Map<String, String> attr0 = getGenericAttributesMap(properKey);
      attr0.put("axisMinAutoScaled", "true");
      attr0.put("axisMaxAutoScaled", "true");
      attr0.put("majorTickStepAutomatic", "true");        
      attr0.put(suffix, value);    
    } else if (key.equals("chartBackgroundColor")) {
      // Each chartBackgroundColor replaces the Background map with a single fillColor.
      Map<String,String> genAttrs = new TreeMap<String,String>();
      genAttrs.put("fillColor", value);
      mGenericAttributesMap.put("Background", genAttrs);
    } else if (key.startsWith("chartTitle") && key.length() > 10) {
      // Title text, visibility, alignment and rotation go straight to the Title element; any other
      // chartTitle key, such as chartTitleFontSize, leaves FontSize in subKey for the font block.
      mapKey = "Title";
      Map<String, String> attr = getGenericAttributesMap(mapKey);
      if (key.endsWith("Text")) 
        attr.put("text", value);
      else if (key.endsWith("Visible"))
        attr.put("visible", value);
      else if (key.endsWith("Alignment")) {
          if (key.endsWith("HorizontalAlignment"))
            attr.put("horizontalAlignment", value);
          else
            attr.put("verticalAlignment", value);
      } else if (key.endsWith("TextRotation")) 
        attr.put("textRotation", value);
      else {
        subKey = key.substring(10);
        valMap = getGraphFontPropertiesMap(mapKey);
      }
    } 
    else if (key.startsWith("chartPieLabel") && key.length() > 10) {
      // Pie label keys write only generic attributes, and subKey stays null, so the font block
      // does nothing for them; any key other than Text or Visible whose value is true sets
      // fontSizeAbsolute.
      mapKey = "PieLabel";
      Map<String, String> attr = getGenericAttributesMap(mapKey);
      if (key.endsWith("Text")) 
        attr.put("text", value);
      else if (key.endsWith("Visible"))
        attr.put("visible", value);
      else if ("true".equals(value))   
        attr.put("fontSizeAbsolute", value);
    }
    else if (key.startsWith("chartLegend") && key.length() > 11) {
      // Keys after the 11-character chartLegend prefix: area keys go to LegendArea and return
      // false, after which the caller skips them in its chartLegend branch; other keys, such as
      // FontSize, stay in subKey for the LegendText font map.
      mapKey = "LegendText";
      subKey = key.substring(11);
      valMap = getGraphFontPropertiesMap(mapKey);
      Map<String, String> genAttrs = getGenericAttributesMap(mapKey);
      if ("Visible".equals(subKey) || "BackGroundColor".equals(subKey)
          || "BorderColor".equals(subKey) || "Location".equals(subKey)
          || "HorizontalAlignment".equals(subKey)) {
          success = false;
          Map<String,String> mapped = mGenericAttributesMap.get("LegendArea");
          // LegendArea is created once, with transparent fill and border as starting values.
          if (mapped == null) {
              mapped = new TreeMap<String,String>();
              mGenericAttributesMap.put("LegendArea", mapped);
              mapped.put("fillTransparent", "true");
              mapped.put("borderTransparent", "true");                                    
          }
          // The location is prefixed with LAP_, so BOTTOM becomes LAP_BOTTOM.
          if ("BackGroundColor".equals(subKey))
              mapped.put("fillColor", value);
          else if ("BorderColor".equals(subKey))
              mapped.put("borderColor", value);                                      
           else if ("Location".equals(subKey))
              mapped.put("position", "LAP_" + value);
           else if ("Visible".equals(subKey))
              mapped.put("visible", value);
           else if ("HorizontalAlignment".equals(subKey))
              genAttrs.put("horizontalAlignment", value); 
      }
    } else if (key.startsWith("chartY1Title") && key.length() > 12) {
      // Axis title keys leave the part after the 12-character chartY1Title or chartY2Title prefix,
      // such as FontSize or Text, for the final block.
      mapKey = "Y1Title";
      valMap = getGraphFontPropertiesMap(mapKey);
      subKey = key.substring(12);
    } else if (key.startsWith("chartY2Title") && key.length() > 12) {
      mapKey = "Y2Title";
      valMap = getGraphFontPropertiesMap(mapKey);
      subKey = key.substring(12);
    } else if (key.startsWith("chartY1Font")) {
      // Tick label font keys keep the part after chartY1 or chartY2: chartY1FontSize yields
      // FontSize and chartY1Font yields Font, which the final block turns into size and name.
      mapKey = "Y1TickLabel";
      subKey = key.substring(7);
      valMap = getGraphFontPropertiesMap(mapKey);
    } else if (key.startsWith("chartY2Font")) {
      mapKey = "Y2TickLabel";
      subKey = key.substring(7);
      valMap = getGraphFontPropertiesMap(mapKey);
    } else if (key.startsWith("chartX1Font") || key.startsWith("chartX1Rotate")) {
      // X1 font and rotate keys both go to the O1TickLabel font map; for rotate keys, subKey is
      // whatever follows the 13-character chartX1Rotate prefix.
      mapKey = "O1TickLabel"; 
      if (key.startsWith("chartX1Font"))
          subKey = key.substring(7);
      else
          subKey = key.substring(13);
      valMap = getGraphFontPropertiesMap(mapKey);
    } else if (key.startsWith("chartPlotArea") && key.length() > 14) {
      // Removes the 13-character chartPlotArea prefix, so chartPlotAreaBackgroundColor yields
      // BackgroundColor.
      subKey = key.substring(13);
      if (subKey.endsWith("BackgroundColor") || subKey.endsWith("BorderColor")) {
        Map<String,String> genericAttrs = getGenericAttributesMap("PlotArea");
        // Setting either colour makes both the fill and the border of PlotArea non-transparent.
        genericAttrs.put("fillTransparent", "false");
        genericAttrs.put("borderTransparent", "false");
        if (subKey.endsWith("BackgroundColor"))
          genericAttrs.put("fillColor", value);
        else
          genericAttrs.put("borderColor", value);          
      } else if (subKey.startsWith("DataLabel") && !key.endsWith("Position")) {
        // Data label keys other than the position feed MarkerText; the position attribute is read
        // directly when visibility is switched on.
        mapKey = "MarkerText"; 
        Map<String,String> genericAttrsForMarkerText = getGenericAttributesMap(mapKey);
        if (key.endsWith("Visible") && !"false".equals(value)) {
            // Turning labels on picks the placement from chartPlotAreaDataLabelPosition through
            // sDataLabelPositionMap, so CENTER gives MTP_CENTER, or uses MTP_OUTSIDE_MAX when that
            // attribute is missing or shorter than two characters.
            String position = getAttribute("chartPlotAreaDataLabelPosition");
            String posVal = (position != null && position.length() > 1) ? 
                sDataLabelPositionMap.get(position) : "MTP_OUTSIDE_MAX";
            genericAttrsForMarkerText.put("markerTextPlace", posVal);
            genericAttrsForMarkerText.put("visible", value);
            //both Marker and PieSliceLabels have to be set visible
            if (bIsPieOrRing) {                
                String sliceLabel = "SliceLabel";
                Map<String,String> genericAttrs1 = getGenericAttributesMap(sliceLabel);
                genericAttrs1.put("visible", value); 
                subKey = key.substring(10);
                mGraphFontProperties.put(sliceLabel, new TreeMap <String, String>());
            }
        }
        // chartPlotAreaDataLabel is 22 characters long, so chartPlotAreaDataLabelVisible leaves
        // Visible and chartPlotAreaDataLabelFontSize leaves FontSize; this replaces the subKey set
        // in the pie branch.
        subKey = key.substring(22);
        valMap = getGraphFontPropertiesMap(mapKey);
      } else if (subKey.startsWith("X") || subKey.startsWith("Y")) {
        // Grid keys name their axis in their first two characters, so chartPlotAreaY1GridColor
        // gives Y1MajorTick with lineColor.
        mapKey = subKey.substring(0,2) + "MajorTick";
        Map<String, String> genericAttrs = getGenericAttributesMap(mapKey);
        if (key.endsWith("GridVisible"))
          genericAttrs.put("visible", value);
        else if (key.endsWith("GridColor"))
          genericAttrs.put("lineColor", value);
        else if (key.endsWith("GridLineWidth"))
          genericAttrs.put("lineWidth", value);
        valMap = getGraphFontPropertiesMap(mapKey);
      } 
    } else
      success = false;

    // Writes into valMap only when a branch left a matched key with both mapKey and subKey set.
    if (success && mapKey != null && subKey != null) {
        boolean bAddValueMap = false;
        // Font subkeys lose the Font prefix and have their first letter lowered: Font alone
        // becomes name, FontSize becomes size and FontColor becomes fontColor. Names not in
        // sGraphFontAttributes are logged as unsupported.
        if (subKey.startsWith("Font")) {
            subKey = subKey.substring(4);
            bAddValueMap = true; 
            if (subKey.isEmpty()) 
              subKey = "name";   
            else {
                subKey = subKey.substring(0, 1).toLowerCase() + subKey.substring(1);
                if ("color".equals(subKey)) 
                  subKey = "fontColor";
                if (!sGraphFontAttributes.contains(subKey)) {
                    sLog.warning("Unsupported GraphFont Property: " + subKey);
                    subKey = null;
                }         
            }
        } else {
            // For subkeys outside the Font group, a key ending in Visible writes visible, and text
            // is kept only for the Y1 and Y2 titles, under the capitalised key Text; other subkeys
            // write nothing.
            if (subKey.endsWith("Visible")) {
                subKey = "visible";
                bAddValueMap = true;
            }
            if (subKey.endsWith("Text") && (
                mapKey.equals("Y1Title") || mapKey.equals("Y2Title"))) {
                subKey = "Text";
                bAddValueMap = true;
            }
        }
        if (bAddValueMap && valMap != null)
          valMap.put(subKey, value);
    }

    return success;
  }

  /**
   * Converts points to pixels with a factor of 4/3 and rounds, so 12 gives 16 and 10 gives 13; a
   * value that does not parse, null included, is logged and returned unchanged.
   */
  private String convertFontSize(String value) {
      //convert from pt to px.
      String val  = value;
      try {
          float v = Float.parseFloat(value) * 4 / 3;
          val =  String.valueOf(Math.round(v));
      } catch (Exception e) {
          sLog.warning("Font Size conversion failed! Input: " + value);
      };
      return val;
  }

  /**
   * Removes each key of sY1OrY2ViewFormatPropertyKeys from the attributes and turns the values
   * present into view format entries. The key without its chart prefix decides the target:
   * Y1AxisDecimals goes to the Y1 axis format, Y2DataDecimals to the Y2 data format, and
   * PlotAreaDataDecimals, whose second character is neither 1 nor 2, to both data formats.
   */
  private void processY1OrY2ViewFormatPropertyKeys() {
    Map<String, String> attrMap = getAttributes();

    for (String key : sY1OrY2ViewFormatPropertyKeys) {
        String value = attrMap.remove(key);  
        // Visibility flags are set from the removed value; a visibility value then reaches the
        // final else branch, where it matches neither Format nor CurrencySymbol, so nothing is
        // stored for it.
        if (key.endsWith("Y1AxisVisible") && "false".equals(value))
           bY1AxisVisible = false;
        else if (key.endsWith("Y2AxisVisible") && "false".equals(value))
           bY2AxisVisible = false;    
        if (value != null) {        
            String k = key.substring(5);
            // A non-empty scale factor applies to both Y data formats.
            if (k.equals("PlotAreaScaleFactor") && !value.isEmpty()) {       
                mY1ViewFormatAttributes.put("scaleFactor", value);
                mY1ViewFormatAttributes.put("scaleFactorUsed", "true");
                mY2ViewFormatAttributes.put("scaleFactor", value);
                mY2ViewFormatAttributes.put("scaleFactorUsed", "true");        
            } else if (key.endsWith("Decimals")) {
                if (k.contains("Axis")) {
                    Map<String, String> formatAttrs =
                      k.charAt(1) == '1' ? mY1AxisViewFormatAttributes : mY2AxisViewFormatAttributes;
                    formatAttrs.put("decimalDigitUsed", "true");
                    formatAttrs.put("decimalDigit", value);               
                } else if (k.charAt(1) == '1' || k.charAt(1) == '2') {
                    Map<String, String> formatAttrs =
                      k.charAt(1) == '1' ? mY1ViewFormatAttributes : mY2ViewFormatAttributes;
                    formatAttrs.put("decimalDigitUsed", "true");
                    formatAttrs.put("decimalDigit", value);               
                }  else { 
                    mY1ViewFormatAttributes.put("decimalDigitUsed", "true");
                    mY1ViewFormatAttributes.put("decimalDigit", value);        
                    mY2ViewFormatAttributes.put("decimalDigitUsed", "true");
                    mY2ViewFormatAttributes.put("decimalDigit", value);
                }
            } else {
                Map<String, String> formatAttrs =
                  k.charAt(1) == '1' ? mY1ViewFormatAttributes : mY2ViewFormatAttributes;
    
                // A number format also sets locale-based thousand and decimal separators.
                if (key.endsWith("Format")) {
                    formatAttrs.put("numberTypeUsed", "true");
                    formatAttrs.put("numberType",value);
                    formatAttrs.put("thousandSeparator", "THOU_SEP_BY_LOCALE");
                    formatAttrs.put("decimalSeparator", "DEC_SEP_BY_LOCALE");            
                } else if (key.endsWith("CurrencySymbol")) 
                  formatAttrs.put("currencySymbol", value);
            }
       }
    }

    // Currency cleanup runs before syncing, so the axis formats inherit only currency settings
    // that survived it.
    synchCurrencyProperties(mY1ViewFormatAttributes);
    synchCurrencyProperties(mY2ViewFormatAttributes);    

    syncViewFormatAttributes(mY1AxisViewFormatAttributes, mY1ViewFormatAttributes);
    syncViewFormatAttributes(mY2AxisViewFormatAttributes, mY2ViewFormatAttributes);    
  }

  /**
   * Copies each data format entry into the axis format unless the axis already has a non-empty
   * value for that key: an axis decimalDigit of 2 stays 2, while a missing axis numberType takes
   * the data format's value.
   */
  private void syncViewFormatAttributes(Map<String,String> axisViewFormat, Map<String,String> viewFormat) {   
   for ( Map.Entry<String,String>  ent : viewFormat.entrySet()) { 
       String key = ent.getKey();  
       String value = ent.getValue(); 
       String val = axisViewFormat.get(key);
   
       if (val == null || val.isEmpty()) 
         axisViewFormat.put(key, value);
     }
  }
  
    

  /**
   * Keeps a non-empty currency symbol only when numberType is NUMTYPE_CURRENCY, marking both the
   * number type and the symbol as used; with any other or a missing number type, the symbol is
   * removed.
   */
  private void synchCurrencyProperties(Map<String,String> viewFormatMap) {    
    String currencySymbol = viewFormatMap.get("currencySymbol");
    if (currencySymbol != null && currencySymbol.length() > 0) {
        String numType = viewFormatMap.get("numberType");
        if (numType != null && numType.equals("NUMTYPE_CURRENCY")) {
            viewFormatMap.put("numberTypeUsed", "true");
            viewFormatMap.put("currencySymbolUsed", "true");    
        } else
          viewFormatMap.remove("currencySymbol");        
    }

  }

  /**
   * Removes each mapped axis key from the attributes and applies non-empty values.
   * chartY1MaxValue=100 sets axisMaxValue=100 and axisMaxAutoScaled=false on Y1, and
   * chartY2AxisLogScaling=true sets logarithmicBase and scaledLogarithmic=true on Y2 and raises
   * bY2AxisLogScaling. Empty values leave the seeded defaults in place.
   */
  private void processY1AxisOrY2AxisProperties() {
    Map<String,String> attrMap0 = getAttributes();
    
   
    for (Map.Entry<String, String>  ent : mY1AxisOrY2AxisProperties
                                           .entrySet()) {
      String key = ent.getKey();
      String value = attrMap0.remove(key);
      if (value != null && value.length() > 0) {
        String mappedKey = 
            mY1AxisOrY2AxisProperties.get(key);
        String attrKey = 
            mAxisAttributeMapping.get(mappedKey);
          Map<String, String> attrMap = key.contains("Y1") ? mY1AxisAttributes :  mY2AxisAttributes;
          if (key.endsWith("Visible") && "false".equals(value))
              attrMap.put("visible", "false");
          else {
              // A log scaling value other than true changes nothing, so the axis stays linear.
              if ("logarithmicBase".equals(attrKey)) {
                  if ("true".equals(value)) {
                      attrMap.put("logarithmicBase", mDefaultLogarithmicBase);
                      if (key.contains("Y1"))
                        bY1AxisLogScaling = true;
                      else
                        bY2AxisLogScaling = true;
                      attrMap.put("scaledLogarithmic", "true");                                                                            
                    }
              } else if (attrKey != null) {
                  attrMap.put(attrKey, "false");
                  attrMap.put(mappedKey,  value);
              }                           
          }
      }
    }
  }

  /**
   * Time axis formats seeded in __init; the keys begin with chart until processTimeAxisFormat
   * renames them.
   */
  Map<String,String> mTimeAxisFormatProperties = null;
  /**
   * True when a date column exists and chartTimeAxis is not false.
   */
  boolean bHasTimeAxis;
  
  /**
   * Looks for a date-typed column axis and, when it finds one, takes each time format from the
   * attributes, removing it, or uses AUTOMATIC when it is absent. The business context's column
   * expression handlers are checked when present and non-empty; otherwise the column label types
   * from init are used.
   */
  private boolean processTimeAxisFormat() {     
    boolean hasTimeAxisFormat = false;
    List<ExpressionHandler> ehs = mBusinessContext.getColumnExpressionHandlers();

    if (ehs != null || mColLabelsType != null) {
        if (ehs != null && ehs.size() > 0) {
            for (ExpressionHandler eh : ehs) {
                ExpressionContext.DATA_TYPE type =  eh.getExpression().getDataType();
                if ( type == ExpressionContext.DATA_TYPE.DATE) {
                    hasTimeAxisFormat  = true;
                    break;
                }
            }            
        } else {
            for (IData.TYPE ty : mColLabelsType) {
                if (ty == IData.TYPE.DATE) {
                    hasTimeAxisFormat = true;
                    break;
                };
            }            
        }
    }

    if (hasTimeAxisFormat) {
        Map<String, String> attrs = getAttributes();
        // Iterates over a copy of the key set, because the loop removes and adds entries in the
        // same map.
        Set<String> keys = new TreeSet<String>(mTimeAxisFormatProperties.keySet());
        for (String key : keys) {
             String val = attrs.remove(key);
             if (val == null)  val = "AUTOMATIC";
             mTimeAxisFormatProperties.remove(key);
             if (val != null) {
                 // Renames the key by dropping six characters and prefixing t, so
                 // chartTimeAxisDayFormat becomes timeAxisDayFormat.
                 String attrKey = "t" + key.substring(6);
                 mTimeAxisFormatProperties.put(attrKey, val);
             }
        }
    }
    return hasTimeAxisFormat;
  }
  
  /**
   * Converts chart attributes in two phases. Dedicated steps first remove the X1 visibility, Y
   * view format, Y axis and time axis keys; the loop then sends each remaining key to the first
   * handler that matches, and the closing part fills in Y axis defaults and the title maps.
   * Running the loop before those steps would hand their keys to the loop's handlers or to the
   * unsupported-property warning.
   */
  private void processChartProperties() {
      Map<String, String> attrs = getAttributes();

      mGraphNodeAttributes = new TreeMap<String,String>();
      mGraphChildProperties = new TreeMap<String,String>();

      String vis = attrs.remove("chartX1AxisVisible");
      // Only an explicit false hides the X1 axis; missing or empty values keep it visible.
      bX1AxisVisible = (vis == null) || vis.isEmpty() || !vis.equals("false");
      
      processY1OrY2ViewFormatPropertyKeys();
      processY1AxisOrY2AxisProperties();         
      bHasTimeAxis = processTimeAxisFormat();
      
      // chartTimeAxis is read only when a date column was found; if it is absent, a date column
      // yields a time axis.
      if (bHasTimeAxis) {
          String isTimeAxis = attrs.remove("chartTimeAxis");
          bHasTimeAxis  = isTimeAxis != null ? !isTimeAxis.equals("false") : true;
      }
    
      for (Map.Entry<String, String>  ent : attrs.entrySet()) {
          String key = ent.getKey();
          String value = ent.getValue();
          // chartX1 Separator keys set the X1 separator and any other Separator key sets the
          // legend label separator; empty values fall back to the default.
          if (key.endsWith("Separator")) {
              if (value == null || value.isEmpty())
                value = sDimensionSeparator;
              if (key.startsWith("chartX1"))
                mChartX1Separator  = value;
              else
                mChartLegendLabelSeparator = value;
              continue;
          } else if (key.startsWith("chartLegendLabel") && key.length() == 17) { //1 dgt only
              String idx = key.substring(key.length()-1, key.length());
              if (idx != null) {
                Integer index;  
                index = Integer.valueOf(idx);            
                if (value != null && value.length() > 0)
                  mChartLegendLabels.put(index - 1, value);
                }
          }

          // Each FontSize value is converted to pixels before any handler stores it.
          if (key.endsWith("FontSize")) {
              value = convertFontSize(value);
          }

          // chartGStyle is checked before populateGraphNodeAttibutes, which would otherwise store
          // it as a plain style attribute.
          if (key.equals("chartGStyle")) {
              String stylePathValue = getChartStyle(value);
              mGraphNodeAttributes.put("stylePath", stylePathValue);
          } else if (populateGraphNodeAttibutes(key, value)) {
              continue; 
          } else if (key.equals("chartWidth")) {
              mFoImageWidth = getConvertedLength(value, true);
              mImageWidth = getConvertedLength(value, false);
              continue;
          } else if (key.equals("chartHeight")) {
              mFoImageHeight = getConvertedLength(value, true);
              mImageHeight = getConvertedLength(value, false);
          } else if (key.startsWith("chartX1Title") && key.length() >= 16) {  
              if (mX1TitleProperties == null)
                mX1TitleProperties = new TreeMap <String,String>();
              if (key.endsWith("Text")) 
                mX1TitleProperties.put("Text", value);              
              else {
                  String subKey =  key.substring(12);
                  if (subKey.startsWith("Font") && !subKey.endsWith("Color")) {
                      subKey =  subKey.substring(4);
                      if (subKey.isEmpty())
                        subKey = "name";
                  }                  
                  subKey = subKey.substring(0, 1).toLowerCase() + subKey.substring(1);
                  if (subKey.equals("fontColor") && value.length() <= 0 )
                      continue;
                  mX1TitleProperties.put(subKey, value);
              }
          }
          else if (populateIndependentGraphFontProperties(key, value))
              continue;
          else if ((key.startsWith("chartTimeAxis") && key.endsWith("Format"))) {              
              // Time axis formats that processTimeAxisFormat did not take, which happens when no
              // date column exists, are dropped here without a warning.
              continue;
          } else if (key.startsWith("chartSeries")) {
              handleChartSeriesItems(key, value);
          } else if (key.startsWith("chartLegend") 
                     || key.startsWith("chartPlotArea")
                     || IData.SUPPORTED_CSS_KEYS.contains(key)
                     || "name".equals(key)) {
              // Remaining legend and plot area keys, CSS keys and name are accepted without
              // action.
              continue;
          } else if ("chartNullAsZero".equals(key)) {
              // Stored as given; chartNullAsZero() interprets it.
              mChartNullAsZero  = value;
          } else 
            sLog.warning("Currently unsupported property: " + key + ": " + value);
      }
      // For each chart, Y1Axis receives the Y1 axis attributes, which replace any auto flags set
      // by line colour or width keys.
      getGenericAttributesMap("Y1Axis").putAll(mY1AxisAttributes);
      // When nothing set them, Y1 axis labels default to a general number type with locale-based
      // separators.
      if (mY1AxisViewFormatAttributes.get("numberTypeUsed") == null)
        mY1AxisViewFormatAttributes.put("numberTypeUsed", "true");

      if (mY1AxisViewFormatAttributes.get("numberType") == null)
          mY1AxisViewFormatAttributes.put("numberType", "NUMTYPE_GENERAL");

      if (mY1AxisViewFormatAttributes.get("thousandSeparator") == null) 
           mY1AxisViewFormatAttributes.put("thousandSeparator", "THOU_SEP_BY_LOCALE");
      if (mY1AxisViewFormatAttributes.get("decimalSeparator") == null) 
          mY1AxisViewFormatAttributes.put("decimalSeparator", "DEC_SEP_BY_LOCALE");
      
      // Y2Axis is filled only when the Y2 axis differs from the defaults or its axis view format
      // map is non-empty.
      if (hasY1AxisOrY2AxisAttributes(mY2AxisAttributes))
        getGenericAttributesMap("Y2Axis").putAll(mY2AxisAttributes);            

      if (!mY2AxisViewFormatAttributes.isEmpty())
          getGenericAttributesMap("Y2Axis").putAll(mY2AxisAttributes);            

      
      String graphType = getGraphType();
      if (mX1TitleProperties == null)
        mX1TitleProperties = new TreeMap <String,String>();
      // A horizontal clustered bar chart with a blank X1 title uses the first legend label as the
      // title text.
      if ("BAR_HORIZ_CLUST".equals(graphType)) {
          String txt = mX1TitleProperties.get("Text");          
          if ((txt == null || txt.trim().isEmpty()) && mChartLegendLabels != null) {
              String label1 = mChartLegendLabels.get(Integer.valueOf(0));
              if (label1 != null)
                mX1TitleProperties.put("Text", label1);
          }
      }

      // Bubble and scatter charts, including their 2Y forms, title the X1 axis; every other graph
      // type titles the O1 axis.
      String x1OrO1TitleTag = (!"BUBBLE".equals(graphType)
                               && !"SCATTER".equals(graphType)
                               && !"BUBBLE_2Y".equals(graphType)
                               && !"SCATTER_2Y".equals(graphType))
        ? "O1Title" : "X1Title";
      mGraphFontProperties.put(x1OrO1TitleTag, mX1TitleProperties);
      Map<String, String> Y2TitleProperties  = (Map)mGraphFontProperties.get("Y2Title");
      Map<String, String> O1TitleProperties = (Map)mGraphFontProperties.get("O1Title");
      Map<String, String> genAttrs = getGenericPropertyAttributes(x1OrO1TitleTag);
      // Horizontal alignment is moved out of the font map into the title element's generic
      // attributes.
      String val = mX1TitleProperties.remove("horizontalAlignment");
      if (val != null && !val.isEmpty())
          genAttrs.put("horizontalAlignment", val);
      
      // With a Y2 title present, an empty O1 title text takes the Y2 title's text; when no O1 map
      // exists and the tag is O1Title, a copy of the Y2 title properties is registered instead.
      if (Y2TitleProperties != null) {
          if (O1TitleProperties == null) {
              if (x1OrO1TitleTag.equals("O1Title")) {
                  O1TitleProperties  = new TreeMap<String,String>(Y2TitleProperties);
                  mGraphFontProperties.put("O1Title", O1TitleProperties);
                }
          } else {
              String txtKey = "Text";
              String txtVal = Y2TitleProperties.get(txtKey);
              String o1Text= O1TitleProperties.get(txtKey);
              if ( txtVal != null && (o1Text == null || o1Text.length() ==0)  )
                O1TitleProperties.put(txtKey, txtVal);
          }                            
      }
      
     
  }
  
  /**
   * The raw chartNullAsZero value, which defaults to true.
   */
  private String mChartNullAsZero = "true";
  
  /**
   * Null or empty counts as true; otherwise only the exact string true gives true.
   */
  public boolean chartNullAsZero() {
      return (mChartNullAsZero != null && !mChartNullAsZero.isEmpty()) ? 
          mChartNullAsZero.equals("true") : true;
  }
  
  /**
   * Splits chartSeries<N><Attribute> into the series prefix, a zero-based id and the attribute
   * name, so chartSeries12Color gives the prefix chartSeries12, id 11 and the attribute Color. The
   * digit scan starts at index 12, one past the first digit.
   */
  private void handleChartSeriesItems(String key, String value) {
    String seriesElemKey;
    if (mSeriesElementAttributesMap == null)
      mSeriesElementAttributesMap = new TreeMap<String,Map<String,String>>();
    int idx = 12;

    //split the numeric series index from the attribute name that follows it
    for (int j = idx; idx < key.length(); j++) {
        if (!Character.isDigit(key.charAt(j))) {
            idx = j;
            break;
        }
    }

    seriesElemKey = key.substring(0, idx);
    String seriesElemId = key.substring(11, idx);
    
    // The series number in the key is one-based and the stored id subtracts one; a non-numeric
    // index throws NumberFormatException.
    int sId = Integer.parseInt(seriesElemId);
    seriesElemId = String.valueOf(sId - 1);
       
    Map<String,String> sAttrs = 
          (Map)mSeriesElementAttributesMap.get(seriesElemKey);
    
    String seriesAttrKey = key.substring(idx);
    if (sAttrs == null) {
      sAttrs = new TreeMap<String, String>();
      mSeriesElementAttributesMap.put(seriesElemKey, sAttrs); 
      // The id is written once, when the series map is first created.
      sAttrs.put("id", seriesElemId);
    }
    
    // Any attribute name starting with A sets assignedToY2, which is true only for the value Y2.
    if (seriesAttrKey.startsWith("A")) { 
        String trueOrFalse =  "Y2".equals(value) ? "true" : "false";        
        sAttrs.put("assignedToY2", trueOrFalse);
    }
    else if (seriesAttrKey.equalsIgnoreCase("color"))
      sAttrs.put("color", value);
    else if (seriesAttrKey.equalsIgnoreCase("CombinationChartType"))
      sAttrs.put("markerType", value);
    else if (seriesAttrKey.equalsIgnoreCase("markerShape")) {
        // Marker shapes and line styles outside the allowed sets are ignored silently.
        if (mSeriesMarkerShapes.contains(value))
          sAttrs.put("markerShape", value);
    } else if (seriesAttrKey.equalsIgnoreCase("lineStyle")) {
        if (mSeriesLineStyles.contains(value))
          sAttrs.put("lineStyle", value);
    } else if (seriesAttrKey.equalsIgnoreCase("lineWidth")) {
        // Empty width and explode values are skipped.
        if (value != null && value.length() > 0)
          sAttrs.put("lineWidth", value);      
    } else if (seriesAttrKey.equalsIgnoreCase("pieSliceExplode")) {
        if (value != null && value.length() > 0)
          sAttrs.put("pieSliceExplode", value);
    }
    else {
      sLog.warning("Currently unsupported Chart SeriesItems attribute: " +
                   key + ": " + value);
    }
  }
  
  /**
   * Read from the raw attribute, which the property loop does not remove.
   */
  @Override
  public String getGraphType() {
    return getAttribute("chartGType");
  }
  /**
   * Image sizes without conversion; null until a width or height attribute has been processed.
   */
  @Override
  public String getImageHeight() {
    return mImageHeight;
  }
  
  @Override
  public String getImageWidth() {
    return mImageWidth;
  }

  /**
   * Sizes after DMSDataUtil.convertMeasure has been applied to px values.
   */
  @Override
  public String getFoImageHeight() {
      return mFoImageHeight;
  }
  
  @Override
  public String getFoImageWidth() {
      return mFoImageWidth;
  }


  @Override
  public String getChartX1Separator() {
    return mChartX1Separator;
  }

  @Override
  public String getChartLegendLabelSeparator() {
    return mChartLegendLabelSeparator;
  }


  @Override
  public Map<String, String> getGraphNodeAttributes() {
    return mGraphNodeAttributes;
  }

  /**
   * Charts never report subtotal or total columns.
   */
  @Override
  public boolean hasSubtotalColumn(){
    return false;
  }

  @Override
  public boolean hasTotalColumn(){
    return false;
  }

  @Override
  public Map<String, String> getGraphChildElementProperties() {
    return mGraphChildProperties;
  }
  
  @Override 
  public String getTemplateID(){
      return mID;
  }
  
  /**
   * Root element name: Gaugeset for gauges, Graph otherwise.
   */
  @Override
  public String getRootTagName(){
    return bIsGauge ? "Gaugeset" : "Graph";
  }
  
  @Override
  public Map<String, Map<String, String>> getGaugeProperties() {
    return mGaugeChildProperties;
  }
  
  @Override
  public String getGaugeName() { return mGaugeName; }
  /**
   * When no gaugeRowLabel was given, caches the first measure label, or an empty string when there
   * is none; later calls return the cached value even if the labels change.
   */
  @Override
  public String getGaugeMeasureTitle() {
      if (mGaugeMeasureTitle == null) 
        mGaugeMeasureTitle = (mMeasureFieldLabels != null && mMeasureFieldLabels.size() > 0) ?
          mMeasureFieldLabels.get(0) : ""; 
      return mGaugeMeasureTitle; 
  }
  /**
   * An empty title is reported as null.
   */
  @Override
  public String getGaugeTitle() {       
        return (mGaugeTitle != null && !mGaugeTitle.isEmpty()) ? 
            mGaugeTitle : null;
  }
  
  @Override
  public boolean isGauge() { return bIsGauge; }
  
  @Override
  public  List<String> getMeasureFieldLabels() { return mMeasureFieldLabels; }
  
  /**
   * Replaces the labels computed in __init; getGaugeMeasureTitle uses them only if it has not
   * cached a title yet.
   */
  public void setMeasureFieldLabels(List<String> labels) {
    mMeasureFieldLabels = labels;
  }

  
  public List<XPTRepeatableField> getColLablesBindingList() {
    return mXPTColumnLabels;
  }
  
  public List<XPTRepeatableField> getRowLablesBindingList() {
      return mXPTRowLabels;
  }
  
  /**
   * Builds one BindingInfo per field, in the same order as the fields.
   */
  private List<BindingInfo> getBindingInfoList(List<XPTRepeatableField> flds) {
      List<BindingInfo> bindingInfoList = new ArrayList<BindingInfo>(flds.size());
      
      for (XPTRepeatableField fld : flds) {
          XPTFormulaBinding fb = fld.getFormulaBinding();
          bindingInfoList.add(fb.getBindingInfo());
      }      
      return bindingInfoList;
  }

  /**
   * Null when init created no column label list.
   */
  @Override
  public List<BindingInfo> getColLabelsBindingInfoList() {
      List<BindingInfo> bindingInfoList  = null;
      if (mXPTColumnLabels != null) {
            bindingInfoList = getBindingInfoList(mXPTColumnLabels);
      }

      return bindingInfoList;
  }

  /**
   * Null when init found no row bindings.
   */
  @Override
  public List<BindingInfo> getRowLabelsBindingInfoList() {
      List<BindingInfo> bindingInfoList  = null;
      if (mXPTRowLabels != null) {
          bindingInfoList = getBindingInfoList(mXPTRowLabels);
      }

      return bindingInfoList;
  }
 
  
  @Override
  public Map<String, Map<String, String>> getSeriesElementAttributesMap() {
    return mSeriesElementAttributesMap;
  }
  
  /**
   * False when there is no filter; otherwise the filter decides.
   */
  @Override
  public boolean hasTopOrBottomFilter() {   
    if (mDMSFilter == null)
        return false;
    return mDMSFilter.hasTopOrBottomOperator();
  }

  @Override
  public Map<String, Map<String, String>> getGenericAttributesMap() {
    return mGenericAttributesMap;
  }
  
  /**
   * The public form of the lazy lookup: a missing element gets an empty map that is registered, so
   * the result is never null.
   */
  @Override
  public Map<String, String> getGenericPropertyAttributes(String propertyKey) {
      Map<String,String> genAttrs = mGenericAttributesMap.get(propertyKey);
      if (genAttrs == null) {
          genAttrs = new TreeMap<String, String>();
          mGenericAttributesMap.put(propertyKey, genAttrs);
      }
      return genAttrs;
  }
  
  public Map<String, String> getViewFormatAttributes() {
      return mViewFormatAttributes;
  }

  /**
   * default maps to an empty path, and the other known names map to style files in one fixed
   * resource folder, some under a different file name, such as bw to blackwhite.xml. Any other
   * name becomes a file of that name plus .xml in the same folder. style must not be null.
   */
  public static String getChartStyle(String style) { 
      if(style.equals("default")){
          style = "";
      }else if(style.equals("april")){
          style = "/oracle/dss/graph/styles/april.xml";
      }else if(style.equals("autumn")){
          style = "/oracle/dss/graph/styles/autumn_simple.xml";
      }else if(style.equals("bw")){
          style = "/oracle/dss/graph/styles/blackwhite.xml";
      }else if(style.equals("comet")){
          style = "/oracle/dss/graph/styles/comet.xml";
      }else if(style.equals("confetti")){
          style = "/oracle/dss/graph/styles/confetti.xml";
      }else if(style.equals("earth")){
          style = "/oracle/dss/graph/styles/earth.xml";
      }else if(style.equals("executive")){
          style = "/oracle/dss/graph/styles/executive.xml";
      }else if(style.equals("financial")){
          style = "/oracle/dss/graph/styles/financial.xml";
      }else if(style.equals("glass")){
          style = "/oracle/dss/graph/styles/glass.xml";
      }else if(style.equals("nautical")){
          style = "/oracle/dss/graph/styles/nautical.xml";
      }else if(style.equals("projection")){
          style = "/oracle/dss/graph/styles/projection.xml";
      }else if(style.equals("regatta")){
          style = "/oracle/dss/graph/styles/regatta_simple.xml";
      }else if(style.equals("southwest")){
          style = "/oracle/dss/graph/styles/southwest.xml";
      }else{
          //maybe user provides their own xml document describes the chart style
          style =  "/oracle/dss/graph/styles/" + style + ".xml";
      }
      return style;
  }
  


  /**
   * An index past the end gives null instead of an exception.
   */
  @Override
  public IData.TYPE getColLabelsTypeAt(int index) {
      return (index < mColLabelsType.size()) ? 
          mColLabelsType.get(index) : null;
  }
  
  @Override
  public IData.TYPE getRowLabelsTypeAt(int index) {
      return (index < mRowLabelsType.size()) ?
          mRowLabelsType.get(index) : null;
  }
 
  /**
   * The keys are renamed to the timeAxis form only when a date column was found.
   */
  @Override
  public Map<String, String> getTimeAxisFormatProperties() {
    return mTimeAxisFormatProperties;
  }

  @Override
  public boolean hasTimeAxis() {
    return bHasTimeAxis;
  }

  @Override
  public boolean isY1AxisLogScaling() {
    return bY1AxisLogScaling;
  }

  @Override
  public boolean isY2AxisLogScaling() {
    return bY2AxisLogScaling;
  }


  @Override
  public Map<String, String> getY1ViewFormatAttributes() {
      return mY1ViewFormatAttributes;
  }

  @Override
  public Map<String, String> getY2ViewFormatAttributes() {
      return mY2ViewFormatAttributes;
  }
  
  @Override
  public Map<String, String> getY1AxisViewFormatAttributes() {
     return mY1AxisViewFormatAttributes;
  }

  @Override
  public Map<String, String> getY2AxisViewFormatAttributes() {
      return mY2AxisViewFormatAttributes;
  }
  
  @Override
  public boolean hideX1Axis(){
    return !bX1AxisVisible;
  }
  
  @Override
  public boolean hideY1Axis() {
    return !bY1AxisVisible;
  }
  
  @Override
  public boolean hideY2Axis() {
    return !bY2AxisVisible;    
  }
  
  @Override
  public String getSliceLabelFormat() {
    return mSliceLabelFormat;
  }

  
  /**
   * The same 4/3 factor that convertFontSize uses.
   */
  public static final float CHART_DPI_RATIO = (float)(4.0/3.0);//"96.0/ 72.0";
  
  
  @Override
  public String getAltText() {
      return mAltText;
  }
}
