/*
 * Writes a chart or gauge template out as XML through the stream writer inherited from
 * ChartRenderer. The calls must come in order: preRender opens the document and root element,
 * render adds the property elements and then a LocalGridData block, and postRender closes and
 * releases the writer. Data comes from one of two sources, chosen by whether mPresenter is null.
 * With no presenter, a summary-view tree from the chart view is walked. With a presenter, cells
 * are read by row and column index, and those indices are remapped through update lists when
 * bIndicesUpdated is set. Inherited counters such as mNumRows, mNumColumns, mNumMeasures and
 * mTopOrBottomFilterSize decide the grid shape in both paths.
 */
package oracle.xdo.template.mobile.dms.service.render;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLStreamException;

import oracle.xdo.template.mobile.dms.api.DataMatrix;
import oracle.xdo.template.mobile.dms.api.DataQueryRequest;
import oracle.xdo.template.mobile.dms.api.IDataSetService;
import oracle.xdo.template.mobile.dms.api.IDataStore;
import oracle.xdo.template.mobile.dms.api.IRenderer;
import oracle.xdo.template.mobile.dms.api.IViewContext;
import oracle.xdo.template.mobile.dms.api.internal.ChartTemplate;
import oracle.xdo.template.mobile.dms.api.internal.IChartView;
import oracle.xdo.template.mobile.dms.api.internal.IDataSummaryView;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.DataQueryException;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.common.internal.DataTuple;
import oracle.xdo.template.mobile.dms.dataquery.ComponentModel;
import oracle.xdo.template.mobile.dms.dataquery.ComponentPresenter;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext.DATA_TYPE;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.service.xpt.XPTChart;

/**
 * Overrides the three render phases and reports IR_CHART as its output type.
 */
public class InteractiveChartRenderer extends ChartRenderer {
  protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.render");
  /**
   * Hides the parent's field of the same name, which the second constructor reads through super. A
   * null value sends preRender, render and renderChartProperties down the summary-view path.
   */
  DataMatrix  mPresenter = null;

  /**
   * Stores the matrix in this class's own field as well, because code here reads only the hiding
   * field.
   */
  public InteractiveChartRenderer(ChartTemplate xptChart, DataMatrix presenter) {
    super (xptChart, presenter);
    mPresenter = presenter;
  }
  
  public InteractiveChartRenderer(ChartTemplate xptChart, ComponentPresenter presenter) {
    super (xptChart, presenter);
    // Field initializers run after the super call returns, so this field is still null here and
    // takes whatever the parent constructor stored in its own mPresenter.
    if (mPresenter == null){
      mPresenter = super.mPresenter;
    }
  }

  /**
   * Leaves mPresenter null, so rendering uses the chart view's summary view.
   */
  public InteractiveChartRenderer(IChartView chartView, ChartTemplate xptChart) {
    super (chartView, xptChart);
  }
  
  /**
   * Builds a presenter from the template's data query request. The model gives the datum
   * expressions and the context path, and the path is used to open a data store from dataService.
   * If a DataQueryException occurs, it is only logged and mPresenter stays null, so the chart
   * falls back to the summary-view path.
   */
  public InteractiveChartRenderer(IChartView chartView, ChartTemplate xptChart, IDataSetService dataService) {
    super (chartView, xptChart);
    // The template must be an XPTChart here; otherwise the cast throws ClassCastException.
    if (!((XPTChart)xptChart).isForChartGenerator()){
      DataQueryRequest dataRequest = xptChart.getDataQueryRequest();
      if (dataRequest != null){
        try {
          ComponentModel model = new ComponentModel(dataRequest);
          // Datum expressions sit at the level just past every grouping level. For example, 2 row
          // levels and 1 column level give level 3.
          mDatumEpxressions = model.getExpressionsAt(model.getRowLevelCount()+model.getColumnLevelCount());
          IDataStore ds = dataService.createDataStore(model.getContextPath());
          mPresenter = new ComponentPresenter(model, ds);
        } catch (DataQueryException e) {
          sLog.severe("Failed to construct interactiveChartRenderer with dataQuery API. \n" + e.getMessage());
        }
      }
    } else{
     sLog.info("Chart Generator impl...\n");
     // Builds the same objects as the other branch, but without the null check on the request.
     try{
      DataQueryRequest dataRequest = xptChart.getDataQueryRequest();
      ComponentModel model = new ComponentModel(dataRequest);
      mDatumEpxressions = model.getExpressionsAt(model.getRowLevelCount()+model.getColumnLevelCount());
      IDataStore ds = dataService.createDataStore(model.getContextPath());
      mPresenter = new ComponentPresenter(model, ds);
      
     } catch (DataQueryException e) {
       sLog.severe("Failed to construct interactiveChartRenderer with dataQuery API. \n" + e.getMessage());
     }
    }
  }

