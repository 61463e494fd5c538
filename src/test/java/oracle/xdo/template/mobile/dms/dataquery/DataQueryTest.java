/*
 * Runs pivot queries over six sales records loaded from an in-memory stream, viewed at the record
 * level and wrapped in a DataStore. Each test builds a DataQueryRequestImpl with row fields,
 * column fields and datum expressions. It runs the request through ComponentModel and
 * ComponentPresenter, then checks group labels, cell values, totals, sort order and the serialized
 * JSON. In the presenter's indices, row 0 and column 0 hold the totals.
 */
package oracle.xdo.template.mobile.dms.dataquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import oracle.xdo.template.mobile.dms.api.DataQueryRequest.Selector.SortOrder;
import oracle.xdo.template.mobile.dms.api.DataQueryResponse;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.TreeNode;
import oracle.xdo.template.mobile.dms.data.DataSet;
import oracle.xdo.template.mobile.dms.mediation.DataStore;

import org.junit.Test;

/**
 * Pivot data queries over a loaded data set: row groups by columns by data.
 */
public class DataQueryTest
{
  /**
   * By region and year: West has 10 in 2024 and 30 + 1 in 2025. East has 20 and 5. North has only
   * 100, in 2025. The grand total is 166, and QTY runs 1 to 6.
   */
  static final String DATA = "<S>"
    + "<R><REGION>West</REGION><YEAR>2024</YEAR><AMOUNT>10</AMOUNT><QTY>1</QTY></R>"
    + "<R><REGION>East</REGION><YEAR>2024</YEAR><AMOUNT>20</AMOUNT><QTY>2</QTY></R>"
    + "<R><REGION>West</REGION><YEAR>2025</YEAR><AMOUNT>30</AMOUNT><QTY>3</QTY></R>"
    + "<R><REGION>East</REGION><YEAR>2025</YEAR><AMOUNT>5</AMOUNT><QTY>4</QTY></R>"
    + "<R><REGION>North</REGION><YEAR>2025</YEAR><AMOUNT>100</AMOUNT><QTY>5</QTY></R>"
    + "<R><REGION>West</REGION><YEAR>2025</YEAR><AMOUNT>1</AMOUNT><QTY>6</QTY></R>"
    + "</S>";

  static BusinessContext context()
  {
    Map<String, String> types = new HashMap<String, String>();
    types.put("/S/R/REGION", "xsd:string");
    types.put("/S/R/YEAR", "xsd:string");
    types.put("/S/R/AMOUNT", "xsd:double");
    types.put("/S/R/QTY", "xsd:double");
    return new BusinessContext(types, Locale.US, TimeZone.getTimeZone("UTC"));
  }

