/*
 * Exercises table columns: orders linked to a child table of lines, totals that skip empty rows,
 * and string columns compared and searched without regard to case. It also covers columns written
 * to and read back from a data stream, and scalable columns that keep some rows in memory and the
 * rest in a temporary file. Rows are added with Table.addRow and values set per column, and most
 * tests call commitData before reading keys and totals. The scalable tests call cleanUp in finally
 * blocks, so it runs even when an assertion fails.
 */
package oracle.xdo.template.online.dms.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import oracle.xdo.template.online.dms.common.IData;

import org.junit.Test;

public class TableColumnTest
{
  @Test
  public void ordersWithLinesKeepValuesAndLinkChildRows() throws Exception
  {
    Table orders = new Table("ORDERS", null);
    orders.addColumn("..", IData.TYPE.INTEGER, new TableColumnDefault2());
    int amount = orders.addColumn("AMOUNT", IData.TYPE.DOUBLE, new TableColumnDefault2());
    int region = orders.addColumn("REGION", IData.TYPE.STRING, new TableColumnString2());
    Table lines = new Table("LINES", orders);
    // In lines, column 0 (..) holds the row index of the parent order, set in the loop below.
    lines.addColumn("..", IData.TYPE.INTEGER, new TableColumnDefault2());
    int qty = lines.addColumn("QTY", IData.TYPE.INTEGER, new TableColumnDefault2());
    // addChildTable returns the index of the orders column that holds, per order, the first row of
    // its lines.
    int key = orders.addChildTable(lines, new TableColumnDefault2());

    String[] regions = { "north", "South", "north" };
    double[] amounts = { 10.5, 4, 20 };
    for (int i = 0; i < 3; i++)
    {
      // Order rows 0, 1 and 2 get amounts 10.5, 4 and 20 and regions north, South and north.
      int row = orders.addRow();
      orders.setDoubleValue(row, amount, amounts[i]);
      orders.setString(row, region, regions[i]);
    }
    // order 0 has two lines, order 1 none, order 2 one
    int[][] orderLines = { { 0, 3 }, { 0, 5 }, { 2, 7 } };
    for (int[] l : orderLines)
    {
      int row = lines.addRow();
      lines.setIntValue(row, 0, l[0]);
      lines.setIntValue(row, qty, l[1]);
      // Called for every line; order 0 is called with rows 0 and 1 and keeps 0, as the checks
      // below show.
      orders.setKeyIfNull(l[0], key, row);
    }
    orders.commitData();

    TableColumn keys = orders.getInternalTableColumn(key);
    assertEquals(0, keys.getIntValue(0));
    assertEquals(2, keys.getIntValue(1)); // no lines: starts where order 2 starts
    assertEquals(2, keys.getIntValue(2));
    assertFalse(keys.isEmptyOrNull(0));
    assertTrue(keys.isEmptyOrNull(1));
    assertFalse(keys.isEmptyOrNull(2)); // the last order has one line
    // Quantities 3 + 5 + 7 give 15 over line rows 0 to 3 exclusive; amounts 10.5 + 4 + 20 give
    // 34.5.
    assertEquals(15, lines.getInternalTableColumn(qty).getTotal(0, 3, IData.FUNC_TYPE.SUM), 0);
    assertEquals(34.5, orders.getInternalTableColumn(amount).getTotal(0, 3, IData.FUNC_TYPE.SUM), 1e-9);

    TableColumn regionColumn = orders.getInternalTableColumn(region);
    assertEquals("South", regionColumn.getString(1));
    assertTrue(regionColumn.equals(0, 2));
    // Equal values must hash equally, so north in rows 0 and 2 gives a zero difference.
    assertEquals(0, regionColumn.hashCode(0) - regionColumn.hashCode(2));
    assertTrue(regionColumn.compare(0, 1) < 0); // case-insensitive: north < South
    // contains takes the search text in upper and lower case, each ended by a zero char; South
    // holds out, north does not hold sou.
    assertTrue(regionColumn.contains(1, "OUT\0".toCharArray(), "out\0".toCharArray()));
    assertFalse(regionColumn.contains(0, "sou\0".toCharArray(), "sou\0".toCharArray()));
    // north and South are the two distinct values among the three rows.
    assertEquals(2, ((TableColumnString2) regionColumn).getUniqueValues());
  }

  @Test
  public void totalLeavesOutRowsWithNoValue() throws Exception
  {
    Table t = new Table("ROWS", null);
    TableColumn qty = new TableColumnDefault2();
    t.addColumn("QTY", IData.TYPE.INTEGER, qty);
    for (int i = 0; i < 3; i++)
    {
      t.addRow();
      // Row 1 is never set, so it stays empty.
      if (i != 1)
        qty.setIntValue(i, 4);
    }
    t.commitData();
    assertTrue(qty.isEmptyOrNull(1));
    // Rows 0 and 2 give 4 + 4 = 8, and the empty row adds nothing.
    assertEquals(8, qty.getTotal(0, 3, IData.FUNC_TYPE.SUM), 0);
  }