  @Override
  void preRender(IViewContext viewContext) throws XDODmsException {
    if (mPresenter == null){
      mChartView.populateView(viewContext);
      mGlobalSummaryView = mChartView.getDataSummaryView();
    } else {
     
      // Filters and analytic functions are applied to the presenter here, before render reads any
      // data from it.
      applyFilterAndAnalyticFunctions();
      int colCount = mPresenter.getColumnCount() -1 ;
      int rowCount = mPresenter.getRowCount() -1 ;
     
      boolean boundApplied = false;
      if (mNumColumns > 0 && mTopOrBottomFilterSize < colCount) {
        colCount = mTopOrBottomFilterSize;
        boundApplied = true;
      }

      if (mNumRows > 0 && !boundApplied && mTopOrBottomFilterSize < rowCount) {
        rowCount = mTopOrBottomFilterSize;
      }
      
      if (mNumRows==0 && mNumMeasures > 1) {
        rowCount = mPresenter.getDatumCount();
      }
     
      if (mNumColumns==0 && mNumRows > 0 && mNumMeasures > 1) {
        colCount = mPresenter.getDatumCount();
      }
      
    }
    
    mDefaultOutputFilePath= "C:/user/My Documents/chart_ixml.xml";
    try {
      // Declares UTF-8 and XML 1.0; the writer must not have produced any output before this call.
      mXmlStreamWriter.writeStartDocument("UTF-8", "1.0");
      String rootTagName = mChartTemplate.getRootTagName();
      // This root element stays open through render and is closed by postRender, so every later
      // element nests inside it.
      mXmlStreamWriter.writeStartElement(rootTagName);
      // Root attributes must be written now. A StAX writer accepts attributes only right after
      // writeStartElement, before any child element.
      mXmlStreamWriter.writeAttribute("cacheKey", mCacheKey);

      Map<String,String> graphAttrs = mChartTemplate.getGraphNodeAttributes();
      if (graphAttrs != null) {
        for (Entry<String, String> ent : graphAttrs.entrySet()) {
          mXmlStreamWriter.writeAttribute(ent.getKey(), ent.getValue());
        }

        // Time-axis attributes are added only when the graph attribute map is non-null.
        // TAT_IRREGULAR is written after the template's own time-axis properties.
        if (isTimeSeries()) {
          Map<String,String> timeAxisProps = mChartTemplate.getTimeAxisFormatProperties();
          for (Entry<String, String> ent : timeAxisProps.entrySet()) {
            mXmlStreamWriter.writeAttribute(ent.getKey(), ent.getValue());
          }
          mXmlStreamWriter.writeAttribute("timeAxisType", "TAT_IRREGULAR");
        }
      }
    }catch (XMLStreamException e) {
      String errLog = "Pre-Rendering Chart failed!";
      sLog.severe(errLog);
      // Wraps the stream failure so callers see only XDODmsException.
      throw new XDODmsException(errLog, e);
    }
  }
  
  @Override
  void postRender(IViewContext viewContext) throws XDODmsException {
    // Closes the root element opened in preRender, ends the document, then flushes and closes the
    // writer. No rendering call can follow this.
    try {
      // end root element
      mXmlStreamWriter.writeEndElement(); 
      
      mXmlStreamWriter.writeEndDocument();
      mXmlStreamWriter.flush();
      mXmlStreamWriter.close();
    } catch (XMLStreamException e) {
      String errLog = "Post Rendering Chart failed!";
      sLog.severe(errLog);
      throw new XDODmsException(errLog, e);
    }
  }
  
  @Override
  void render(IViewContext viewContext) throws XDODmsException {
    // Property elements are written before LocalGridData, so they come first inside the root.
    try {
      renderChartProperties(viewContext);
      if (mPresenter == null)
        renderChartData(viewContext);
      else
        renderChartDataWithDataRequest(viewContext);
    } catch (XMLStreamException e) {
      String errLog = "Post Rendering Chart failed!";
      sLog.severe(errLog);
      throw new XDODmsException(errLog, e);
    }
  }

