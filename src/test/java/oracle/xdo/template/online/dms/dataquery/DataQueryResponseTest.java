/*
 * Runs pivot queries through ComponentPresenter and DataQueryResponseImpl against Orders, an
 * in-memory store of five records. Each test declares field types in a BusinessContext, builds a
 * request of row and column selectors plus one SUM datum, and reads back labels, cells and totals;
 * index 0 on either axis is the grand total. Orders maps each field the query uses to its column
 * through FIELDS, so request paths must match those entries exactly.
 */
package oracle.xdo.template.online.dms.dataquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import oracle.xdo.template.online.dms.api.DataQueryRequest.Selector.SortOrder;
import oracle.xdo.template.online.dms.api.DataQueryResponse;
import oracle.xdo.template.online.dms.api.IDataStore;
import oracle.xdo.template.online.dms.api.internal.DataQueryTemplate;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.TreeNode;
import oracle.xdo.template.online.dms.formula.DataField;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.ExpressionField;

import org.junit.Test;

/**
 * The pivot data query answer: rows by columns by data, and its JSON.
 */
public class DataQueryResponseTest
{
  /**
   * Column order of Orders.rows: REGION at 0, YEAR at 1, AMOUNT at 2.
   */
  static final String[] FIELDS = { "/O/R/REGION", "/O/R/YEAR", "/O/R/AMOUNT" };

  /** Orders: region, year, amount. */
  static class Orders implements IDataStore
  {
    /**
     * Region sums: West 10 + 30 = 40, East 20 + 5 = 25, North 100; year sums: 2024 is 30, 2025 is
     * 135; all records 165.
     */
    final Object[][] rows = {
      { "West", "2024", 10.0 }, { "East", "2024", 20.0 }, { "West", "2025", 30.0 },
      { "East", "2025", 5.0 }, { "North", "2025", 100.0 } };
    final BusinessContext bc;

    Orders(BusinessContext bc)
    {
      this.bc = bc;
    }

    public int getRecordCount() { return rows.length; }
    /**
     * Types are the ones each test declares in its BusinessContext map.
     */
    public ExpressionContext.DATA_TYPE getDataFieldType(String path) { return bc.getDataFieldType(path); }
    public Object getValue(int row, int col) { return rows[row][col]; }
    public boolean isEmptyOrNull(int row, int col) { return rows[row][col] == null; }
    /**
     * Unboxes the stored value, so it works only on the AMOUNT column, whose values are Doubles; a
     * null cell would throw.
     */
    public double getDoubleValue(int row, int col) { return (Double) rows[row][col]; }
    public int getIntValue(int row, int col) { return ((Number) rows[row][col]).intValue(); }
    public long getLongValue(int row, int col) { return ((Number) rows[row][col]).longValue(); }
    public String getString(int row, int col) { return String.valueOf(rows[row][col]); }
    public Date getDate(int row, int col) { return (Date) rows[row][col]; }
    /**
     * Formula columns are not supported, so a query that needs one fails with
     * UnsupportedOperationException.
     */
    public int addFormulaColumn(String name, DataField field) { throw new UnsupportedOperationException(); }

    public void populateFieldView(DataQueryTemplate query, ComponentPresenter presenter)
    {
      // Registers each field the query uses with the presenter under its index in FIELDS; a path
      // not in FIELDS gets index -1.
      for (String fld : query.getUsedDataFields())
      {
        int idx = Arrays.asList(FIELDS).indexOf(fld);
        ExpressionField ef = new ExpressionField(fld, this);
        ef.setFieldIndex(idx);
        presenter.setDataFieldInfo(fld, idx, ef);
      }
    }
  }

  /**
   * Labels of a node's direct children, in the order the response keeps them; each child's data is
   * a Summary.
   */
  static List<String> labels(TreeNode<DataQueryResponse.Selection.Field> node)
  {
    List<String> out = new ArrayList<String>();
    for (TreeNode<DataQueryResponse.Selection.Field> child : node.getChildren())
      out.add(((Summary) child.getData()).getLabel());
    return out;
  }

