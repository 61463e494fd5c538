package oracle.xdo.template.online.dms.dataquery;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;

import oracle.xdo.template.online.dms.api.DataQueryResponse;
import oracle.xdo.template.online.dms.common.DataQueryException;
import oracle.xdo.template.online.dms.common.TreeNode;
import oracle.xdo.template.online.dms.formula.DataGrid;

/**
 * The grid a presenter's summaries form. Row 0 is the whole data set and rows 1..n the deepest
 * row groups, in the order of the sorted summary tree; columns likewise (column 0 takes all
 * columns). A cell holds one value per datum: the datums aggregated over the records of its row
 * and column groups.
 */
public class ComponentView {

  private final ComponentPresenter mPresenter;
  private Summary mGlobalSummary = null;
  private final List<Summary> mRowAccessor = new ArrayList<Summary>();
  private final List<Summary> mColumnAccessor = new ArrayList<Summary>();
  private TreeNode<DataQueryResponse.Selection.Field> mRowTreeRoot = null;
  private TreeNode<DataQueryResponse.Selection.Field> mColumnTreeRoot = null;
  private JsonArray mData = null;
  private boolean bDebugMode = false;

  public ComponentView(ComponentPresenter presenter) {
    mPresenter = presenter;
  }

  public void setGlobalSummary(Summary summary) {
    mGlobalSummary = summary;
  }

  public Summary getGlobalSummary() {
    return mGlobalSummary;
  }

  /** The column fields; every row group repeats them. */
  List<String> getRepeatableFieldIDs() {
    return mPresenter.getColumnFieldIDs();
  }

  /**
   * The column fields as seen from a row level: the column groups under a row group at level L
   * start at level L, so the list is padded with L empty places.
   */
  List<String> getRepeatableFieldIDsAtLevel(int level) {
    // Level 2 with column fields [a, b] gives [null, null, a, b], so list position matches the
    // level of the column group.
    List<String> ids = new ArrayList<String>(Collections.nCopies(level, (String) null));
    ids.addAll(getRepeatableFieldIDs());
    return ids;
  }

  /** Lists the whole set and the deepest groups, row-wise and column-wise. */
  public void initializeAccessors() {
    mRowAccessor.clear();
    mColumnAccessor.clear();
    // Row 0 is always the whole set, so the grid has at least one row even when the query has no
    // row groups.
    mRowAccessor.add(mGlobalSummary);
    if (mPresenter.getRowLevelCount() > 0)
      collectLeaves(mGlobalSummary, mPresenter.getRowLevelCount(), mRowAccessor);
    // The whole-set summary must be a CompositeSummary, or this cast throws. Its subview is column
    // 0, the whole set column-wise.
    Summary columnRoot = ((CompositeSummary) mGlobalSummary).getSubview();
    mColumnAccessor.add(columnRoot);
    if (mPresenter.getColumnLevelCount() > 0)
      collectLeaves(columnRoot, mPresenter.getColumnLevelCount(), mColumnAccessor);
  }

  /**
   * Walks the children in tree order and stops at the first group reaching the depth, so the
   * leaves come out in header order. A branch that ends sooner adds nothing.
   */
  private static void collectLeaves(Summary summary, int depth, List<Summary> leaves) {
    for (Summary child : summary.getChildren()) {
      if (child.getLevel() >= depth)
        leaves.add(child);
      else
        collectLeaves(child, depth, leaves);
    }
  }

  List<Summary> getRowAccessor() {
    return mRowAccessor;
  }

  List<Summary> getColumnAccessor() {
    return mColumnAccessor;
  }

  /**
   * Ranks the listed rows (or columns) in list order, each group by its first listed member, and
   * builds the header tree in rank order, leaving out unlisted groups.
   */
  void orderByRank(List<Integer> indices, boolean isRow) {
    List<Summary> accessor = isRow ? mRowAccessor : mColumnAccessor;
    // Rank i is list position i. A parent takes the rank of its first listed descendant, because a
    // rank already set (0 or more) is kept. Rank is thus the order of first appearance.
    for (int i = 0; i < indices.size(); i++) {
      Summary summary = accessor.get(indices.get(i));
      summary.setRank(i);
      for (Summary s = summary.getParent(); s != null; s = s.getParent())
        if (s.getRank() < 0)
          s.setRank(i);
    }
    if (isRow)
      mRowTreeRoot = createTreeNode(mGlobalSummary);
    else
      mColumnTreeRoot = createTreeNode(mColumnAccessor.get(0));
  }