  @Override
  void renderChartProperties(IViewContext viewContext) throws XMLStreamException {
    // mGlobalSummaryView is set by preRender when there is no presenter. On that path the subview
    // tree is walked from depth 0, starting with a "root" column tuple.
    if (mGlobalSummaryView != null) {
      IDataSummaryView subview = mGlobalSummaryView.getSubview();
      mColumnTuples.add(new DataTuple("root"));
      if (subview != null) {
        renderSubview(subview, viewContext, 0);
      }
      // A fresh list is created before updatePresenterList runs; renderMeasureRow later indexes
      // this list by top/bottom position.
      mMeasurePresenterList = new ArrayList<MeasurePresenter>();
      updatePresenterList(mMeasurePresenters);;
    }
    
    mXmlStreamWriter.writeStartElement("ImageSize");
    // The FO image size is used only when both the presenter and the view context are null; every
    // other case uses the regular image size.
    String w = (mPresenter==null && viewContext == null)? mChartTemplate.getFoImageWidth():mChartTemplate.getImageWidth();
    String h = (mPresenter==null && viewContext == null)? mChartTemplate.getFoImageHeight():mChartTemplate.getImageHeight();
    mXmlStreamWriter.writeAttribute("width", w);
    mXmlStreamWriter.writeAttribute("height", h);
    mXmlStreamWriter.writeEndElement();
    
    // A shallow copy, so removing consumed keys below leaves the template's outer map unchanged,
    // although the inner attribute maps are shared.
    Map<String,Map<String,String>> genericAttrsMap = new HashMap<String, Map<String,String>>(mChartTemplate.getGenericAttributesMap());
    Map<String,Map<String,String>> graphFontProperties = mChartTemplate.getGraphFontProperties();
    
    // A gauge writes a single Gauge element with selected children instead of the per-key font
    // elements in the other branch.
    if (mChartTemplate.isGauge()) {
      Map<String,Map<String,String>> gaugeProperties = mChartTemplate.getGaugeProperties();
      mXmlStreamWriter.writeStartElement("Gauge");
      
      String gaugeType = mChartTemplate.getGraphNodeAttributes().get("gaugeType");
      // A status meter gets a visible LegendArea whenever the template's gauge properties have no
      // LegendArea entry.
      if ("STATUSMETER".equals(gaugeType) && gaugeProperties.get("LegendArea") == null) {
        mXmlStreamWriter.writeStartElement("LegendArea");
        mXmlStreamWriter.writeAttribute("visible", "true");
        mXmlStreamWriter.writeEndElement();
      }
      
      // Only keys Background, LegendArea, or ones starting with Indicator or Threshold produce
      // output; any other gauge key is ignored.
      for (Entry<String, Map<String,String>> ent : gaugeProperties.entrySet()) {
        String key = ent.getKey();
        Map<String,String> attrs = ent.getValue();
        if (key.equals("Background") || key.equals("LegendArea")) {
          mXmlStreamWriter.writeStartElement(key);
          for (Entry<String, String> ent0 : attrs.entrySet()) {
            mXmlStreamWriter.writeAttribute(ent0.getKey(), ent0.getValue());
          }
          mXmlStreamWriter.writeEndElement();
        } 
        else if (key.startsWith("Indicator")) {
          mXmlStreamWriter.writeStartElement(key);
          for (Entry<String, String> ent0 : attrs.entrySet()) {
            mXmlStreamWriter.writeAttribute(ent0.getKey(), ent0.getValue());
          }
          // SFX Skin
          mXmlStreamWriter.writeStartElement("SFX");
          mXmlStreamWriter.writeAttribute("fillType", "FT_COLOR");
          mXmlStreamWriter.writeEndElement();
          
          mXmlStreamWriter.writeEndElement();
        }
        else if (key.startsWith("Threshold")) {
          // The threshold index is the key's last character. For example, "Threshold2" gives index
          // "2", and "Threshold12" also gives "2".
          String indexValue = key.substring(key.length()-1, key.length());
          mXmlStreamWriter.writeStartElement("Threshold");
          mXmlStreamWriter.writeAttribute("index", indexValue);
          for (Entry<String, String> ent0 : attrs.entrySet()) {
            mXmlStreamWriter.writeAttribute(ent0.getKey(), ent0.getValue());
          }
          mXmlStreamWriter.writeEndElement();
        }
      }
      mXmlStreamWriter.writeEndElement();
    }
    else {
      // For pie or ring charts, MarkerText is renamed to SliceLabel below. A separate SliceLabel
      // entry is therefore dropped when MarkerText exists, so the element is not written twice.
      if (bIsPieOrRing) {
        Map<String,String> mkProps = graphFontProperties.get("MarkerText");
       
        if (mkProps != null) {
          graphFontProperties.remove("SliceLabel");
        }
      }
      for (Entry<String, Map<String,String>> ent : graphFontProperties.entrySet()) {
        String key = ent.getKey();
        // Copied so the removals below do not change the inner map the template returned.
        Map<String,String> valMap = new HashMap<String, String>(ent.getValue());
        // Visibility is read before any renaming, so a renamed SliceLabel keeps MarkerText's
        // visibility.
        String visible = valMap.get("visible");
        // handle pie chart - tricky
        if (bIsPieOrRing) {
          if (key.equals("MarkerText")) {
            key = "SliceLabel";
          }
          else if (key.equals("O1TickLabel")) {
            key = "PieLabel";
          }
        }
        mXmlStreamWriter.writeStartElement(key);
        // A SliceLabel writes visible only when it is "false". Its textType comes from the
        // template's slice label format when one is set.
        if (key.equals("SliceLabel")) {
          if ("false".equals(visible)) {
            mXmlStreamWriter.writeAttribute("visible", visible);
          }
          String sliceFormat = mChartTemplate.getSliceLabelFormat();
          if (sliceFormat != null) {
            mXmlStreamWriter.writeAttribute("textType", sliceFormat);
          }
        }
        // Generic attributes for the same key go onto this element. They are then removed from the
        // copy so the generic loop further down does not write them again.
        Map<String,String> genericAttrs = genericAttrsMap.get(key);
        if (genericAttrs != null) {
          for (Entry<String, String> ent0 : genericAttrs.entrySet()) {
            String entKey = ent0.getKey();
            mXmlStreamWriter.writeAttribute(entKey, ent0.getValue());
          }
          genericAttrsMap.remove(key);
        }
        
        // For titles, Text and visible move from the font map onto the element itself. Text is
        // renamed to text, and neither value reaches GraphFont.
        if (key.equals("Y2Title") || key.equals("Y1Title") || key.equals("O1Title") || key.equals("X1Title")) {
          visible = valMap.remove("visible");
          String textValue = valMap.remove("Text");
          if (textValue != null || visible != null) {
            if (textValue != null) {
              mXmlStreamWriter.writeAttribute("text", textValue);
            }
            if (visible != null) {
              mXmlStreamWriter.writeAttribute("visible", visible);
            }
          }
        }
         
        else if (key.equals("O1TickLabel") || key.equals("PieLabel")) {
           // The first key ending in "Degree" is removed from the font map whatever its value. For
           // example, "90Degree"="true" writes textRotation="90" and turns automatic rotation off.
           String k0 = null;
           for (Entry<String, String> ent0 : valMap.entrySet()) {
             if (ent0.getKey().endsWith("Degree")) {
               k0  = ent0.getKey();
               break;
             }
           }
           if (k0 != null) {
            String v0 = valMap.remove(k0);
            int idx = k0.indexOf("Degree");
            if (idx >= 0 && v0.equals("true") ) {
              mXmlStreamWriter.writeAttribute("textRotation", k0.substring(0, idx));
              mXmlStreamWriter.writeAttribute("automaticRotation", "AR_NO_ROTATE");
            }
           }
         }
        
        //Add axis/GraphFont attributes
        String isVisible="false";
        if (valMap.size() > 0) {
          isVisible = valMap.get("visible");
         // Only Title writes visible at this point; for other keys, writeGraphFont leaves it out.
         if( key.equals("Title") && isVisible != null ){
           mXmlStreamWriter.writeAttribute("visible", isVisible);
           valMap.remove("visible");
         }
          // GraphFont is a child element, so all of this element's own attributes must already be
          // written before this call.
          writeGraphFont(valMap);
        }
        
        // Add child elements
        if (key.equals("MarkerText") || key.equals("SliceLabel")) {
          Map<String, String> viewFormatAttrs = ((XPTChart) mChartTemplate)
                  .getViewFormatAttributes();
          Map<String, String> y1ViewFormatProps = mChartTemplate
                  .getY1ViewFormatAttributes();
          Map<String, String> y2ViewFormatProps = mChartTemplate
                  .getY2ViewFormatAttributes();

          // add y1 view format if seen
          if (viewFormatAttrs != null && viewFormatAttrs.size() > 0) {
            viewFormatAttrs.putAll(y1ViewFormatProps);
          } else {
            viewFormatAttrs = y1ViewFormatProps;
          }

          // MarkerText wraps each format in a Y1ViewFormat or Y2ViewFormat element, while
          // SliceLabel gets a bare ViewFormat element.
          if (key.equals("MarkerText")) {
            // check y1view format for marker text on axis
            if (viewFormatAttrs.size() > 0) {
              mXmlStreamWriter.writeStartElement("Y1ViewFormat");
              renderViewFormat(viewFormatAttrs);
              mXmlStreamWriter.writeEndElement();
            }

            // check y2 view format for marker text on axis
            if (y2ViewFormatProps != null && y2ViewFormatProps.size() > 0) {
              mXmlStreamWriter.writeStartElement("Y2ViewFormat");
              renderViewFormat(y2ViewFormatProps);
              mXmlStreamWriter.writeEndElement();
            }

          } else {
            if (viewFormatAttrs != null && viewFormatAttrs.size() > 0) {
              renderViewFormat(viewFormatAttrs);
            }

          }
        }
        
        mXmlStreamWriter.writeEndElement();
        
        // A RING chart with a visible or unspecified SliceLabel also gets a sibling
        // RingTotalLabel. It uses the same font map after the title and degree keys have been
        // removed.
        if (mGraphType.equals("RING") && key.equals("SliceLabel") 
             && (isVisible == null || "true".equals(isVisible))) {
          mXmlStreamWriter.writeStartElement("RingTotalLabel");
          writeGraphFont(valMap);
          mXmlStreamWriter.writeEndElement();
        }
      }
    }
    
    // Add hiding axis info if available
    if (mGraphType != null && mChartTemplate.hideX1Axis()) {
      // BUBBLE and SCATTER types hide X1Axis, and every other graph type hides O1Axis.
      String axis = (mGraphType.startsWith("BUBBLE") || mGraphType.startsWith("SCATTER"))?"X1Axis":"O1Axis";
      mXmlStreamWriter.writeStartElement(axis);
      mXmlStreamWriter.writeAttribute("visible", "false");
      mXmlStreamWriter.writeEndElement();
    }

    // Add slice label format for PIE_MULTI, RING_MULTI, PIE_BAR & RING_BAR
    String sliceLabelFormat = mChartTemplate.getSliceLabelFormat();
    // Multi and bar variants of pie and ring get a standalone SliceLabel that carries only
    // textType.
    if (sliceLabelFormat != null  && (mGraphType.equals("PIE_MULTI") || mGraphType.equals("RING_MULTI")
        || mGraphType.equals("PIE_BAR") || mGraphType.equals("RING_BAR"))) {
      mXmlStreamWriter.writeStartElement("SliceLabel");
      mXmlStreamWriter.writeAttribute("textType", sliceLabelFormat);
      mXmlStreamWriter.writeEndElement();
    }

    // Add generic attributes
    for (Entry<String, Map<String,String>> ent0 : genericAttrsMap.entrySet()) {
      String key0 = ent0.getKey();
      mXmlStreamWriter.writeStartElement(key0);
      Map<String,String> attrs = ent0.getValue();
      for (Entry<String, String> ent1 : attrs.entrySet()) {          
        mXmlStreamWriter.writeAttribute(ent1.getKey(), ent1.getValue());
      }
      
      // Background and PlotArea get an SFX solid colour fill child after their attributes.
      if (key0.equals("Background") || key0.equals("PlotArea")) {
        // Add SFX Skin
        mXmlStreamWriter.writeStartElement("SFX");
        mXmlStreamWriter.writeAttribute("fillType", "FT_COLOR");
        mXmlStreamWriter.writeEndElement();
      }
      else if (key0.equals("Y1Axis") || key0.equals("Y2Axis")) {
        // A Y axis is given visible="false" when the template hides it, followed by a ViewFormat
        // child built from that axis's view-format attributes.
        Map<String,String> attrMap = key0.equals("Y1Axis")?mChartTemplate.getY1AxisViewFormatAttributes():mChartTemplate.getY2AxisViewFormatAttributes();
        
        if (key0.equals("Y1Axis")) {
          if (mChartTemplate.hideY1Axis() ) {
            mXmlStreamWriter.writeAttribute("visible", "false");
          }
        } else {
          if (mChartTemplate.hideY2Axis()) {
            mXmlStreamWriter.writeAttribute("visible", "false");
          }          
        }
        
        renderViewFormat(attrMap);        
      }
      
      mXmlStreamWriter.writeEndElement();
    }
    
    // Add series items
    Map<String, Map<String, String>> seriesItems = mChartTemplate.getSeriesElementAttributesMap();
    if (seriesItems != null) {
      mXmlStreamWriter.writeStartElement("SeriesItems");
      for (Entry<String, Map<String, String>> seriesItem : seriesItems.entrySet()) {
        // add series element with attributes
        mXmlStreamWriter.writeStartElement("Series");
        for (Entry<String, String> attr : seriesItem.getValue()
                .entrySet()) {
          String attrKey = attr.getKey();
          String attrVal = attr.getValue();
          mXmlStreamWriter.writeAttribute(attrKey, attrVal);
        }
        mXmlStreamWriter.writeEndElement();
      }
      mXmlStreamWriter.writeEndElement();
    }
  }
  
