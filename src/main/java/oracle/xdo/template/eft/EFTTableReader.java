package oracle.xdo.template.eft;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import oracle.xdo.template.rtf.RTFReader;

/**
 * Reads the tables of an eText RTF template: each table is a Vector of rows, each row a Vector of
 * the trimmed cell texts. Text outside tables (the template's comments) is dropped, as are the
 * destinations that hold no body text (font, color and style tables, document info, pictures,
 * headers and footers, ignorable destinations).
 */
public class EFTTableReader implements RTFReader.Handler
{
  private static final String[] SKIPPED = { "fonttbl", "colortbl", "stylesheet", "info", "pict", "listtable",
      "listoverridetable", "header", "footer", "headerl", "headerr", "headerf", "footerl", "footerr",
      "footerf", "fldinst", "*" };

  private final Vector mTables = new Vector();
  private Vector mTable = null;
  private Vector mRow = new Vector();
  private StringBuffer mCell = new StringBuffer();
  private boolean mInTable = false;
  private final Stack mGroups = new Stack();
  private boolean mSkip = false;
  private boolean mGroupStart = false;

  /**
   * Returns the tables of the RTF template in document order.
   */
  public static Vector readTables(InputStream rtf) throws IOException
  {
    EFTTableReader r = new EFTTableReader();
    new RTFReader(rtf).parse(r);
    // A row not closed by a row keyword is never added.
    r.endTable();
    return r.mTables;
  }

  public void begingroup()
  {
    // Saves the outer skip state so endgroup can restore it; groups nested in a skipped
    // destination are skipped too, since they push true.
    mGroups.push(Boolean.valueOf(mSkip));
    mGroupStart = true;
  }

  public void endgroup()
  {
    mGroupStart = false;
    // An unmatched closing brace leaves the skip state as it is.
    if (!mGroups.isEmpty())
      mSkip = ((Boolean) mGroups.pop()).booleanValue();
  }

  public void keyword(String word, int parameter)
  {
    keyword(word);
  }

  public void keyword(String word)
  {
    // Only the first keyword of a group names a destination, so a word like "info" elsewhere is
    // not taken as one; "*" is checked wherever it appears.
    boolean first = mGroupStart;
    mGroupStart = false;
    if (mSkip)
      return;
    if (first || "*".equals(word))
    {
      for (int i = 0; i < SKIPPED.length; i++)
      {
        if (SKIPPED[i].equals(word))
        {
          mSkip = true;
          return;
        }
      }
    }
    if ("intbl".equals(word))
      mInTable = true;
    else if ("pard".equals(word))
      mInTable = false;
    else if ("cell".equals(word))
    {
      mRow.addElement(mCell.toString().trim());
      mCell.setLength(0);
    }
    else if ("row".equals(word))
    {
      if (mTable == null)
      {
        mTable = new Vector();
        mTables.addElement(mTable);
      }
      // An empty row is dropped, but the table is still created, so a table can hold no rows.
      if (mRow.size() > 0)
        mTable.addElement(mRow);
      mRow = new Vector();
      mCell.setLength(0);
    }
    else if ("par".equals(word) || "line".equals(word) || "tab".equals(word))
    {
      // Inside a cell a break becomes a space; outside a table a break ends the table, so the next
      // row starts a new one.
      if (mInTable)
        mCell.append(' ');
      else
        endTable();
    }
  }

  public void text(String text)
  {
    mGroupStart = false;
    if (mSkip)
      return;
    if (mInTable)
      mCell.append(text);
    else if (text.trim().length() > 0)
      endTable();
  }

  private void endTable()
  {
    mTable = null;
    mCell.setLength(0);
  }
}
