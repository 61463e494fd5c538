package oracle.xdo.template.mobile.dms.service.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import oracle.xdo.template.mobile.dms.api.DataMatrix;
import oracle.xdo.template.mobile.dms.api.IViewContext;
import oracle.xdo.template.mobile.dms.api.internal.ChartTemplate;
import oracle.xdo.template.mobile.dms.api.internal.IChartView;
import oracle.xdo.template.mobile.dms.api.internal.IDataSummaryView;
import oracle.xdo.template.mobile.dms.common.internal.DataTuple;
import oracle.xdo.template.mobile.dms.dataquery.ComponentPresenter;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.service.xpt.XPTChart;

/**
 * Base of the renderers that write a chart template and its data as graph XML. The data comes
 * either from a data query presenter (rows by columns by measures) or from a chart view's summary
 * tree, whose row groups are written a data row each and whose column groups give each row one
 * measure presenter per column.
 */
public abstract class ChartRenderer extends Renderer
{
  protected ChartTemplate mChartTemplate = null;
  protected IChartView mChartView = null;
  protected DataMatrix mPresenter = null;
  protected IDataSummaryView mGlobalSummaryView = null;
  protected int mNumRows = 0;
  protected int mNumColumns = 0;
  protected int mNumMeasures = 0;
  protected String mGraphType = null;
  protected boolean bIsPieOrRing = false;
  protected String mCacheKey = null;
  protected String mDefaultOutputFilePath = null;
  /** The datum formulas of the data query, when the chart has one. */
  protected List<ExpressionHandler> mDatumEpxressions = null;
  protected List<Integer> mUpdatedRowIndices = null;
  protected List<Integer> mUpdatedColumnIndices = null;
  /** Whether the rows and columns drawn are the presenter's updated ones (after its sorts and filters). */
  protected boolean bIndicesUpdated = false;
  /** How many groups a top or bottom filter keeps; no bound by default. */
  protected int mTopOrBottomFilterSize = Integer.MAX_VALUE;
  protected List<Integer> mTopOrBottomIndices = null;
  protected PriorityBuffer mPriorityBuffer = null;
  protected Map<Integer, List<Object>> mMappedMeasureValues = null;
  /** The column groups' paths, "root" first. */
  protected List<DataTuple> mColumnTuples = new ArrayList<DataTuple>();
  protected List<MeasurePresenter> mMeasurePresenters = new ArrayList<MeasurePresenter>();
  protected List<MeasurePresenter> mMeasurePresenterList = null;
  protected List<String> mRowFieldLabels = null;

  public ChartRenderer(ChartTemplate chartTemplate, DataMatrix presenter)
  {
    // The business context goes to Renderer before init runs, and init also sets Renderer's
    // mContextPath.
    super(chartTemplate.getBusinessContext());
    init(chartTemplate);
    mPresenter = presenter;
  }

  public ChartRenderer(ChartTemplate chartTemplate, ComponentPresenter presenter)
  {
    this(chartTemplate, (DataMatrix) presenter);
  }

  public ChartRenderer(IChartView chartView, ChartTemplate chartTemplate)
  {
    super(chartTemplate.getBusinessContext());
    init(chartTemplate);
    mChartView = chartView;
  }

  private void init(ChartTemplate chartTemplate)
  {
    mChartTemplate = chartTemplate;
    mContextPath = chartTemplate.getContextPath();
    // The template must also be an XPTChart, or this cast throws ClassCastException.
    XPTChart chart = (XPTChart) chartTemplate;
    mNumRows = chart.getRowFieldCount();
    mNumColumns = chart.getColumnFieldCount();
    mNumMeasures = chart.getMeasureFieldCount();
    mGraphType = chartTemplate.getGraphType();
    bIsPieOrRing = chart.isPieOrRing();
    mCacheKey = chartTemplate.getTemplateID();
  }

  abstract void renderChartProperties(IViewContext viewContext) throws XMLStreamException;

  abstract void renderChartData(IViewContext viewContext) throws XMLStreamException;

  /** Writes the measure cells of one row group. */
  protected abstract void renderMeasureRow(IDataSummaryView sv, IViewContext viewContext) throws XMLStreamException;

