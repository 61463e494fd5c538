package oracle.xdo.template.mobile.dms.service.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.template.mobile.dms.api.DataQueryRequest;
import oracle.xdo.template.mobile.dms.api.IDataSetService;
import oracle.xdo.template.mobile.dms.api.internal.IComponentData;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.DataQueryException;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.IViewAccessor;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.common.internal.DataFormatter;
import oracle.xdo.template.mobile.dms.common.internal.DataTuple;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;
import oracle.xdo.template.mobile.dms.data.ComponentData;
import oracle.xdo.template.mobile.dms.data.ListView;
import oracle.xdo.template.mobile.dms.data.TableView;
import oracle.xdo.template.mobile.dms.dataquery.ComponentModel;
import oracle.xdo.template.mobile.dms.dataquery.ComponentPresenter;
import oracle.xdo.template.mobile.dms.dataquery.DataQueryRequestImpl;
import oracle.xdo.template.mobile.dms.service.xpt.XPTCrosstab;
import oracle.xdo.template.mobile.dms.service.xpt.XPTDataField;
import oracle.xdo.template.mobile.dms.service.xpt.XPTList;
import oracle.xdo.template.mobile.dms.service.xpt.XPTMeasureItem;
import oracle.xdo.template.mobile.dms.service.xpt.XPTReport;
import oracle.xdo.template.mobile.dms.service.xpt.XPTTable;
import oracle.xdo.template.mobile.dms.util.DMSConstants;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;

/**
 * Writes a report template with its data as an XSL-FO document: one page sequence whose body
 * holds the report's text boxes, data fields, tables, lists and crosstabs in order.
 */
public class FoDocumentRenderer
{
  protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.render");

  private final XPTReport mReport;
  private final IDataSetService mDataSetService;
  private final Map<Template, FoRenderer> mRendererMap = new LinkedHashMap<Template, FoRenderer>();

  public FoDocumentRenderer(XPTReport report, IDataSetService dataSetService)
  {
    mReport = report;
    mDataSetService = dataSetService;
  }

  IDataSetService getDataSetService()
  {
    return mDataSetService;
  }

  /** Picks the FO renderer of each template of the report body; other templates are left out. */
  public void populateRendererMap()
  {
    mRendererMap.clear();
    List<Template> body = mReport.getBodyChildTemplates();
    if (body == null)
      return;
    for (Template t : body)
    {
      FoRenderer r = null;
      switch (t.getTemplateType())
      {
        case TEXT_BOX: r = new TextBoxRenderer(t, this); break;
        case DATA_FIELD: r = new DataFieldFoRenderer(t, this); break;
        case TABLE: r = new TableFoRenderer(t, this); break;
        case LIST: r = new ListFoRenderer(t, this); break;
        case CROSSTAB: r = new CrosstabFoRenderer(t, this); break;
        default: sLog.warning("No FO rendering for a " + t.getTemplateType());
      }
      if (r != null)
        mRendererMap.put(t, r);
    }
  }

  /** Gives each template the data at its context path, with its filters. */
  public IViewAccessor getViewAccessor()
  {
    return new IViewAccessor()
    {
      public IComponentData getComponentData(Template template)
      {
        return mDataSetService.createComponentData(template);
      }
    };
  }

  public void render(IViewAccessor viewAccessor) throws XDODmsException
  {
    XMLStreamWriter xsw = mDataSetService.getXmlStreamWriter();
    try
    {
      xsw.writeStartDocument("UTF-8", "1.0");
      xsw.setPrefix("fo", DMSConstants.FO_NAMESPACE);
      xsw.setPrefix("xdofo", DMSConstants.XDOFO_NAMESPACE);
      xsw.writeStartElement(DMSConstants.FO_NAMESPACE, "root");
      xsw.writeNamespace("fo", DMSConstants.FO_NAMESPACE);
      xsw.writeNamespace("xdofo", DMSConstants.XDOFO_NAMESPACE);

      xsw.writeStartElement(DMSConstants.FO_NAMESPACE, DMSConstants.LAYOUT_MASTER_SET);
      xsw.writeStartElement(DMSConstants.FO_NAMESPACE, "simple-page-master");
      xsw.writeAttribute("master-name", "page");
      Map<String, String> page = mReport.getPageProperties();
      if (page != null)
      {
        writeMeasure(xsw, "page-width", page.get("width"));
        writeMeasure(xsw, "page-height", page.get("height"));
      }
      // the report gives its margin converted already
      String margin = mReport.getPageMargin();
      if (margin != null && margin.length() > 0)
        xsw.writeAttribute("margin", margin);
      xsw.writeEmptyElement(DMSConstants.FO_NAMESPACE, "region-body");
      xsw.writeEndElement();
      xsw.writeEndElement();

      xsw.writeStartElement(DMSConstants.FO_NAMESPACE, "page-sequence");
      xsw.writeAttribute("master-reference", "page");
      xsw.writeStartElement(DMSConstants.FO_NAMESPACE, "flow");
      xsw.writeAttribute("flow-name", "xsl-region-body");
      // a flow needs at least one block
      xsw.writeEmptyElement(DMSConstants.FO_NAMESPACE, "block");
      for (FoRenderer r : mRendererMap.values())
        r.render(viewAccessor);
      xsw.writeEndElement();
      xsw.writeEndElement();
      xsw.writeEndElement();
      xsw.writeEndDocument();
      xsw.flush();
    }
    catch (XMLStreamException e)
    {
      throw new XDODmsException("Writing the FO document failed", e);
    }
  }

