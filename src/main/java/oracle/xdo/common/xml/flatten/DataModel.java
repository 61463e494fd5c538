package oracle.xdo.common.xml.flatten;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.xdo.XDOException;

/**
 * The tree of element paths of a data file (built by DataModelBuilder), the choice of the element
 * that makes a row, and the columns of a row.
 * <p>
 * Row element: the one named by the caller, else the element with child values (leaf elements or
 * attributes) that occurs most often, the deeper one on a tie.
 * <p>
 * Columns of a row, in document order: for each element above the row element, its attributes and
 * the values below its other children; then the attributes and values below the row element (the
 * row element's own text when it has no child elements). A value that can occur several times
 * within its owner gets one column per occurrence (NAME_1, NAME_2...); names that clash are
 * prefixed by their parents' names (PARENT_NAME).
 */
public class DataModel
{
  private final ItemStack mStack = new ItemStack();
  /**
   * This is the model root above the document element. It has empty names and is left out of
   * getAllItems.
   */
  private final ElementModel mRoot = new ElementModel("", "", "", null, false);
  private ElementModel mRowElement;
  private List<Column> mColumns;

  /** A column: the value path, which occurrence of it, and the element instance it belongs to. */
  static final class Column
  {
    final ElementModel mValue;
    final int mOccurrence; // 1-based
    final ElementModel mOwner; // the row element or an element above it
    final boolean mLate; // may come after the row's branch within its owner
    String mName;

    Column(ElementModel value, int occurrence, ElementModel owner, boolean late)
    {
      mValue = value;
      mOccurrence = occurrence;
      mOwner = owner;
      mLate = late;
    }
  }

  ElementModel getOrCreate(String nsUri, String localName, String qName, ElementModel parent)
  {
    return (parent == null ? mRoot : parent).getOrCreateChild(nsUri, localName, qName, false);
  }

  void pushItem(ElementModel item)
  {
    mStack.push(item);
  }

  void popItem(ElementModel item)
  {
    mStack.pop(item);
  }

  ElementModel getCurrentItem()
  {
    return mStack.getCurrentItem();
  }

  /** Every element and attribute path, depth first (the model root excluded). */
  List<ElementModel> getAllItems()
  {
    List<ElementModel> all = new ArrayList<ElementModel>();
    mRoot.collect(all);
    // Drops mRoot, the first item collected.
    all.remove(0);
    return all;
  }

  /** The document element's path, or null for an empty model. */
  ElementModel getDocumentElement()
  {
    List<ElementModel> top = mRoot.getChildren();
    // The first top-level path is the document element.
    return top.isEmpty() ? null : top.get(0);
  }

  /**
   * Finds the row element by local name, prefixed name, namespace-qualified name (uri:local) or
   * path (/a/b/c); without a name the element chosen as described above.
   */
  ElementModel findRowElement(String name) throws XDOException
  {
    List<ElementModel> found = new ArrayList<ElementModel>();
    ElementModel best = null;
    for (ElementModel m : getAllItems())
    {
      if (m.isAttribute())
        continue;
      if (name == null)
      {
        // The path with the most occurrences wins, the deeper one on a tie, and the earlier one in
        // depth-first order on a full tie. ROW seen 10 times beats HEADER seen once.
        if (hasValueChild(m) && (best == null || m.mUsageCount > best.mUsageCount
                                 || (m.mUsageCount == best.mUsageCount && m.getDepth() > best.getDepth())))
          best = m;
      }
      else if (name.equals(m.getXPath()) || name.equals(m.getLocalName()) || name.equals(m.getQName())
               || name.equals(m.getQualifiedName()))
        found.add(m);
    }
    if (name == null)
      return best != null ? best : getDocumentElement();
    if (found.isEmpty())
      throw new XDOException("Flat element '" + name + "' is not in the data file.");
    // A name that matches several paths, such as a local name used in two places, must be given as
    // a path instead.
    if (found.size() > 1)
    {
      StringBuilder sb = new StringBuilder();
      for (ElementModel m : found)
        sb.append(' ').append(m.getXPath());
      throw new XDOException("Flat element '" + name + "' is not unique, give one of:" + sb);
    }
    return found.get(0);
  }

  private static boolean hasValueChild(ElementModel m)
  {
    for (ElementModel child : m.getChildren())
    {
      if (child.isLeaf())
        return true;
    }
    return false;
  }

  /** Lays out the columns of rows made by the given element; read back by getColumns. */
  void setRowElement(ElementModel row)
  {
    mRowElement = row;
    List<Column> cols = new ArrayList<Column>();
    List<ElementModel> path = new ArrayList<ElementModel>();
    // These are the elements from the document element down to the row element, with the model
    // root excluded.
    for (ElementModel m = row; !m.isRoot(); m = m.getParent())
      path.add(0, m);
    for (int i = 0; i < path.size(); i++)
    {
      ElementModel owner = path.get(i);
      ElementModel pathChild = (i + 1 < path.size()) ? path.get(i + 1) : null;
      // A row element that is a leaf gives its own text as the first column.
      if (pathChild == null && owner.isLeaf())
        cols.add(new Column(owner, 1, owner, false));
      for (ElementModel child : owner.getChildren())
      {
        // The branch leading to the row is skipped here; its values are added when the next owner
        // down is processed.
        if (child == pathChild)
          continue;
        // late means the child was seen after pathChild within this owner.
        boolean late = pathChild != null && child.mPrecededBy.contains(pathChild);
        addValueColumns(child, owner, 0, late, cols);
      }
    }
    nameColumns(cols);
    mColumns = cols;
  }

