package oracle.xdo.template.mobile.dms.data;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import oracle.xdo.template.mobile.dms.api.IDataSetContext;
import oracle.xdo.template.mobile.dms.api.internal.IDataSet;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.dataset.StringPool;
import oracle.xdo.template.mobile.dms.dataset.Table;
import oracle.xdo.template.mobile.dms.dataset.View;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The data of a report, loaded from an XML data file into a tree of tables: an element with child
 * elements is a row of the table at its path, an element with text only is a field of the row
 * around it (/ROWSET/ROW/AMOUNT). Fields are typed from the business context; untyped ones are
 * text.
 */
public class DataSet implements IDataSet
{
  protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.data");

  private final BusinessContext mBusinessContext;
  private Table mRoot = null;

  public DataSet(BusinessContext businessContext)
  {
    mBusinessContext = businessContext;
  }

  public BusinessContext getBusinessContext()
  {
    return mBusinessContext;
  }

  /**
   * Reads the file named by the context. A missing file name fails before any stream opens, and a
   * failure to close the stream is only logged.
   */
  public void load(IDataSetContext dataSetContext, boolean trimSpace) throws XDODmsException
  {
    File file = dataSetContext.getInputFile();
    if (file == null)
      throw new XDODmsException("The data set context names no data file");
    InputStream in = null;
    try
    {
      in = new BufferedInputStream(new FileInputStream(file));
      load(in, trimSpace);
    }
    catch (IOException e)
    {
      throw new XDODmsException("Cannot read the data file " + file, e);
    }
    finally
    {
      if (in != null)
        try { in.close(); } catch (IOException e) { sLog.warning(e.getMessage()); }
    }
  }

  /** Loads XML data from a stream; trimSpace drops leading and trailing blanks of values. */
  public void load(InputStream in, boolean trimSpace) throws XDODmsException
  {
    // The root table stands above the document element. The loader hangs that element's row under
    // row 0 of this table, so the table needs a row before parsing starts.
    Table root = new Table("", null, mBusinessContext, new StringPool());
    root.newRow(-1);
    try
    {
      SAXParserFactory f = SAXParserFactory.newInstance();
      // With namespaces on, paths use local names, so prefixed and unprefixed elements of one name
      // share a table.
      f.setNamespaceAware(true);
      f.newSAXParser().parse(in, new Loader(root, trimSpace));
    }
    catch (Exception e)
    {
      sLog.severe("Failed to load the data: " + e.getMessage());
      throw new XDODmsException("Failed to load the data", e);
    }
    // The new tree replaces the old one only after a full parse. A failed load throws and keeps
    // the data loaded before.
    root.commitData();
    mRoot = root;
  }

  /** The table at a path (/ROWSET/ROW), or null when the data has none. */
  public Table getTable(String path)
  {
    return mRoot == null || path == null ? null : mRoot.findTable(path);
  }

  /**
   * A view over the rows at a context path (the business context's path when null); a path the
   * data lacks gives a view without rows.
   */
  public View createView(String contextPath)
  {
    // When both the given path and the business context's path are null, the view gets an empty
    // table named "".
    if (contextPath == null)
      contextPath = mBusinessContext.getContextPath();
    Table t = getTable(contextPath);
    if (t == null)
    {
      sLog.warning("No data at " + contextPath);
      t = new Table(contextPath == null ? "" : contextPath, null, mBusinessContext, new StringPool());
    }
    return new View(t);
  }

  /** One open element while loading: a row once a child element starts in it. */
  private static class Frame
  {
    final Frame mParent;
    final String mPath;
    final StringBuilder mText = new StringBuilder();
    Table mTable = null;
    int mRow = -1;

    Frame(Frame parent, String path)
    {
      mParent = parent;
      mPath = path;
    }
  }

  private static class Loader extends DefaultHandler
  {
    private final Table mTop;
    private final boolean bTrim;
    private Frame mCurrent = null;

    Loader(Table top, boolean trim)
    {
      mTop = top;
      bTrim = trim;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId)
    {
      // external entities and DTDs are not read: they resolve to empty text
      return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
    {
      // Parsers that give no local name fall back to the qualified name.
      String name = localName == null || localName.length() == 0 ? qName : localName;
      // Only the first child of an element turns it into a row. Later children find mTable already
      // set.
      if (mCurrent != null && mCurrent.mTable == null)
      {
        // the parent has a child element: it is a row of the table at its path
        Frame outer = mCurrent.mParent;
        // The document element has no parent frame, so its table is a child of the root table,
        // under the root's row 0.
        Table outerTable = outer == null ? mTop : outer.mTable;
        int outerRow = outer == null ? 0 : outer.mRow;
        mCurrent.mTable = outerTable.getOrCreateChild(mCurrent.mPath);
        mCurrent.mRow = mCurrent.mTable.newRow(outerRow);
      }
      mCurrent = new Frame(mCurrent, (mCurrent == null ? "" : mCurrent.mPath) + "/" + name);
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
      // Text is kept only while the element is still a field. Text between the child elements of a
      // row is dropped.
      if (mCurrent != null && mCurrent.mTable == null)
        mCurrent.mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
      Frame f = mCurrent;
      mCurrent = f.mParent;
      // The document element has no row around it, so the text of a text-only document element is
      // dropped.
      if (f.mTable == null && mCurrent != null)
      {
        String text = f.mText.toString();
        if (bTrim)
          text = text.trim();
        mCurrent.mTable.setText(f.mPath, mCurrent.mRow, text);
      }
    }
  }
}