  private static void writeMeasure(XMLStreamWriter xsw, String name, String value) throws XMLStreamException
  {
    if (value != null && value.length() > 0)
      xsw.writeAttribute(name, value.contains("px") ? DMSDataUtil.convertCompoundMeasure(value) : value);
  }

  /** A data field outside any repeating part shows the value of the first record. */
  static class DataFieldFoRenderer extends FoRenderer
  {
    DataFieldFoRenderer(Template template, FoDocumentRenderer owner)
    {
      super(template, owner);
    }

    void render(IViewAccessor viewAccessor) throws XDODmsException
    {
      XPTDataField field = (XPTDataField) mTemplate;
      ComponentData data = (ComponentData) viewAccessor.getComponentData(mTemplate);
      List<Integer> rows = data.getFilteredRowIndices();
      Object val = rows.isEmpty() ? null : data.getTemplateFieldViews().get(0).getValue(rows.get(0));
      try
      {
        writeBlock(DMSDataUtil.convertViewValue(val, field.getBusinessContext().getFieldType(field.getFieldID()),
                                                field.getDataFormatter()), field.getCSSAttributes());
      }
      catch (XMLStreamException e)
      {
        throw new XDODmsException("Writing data field " + field.getFieldID() + " failed", e);
      }
    }
  }

  /** A table: a header row of the column labels, then a row per record that passes its filters. */
  static class TableFoRenderer extends FoRenderer
  {
    TableFoRenderer(Template template, FoDocumentRenderer owner)
    {
      super(template, owner);
    }

    void render(IViewAccessor viewAccessor) throws XDODmsException
    {
      XPTTable table = (XPTTable) mTemplate;
      ComponentData data = (ComponentData) viewAccessor.getComponentData(mTemplate);
      TableView view = new TableView(data, table);
      TableRenderer cells = new TableRenderer(view, table);
      List<Map<String, String>> colProps = table.getTableColumnFoProperties();
      try
      {
        startFo("table");
        getWriter().writeAttribute("table-layout", "fixed");
        getWriter().writeAttribute("width", "100%");
        for (int j = 0; j < cells.getColumnCount(); j++)
          getWriter().writeEmptyElement(DMSConstants.FO_NAMESPACE, "table-column");
        startFo("table-header");
        startFo("table-row");
        for (String label : table.getTableHeaderLabels())
        {
          startFo("table-cell");
          writeBlock(label, null);
          getWriter().writeEndElement();
        }
        getWriter().writeEndElement();
        getWriter().writeEndElement();
        startFo("table-body");
        List<Integer> rows = view.getFilteredRowIndices();
        if (rows.isEmpty())
        {
          // a table body needs a row
          startFo("table-row");
          startFo("table-cell");
          writeBlock("", null);
          getWriter().writeEndElement();
          getWriter().writeEndElement();
        }
        for (int row : rows)
        {
          startFo("table-row");
          for (int j = 0; j < cells.getColumnCount(); j++)
          {
            startFo("table-cell");
            String v = cells.getCellValue(row, j);
            DataFormatter df = table.getFieldTemplate(j).getDataFormatter();
            writeBlock(df == null || v.length() == 0 ? v : df.apply(v), colProps != null && j < colProps.size() ? colProps.get(j) : null);
            getWriter().writeEndElement();
          }
          getWriter().writeEndElement();
        }
        getWriter().writeEndElement();
        getWriter().writeEndElement();
      }
      catch (XMLStreamException e)
      {
        throw new XDODmsException("Writing table " + table.getTemplateID() + " failed", e);
      }
    }
  }

  /** A list: a block per value of its field, in the list's order. */
  static class ListFoRenderer extends FoRenderer
  {
    ListFoRenderer(Template template, FoDocumentRenderer owner)
    {
      super(template, owner);
    }