  /**
   * Adds the columns of m and below. Occurrences are numbered through the repeats: the j-th m
   * (0-based) within an m's parent of occurrence p is occurrence p * maxRepeat(m) + j.
   */
  private static void addValueColumns(ElementModel m, ElementModel owner, int parentOcc, boolean late, List<Column> cols)
  {
    // An attribute occurs once. An element counts at least once, even when mMaxRepeat is 0.
    int repeat = m.isAttribute() ? 1 : Math.max(1, m.mMaxRepeat);
    for (int j = 0; j < repeat; j++)
    {
      // For example, ADDR repeating 2 times with PHONE repeating 3 times gives PHONE occurrences 1
      // to 6, and the second ADDR holds 4, 5 and 6.
      int occ = parentOcc * repeat + j;
      if (m.isLeaf())
        cols.add(new Column(m, occ + 1, owner, late));
      for (ElementModel child : m.getChildren())
        addValueColumns(child, owner, occ, late, cols);
    }
  }

  /** Local names; clashing ones get their parents' names in front, level by level. */
  private static void nameColumns(List<Column> cols)
  {
    int n = cols.size();
    int[] level = new int[n];
    String[] names = new String[n];
    // At most 64 rounds. Each round gives every clashing name one more parent name, unless it
    // already reaches the root.
    for (int round = 0; round < 64; round++)
    {
      HashMap<String, Integer> counts = new HashMap<String, Integer>();
      for (int i = 0; i < n; i++)
      {
        names[i] = columnName(cols.get(i), level[i]);
        Integer c = counts.get(names[i]);
        counts.put(names[i], c == null ? 1 : c + 1);
      }
      boolean clash = false;
      for (int i = 0; i < n; i++)
      {
        // A name that cannot grow any further keeps clashing; such names are numbered below.
        if (counts.get(names[i]) > 1 && cols.get(i).mValue.getParent().getDepth() > level[i])
        {
          level[i]++;
          clash = true;
        }
      }
      if (!clash)
        break;
    }
    HashMap<String, Integer> seen = new HashMap<String, Integer>();
    for (int i = 0; i < n; i++)
    {
      Integer c = seen.get(names[i]);
      seen.put(names[i], c == null ? 1 : c + 1);
      // For names still equal after the rounds, the first keeps its name and the next ones get _2,
      // _3 in column order.
      cols.get(i).mName = (c == null) ? names[i] : names[i] + "_" + (c + 1);
    }
  }

  private static String columnName(Column col, int level)
  {
    String name = col.mValue.getLocalName();
    ElementModel m = col.mValue.getParent();
    for (int i = 0; i < level && !m.isRoot(); i++, m = m.getParent())
      name = m.getLocalName() + "_" + name;
    // Every occurrence of a repeating value gets a number, the first one too (PHONE_1, PHONE_2). A
    // value that can occur only once gets none.
    return (col.mOccurrence > 1 || hasCopies(col)) ? name + "_" + col.mOccurrence : name;
  }

  private static boolean hasCopies(Column col)
  {
    int repeat = 1;
    // This is the product of the repeats from the value up to, but not including, the owner;
    // attributes do not count as repeating.
    for (ElementModel m = col.mValue; m != col.mOwner && !m.isRoot(); m = m.getParent())
    {
      if (!m.isAttribute())
        repeat *= Math.max(1, m.mMaxRepeat);
    }
    return repeat > 1;
  }

  ElementModel getRowElement()
  {
    return mRowElement;
  }

  List<Column> getColumns()
  {
    return mColumns;
  }

  /**
   * Prints each path with its number of occurrences (marking the row element and values that were
   * always empty), and the row element and its columns once they are chosen. Does not close the
   * stream.
   */
  public void printXPath(PrintStream out)
  {
    List<ElementModel> items = getAllItems();
    out.println("There are " + items.size() + " items.");
    for (ElementModel m : items)
      out.println(m.getXPath() + " [" + m.mUsageCount + "]" + (m == mRowElement ? " (row)" : "")
                  + (m.isLeaf() && !m.mHasValue ? " (no value)" : ""));
    // Columns exist only after setRowElement has been called.
    if (mColumns != null)
    {
      out.println("Row element: " + mRowElement.getXPath());
      out.println("Columns (" + mColumns.size() + "):");
      for (Column col : mColumns)
        out.println("  " + col.mName + " = " + col.mValue.getXPath()
                    + (col.mOccurrence > 1 ? " [" + col.mOccurrence + "]" : ""));
    }
  }
}