  /**
   * Writes a ViewFormat child of the current element, with every entry of the map as an attribute.
   */
  void renderViewFormat(Map<String, String> viewFormatAttrs) throws XMLStreamException
  {
    mXmlStreamWriter.writeStartElement("ViewFormat");
    for (Entry<String, String> ent0 : viewFormatAttrs.entrySet()) {
      mXmlStreamWriter.writeAttribute(ent0.getKey(), ent0.getValue());
    }
    mXmlStreamWriter.writeEndElement();
  }
  
  /**
   * Writes a GraphFont child with every entry except visible, since visibility belongs on the
   * parent element.
   */
  void writeGraphFont(Map<String,String> graphFontProperties) throws XMLStreamException {
    mXmlStreamWriter.writeStartElement("GraphFont");
    for (Entry<String, String> ent0 : graphFontProperties.entrySet()) {
      String key = ent0.getKey();
      if (!"visible".equals(key)) {
        mXmlStreamWriter.writeAttribute(key, ent0.getValue());
      }
    }
    mXmlStreamWriter.writeEndElement();
  }

  @Override
  void renderChartData(IViewContext viewContext) throws XMLStreamException {
    mXmlStreamWriter.writeStartElement("LocalGridData");
   
    if(isTimeSeries()) {
        mXmlStreamWriter.writeAttribute("timeAxis", "true");
    }
   
    int colCount = mChartView.getColCount();
    boolean boundApplied = false;
    // A top/bottom filter bounds columns first and bounds rows only if it did not bound columns.
    // For example, filter size 5 with 8 columns gives colCount 5 and leaves rows unchanged. An
    // unset filter size is Integer.MAX_VALUE, which never passes these checks.
    if (mNumColumns > 0 && mTopOrBottomFilterSize < colCount) {
      colCount = mTopOrBottomFilterSize;
      boundApplied = true;
    }

    int rowCount = mChartView.getRowCount();
    if (mNumRows > 0 && !boundApplied && mTopOrBottomFilterSize < rowCount) {
      rowCount = mTopOrBottomFilterSize;
    }
    
    // Measures stand in for a missing axis. With no row groups and 3 measures, rowCount becomes 3.
    // With rows but no column groups and 3 measures, colCount becomes 3.
    if (mNumRows == 0 && mNumMeasures > 1) {
      rowCount = mNumMeasures;
    }

    if (mNumColumns == 0 && mNumRows > 0 && mNumMeasures > 1) {
      colCount = mNumMeasures;
    }
    
    mXmlStreamWriter.writeAttribute("rowCount", String.valueOf(rowCount));
    mXmlStreamWriter.writeAttribute("colCount", String.valueOf(colCount));
    
    // populate row labels
    mXmlStreamWriter.writeStartElement("RowLabels");
    // With row groups and no column groups, the top/bottom filter and priority buffer are applied
    // to the global view. With column groups, row labels are collected only when a filter size is
    // set.
    if (mNumRows > 0) {
      if (mNumColumns == 0) {
        processTopOrBottomFilterIfAny(mGlobalSummaryView, "", true);
        populatePriorityBufferIfAny(mGlobalSummaryView);
      } else {
        if (mTopOrBottomFilterSize != Integer.MAX_VALUE) {
          mRowFieldLabels = new ArrayList<String>();
          populateRowLabelsFields(mGlobalSummaryView, "", mRowFieldLabels);
        }
      }
      writeRowOrColumnLabels(mGlobalSummaryView, "", true);
    }
    else if (mChartTemplate.isGauge()) {
      // A gauge with no row groups writes a single label holding the gauge measure title.
      String labelText = "DefaultText";
      mXmlStreamWriter.writeStartElement("Label");
      labelText = mChartTemplate.getGaugeMeasureTitle();
      mXmlStreamWriter.writeCharacters(labelText);
      mXmlStreamWriter.writeEndElement();
    } 
    else {
      // no row level groupby just measure, so add measure label text
      renderLabelTexts();
    }
    mXmlStreamWriter.writeEndElement();
    
    // populate column labels
    mXmlStreamWriter.writeStartElement("ColLabels");
    // Column labels come from the global view's subview. A titled gauge repeats its title once for
    // each child of that subview.
    if (mGlobalSummaryView != null) {
      IDataSummaryView subview = mGlobalSummaryView.getSubview();
      if (mNumColumns > 0) {
        processTopOrBottomFilterIfAny(subview, "", false);
        populatePriorityBufferIfAny(subview);
        String gaugeTitle = mChartTemplate.getGaugeTitle();
        if (mChartTemplate.isGauge() && gaugeTitle != null) {
          int cnt = subview.getChildren() != null ? subview.getChildren().size():0;
          for (int j = 0; j < cnt; j++) {
            mXmlStreamWriter.writeStartElement("Label");
            mXmlStreamWriter.writeCharacters(gaugeTitle);
            mXmlStreamWriter.writeEndElement();
          }          
        }
        else {
          writeRowOrColumnLabels(subview, "", false);
        }
      }
      else if (mNumRows > 0) {
        if (mChartTemplate.isGauge()) {
          mXmlStreamWriter.writeStartElement("Label");
          String labelText = mChartTemplate.getGaugeName();
          mXmlStreamWriter.writeCharacters(labelText);
          mXmlStreamWriter.writeEndElement();
        }
        else {
          renderLabelTexts();
        }
      }
    }
    mXmlStreamWriter.writeEndElement();
    // render measure values
    if (mNumMeasures > 0) {
      mXmlStreamWriter.writeStartElement("DataValues");
      // Case: Scalar expression
      if (mNumColumns <= 0 && mNumRows <= 0) {
        List<Object> aggregateValues = mGlobalSummaryView.getAggregateValues();
        for (int m = 0; m < mNumMeasures; m++) {
          Object val = aggregateValues.get(m);
          mXmlStreamWriter.writeStartElement("RowData");
          mXmlStreamWriter.writeStartElement("Cell");
          if (val != null) {
            String v = val.toString();
            mXmlStreamWriter.writeCharacters(v);
          }
          mXmlStreamWriter.writeEndElement();
          mXmlStreamWriter.writeEndElement();
        }        
      }
      else if (mNumColumns == 0 && mPriorityBuffer != null ){
        List<Integer> indices = mPriorityBuffer.getPriorityRecordIndices();
        int sz = indices.size();
        for (int j = 0; j < sz; j++) {
          mXmlStreamWriter.writeStartElement("RowData");
          for (int k = 0; k < mNumMeasures; k++) {
            mXmlStreamWriter.writeStartElement("Cell");
            String v = mMappedMeasureValues.get(indices.get(j)).get(k).toString();
            if ("NaN".equals(v)) {
              v = "";
            }
            mXmlStreamWriter.writeCharacters(v);
            mXmlStreamWriter.writeEndElement();           
          }
          mXmlStreamWriter.writeEndElement();
        }
      }
      else{
        // Any other layout is walked recursively, and each measure row is rendered through
        // renderMeasureRow.
        renderCompositeSummaryView(mGlobalSummaryView, viewContext, 0);
      }
      mXmlStreamWriter.writeEndElement();
    }
    
    mXmlStreamWriter.writeEndElement();
  }
  