  boolean isTimeSeries()
  {
    return mChartTemplate.hasTimeAxis();
  }

  /**
   * The presenter has run the query's filters, sorts and analytic functions: the rows and columns
   * to draw are its updated ones.
   */
  void applyFilterAndAnalyticFunctions()
  {
    bIndicesUpdated = true;
  }

  /** A Label per measure. */
  void renderLabelTexts() throws XMLStreamException
  {
    List<String> labels = mChartTemplate.getMeasureFieldLabels();
    // No label list writes nothing; a null label is written as empty text.
    if (labels == null)
      return;
    for (String label : labels)
    {
      mXmlStreamWriter.writeStartElement("Label");
      mXmlStreamWriter.writeCharacters(label == null ? "" : label);
      mXmlStreamWriter.writeEndElement();
    }
  }

  /** Collects the column groups below a column node: their paths and a measure presenter each. */
  void renderSubview(IDataSummaryView subview, IViewContext viewContext, int level)
  {
    // Starts from an empty path. Tuples and presenters are appended in step, so each presenter
    // lines up with the leaf column added with it.
    collectColumns(subview, new ArrayList<Object>());
  }

  private void collectColumns(IDataSummaryView view, List<Object> path)
  {
    for (IDataSummaryView child : view.getChildren())
    {
      List<Object> childPath = new ArrayList<Object>(path);
      childPath.add(child.getLabel());
      if (child.getChildren().isEmpty())
      {
        mColumnTuples.add(new DataTuple(childPath.toArray()));
        mMeasurePresenters.add(new MeasurePresenter(mNumMeasures));
      }
      else
        collectColumns(child, childPath);
    }
  }

  void updatePresenterList(List<MeasurePresenter> presenters)
  {
    if (mMeasurePresenterList == null)
      mMeasurePresenterList = new ArrayList<MeasurePresenter>();
    // The same list object is refilled, so anything holding it sees the new presenters.
    mMeasurePresenterList.clear();
    mMeasurePresenterList.addAll(presenters);
  }

  /** Gives each column presenter the row's values at that column (none where the row has none). */
  void updateMeasureValues(IDataSummaryView rowView)
  {
    Map<DataTuple, List<Object>> byColumn = new HashMap<DataTuple, List<Object>>();
    if (rowView.getSubview() != null)
      collectValues(rowView.getSubview(), new ArrayList<Object>(), byColumn);
    for (int j = 0; j < mMeasurePresenters.size(); j++)
    {
      // With "root" first in mColumnTuples, presenter j reads tuple j + 1. Without column fields,
      // every presenter gets the row's own aggregates.
      List<Object> vals = mNumColumns == 0 ? rowView.getAggregateValues() : byColumn.get(mColumnTuples.get(j + 1));
      mMeasurePresenters.get(j).setValues(vals);
    }
  }

  private static void collectValues(IDataSummaryView view, List<Object> path, Map<DataTuple, List<Object>> values)
  {
    for (IDataSummaryView child : view.getChildren())
    {
      List<Object> childPath = new ArrayList<Object>(path);
      childPath.add(child.getLabel());
      if (child.getChildren().isEmpty())
        values.put(new DataTuple(childPath.toArray()), child.getAggregateValues());
      else
        collectValues(child, childPath, values);
    }
  }

  /** The innermost groups below a node, in order. */
  private static List<IDataSummaryView> leaves(IDataSummaryView view)
  {
    List<IDataSummaryView> out = new ArrayList<IDataSummaryView>();
    for (IDataSummaryView child : view.getChildren())
    {
      if (child.getChildren().isEmpty())
        out.add(child);
      else
        out.addAll(leaves(child));
    }
    return out;
  }

  /** The labels of the innermost groups, each after its outer groups' labels. */
  void populateRowLabelsFields(IDataSummaryView view, String prefix, List<String> labels)
  {
    // A null separator gives a space: "East" then "Q1" makes "East Q1".
    String sep = mChartTemplate.getChartX1Separator() != null ? mChartTemplate.getChartX1Separator() : " ";
    for (IDataSummaryView child : view.getChildren())
    {
      String label = prefix.length() == 0 ? child.getLabel() : prefix + sep + child.getLabel();
      if (child.getChildren().isEmpty())
        labels.add(label);
      else
        populateRowLabelsFields(child, label, labels);
    }
  }