    void render(IViewAccessor viewAccessor) throws XDODmsException
    {
      XPTList list = (XPTList) mTemplate;
      ListView view = new ListView((ComponentData) viewAccessor.getComponentData(mTemplate), list);
      view.populateView(null);
      IData.TYPE type = view.getDataFieldView().getType();
      try
      {
        startFo("block");
        writeFoProperties(list.getCSSAttributes());
        for (DataTuple tuple : view.getListOfValues())
          writeBlock(DMSDataUtil.convertViewValue(tuple.get(0), type, list.getDataFormatter()), null);
        getWriter().writeEndElement();
      }
      catch (XMLStreamException e)
      {
        throw new XDODmsException("Writing list " + list.getTemplateID() + " failed", e);
      }
    }
  }

  /**
   * A crosstab: its row headers by its column headers, each cell giving the measures aggregated
   * over the cell's records, with a total row and total columns.
   */
  static class CrosstabFoRenderer extends FoRenderer
  {
    CrosstabFoRenderer(Template template, FoDocumentRenderer owner)
    {
      super(template, owner);
    }

    /** The data query of the crosstab; each measure by its aggregation (a sum by default). */
    ComponentPresenter query() throws DataQueryException
    {
      XPTCrosstab ct = (XPTCrosstab) mTemplate;
      DataQueryRequestImpl req = new DataQueryRequestImpl(ct.getBusinessContext(), ct.getContextPath());
      for (String fld : ct.getRowFieldIDs())
        req.addRow(fld, DataQueryRequest.Selector.SortOrder.ASCENDING);
      for (String fld : ct.getColumnFieldIDs())
        req.addColumn(fld, DataQueryRequest.Selector.SortOrder.ASCENDING);
      List<String> labels = ct.getMeasureLabels();
      int i = 0;
      for (XPTMeasureItem mi : ct.getMeasureItems())
      {
        IValueExpression ve = mi.getValueExpression();
        IData.FUNC_TYPE fn = ve != null && ve.isUnaryAggregation() ? ve.getFunctorType() : IData.FUNC_TYPE.SUM;
        String name = fn == IData.FUNC_TYPE.COUNT_DISTINCT ? "COUNTD" : fn.name();
        req.addDatum(name + "({" + mi.getFieldID() + "})").setLabel(labels != null && i < labels.size() ? labels.get(i) : null);
        i++;
      }
      ComponentModel model = new ComponentModel(req);
      return new ComponentPresenter(model, mReportingService.createDataStore(model.getContextPath()));
    }

    void render(IViewAccessor viewAccessor) throws XDODmsException
    {
      XPTCrosstab ct = (XPTCrosstab) mTemplate;
      try
      {
        ComponentPresenter p = query();
        List<Integer> rows = new ArrayList<Integer>(p.getUpdatedRowIndices());
        List<Integer> cols = new ArrayList<Integer>(p.getUpdatedColumnIndices());
        if (p.getRowLevelCount() > 0)
          rows.add(0);
        if (p.getColumnLevelCount() > 0)
          cols.add(0);
        int datums = p.getDatumCount();
        startFo("table");
        getWriter().writeAttribute("id", "crosstab" + ct.getTemplateID());
        startFo("table-header");
        startFo("table-row");
        for (String h : p.getRowHeaders())
          headerCell(h);
        for (int c : cols)
          for (String d : p.getDatumHeaders())
            headerCell(c == 0 ? d : p.getColumnLabels(c) + " " + d);
        getWriter().writeEndElement();
        getWriter().writeEndElement();
        startFo("table-body");
        for (int r : rows)
        {
          startFo("table-row");
          List<Object> labels = p.getRowLabelValues(r);
          for (int k = 0; k < p.getRowLevelCount(); k++)
            headerCell(r == 0 ? (k == 0 ? "Total" : "") : String.valueOf(labels.get(k)));
          for (int c : cols)
          {
            List<Object> vals = p.getData(r, c);
            for (int d = 0; d < datums; d++)
            {
              Object v = vals == null ? null : vals.get(d);
              boolean empty = v == null || (v instanceof Double && ((Double) v).isNaN());
              startFo("table-cell");
              writeBlock(empty ? "" : DMSDataUtil.formatDoubleZeroDecimal(v.toString()), null);
              getWriter().writeEndElement();
            }
          }
          getWriter().writeEndElement();
        }
        getWriter().writeEndElement();
        getWriter().writeEndElement();
      }
      catch (DataQueryException e)
      {
        throw new XDODmsException("The data of crosstab " + ct.getTemplateID() + " failed", e);
      }
      catch (XMLStreamException e)
      {
        throw new XDODmsException("Writing crosstab " + ct.getTemplateID() + " failed", e);
      }
    }

    private void headerCell(String text) throws XMLStreamException
    {
      startFo("table-cell");
      writeBlock(text, null);
      getWriter().writeEndElement();
    }
  }
}
