/*
 * Turns an XPT report and its data sets into one XSL-FO document, written to the XML stream writer
 * that the data set service hands out; each nested FoRenderer asks the same service for its writer
 * through getWriter. populateRendererMap must run first: it fixes the body components and their
 * order. render then writes the page masters, the header and footer static content and the flow,
 * and asks each body renderer in turn to write its elements in place. Containers such as layout
 * grids, headers, footers and repeat sections build fresh renderers for their children through
 * renderAll. The only shared mutable state is mGroupPath and mGroupRows, which a repeat section
 * sets around its children so that inGroup narrows every data-bound renderer below it to that
 * value's rows.
 */
package oracle.xdo.template.mobile.dms.service.render;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.template.mobile.dms.api.DataQueryRequest;
import oracle.xdo.template.mobile.dms.api.IDataSetService;
import oracle.xdo.template.mobile.dms.api.internal.IComponentData;
import oracle.xdo.template.mobile.dms.api.internal.LayoutGridCellTemplate;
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
import oracle.xdo.template.mobile.dms.dvt.GraphWrapper;
import oracle.xdo.template.mobile.dms.service.xpt.XPTAggregateField;
import oracle.xdo.template.mobile.dms.service.xpt.XPTChart;
import oracle.xdo.template.mobile.dms.service.xpt.XPTCrosstab;
import oracle.xdo.template.mobile.dms.service.xpt.XPTDataField;
import oracle.xdo.template.mobile.dms.service.xpt.XPTGrid;
import oracle.xdo.template.mobile.dms.service.xpt.XPTImage;
import oracle.xdo.template.mobile.dms.service.xpt.XPTLayoutGrid;
import oracle.xdo.template.mobile.dms.service.xpt.XPTList;
import oracle.xdo.template.mobile.dms.service.xpt.XPTRepeatSection;
import oracle.xdo.template.mobile.dms.service.xpt.XPTReport;
import oracle.xdo.template.mobile.dms.service.xpt.XPTTable;
import oracle.xdo.template.mobile.dms.util.DMSConstants;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;

/**
 * Writes a report template with its data as an XSL-FO document: one page sequence with the page
 * header and footer as static content, whose body holds the report's components in order.
 */
public class FoDocumentRenderer
{
  protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.render");

