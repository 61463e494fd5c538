/*
 * Computes the row order of one table or view, its owner, for a list of sort items. doSort turns
 * each item into one key per owner row, taken from a column or a formula. It then stably sorts the
 * row numbers by those keys, first item first. The result is kept, so getSortIndex gives null and
 * isReady false until doSort has run.
 */
package oracle.xdo.common.xml.table.impl;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.formula2.FPParsedFormula;
import oracle.xdo.common.formula2.FPParser;
import oracle.xdo.common.formula2.FPParserFactory;

/**
 * The row order of a table or view by a list of sort items. Sorting is stable; nulls come first
 * in ascending order.
 */
public class XTSortIndex
{
  private final XTObjectImpl mOwner;
  private final XTSortItemImpl[] mItems;
  private int[] mSortIndex;

  XTSortIndex(XTObjectImpl owner, XTSortItemImpl[] items)
  {
    mOwner = owner;
    mItems = items;
  }

  public boolean isReady()
  {
    return mSortIndex != null;
  }

  public int[] getSortIndex()
  {
    return mSortIndex;
  }

  /**
   * Sorts the owner's rows.
   *
   * @param loc with a locale strings are ordered by its collator, else by code point
   * @return for each position, the owner's row shown there
   */
  public int[] doSort(Locale loc)
  {
    int len = mOwner.getLength();
    // Keys are computed once per row before sorting, so a formula runs len times rather than at
    // every comparison.
    final Comparable[][] keys = new Comparable[mItems.length][];
    for (int i = 0; i < mItems.length; i++)
      keys[i] = keysOf(mItems[i], len);

    final Collator collator = (loc != null) ? Collator.getInstance(loc) : null;
    Integer[] order = new Integer[len];
    for (int i = 0; i < len; i++)
      order[i] = Integer.valueOf(i);
    Arrays.sort(order, new Comparator<Integer>()
    {
      @SuppressWarnings("unchecked")
      public int compare(Integer r1, Integer r2)
      {
        for (int i = 0; i < keys.length; i++)
        {
          Comparable a = keys[i][r1.intValue()], b = keys[i][r2.intValue()];
          int c;
          // Null sorts below any value, so ascending puts nulls first and the negation puts them
          // last. For example, keys null, "b", "a" on rows 0..2 give order 0, 2, 1 ascending and
          // 1, 2, 0 descending.
          if (a == null || b == null)
            c = (a == null) ? (b == null ? 0 : -1) : 1;
          else if (collator != null && a instanceof String)
            c = collator.compare(a, b);
          else
            c = a.compareTo(b);
          if (c != 0)
            return mItems[i].isAscending() ? c : -c;
        }
        return 0;
      }
    });
    int[] result = new int[len];
    for (int i = 0; i < len; i++)
      result[i] = order[i].intValue();
    mSortIndex = result;
    return result;
  }

  private Comparable[] keysOf(XTSortItemImpl item, int len)
  {
    Comparable[] keys = new Comparable[len];
    XTColumnInfo col = mOwner.getColumnManager().getColumnInfo(item.getColumnOrFormula());
    if (col != null)
    {
      for (int row = 0; row < len; row++)
        keys[row] = mOwner.getValue(col, row, col.getType());
      return keys;
    }
    // Text that names no column is parsed as a formula; one that fails to parse or reads an
    // unknown column stops the sort.
    FPParser parser = FPParserFactory.createFormulaParser();
    parser.setShareVariablesAmongFormula(true);
    FPParsedFormula formula = mOwner.getParsedFormula(parser, item.getColumnOrFormula());
    if (formula == null)
      throw new XDORuntimeException("Failed to parse sort formula '" + item.getColumnOrFormula() + "'.");
    for (int row = 0; row < len; row++)
    {
      // The formula reads the parser's variables, so they must hold this row's values first.
      mOwner.updateFormulaVariables(parser, row);
      keys[row] = mOwner.computeFormula(formula, item.getType());
    }
    return keys;
  }
}