  /**
   * Returns "" for null or "root", leaves an empty string unchanged, and turns any other value
   * into epoch milliseconds by parsing it as an XML Schema dateTime. For example,
   * "1970-01-01T00:00:01Z" becomes "1000". Text that does not parse makes DatatypeConverter throw
   * IllegalArgumentException.
   */
  private String convertDateLabel(String dateLabel){
    if (dateLabel != null && !dateLabel.equals("root")){
      String converted = dateLabel;
      if (dateLabel != null && !dateLabel.isEmpty()){
        Calendar c = DatatypeConverter.parseDateTime(dateLabel);
        Date dt = c.getTime();
        Long lv = dt.getTime();
        converted = lv.toString();
      }
      return converted;
    }
    return "";
  }
  
  /**
   * Builds the grid from the presenter matrix. Labels and cells are addressed by matrix index, and
   * when bIndicesUpdated is set those indices come from the presenter's update lists.
   */
  void renderChartDataWithDataRequest(IViewContext viewContext) throws XMLStreamException {
   
    List<String> measureLabels = ((XPTChart)mChartTemplate).getMeasureFieldLabels();
    // When the template has no measure labels, the presenter's datum headers are used and stored
    // on the template for later calls.
    if (measureLabels == null || measureLabels.isEmpty()){
      measureLabels = mPresenter.getDatumHeaders();
      ((XPTChart)mChartTemplate).setMeasureFieldLabels(measureLabels);
    }
    
    mXmlStreamWriter.writeStartElement("LocalGridData");
   
    if(isTimeSeries()) {
        mXmlStreamWriter.writeAttribute("timeAxis", "true");
    }
   
    mUpdatedRowIndices = mPresenter.getUpdatedRowIndices();
    mUpdatedColumnIndices = mPresenter.getUpdatedColumnIndices();
    // Each count is the size of its update list, or 1 when that list is empty.
    int rowCount =  mUpdatedRowIndices.isEmpty() ? 1 : mUpdatedRowIndices.size();
    int colCount =  mUpdatedColumnIndices.isEmpty() ? 1 : mUpdatedColumnIndices.size();
    
    if (mNumRows == 0 && mNumMeasures > 1) {
      rowCount = mPresenter.getDatumCount();
    }

    if (mNumColumns == 0 && mNumRows > 0 && mNumMeasures > 1) {
      colCount = mPresenter.getDatumCount();
    }
    
    // With updated indices, the list sizes replace every earlier count, including the
    // measure-based overrides, and may be 0.
    if (bIndicesUpdated){
      rowCount = mUpdatedRowIndices.size();
      colCount = mUpdatedColumnIndices.size();
    }
    
    //for global case.
    if (rowCount==1 && colCount==1 && !mUpdatedRowIndices.isEmpty() && !mUpdatedColumnIndices.isEmpty()
        && mUpdatedRowIndices.get(0)==0 && mUpdatedColumnIndices.get(0)==0){
      colCount = 0;
    }
    
    mXmlStreamWriter.writeAttribute("rowCount", String.valueOf(rowCount));
    mXmlStreamWriter.writeAttribute("colCount", String.valueOf(colCount));
    
    // populate row labels
    mXmlStreamWriter.writeStartElement("RowLabels");
    if (mNumRows > 0) {
      ExpressionContext.DATA_TYPE type = ((XPTChart)mChartTemplate).getRowLabelType(1);
      // Row labels typed as dates allow only one row level and throw RuntimeException otherwise;
      // the type is read for level 1.
      if (DATA_TYPE.DATE == type && mNumRows > 1){
        throw new RuntimeException("Number of rows is more than one for date type.");
      }

      if (DATA_TYPE.DATE == type && mNumRows ==1){
        // Each label comes from the update list position i. When that list is empty, every label
        // is "No Data". Date labels are written as epoch milliseconds.
        for  (int i = 0; i < rowCount; i++){
          mXmlStreamWriter.writeStartElement("Label");
          //prob only when update, can have multiple values here
          int idx = ( mUpdatedRowIndices != null && !mUpdatedRowIndices.isEmpty()) ? mUpdatedRowIndices.get(i) : (i + 1);
          String valStr = (mUpdatedRowIndices != null && !mUpdatedRowIndices.isEmpty()) ? mPresenter.getRowLabels(idx) : "No Data";
          valStr = convertDateLabel(valStr);
          mXmlStreamWriter.writeCharacters(valStr);
          mXmlStreamWriter.writeEndElement();
        }
      } else{
          for (int i = 0; i < rowCount; i++) {
            mXmlStreamWriter.writeStartElement("Label");
            //prob only when update, can have multiple values here
            int idx = ( mUpdatedRowIndices != null && !mUpdatedRowIndices.isEmpty()) ? mUpdatedRowIndices.get(i) : (i + 1);
            String valStr = (mUpdatedRowIndices != null && !mUpdatedRowIndices.isEmpty()) ? mPresenter.getRowLabels(idx) : "No Data";

            mXmlStreamWriter.writeCharacters(valStr);
            mXmlStreamWriter.writeEndElement();
          }
      }
    }
    else if (mChartTemplate.isGauge()) {
      String labelText = "DefaultText";
      mXmlStreamWriter.writeStartElement("Label");
      labelText = mChartTemplate.getGaugeMeasureTitle();
      mXmlStreamWriter.writeCharacters(labelText);
      mXmlStreamWriter.writeEndElement();
    } 
    else {
      // no row level groupby just measure, so add measure label text
      renderLabelTexts();
    }
    mXmlStreamWriter.writeEndElement();
    
    // populate column labels
    mXmlStreamWriter.writeStartElement("ColLabels");
    if (mNumColumns > 0) {
      String gaugeTitle = mChartTemplate.getGaugeTitle();
      // A titled gauge writes one title label here, and the column labels below are written after
      // it as well.
      if (mChartTemplate.isGauge() && gaugeTitle != null) {
        int cnt = 1;
        for (int j = 0; j < cnt; j++) {
          mXmlStreamWriter.writeStartElement("Label");
          mXmlStreamWriter.writeCharacters(gaugeTitle);
          mXmlStreamWriter.writeEndElement();
        }          
      }
      // The column label type comes from the first column expression of the business context when
      // one exists, and from the template's level-1 column type otherwise.
      ExpressionContext.DATA_TYPE type = ExpressionContext.DATA_TYPE.TEXT;
      List<ExpressionHandler> ehs = mBusinessContext.getColumnExpressionHandlers();
      if (ehs != null && ehs.size() > 0){
        type = ehs.get(0).getExpression().getDataType();
      }else {
        type = ((XPTChart) mChartTemplate).getColumnLabelType(1);
      }
      
      if (DATA_TYPE.DATE == type && mNumColumns > 1){
        throw new RuntimeException("Number of columns is more than one for date type.");
      }

      if (DATA_TYPE.DATE == type && mNumColumns ==1){
        
        for  (int i = 0; i < colCount; i++){
          mXmlStreamWriter.writeStartElement("Label");
          //prob only when update, can have multiple values here
          int idx = (mUpdatedColumnIndices != null && !mUpdatedColumnIndices.isEmpty()) ? mUpdatedColumnIndices.get(i) : (i + 1);
          String valStr = (mUpdatedColumnIndices != null && !mUpdatedColumnIndices.isEmpty()) ? mPresenter.getColumnLabels(idx) : "No Data";
          valStr = convertDateLabel(valStr);
          mXmlStreamWriter.writeCharacters(valStr);
          mXmlStreamWriter.writeEndElement();
        }
        
      } else{
        for (int i = 0; i < colCount; i++) {
          mXmlStreamWriter.writeStartElement("Label");
          //prob only when update, can have multiple values here
          int idx = (mUpdatedColumnIndices != null && !mUpdatedColumnIndices.isEmpty()) ? mUpdatedColumnIndices.get(i) : (i + 1);
          String valStr = (mUpdatedColumnIndices != null && !mUpdatedColumnIndices.isEmpty()) ? mPresenter.getColumnLabels(idx) : "No Data";
          mXmlStreamWriter.writeCharacters(valStr);
          mXmlStreamWriter.writeEndElement();
        }
      }
    }
    else if (mNumRows > 0) {
      if (mChartTemplate.isGauge()) {
        mXmlStreamWriter.writeStartElement("Label");
        String labelText = mChartTemplate.getGaugeName();
        mXmlStreamWriter.writeCharacters(labelText);
        mXmlStreamWriter.writeEndElement();
      }
      else {
        renderLabelTexts();
      }
    }
    mXmlStreamWriter.writeEndElement();
    
    // render measure values
    if (mNumMeasures > 0) {
      mXmlStreamWriter.writeStartElement("DataValues");
      // Case: Scalar expression
      if (mNumRows <= 0 && mNumColumns <= 0) {
        List<Object> aggregateValues = null;
        try {
          // If getData throws, the exception is only printed and aggregateValues stays null, so
          // the loop below then writes empty cells.
          aggregateValues = mPresenter.getData(0, 0);
        } catch (FormulaException e) {
          e.printStackTrace();
        }
        for (int m = 0; m < mNumMeasures; m++) {
          Object val = aggregateValues != null ? aggregateValues.get(m) : null;
          mXmlStreamWriter.writeStartElement("RowData");
          mXmlStreamWriter.writeStartElement("Cell");
          if (val != null) {
            String v = val.toString();
            mXmlStreamWriter.writeCharacters(v);
          }
          mXmlStreamWriter.writeEndElement();
          mXmlStreamWriter.writeEndElement();
        }        
      }
      else {
        // With update lists, i and j are positions in those lists starting at 0. Otherwise they
        // are matrix indices starting at 1 for a grouped axis, which skips the header at index 0,
        // and at 0 for an ungrouped axis.
        int rowEnd = bIndicesUpdated?mUpdatedRowIndices.size():mPresenter.getRowCount();
        int colEnd = bIndicesUpdated?mUpdatedColumnIndices.size():mPresenter.getColumnCount();
        int rowStart = mNumRows == 0 ? 0:(bIndicesUpdated?0:1);
        int colStart = mNumColumns == 0 ? 0:(bIndicesUpdated?0:1);
        int measureEnd = mNumMeasures;
        // When both rows and columns are grouped, only the first measure of each cell is written.
        if (mNumRows > 0 && mNumColumns > 0 ) {
          measureEnd = 1;
        }
        
        for (int i = rowStart; i < rowEnd; i++) {
         // With no row groups and several measures, each measure gets its own RowData across the
         // columns. For example, a 1-row matrix with 2 measures and column indices 1 to 3 gives 2
         // RowData elements of 3 cells each.
         if (mNumRows == 0 && mNumMeasures > 1) { 
          for (int k = 0; k < measureEnd; k++) {
              mXmlStreamWriter.writeStartElement("RowData");
              for (int j = colStart; j < colEnd; j++) {
                writeDataCell(i, j, k);
              }
              mXmlStreamWriter.writeEndElement();
          }
         } else  {
            // Otherwise there is one RowData per row, with cells ordered by column and then by
            // measure. For example, 2 columns and 2 measures give c1m0, c1m1, c2m0, c2m1.
            mXmlStreamWriter.writeStartElement("RowData");
            for (int j = colStart; j < colEnd; j++) {
              for (int k = 0; k < measureEnd; k++) {
                writeDataCell(i, j, k);
              }
            }
            mXmlStreamWriter.writeEndElement();
          }
        }
      }
      mXmlStreamWriter.writeEndElement();
    }
    mXmlStreamWriter.writeEndElement();
  }