  private static TreeNode<DataQueryResponse.Selection.Field> createTreeNode(Summary summary) {
    TreeNode<DataQueryResponse.Selection.Field> node = new TreeNode<DataQueryResponse.Selection.Field>(summary);
    // The TreeMap orders children by rank. Unranked (negative) children are left out, and of two
    // children with the same rank only the first in child order is kept.
    Map<Integer, Summary> ranked = new TreeMap<Integer, Summary>();
    for (Summary child : summary.getChildren())
      if (child.getRank() >= 0 && !ranked.containsKey(child.getRank()))
        ranked.put(child.getRank(), child);
    for (Summary child : ranked.values())
      node.addChild(createTreeNode(child));
    return node;
  }

  public TreeNode<DataQueryResponse.Selection.Field> getRowTreeRoot() {
    return mRowTreeRoot;
  }

  public TreeNode<DataQueryResponse.Selection.Field> getColumnTreeRoot() {
    return mColumnTreeRoot;
  }

  /** Keeps the cells of the listed rows and columns, in their order, for the JSON form. */
  public void initializeData() throws DataQueryException {
    mData = new JsonArray();
    // With no listed rows or columns the total (0) is used, so the data is never empty. An index
    // outside the grid throws from getData and ends the build.
    for (int r : indicesOrFirst(mPresenter.getUpdatedRowIndices())) {
      JsonArray row = new JsonArray();
      for (int c : indicesOrFirst(mPresenter.getUpdatedColumnIndices()))
        row.add(toJson(getData(r, c)));
      mData.add(row);
    }
  }

  /** The listed indices; the total (0) when none are listed. */
  private static List<Integer> indicesOrFirst(List<Integer> indices) {
    if (indices != null && !indices.isEmpty())
      return indices;
    return Collections.singletonList(0);
  }

  public int getRowCount() {
    return mRowAccessor.size();
  }

  public int getColumnCount() {
    return mColumnAccessor.size();
  }

  public List<Object> getData(int rowIndex, int columnIndex) throws DataQueryException {
    // Row 0 and column 0 are valid. Any index from getRowCount or getColumnCount upwards is
    // rejected.
    if (rowIndex < 0 || rowIndex >= mRowAccessor.size() || columnIndex < 0 || columnIndex >= mColumnAccessor.size())
      throw new DataQueryException("No cell at row " + rowIndex + ", column " + columnIndex);
    return getData(mRowAccessor.get(rowIndex), mColumnAccessor.get(columnIndex));
  }

  /**
   * The datums where a row group (at any level) meets a column group (at any level); a group
   * meeting no records gives NaN values.
   */
  public List<Object> getData(Summary rowSummary, Summary columnSummary) throws DataQueryException {
    if (rowSummary == null || columnSummary == null)
      throw new DataQueryException("A row and a column are needed");
    // The column group is found by its view ID path, from position 0, inside the row group. One
    // value per datum is asked for.
    return rowSummary.findIntersectionValues(columnSummary.getViewIDPath(), 0, mPresenter.getDatumCount());
  }

  public Object getValue(int rowIndex, int columnIndex, int datumIndex) {
    try {
      List<Object> vals = getData(rowIndex, columnIndex);
      // A cell outside the grid gives null rather than an exception.
      return vals != null ? vals.get(datumIndex) : null;
    } catch (DataQueryException e) {
      return null;
    }
  }

  /** Replaces a datum of a cell, as running aggregates over the grid do. */
  public void setValue(int rowIndex, int columnIndex, int datumIndex, Object value) {
    try {
      List<Object> vals = getData(rowIndex, columnIndex);
      if (vals != null)
        vals.set(datumIndex, value);
    } catch (DataQueryException e) {
      // no such cell: nothing to set
    }
  }

  /** The labels of a row from the outermost group in, joined by ", ". */
  public String getRowLabels(int rowIndex) {
    return joinLabels(mRowAccessor.get(rowIndex));
  }

  public String getColumnLabels(int columnIndex) {
    return joinLabels(mColumnAccessor.get(columnIndex));
  }

  private static String joinLabels(Summary summary) {
    StringBuilder sb = new StringBuilder();
    for (Summary s : path(summary)) {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(s.getFormattedLabel() != null ? s.getFormattedLabel() : s.getLabel());
    }
    return sb.toString();
  }

  public List<Object> getRowLabelValues(int rowIndex) {
    return labelValues(mRowAccessor.get(rowIndex));
  }

  public List<Object> getColumnLabelValues(int columnIndex) {
    return labelValues(mColumnAccessor.get(columnIndex));
  }

  private static List<Object> labelValues(Summary summary) {
    List<Object> vals = new ArrayList<Object>();
    for (Summary s : path(summary))
      vals.add(s.getViewID().get(0));
    return vals;
  }

  /** The groups from the outermost level down to the given one. */
  private static List<Summary> path(Summary summary) {
    List<Summary> path = new ArrayList<Summary>();
    // Stops before level 0, so the whole set adds no label. Row 0 gives an empty path, and so ""
    // and an empty list.
    for (Summary s = summary; s != null && s.getLevel() > 0; s = s.getParent())
      path.add(0, s);
    return path;
  }