  @Test
  public void columnsWriteAndReadBack() throws Exception
  {
    Table t = new Table("ROWS", null);
    TableColumn text = new TableColumnString2();
    TableColumn dates = new TableColumnDefault2();
    t.addColumn("NAME", IData.TYPE.STRING, text);
    t.addColumn("WHEN", IData.TYPE.DATE, dates);
    java.util.Date d = new java.util.Date(1700000000000L);
    // Names are even on even rows and null on odd ones; dates fill every third row, so row 4998
    // has one and 4999 does not.
    for (int i = 0; i < 5000; i++)
    {
      t.addRow();
      text.setString(i, i % 2 == 0 ? "even" : null);
      if (i % 3 == 0)
        dates.setDate(i, d);
    }
    t.commitData();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Both columns go into one stream in this order and must be read back in the same order.
    text.write(out, 5000);
    dates.write(out, 5000);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    // derive gives an empty column of the same kind to read into.
    TableColumn text2 = text.derive();
    TableColumn dates2 = dates.derive();
    text2.read(in, 5000);
    dates2.read(in, 5000);

    assertEquals("even", text2.getString(4998));
    assertNull(text2.getString(4999));
    assertTrue(text2.isEmptyOrNull(4999));
    assertEquals(d, dates2.getDate(4998));
    assertTrue(dates2.isEmptyOrNull(4999)); // never set: null in every getter
    assertNull(dates2.getString(4999));
  }

  /**
   * The timeout makes a hang while growing a column read with zero rows fail the test.
   */
  @Test(timeout = 10000)
  public void columnsReadWithNoRowsTakeNewRows() throws Exception
  {
    Table t = new Table("ROWS", null);
    TableColumn text = new TableColumnString2();
    TableColumn amounts = new TableColumnDefault2();
    t.addColumn("NAME", IData.TYPE.STRING, text);
    t.addColumn("AMT", IData.TYPE.DOUBLE, amounts);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Zero rows are written and read back, and the columns must still accept row 0 afterwards.
    text.write(out, 0);
    amounts.write(out, 0);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    text.read(in, 0);
    amounts.read(in, 0);

    text.setString(0, "first");
    amounts.setDoubleValue(0, 2.5);
    assertEquals("first", text.getString(0));
    assertEquals(2.5, amounts.getDoubleValue(0), 0);
  }

  @Test
  public void scalableColumnKeepsRowsPastMemoryInATempFile() throws Exception
  {
    Table t = new Table("ROWS", null);
    TableColumnDefault3 values = new TableColumnDefault3(2);
    TableColumnString3 names = new TableColumnString3(2);
    t.addColumn("V", IData.TYPE.LONG, values);
    t.addColumn("N", IData.TYPE.STRING, names);
    // Row 4 of V is never set, while every name is.
    for (int i = 0; i < 6; i++)
    {
      t.addRow();
      if (i != 4)
        values.setLongValue(i, 100L * i);
      names.setString(i, "n" + i);
    }
    t.commitData();
    try
    {
      for (int i = 0; i < 6; i++)
      {
        if (i != 4)
          assertEquals(100L * i, values.getLongValue(i));
        assertEquals("n" + i, names.getString(i));
      }
      assertTrue(values.isEmptyOrNull(4));
      // Rows 0 to 3 sum to 0 + 100 + 200 + 300 = 600; all six rows add 500 and skip row 4, giving
      // 1100.
      assertEquals(600, values.getTotal(0, 4, IData.FUNC_TYPE.SUM), 0);
      assertEquals(1100, values.getTotal(0, 6, IData.FUNC_TYPE.SUM), 0); // row 4 has no value
    }
    finally
    {
      values.cleanUp();
      names.cleanUp();
    }
  }

  @Test
  public void scalableColumnsAppendARowSetAfterAFileRowWasRead() throws Exception
  {
    Table t = new Table("ROWS", null);
    TableColumnDefault3 values = new TableColumnDefault3(1);
    TableColumnString3 names = new TableColumnString3(1);
    t.addColumn("V", IData.TYPE.LONG, values);
    t.addColumn("N", IData.TYPE.STRING, names);
    try
    {
      // Reading row 1 before setting row 3 puts a file read between two writes, and every row must
      // still read back correctly afterwards.
      for (int i = 0; i < 4; i++)
      {
        t.addRow();
        if (i == 3)
        {
          // row 1 is the first row in the temp file
          assertEquals(10L, values.getLongValue(1));
          assertEquals("n1", names.getString(1));
        }
        values.setLongValue(i, 10L * i);
        names.setString(i, "n" + i);
      }
      for (int i = 0; i < 4; i++)
      {
        assertEquals(10L * i, values.getLongValue(i));
        assertEquals("n" + i, names.getString(i));
      }
    }
    finally
    {
      values.cleanUp();
      names.cleanUp();
    }
  }

  @Test
  public void scalableColumnHashesAValueAlikeInMemoryAndInTheFile() throws Exception
  {
    Table t = new Table("ROWS", null);
    TableColumnString3 names = new TableColumnString3(1);
    t.addColumn("N", IData.TYPE.STRING, names);
    try
    {
      // Both rows hold West, one in memory and one in the file, and they must compare and hash
      // alike.
      for (int i = 0; i < 2; i++)
      {
        t.addRow();
        names.setString(i, "West");
      }
      t.commitData();
      // row 0 is in memory, row 1 in the temp file
      assertTrue(names.equals(0, 1));
      assertEquals(names.hashCode(0), names.hashCode(1));
    }
    finally
    {
      names.cleanUp();
    }
  }

  @Test
  public void scalableColumnCopiesARowOfItsTempFileIntoMemory() throws Exception
  {
    Table t = new Table("ROWS", null);
    TableColumnString3 names = new TableColumnString3(1);
    t.addColumn("N", IData.TYPE.STRING, names);
    // The copy is derived before any rows exist, then takes row 1 of names, which sits in the temp
    // file, into its own row 0.
    TableColumn copy = names.derive();
    try
    {
      for (int i = 0; i < 2; i++)
      {
        t.addRow();
        names.setString(i, "n" + i);
      }
      copy.copyValue(0, names, 1);
      assertEquals("n1", copy.getString(0));
    }
    finally
    {
      names.cleanUp();
    }
  }
}