  /**
   * Writes "0" when the value is missing, null, NaN, past the end of the measure list, or when the
   * lookup throws; a thrown exception is only logged. Positions are mapped through the update
   * lists when bIndicesUpdated is set.
   */
  private void writeDataCell(int i, int j, int k) throws XMLStreamException {
    mXmlStreamWriter.writeStartElement("Cell");
    String v = "0";
    int ridx = bIndicesUpdated ? mUpdatedRowIndices.get(i):i;
    int cidx = bIndicesUpdated ? mUpdatedColumnIndices.get(j):j;
    try{  
      List<Object> vals = mPresenter.getData(ridx, cidx);
      if (vals != null && k < vals.size()){
        Object obj = vals.get(k);
        if (obj != null && (!(obj instanceof Double) || !((Double)obj).isNaN() ) ) {
          v = obj.toString();
        }
      }
    }catch (Exception ex){
      sLog.severe("Unexpected exception for data access at " + i + ", " + j + ", " + k + " failed.");
    }
    mXmlStreamWriter.writeCharacters(v);
    mXmlStreamWriter.writeEndElement();
  }
  
  @Override
  protected void renderMeasureRow(IDataSummaryView sv, IViewContext viewContext) throws XMLStreamException {
    updateMeasureValues(sv);
    if (mTopOrBottomIndices != null) {
      updatePresenterList(mMeasurePresenters);
      int sz = mTopOrBottomIndices.size();
      int tsz = mMeasurePresenterList.size();
      for (int j = 0; j < sz; j++) {
        int idx = mTopOrBottomIndices.get(j);
        MeasurePresenter mp = mMeasurePresenterList.get(idx);
        mp.renderMeasureCells(mXmlStreamWriter);
      }
    }
    else { 
      int sz = mMeasurePresenters.size();
      for (int j = 0; j < sz; j++) {
        MeasurePresenter mp = mMeasurePresenters.get(j);
        mp.renderMeasureCells(mXmlStreamWriter);
      }
    } 
  }
  
  @Override
  public IRenderer.OUTPUT_TYPE getOutputType() {
    return IRenderer.OUTPUT_TYPE.IR_CHART;
  }
}