  private final XPTReport mReport;
  private final IDataSetService mDataSetService;
  /**
   * Body templates mapped to their renderers. It is a LinkedHashMap so that render writes them in
   * the body's order. Only populateRendererMap fills it, so until that runs the flow holds just
   * its empty block.
   */
  private final Map<Template, FoRenderer> mRendererMap = new LinkedHashMap<Template, FoRenderer>();
  /** The context path and rows of the repeat section value being rendered; null outside one. */
  private String mGroupPath = null;
  /**
   * Set and restored only by RepeatSectionFoRenderer, together with mGroupPath; null rows mean no
   * repeat section value is being rendered.
   */
  private List<Integer> mGroupRows = null;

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
    // Clearing first makes a repeated call rebuild the map rather than add to it; a null body
    // leaves the map empty.
    mRendererMap.clear();
    List<Template> body = mReport.getBodyChildTemplates();
    if (body == null)
      return;
    for (Template t : body)
    {
      // createRenderer logs each template that has no FO renderer and returns null for it, so the
      // body is rendered without it.
      FoRenderer r = createRenderer(t);
      if (r != null)
        mRendererMap.put(t, r);
    }
  }

  FoRenderer createRenderer(Template t)
  {
    // Chart and gauge share one renderer. Any other type gets a warning and null, and every caller
    // treats null as nothing to render.
    switch (t.getTemplateType())
    {
      case TEXT_BOX: return new TextBoxRenderer(t, this);
      case DATA_FIELD: return new DataFieldFoRenderer(t, this);
      case TABLE: return new TableFoRenderer(t, this);
      case LIST: return new ListFoRenderer(t, this);
      case CROSSTAB: return new CrosstabFoRenderer(t, this);
      case CHART: case GAUGE: return new ChartFoRenderer(t, this);
      case IMAGE: return new ImageFoRenderer(t, this);
      case LAYOUT_GRID: return new LayoutGridFoRenderer(t, this);
      case REPEAT_SECTION: return new RepeatSectionFoRenderer(t, this);
      default: sLog.warning("No FO rendering for a " + t.getTemplateType()); return null;
    }
  }

  /** Renders templates in order (the children of a grid cell, a repeat section, a header or footer). */
  void renderAll(List<Template> templates, IViewAccessor viewAccessor) throws XDODmsException
  {
    // Unlike the body's renderers, these are made anew on every call, so a repeat section's
    // children get fresh renderers for each of its values; a null list writes nothing.
    if (templates != null)
      for (Template t : templates)
      {
        FoRenderer r = createRenderer(t);
        if (r != null)
          r.render(viewAccessor);
      }
  }

  /** The rows among the given ones (null: every row) of the repeat section value being rendered (all outside one). */
  List<Integer> inGroup(String contextPath, List<Integer> rows)
  {
    // Outside a repeat section, or for data at another context path, the given rows pass through
    // unchanged, null included.
    if (mGroupRows == null || !mGroupPath.equals(contextPath))
      return rows;
    // Copies before retainAll so that neither the caller's list nor mGroupRows changes, and the
    // order of the copied list is kept. Example: group rows [2, 5, 7] and given rows [1, 2, 7]
    // give [2, 7]; given null gives a copy of [2, 5, 7].
    List<Integer> in = new ArrayList<Integer>(rows == null ? mGroupRows : rows);
    in.retainAll(mGroupRows);
    return in;
  }

  /** Gives each template the data at its context path, with its filters. */
  public IViewAccessor getViewAccessor()
  {
    // Each call makes a new accessor, and each lookup asks the data set service to create the
    // component data again, so nothing is cached here between components.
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
    // FoRenderer.getWriter asks this same service for its writer, and the body renderers' output
    // has to land inside the flow opened below.
    XMLStreamWriter xsw = mDataSetService.getXmlStreamWriter();
    try
    {
      xsw.writeStartDocument("UTF-8", "1.0");
      // Binding the prefixes before the root lets the writer use fo: and xdofo: on every element;
      // writeNamespace then declares both on the root.
      xsw.setPrefix("fo", DMSConstants.FO_NAMESPACE);
      xsw.setPrefix("xdofo", DMSConstants.XDOFO_NAMESPACE);
      xsw.writeStartElement(DMSConstants.FO_NAMESPACE, "root");
      xsw.writeNamespace("fo", DMSConstants.FO_NAMESPACE);
      xsw.writeNamespace("xdofo", DMSConstants.XDOFO_NAMESPACE);

      // a master per page position: the page header leaves the first page, the footer the last,
      // unless they are to show there
      xsw.writeStartElement(DMSConstants.FO_NAMESPACE, DMSConstants.LAYOUT_MASTER_SET);
      // Example: with no first-page header and with a last-page footer, 'first' hides its header
      // region and 'only' hides the header but keeps the footer, while 'rest' always shows both.
      writeMaster(xsw, "rest", true, true);
      writeMaster(xsw, "first", mReport.hasFirstPageHeader(), true);
      writeMaster(xsw, "last", true, mReport.hasLastPageFooter());
      writeMaster(xsw, "only", mReport.hasFirstPageHeader(), mReport.hasLastPageFooter());
      xsw.writeStartElement(DMSConstants.FO_NAMESPACE, "page-sequence-master");
      xsw.writeAttribute("master-name", "page");
      xsw.writeStartElement(DMSConstants.FO_NAMESPACE, "repeatable-page-master-alternatives");
      // XSL-FO uses the first alternative whose condition a page meets. 'only' comes first because
      // a one-page document is both first and last and would otherwise match 'first'.
      for (String pos : new String[] { "only", "first", "last", "rest" })
      {
        xsw.writeEmptyElement(DMSConstants.FO_NAMESPACE, "conditional-page-master-reference");
        xsw.writeAttribute("page-position", pos);
        xsw.writeAttribute("master-reference", pos);
      }
      xsw.writeEndElement();
      xsw.writeEndElement();
      xsw.writeEndElement();

      xsw.writeStartElement(DMSConstants.FO_NAMESPACE, "page-sequence");
      xsw.writeAttribute("master-reference", "page");
      // Static content has to come before the flow in a page sequence; a null header or footer
      // template writes none.
      writeStaticContent(xsw, "xsl-region-before", mReport.getPageHeaderTemplate(), viewAccessor);
      writeStaticContent(xsw, "xsl-region-after", mReport.getPageFooterTemplate(), viewAccessor);
      xsw.writeStartElement(DMSConstants.FO_NAMESPACE, "flow");
      xsw.writeAttribute("flow-name", "xsl-region-body");
      // a flow needs at least one block
      xsw.writeEmptyElement(DMSConstants.FO_NAMESPACE, "block");
      // Each renderer writes its complete elements into the open flow, in map order.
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
      // Only stream errors are wrapped here; an XDODmsException from a component renderer passes
      // through unchanged.
      throw new XDODmsException("Writing the FO document failed", e);
    }
  }

  private void writeMaster(XMLStreamWriter xsw, String name, boolean header, boolean footer) throws XMLStreamException
  {
    xsw.writeStartElement(DMSConstants.FO_NAMESPACE, "simple-page-master");
    xsw.writeAttribute("master-name", name);
    // All four masters get the same page size and margin, so they differ only in which regions are
    // named to receive content.
    Map<String, String> page = mReport.getPageProperties();
    if (page != null)
    {
      // Width and height are written only when present and non-empty; writeMeasure converts pixel
      // values.
      writeMeasure(xsw, "page-width", page.get("width"));
      writeMeasure(xsw, "page-height", page.get("height"));
    }
    // the report gives its margin converted already
    String margin = mReport.getPageMargin();
    if (margin != null && margin.length() > 0)
      xsw.writeAttribute("margin", margin);
    String before = mReport.getPageHeaderHeight();
    String after = mReport.getPageFooterHeight();
    // The body's top and bottom margins equal the header and footer heights, which reserves the
    // space the before and after regions take; a null height leaves both that margin and that
    // region out. region-body is written first, as the simple-page-master content model requires.
    xsw.writeEmptyElement(DMSConstants.FO_NAMESPACE, "region-body");
    if (before != null)
      xsw.writeAttribute("margin-top", before);
    if (after != null)
      xsw.writeAttribute("margin-bottom", after);
    writeRegion(xsw, "region-before", before, header);
    writeRegion(xsw, "region-after", after, footer);
    xsw.writeEndElement();
  }

  /** A header or footer region; one the page does not show gets a name no static content has. */
  private static void writeRegion(XMLStreamWriter xsw, String region, String extent, boolean shown) throws XMLStreamException
  {
    // With no extent no region is written at all, even when shown is true.
    if (extent == null)
      return;
    xsw.writeEmptyElement(DMSConstants.FO_NAMESPACE, region);
    xsw.writeAttribute("extent", extent);
    // Example: a shown region-before is named xsl-region-before, which the flow-name written by
    // writeStaticContent targets; a hidden one becomes hidden-region-before, so the header's space
    // stays reserved but blank.
    xsw.writeAttribute("region-name", shown ? "xsl-" + region : "hidden-" + region);
  }

  private void writeStaticContent(XMLStreamWriter xsw, String region, Template headerOrFooter, IViewAccessor viewAccessor)
    throws XMLStreamException, XDODmsException
  {
    if (headerOrFooter == null)
      return;
    xsw.writeStartElement(DMSConstants.FO_NAMESPACE, "static-content");
    xsw.writeAttribute("flow-name", region);
    // The empty block comes first so the static content still holds a block when the header or
    // footer has no children, or none that render.
    xsw.writeEmptyElement(DMSConstants.FO_NAMESPACE, "block");
    renderAll(headerOrFooter.getChildTemplates(), viewAccessor);
    xsw.writeEndElement();
  }

  private static void writeMeasure(XMLStreamWriter xsw, String name, String value) throws XMLStreamException
  {
    // Only values containing px are converted; a value in any other unit, or with no unit, is
    // written as given.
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
      // Shows the first of the rows that pass the filters and, inside a repeat section, belong to
      // its current value; with no row the value is null and is converted as such.
      List<Integer> rows = mOwner.inGroup(data.getContextPath(), data.getFilteredRowIndices());
      // The value comes from the first field view of the component data.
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
      // Style properties per column; a column past the end of this list, or any column when it is
      // null, gets none.
      List<Map<String, String>> colProps = table.getTableColumnFoProperties();
      try
      {
        startFo("table");
        getWriter().writeAttribute("table-layout", "fixed");
        getWriter().writeAttribute("width", "100%");
        // One table-column per data column, none with a width.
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
        List<Integer> rows = mOwner.inGroup(view.getContextPath(), view.getFilteredRowIndices());
        if (rows.isEmpty())
        {
          // a table body needs a row
          startFo("table-row");
          startFo("table-cell");
          writeBlock("", null);
          getWriter().writeEndElement();
          getWriter().writeEndElement();
        }
        // Each entry is a data row index rather than a counter, and getCellValue fetches the cell
        // by it.
        for (int row : rows)
        {
          startFo("table-row");
          for (int j = 0; j < cells.getColumnCount(); j++)
          {
            startFo("table-cell");
            String v = cells.getCellValue(row, j);
            DataFormatter df = table.getFieldTemplate(j).getDataFormatter();
            // The formatter is applied only to non-empty values, so a blank cell stays blank.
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
      ComponentData data = (ComponentData) viewAccessor.getComponentData(mTemplate);
      ListView view = new ListView(data, list);
      // The list's values come only from rows that pass its filters and, inside a repeat section,
      // from the section value's rows.
      view.populateFrom(mOwner.inGroup(data.getContextPath(), data.getFilteredRowIndices()));
      // The field's type is read once and used to convert every value.
      IData.TYPE type = view.getDataFieldView().getType();
      try
      {
        startFo("block");
        writeFoProperties(list.getCSSAttributes());
        // Each tuple's first element is the value; the list's style is written once, on the outer
        // block.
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

    /** The data query of a crosstab or chart; each measure by its aggregation (a sum by default). */
    static ComponentPresenter query(XPTGrid ct, List<? extends XPTAggregateField> measures, List<String> labels,
                                    FoDocumentRenderer owner) throws DataQueryException
    {
      // Row and column fields are added in template order, each sorted ascending.
      DataQueryRequestImpl req = new DataQueryRequestImpl(ct.getBusinessContext(), ct.getContextPath());
      for (int k = 0; k < ct.getRowFieldCount(); k++)
        req.addRow(ct.getRowFieldIDs().get(k), DataQueryRequest.Selector.SortOrder.ASCENDING);
      for (int k = 0; k < ct.getColumnFieldCount(); k++)
        req.addColumn(ct.getColumnFieldIDs().get(k), DataQueryRequest.Selector.SortOrder.ASCENDING);
      int i = 0;
      for (XPTAggregateField mi : measures)
      {
        IValueExpression ve = mi.getValueExpression();
        // A measure whose expression is a single aggregation keeps its function; a measure with
        // any other expression, or with none, is summed.
        IData.FUNC_TYPE fn = ve != null && ve.isUnaryAggregation() ? ve.getFunctorType() : IData.FUNC_TYPE.SUM;
        // Example: a SUM measure on field F becomes the datum SUM({F}); COUNT_DISTINCT is spelled
        // COUNTD, and every other function by its enum name.
        String name = fn == IData.FUNC_TYPE.COUNT_DISTINCT ? "COUNTD" : fn.name();
        // Labels match measures by position; a measure past the end of the label list, or any
        // measure when there is no list, gets a null label.
        req.addDatum(name + "({" + mi.getFieldID() + "})").setLabel(labels != null && i < labels.size() ? labels.get(i) : null);
        i++;
      }
      ComponentModel model = new ComponentModel(req);
      // The anonymous presenter narrows the filtered rows through inGroup, so a crosstab or chart
      // inside a repeat section aggregates only that value's rows.
      return new ComponentPresenter(model, owner.getDataSetService().createDataStore(model.getContextPath()))
      {
        /** Inside a repeat section, the section value's rows only (of those that pass the filter). */
        public List<Integer> filterData()
        {
          return owner.inGroup(model.getContextPath(), super.filterData());
        }
      };
    }

    void render(IViewAccessor viewAccessor) throws XDODmsException
    {
      XPTCrosstab ct = (XPTCrosstab) mTemplate;
      try
      {
        ComponentPresenter p = query(ct, ct.getMeasureItems(), ct.getMeasureLabels(), mOwner);
        // Copies so the total index can be appended without changing the presenter's lists.
        List<Integer> rows = new ArrayList<Integer>(p.getUpdatedRowIndices());
        List<Integer> cols = new ArrayList<Integer>(p.getUpdatedColumnIndices());
        // Index 0 stands for the total. It is appended last, so the total row and the total column
        // follow the detail ones, and only when there is a row or column level to total.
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
              // A cell with no data, a null value or NaN is written as an empty block so the row
              // keeps its cell count; any other value is formatted from its string form.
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

  /** A layout grid: a table of its cells, each holding its components. */
  static class LayoutGridFoRenderer extends FoRenderer
  {
    LayoutGridFoRenderer(Template template, FoDocumentRenderer owner)
    {
      super(template, owner);
    }

    void render(IViewAccessor viewAccessor) throws XDODmsException
    {
      XPTLayoutGrid grid = (XPTLayoutGrid) mTemplate;
      // A grid without rows writes nothing, not even an empty table.
      if (grid.getGridCellRows() == null)
        return;
      try
      {
        startFo("table");
        getWriter().writeAttribute("table-layout", "fixed");
        writeFoProperties(grid.getAttributes());
        // Column widths are optional; without them no table-column elements are written.
        if (grid.getGridColumnWidths() != null)
          for (String w : grid.getGridColumnWidths())
          {
            getWriter().writeEmptyElement(DMSConstants.FO_NAMESPACE, "table-column");
            getWriter().writeAttribute("column-width", w);
          }
        startFo("table-body");
        for (List<LayoutGridCellTemplate> row : grid.getGridCellRows())
        {
          startFo("table-row");
          for (LayoutGridCellTemplate cell : row)
          {
            startFo("table-cell");
            // A span of 1 is the FO default, so only larger spans are written.
            if (cell.getColumnSpan() > 1)
              getWriter().writeAttribute("number-columns-spanned", String.valueOf(cell.getColumnSpan()));
            if (cell.getRowSpan() > 1)
              getWriter().writeAttribute("number-rows-spanned", String.valueOf(cell.getRowSpan()));
            writeFoProperties(cell.getAttributes());
            // a cell needs a block
            getWriter().writeEmptyElement(DMSConstants.FO_NAMESPACE, "block");
            // Children are written into the open cell after its empty block, and inGroup still
            // filters their data.
            mOwner.renderAll(cell.getChildTemplates(), viewAccessor);
            getWriter().writeEndElement();
          }
          getWriter().writeEndElement();
        }
        getWriter().writeEndElement();
        getWriter().writeEndElement();
      }
      catch (XMLStreamException e)
      {
        throw new XDODmsException("Writing layout grid " + grid.getTemplateID() + " failed", e);
      }
    }
  }

  /** A repeat section: its components once per value of its binding, over that value's rows. */
  static class RepeatSectionFoRenderer extends FoRenderer
  {
    RepeatSectionFoRenderer(Template template, FoDocumentRenderer owner)
    {
      super(template, owner);
    }

    void render(IViewAccessor viewAccessor) throws XDODmsException
    {
      XPTRepeatSection section = (XPTRepeatSection) mTemplate;
      ComponentData data = (ComponentData) viewAccessor.getComponentData(section);
      String path = data.getContextPath();
      // Groups the section's rows by the binding field's value in the section's sort order, after
      // inGroup has narrowed them when an outer section shares this path; each map value holds the
      // row list of one group.
      Map<DataTuple, List<Integer>> groups = data.getDataFieldView(section.getBindingSelect())
        .getOrderedViewIndicesMap(mOwner.inGroup(path, data.getFilteredRowIndices()), section.getSortOrder());
      // Saving the outer group lets a nested section restore it. The finally block restores it
      // even when a child throws, so components rendered afterwards are not left filtered.
      String outerPath = mOwner.mGroupPath;
      List<Integer> outerRows = mOwner.mGroupRows;
      try
      {
        for (List<Integer> rows : groups.values())
        {
          // Set before each pass so that every child sees only this group's rows through inGroup.
          mOwner.mGroupPath = path;
          mOwner.mGroupRows = rows;
          mOwner.renderAll(section.getChildTemplates(), viewAccessor);
        }
      }
      finally
      {
        mOwner.mGroupPath = outerPath;
        mOwner.mGroupRows = outerRows;
      }
    }
  }

  /** An image of the report's resources, as an external graphic. */
  static class ImageFoRenderer extends FoRenderer
  {
    ImageFoRenderer(Template template, FoDocumentRenderer owner)
    {
      super(template, owner);
    }

    void render(IViewAccessor viewAccessor) throws XDODmsException
    {
      XPTImage image = (XPTImage) mTemplate;
      try
      {
        // The width and height go through as the template gives them; an empty one leaves that
        // content size unset.
        writeGraphic(image.getContentType(), image.getBase64ImageData(), image.getWidth(), image.getHeight());
      }
      catch (XMLStreamException e)
      {
        throw new XDODmsException("Writing image " + image.getTemplateID() + " failed", e);
      }
    }
  }

  /** A chart or gauge: the picture the chart library draws from its graph XML, at the chart's size. */
  static class ChartFoRenderer extends FoRenderer
  {
    ChartFoRenderer(Template template, FoDocumentRenderer owner)
    {
      super(template, owner);
    }

    void render(IViewAccessor viewAccessor) throws XDODmsException
    {
      XPTChart chart = (XPTChart) mTemplate;
      try
      {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // The chart's data comes from the same query a crosstab uses, with its measure bindings as
        // the measures, so it also keeps to a repeat section's rows; the interactive renderer
        // writes the graph XML into a buffer.
        new InteractiveChartRenderer(chart, CrosstabFoRenderer.query(chart, chart.getMeasureBindings(),
          chart.getMeasureFieldLabels(), mOwner)).render(xml, null);
        String graphXml = xml.toString("UTF-8");
        GraphWrapper graph = new GraphWrapper(graphXml);
        graph.setXML(graphXml, 1);
        // The pixel size is parsed from the chart's image width and height. A non-numeric value
        // throws, and the catch below turns that into an XDODmsException like any other drawing
        // failure.
        graph.setImageSize(new Dimension(Integer.parseInt(chart.getImageWidth()), Integer.parseInt(chart.getImageHeight())));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        graph.exportToPNG(png);
        // The PNG is embedded as base64 image data and drawn at the chart's FO size in points.
        writeGraphic("image/png", Base64.getEncoder().encodeToString(png.toByteArray()),
                     chart.getFoImageWidth() + "pt", chart.getFoImageHeight() + "pt");
      }
      catch (Exception e)
      {
        throw new XDODmsException("Drawing chart " + chart.getTemplateID() + " failed", e);
      }
    }
  }
}