  /**
   * Loads from a stream rather than a file, and views the data at the R level.
   */
  static DataStore store(BusinessContext bc) throws Exception
  {
    DataSet ds = new DataSet(bc);
    ds.load(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)), true);
    return new DataStore(ds.createView("/S/R"), bc);
  }

  static ComponentPresenter run(DataQueryRequestImpl req) throws Exception
  {
    // The store is built from the request's own context.
    return new ComponentPresenter(new ComponentModel(req), store(req.getBusinessContext()));
  }

  /**
   * Collects the labels of the node's children in tree order.
   */
  static List<String> labels(TreeNode<DataQueryResponse.Selection.Field> node)
  {
    List<String> out = new ArrayList<String>();
    for (TreeNode<DataQueryResponse.Selection.Field> child : node.getChildren())
      out.add(((Summary) child.getData()).getLabel());
    return out;
  }

  /**
   * A cell holds one entry per datum, in the order they were added.
   */
  static double value(List<Object> cell, int datum)
  {
    return ((Number) cell.get(datum)).doubleValue();
  }

  @Test
  public void regionsByYearsGiveCellsTotalsAndJson() throws Exception
  {
    BusinessContext bc = context();
    DataQueryRequestImpl req = new DataQueryRequestImpl(bc, "/S/R");
    req.addRow("/S/R/REGION", SortOrder.ASCENDING);
    req.addColumn("/S/R/YEAR", SortOrder.ASCENDING);
    req.addDatum("SUM({/S/R/AMOUNT})").setLabel("Amount");
    req.addDatum("COUNT({/S/R/QTY})");
    ComponentPresenter p = run(req);

    // row 0 and column 0 are the totals, then one row per region and one column per year
    assertEquals(4, p.getRowCount());
    assertEquals(3, p.getColumnCount());
    assertEquals(Arrays.asList(1, 2, 3), p.getUpdatedRowIndices());
    assertEquals("East", p.getRowLabels(1));
    assertEquals("2025", p.getColumnLabels(2));
    // Row 3 is West and column 2 is 2025: 30 + 1 = 31 from two records.
    assertEquals(31.0, value(p.getData(3, 2), 0), 0);
    assertEquals(2.0, value(p.getData(3, 2), 1), 0);
    // West across both years: 10 + 31 = 41.
    assertEquals(41.0, value(p.getData(3, 0), 0), 0);
    // The 2025 column: 30 + 5 + 100 + 1 = 136.
    assertEquals(136.0, value(p.getData(0, 2), 0), 0);
    assertEquals(166.0, value(p.getData(0, 0), 0), 0);
    // A datum without a label is headed by its expression text.
    assertEquals(Arrays.asList("Amount", "COUNT({/S/R/QTY})"), p.getDatumHeaders());

    assertEquals(Arrays.asList("East", "North", "West"), labels(p.getRows()));
    assertEquals(Arrays.asList("2024", "2025"), labels(p.getColumns()));
    Summary north = (Summary) p.getRows().getChildren().get(1).getData();
    Summary y2024 = (Summary) p.getColumns().getChildren().get(0).getData();
    // North sold nothing in 2024: an empty cell
    assertTrue(Double.isNaN(value(p.getData(north, y2024), 0)));

    String json = p.getComponentView().serializeJson();
    assertTrue(json, json.contains("\"rowHeaders\":[\"REGION\"]"));
    // Rows East, North, West by years 2024 and 2025, each cell holding [sum, count]. The totals
    // are left out, and North's empty 2024 cell is all null.
    assertTrue(json, json.contains("\"data\":[[[20.0,1],[5.0,1]],[[null,null],[100.0,1]],[[10.0,1],[31.0,2]]]"));
  }

  @Test
  public void nestedGroupsKeepFilteredRecordsAndGroupsWithSubtotals() throws Exception
  {
    DataQueryRequestImpl req = new DataQueryRequestImpl(context(), "/S/R");
    // regions whose amount passes 30, and in them the years; records of QTY 6 are left out
    req.addRow("/S/R/REGION", SortOrder.DESCENDING).setGroupFilter("SUM({/S/R/AMOUNT}) > 30");
    req.addRow("/S/R/YEAR", SortOrder.ASCENDING);
    req.addDatum("SUM({/S/R/AMOUNT})");
    // Drops the last West record, the one with QTY 6 and amount 1.
    req.setFilter("{/S/R/QTY} < 6");
    ComponentPresenter p = run(req);

    TreeNode<DataQueryResponse.Selection.Field> rows = p.getRows();
    assertEquals(Arrays.asList("West", "North"), labels(rows));
    assertEquals(Arrays.asList("2024", "2025"), labels(rows.getChildren().get(0)));
    // rows: the total, then West 2024, West 2025, North 2025
    assertEquals(4, p.getRowCount());
    assertEquals("West, 2025", p.getRowLabels(2));
    // Row 2 is West 2025: only the 30 remains once the filtered record is gone.
    assertEquals(30.0, value(p.getData(2, 0), 0), 0);
    Summary west = (Summary) rows.getChildren().get(0).getData();
    Summary allColumns = (Summary) p.getColumns().getData();
    assertEquals(40.0, value(p.getData(west, allColumns), 0), 0);
    // the total counts the filtered records only, East's too
    assertEquals(165.0, value(p.getData(0, 0), 0), 0);
  }

  @Test
  public void rowsSortByTheirDataWhenADatumHasASortPriority() throws Exception
  {
    DataQueryRequestImpl req = new DataQueryRequestImpl(context(), "/S/R");
    req.addRow("/S/R/REGION", SortOrder.ASCENDING);
    // The descending sort on the sum outranks the ascending region order: 100, 41, 25.
    req.addDatum("SUM({/S/R/AMOUNT})").setSort(SortOrder.DESCENDING, 0);
    ComponentPresenter p = run(req);
    assertEquals(Arrays.asList("North", "West", "East"), labels(p.getRows()));
    List<String> ordered = new ArrayList<String>();
    for (int r : p.getUpdatedRowIndices())
      ordered.add(p.getRowLabels(r) + "=" + value(p.getData(r, 0), 0));
    assertEquals(Arrays.asList("North=100.0", "West=41.0", "East=25.0"), ordered);
  }

  @Test
  public void topNDatumKeepsTheRowsWithTheLargestValues() throws Exception
  {
    DataQueryRequestImpl req = new DataQueryRequestImpl(context(), "/S/R");
    req.addRow("/S/R/REGION", SortOrder.ASCENDING);
    // Keeps the two rows with the largest sums: North 100 and West 41.
    req.addDatum("TOPN(SUM({/S/R/AMOUNT}), 2)");
    ComponentPresenter p = run(req);
    List<String> kept = new ArrayList<String>();
    for (int r : p.getUpdatedRowIndices())
      kept.add(p.getRowLabels(r) + "=" + value(p.getData(r, 0), 0));
    // East (25) is not among the two largest
    assertEquals(Arrays.asList("North=100.0", "West=41.0"), kept);
  }
}
