package oracle.xdo.template.online.dms.dataset;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import oracle.xdo.template.online.dms.common.IData;

/**
 * A column of a Table. A KEY column links its table to a child table: its value in a row is the
 * first row of the child table that belongs to that row, so the child rows of row r run from
 * key(r) to key(r + 1) - 1.
 */
public abstract class TableColumn extends Column
{
  /** The table this column belongs to. */
  protected Table table;
  /** For a KEY column, the child table the keys point into; otherwise null. */
  protected Table childTable;
  /** Width in bits of the pool indexes a text column stores (16 until an index needs more). */
  protected int mBits = 16;

  public Table getTable()
  {
    return table;
  }

  public Table getChildTable()
  {
    return childTable;
  }

  /** A new empty column of the same class, name, type and table. */
  public abstract TableColumn derive();

  /** Ends loading: the column then holds rowNo rows, rows never set being null. */
  public abstract void commitData(int rowNo);

  public abstract void intialize(int capacity);

  public abstract void allocate(int capacity);

  public abstract void resize(int capacity, int newCapacity);

  public abstract void setString(int row, String value);

  public abstract void setDate(int row, Date value);

  public abstract void setDoubleValue(int row, double value);

  public abstract void setIntValue(int row, int value);

  public abstract void setLongValue(int row, long value);

  /** Sets a KEY column's value of a row unless one is already set. */
  public abstract void setKeyIfNull(int row, int value);

  public abstract void copyValue(int row, TableColumn source, int sourceRow);

  public abstract double getTotal(int from, int to, IData.FUNC_TYPE function);

  public abstract void write(DataOutputStream out, int rowNo) throws IOException;

  public abstract void read(DataInputStream in, int rowNo) throws IOException;

  public abstract long getMemory(int rows);

  public abstract void printDiagnostics();

  public abstract void cleanUp();

  /** The pool a text column keeps its values in; null for other columns. */
  public StringPool getPool()
  {
    // Overridden by text columns.
    return null;
  }

  /** The pool index of a row's value; -1 for columns without a pool. */
  public int getIndex(int row)
  {
    return -1;
  }

  /**
   * Whether the row's text contains the '\0'-terminated pattern: a character matches when it
   * equals findMC[j] or its lower case equals findLC[j].
   */
  public boolean contains(int row, char[] findMC, char[] findLC)
  {
    // A null or empty value is searched as "".
    String s = isEmptyOrNull(row) ? "" : getString(row);
    // first runs up to the length, so an empty pattern matches at the end, even in "".
    for (int first = 0; first <= s.length(); first++)
    {
      if (matchesAt(s, first, findMC, findLC))
        return true;
    }
    return false;
  }

  /** Whether the row's text starts with the pattern (matched as in contains). */
  public boolean startsWith(int row, char[] findMC, char[] findLC)
  {
    String s = isEmptyOrNull(row) ? "" : getString(row);
    return matchesAt(s, 0, findMC, findLC);
  }

  private static boolean matchesAt(String s, int first, char[] findMC, char[] findLC)
  {
    int j = 0;
    // findMC must hold a '\0' before its end, and findLC must be at least as long up to that
    // point. Matching stops at the end of the text. "abc" from 2 with "cd" matches 'c', runs out
    // of text and fails.
    for (int i = first; i < s.length() && findMC[j] != 0; i++, j++)
    {
      char c = s.charAt(i);
      // With findMC "Ab" and findLC "ab", the text "aB" matches: each character's lower case
      // equals findLC.
      if (c != findMC[j] && Character.toLowerCase(c) != findLC[j])
        return false;
    }
    return findMC[j] == 0;
  }
}