  @Test
  public void regionsByYearsAnswerCellsTotalsAndJson() throws Exception
  {
    Map<String, String> types = new HashMap<String, String>();
    types.put(FIELDS[0], "xsd:string");
    types.put(FIELDS[1], "xsd:string");
    types.put(FIELDS[2], "xsd:double");
    BusinessContext bc = new BusinessContext(types, Locale.US, TimeZone.getTimeZone("UTC"));
    DataQueryRequestImpl req = new DataQueryRequestImpl(bc, "/O/R");
    // REGION descending gives West, North, East; YEAR ascending gives 2024, 2025.
    req.addRow(FIELDS[0], SortOrder.DESCENDING);
    req.addColumn(FIELDS[1], SortOrder.ASCENDING);
    // The label Amount becomes the datum's header in the JSON.
    req.addDatum("SUM({/O/R/AMOUNT})").setLabel("Amount");
    ComponentPresenter p = new ComponentPresenter(new ComponentModel(req), new Orders(bc));
    DataQueryResponseImpl resp = new DataQueryResponseImpl(p);
    DataQueryResponse.Selection sel = resp.getSelection();

    assertEquals(Arrays.asList("West", "North", "East"), labels(sel.getRows()));
    assertEquals(Arrays.asList("2024", "2025"), labels(sel.getColumns()));
    // Child 1 of the rows is North; the data of the rows' root is the total over all regions.
    DataQueryResponse.Selection.Field north = sel.getRows().getChildren().get(1).getData();
    DataQueryResponse.Selection.Field y2024 = sel.getColumns().getChildren().get(0).getData();
    DataQueryResponse.Selection.Field allRows = sel.getRows().getData();
    DataQueryResponse.Selection.Field y2025 = sel.getColumns().getChildren().get(1).getData();
    // North bought nothing in 2024: a NaN per datum
    assertTrue(Double.isNaN((Double) sel.getData(north, y2024).get(0)));
    // The 2025 total over all regions is 30 + 5 + 100 = 135.
    assertEquals(135.0, (Double) sel.getData(allRows, y2025).get(0), 0);
    // row 0 / column 0 are the totals
    assertEquals(4, sel.getRowCount());
    // Four rows: the total at 0 plus three regions; cell (0, 0) is the grand total, 165.
    assertEquals(165.0, (Double) sel.getData(0, 0).get(0), 0);
    // The JSON holds only the region-by-year cells, without totals, and writes North's missing
    // 2024 value, NaN above, as null; headers are the last step of each field path.
    assertEquals(
      "{\"rowHeaders\":[\"REGION\"],\"columnHeaders\":[\"YEAR\"],\"datumHeaders\":[\"Amount\"],"
      + "\"rows\":{\"label\":\"\",\"children\":[{\"label\":\"West\"},{\"label\":\"North\"},{\"label\":\"East\"}]},"
      + "\"columns\":{\"label\":\"\",\"children\":[{\"label\":\"2024\"},{\"label\":\"2025\"}]},"
      + "\"data\":[[[10.0],[30.0]],[[null],[100.0]],[[20.0],[5.0]]]}", resp.serializeJson());
  }

  @Test
  public void cellLookupKeepsTheDescendingColumnOrder() throws Exception
  {
    Map<String, String> types = new HashMap<String, String>();
    types.put(FIELDS[1], "xsd:string");
    types.put(FIELDS[2], "xsd:double");
    BusinessContext bc = new BusinessContext(types, Locale.US, TimeZone.getTimeZone("UTC"));
    DataQueryRequestImpl req = new DataQueryRequestImpl(bc, "/O/R");
    // With no row selector the only row is the total; column 1 is the first year in descending
    // order, 2025, summed to 135.
    req.addColumn(FIELDS[1], SortOrder.DESCENDING);
    req.addDatum("SUM({/O/R/AMOUNT})");
    ComponentPresenter p = new ComponentPresenter(new ComponentModel(req), new Orders(bc));
    assertEquals(135.0, (Double) p.getData(0, 1).get(0), 0);
    List<String> years = new ArrayList<String>();
    for (Summary s : ((Summary) p.getColumns().getData()).getChildren())
      years.add(s.getLabel());
    assertEquals(Arrays.asList("2025", "2024"), years);
  }

  @Test
  public void topNDatumKeepsTheRowsWithTheLargestValues() throws Exception
  {
    Map<String, String> types = new HashMap<String, String>();
    types.put(FIELDS[0], "xsd:string");
    types.put(FIELDS[2], "xsd:double");
    BusinessContext bc = new BusinessContext(types, Locale.US, TimeZone.getTimeZone("UTC"));
    DataQueryRequestImpl req = new DataQueryRequestImpl(bc, "/O/R");
    req.addRow(FIELDS[0], SortOrder.ASCENDING);
    // TOPN keeps the two regions with the largest sums, North 100 and West 40, and drops East 25;
    // getUpdatedRowIndices returns the kept rows in ascending REGION order.
    req.addDatum("TOPN(SUM({/O/R/AMOUNT}), 2)");
    ComponentPresenter p = new ComponentPresenter(new ComponentModel(req), new Orders(bc));
    List<String> kept = new ArrayList<String>();
    for (int r : p.getUpdatedRowIndices())
      kept.add(p.getRowLabels(r) + "=" + p.getData(r, 0).get(0));
    // East (25) is not among the two largest
    assertEquals(Arrays.asList("North=100.0", "West=40.0"), kept);
  }
}