  /** The records of a row. */
  public List<Integer> getDetailedRowIndices(int groupRowIndex) {
    return mRowAccessor.get(groupRowIndex).getViewIndices();
  }

  /** The first row group at a level (level 0 is the whole set). */
  public DataGrid.Group getStartGroupAtLevel(int level) {
    Summary s = mGlobalSummary;
    // Follows the first child down each level. It gives null when a branch ends before the level.
    for (int i = 0; i < level && s != null; i++)
      s = s.getChildren().isEmpty() ? null : s.getChildren().get(0);
    return s;
  }

  /** Rows 1..n, or row 0 alone when the query has no row groups. */
  public List<Integer> getGroupRowIndices() {
    return groupIndices(mRowAccessor, mPresenter.getRowLevelCount());
  }

  public List<Integer> getGroupColumnIndices() {
    return groupIndices(mColumnAccessor, mPresenter.getColumnLevelCount());
  }

  private static List<Integer> groupIndices(List<Summary> accessor, int levels) {
    List<Integer> indices = new ArrayList<Integer>();
    // With no group levels only the total (0) is listed. Otherwise 1..n, which is empty when no
    // leaves were found.
    if (levels == 0)
      indices.add(0);
    else
      for (int i = 1; i < accessor.size(); i++)
        indices.add(i);
    return indices;
  }

  public void setDebugMode(boolean isDebugMode) {
    bDebugMode = isDebugMode;
  }

  public boolean isDebugMode() {
    return bDebugMode;
  }

  /**
   * The query result as JSON: the headers, the row and column trees (labels; in debug mode also
   * each group's level, rank and values) and the cells of the listed rows by columns.
   */
  JsonObject toJsonObject() throws DataQueryException {
    // Built once; the cells stay as listed at the first call until initializeData runs again.
    if (mData == null)
      initializeData();
    JsonObject obj = new JsonObject();
    obj.add("rowHeaders", toJson(new ArrayList<Object>(mPresenter.getRowHeaders())));
    obj.add("columnHeaders", toJson(new ArrayList<Object>(mPresenter.getColumnHeaders())));
    obj.add("datumHeaders", toJson(new ArrayList<Object>(mPresenter.getDatumHeaders())));
    obj.add("rows", toJson(mPresenter.getRowTreeRoot()));
    obj.add("columns", toJson(mPresenter.getColumnTreeRoot()));
    obj.add("data", mData);
    return obj;
  }

  private JsonElement toJson(TreeNode<DataQueryResponse.Selection.Field> node) {
    if (node == null)
      return JsonNull.INSTANCE;
    Summary summary = (Summary) node.getData();
    JsonObject obj = new JsonObject();
    // The whole-set root has no label of its own.
    obj.addProperty("label", summary.getLevel() == 0 ? "" :
                    (summary.getFormattedLabel() != null ? summary.getFormattedLabel() : summary.getLabel()));
    if (bDebugMode) {
      obj.addProperty("level", summary.getLevel());
      obj.addProperty("rank", summary.getRank());
      obj.add("values", toJson(summary.getAggregateValues()));
    }
    if (!node.getChildren().isEmpty()) {
      JsonArray children = new JsonArray();
      for (TreeNode<DataQueryResponse.Selection.Field> child : node.getChildren())
        children.add(toJson(child));
      obj.add("children", children);
    }
    return obj;
  }

  private static JsonElement toJson(List<Object> values) {
    if (values == null)
      return JsonNull.INSTANCE;
    JsonArray arr = new JsonArray();
    for (Object v : values) {
      // JSON has no NaN or infinity, and groups meeting no records give NaN, so these come out as
      // null.
      if (v == null || (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())))
        arr.add(JsonNull.INSTANCE);
      else if (v instanceof Number)
        arr.add(new JsonPrimitive((Number) v));
      else if (v instanceof Boolean)
        arr.add(new JsonPrimitive((Boolean) v));
      else if (v instanceof Date)
        arr.add(new JsonPrimitive(xsdDateTime((Date) v)));
      else
        arr.add(new JsonPrimitive(v.toString()));
    }
    return arr;
  }

  private static String xsdDateTime(Date d) {
    // Printed as xsd:dateTime in UTC, so the text does not depend on the server's time zone.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.setTime(d);
    return DatatypeConverter.printDateTime(cal);
  }

  /** Pretty-printed JSON. */
  public String toJson() {
    try {
      // null when the cells cannot be built, as for an index outside the grid.
      return new GsonBuilder().setPrettyPrinting().create().toJson(toJsonObject());
    } catch (DataQueryException e) {
      return null;
    }
  }

  /** Compact JSON. */
  public String serializeJson() {
    try {
      return toJsonObject().toString();
    } catch (DataQueryException e) {
      return null;
    }
  }

  public void printJsonData() {
    System.out.println(toJson());
  }
}