  /** A Label per innermost group, or per kept group when a top or bottom filter picked some. */
  void writeRowOrColumnLabels(IDataSummaryView view, String prefix, boolean isRow) throws XMLStreamException
  {
    List<String> labels = new ArrayList<String>();
    populateRowLabelsFields(view, prefix, labels);
    // Picked indices apply to columns always, and to rows only when there are no column fields.
    // They index into the full label list.
    List<Integer> picked = mTopOrBottomIndices != null && (!isRow || mNumColumns == 0) ? mTopOrBottomIndices : null;
    int cnt = picked != null ? picked.size() : labels.size();
    for (int i = 0; i < cnt; i++)
    {
      mXmlStreamWriter.writeStartElement("Label");
      mXmlStreamWriter.writeCharacters(labels.get(picked != null ? picked.get(i) : i));
      mXmlStreamWriter.writeEndElement();
    }
  }

  /**
   * With a top or bottom bound, keeps that many of the innermost groups, those with the highest
   * first measure, best first.
   */
  void processTopOrBottomFilterIfAny(IDataSummaryView view, String prefix, boolean isRow)
  {
    // Integer.MAX_VALUE means no bound, and mTopOrBottomIndices then stays as it was.
    if (view == null || mTopOrBottomFilterSize == Integer.MAX_VALUE)
      return;
    final List<IDataSummaryView> groups = leaves(view);
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < groups.size(); i++)
      order.add(i);
    Collections.sort(order, new Comparator<Integer>()
    {
      public int compare(Integer a, Integer b)
      {
        // Comparing b before a sorts by descending first measure. Collections.sort is stable, so
        // ties keep tree order, and groups without a numeric first value come last.
        return Double.compare(firstMeasure(groups.get(b)), firstMeasure(groups.get(a)));
      }
    });
    // Copied out of the sort order. A bound of 3 over 5 groups keeps 3 indices; a bound above the
    // group count keeps all of them.
    mTopOrBottomIndices = new ArrayList<Integer>(order.subList(0, Math.min(mTopOrBottomFilterSize, order.size())));
  }

  private static double firstMeasure(IDataSummaryView view)
  {
    List<Object> vals = view.getAggregateValues();
    Object v = vals == null || vals.isEmpty() ? null : vals.get(0);
    return v instanceof Number ? ((Number) v).doubleValue() : Double.NEGATIVE_INFINITY;
  }

  /** Keeps the measure values of the groups a top or bottom filter picked, by group position. */
  void populatePriorityBufferIfAny(IDataSummaryView view)
  {
    if (view == null || mTopOrBottomIndices == null)
      return;
    List<IDataSummaryView> groups = leaves(view);
    mMappedMeasureValues = new HashMap<Integer, List<Object>>();
    // Indices are positions in leaves(view), so view must be the tree
    // processTopOrBottomFilterIfAny ranked, or get throws IndexOutOfBoundsException.
    for (int idx : mTopOrBottomIndices)
      mMappedMeasureValues.put(idx, groups.get(idx).getAggregateValues());
    // The buffer shares mTopOrBottomIndices rather than copying it.
    mPriorityBuffer = new PriorityBuffer(mTopOrBottomIndices);
  }

  /** A RowData per innermost row group, its cells written by renderMeasureRow. */
  void renderCompositeSummaryView(IDataSummaryView view, IViewContext viewContext, int level) throws XMLStreamException
  {
    // With no row fields the whole view is one row.
    List<IDataSummaryView> rows = mNumRows == 0 ? Collections.singletonList(view) : leaves(view);
    for (IDataSummaryView row : rows)
    {
      mXmlStreamWriter.writeStartElement("RowData");
      renderMeasureRow(row, viewContext);
      mXmlStreamWriter.writeEndElement();
    }
  }

  /** The records (groups) kept by a top or bottom filter, best first. */
  public static class PriorityBuffer
  {
    private final List<Integer> mIndices;

    PriorityBuffer(List<Integer> indices)
    {
      mIndices = indices;
    }

    public List<Integer> getPriorityRecordIndices()
    {
      return mIndices;
    }
  }
}
