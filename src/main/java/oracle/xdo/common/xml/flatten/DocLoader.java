package oracle.xdo.common.xml.flatten;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.xml.XDOSAXParser;
import oracle.xdo.template.ProcessCancelledException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Second parse of FlattenXML: writes one CSV line or one XML row element per occurrence of the row
 * element, with the columns laid out by the DataModel.
 * <p>
 * A row is written when its row element ends; when a value of an element above it may come after
 * the row's branch (seen in the first parse), the rows wait until that element ends. CSV output
 * has a header line, CRLF line ends and values escaped by Utils.cvsColumnValue2 (which guards
 * against spreadsheet formulas). XML output is &lt;DOC&gt;&lt;ROW&gt;&lt;COLUMN&gt;value&lt;/COLUMN&gt;...&lt;/ROW&gt;...&lt;/DOC&gt;
 * named after the document and row elements.
 */
class DocLoader
{
  private final DataModel mDataModel;
  private final String mFlatRootElem;
  private final boolean mTrim;
  private String mOutEncoding = "UTF-8";
  private char mDelimiter = ',';
  private boolean mCsvBom = true;
  private int mOutType = FlattenXML.OUT_TYPE_XML;
  /**
   * Negative means no cap; see setMaxRows.
   */
  private int mMaxRows = -1;
  /**
   * Volatile because cancelProcess may be called from another thread while startElement reads the
   * flag.
   */
  private volatile boolean mCancelled = false;
  private long mStartTime;

  DocLoader(DataModel dm, String flatRootElem, boolean trim)
  {
    mDataModel = dm;
    mFlatRootElem = flatRootElem;
    mTrim = trim;
  }

  public void setOutputEncoding(String enc)
  {
    mOutEncoding = enc;
  }

  public void setDelimiter(char delimiter)
  {
    mDelimiter = delimiter;
  }

  /** "true" writes a byte order mark at the start of CSV output in a Unicode encoding. */
  public void setCsvOutputEncodingBom(String bom)
  {
    mCsvBom = "true".equalsIgnoreCase(bom);
  }

  public void setOutputType(int type)
  {
    mOutType = type;
  }

  /** The most rows to write; zero or less writes all. */
  public void setMaxRows(int max)
  {
    mMaxRows = max;
  }

  public void cancelProcess()
  {
    mCancelled = true;
  }

  /** Stops the parse once the row cap is reached. */
  private static final class RowCapReached extends SAXException
  {
    RowCapReached()
    {
      super("row cap reached");
    }
  }

  /** Values of the columns owned by one open element on the row's path. */
  private static final class Frame
  {
    final String[] mValues;

    Frame(int width)
    {
      mValues = new String[width];
    }
  }

  /** An open element: its path, its occurrence number (see DataModel) and its children so far. */
  private static final class Open
  {
    final ElementModel mModel;
    final int mOccurrence;
    final HashMap<ElementModel, Integer> mChildCounts = new HashMap<ElementModel, Integer>();

    Open(ElementModel model, int occurrence)
    {
      mModel = model;
      mOccurrence = occurrence;
    }
  }

  /**
   * Parses xml and writes the rows to out (flushed, not closed).
   *
   * @param tmpDir not needed: waiting rows are kept in memory
   * @param log when not null, receives the layout and the number of rows written
   */
  public void process(File xml, OutputStream out, File tmpDir, File log) throws XDOException
  {
    mStartTime = System.currentTimeMillis();
    ElementModel row = mDataModel.findRowElement(mFlatRootElem);
    if (row == null)
      throw new XDOException("The data file has no elements.");
    mDataModel.setRowElement(row);
    Handler handler;
    try
    {
      // Java's UTF-16 writer puts its own byte order mark; CSV decides on its mark itself
      String enc = (mOutType == FlattenXML.OUT_TYPE_CSV && "UTF-16".equalsIgnoreCase(mOutEncoding))
                   ? "UTF-16BE" : mOutEncoding;
      // For CSV the byte order mark, if any, is written in start(), so UTF-16 output here carries
      // none of its own.
      Writer w = new BufferedWriter(new OutputStreamWriter(out, enc), 64 * 1024);
      handler = new Handler(row, w, Charset.forName(enc).newEncoder());
      XDOSAXParser parser = new XDOSAXParser(new Properties());
      // Whitespace is kept so values stay as written unless mTrim trims them.
      parser.setPreserveWhitespace(true);
      parser.setContentHandler(handler);
      parser.setErrorHandler(new SaxErrorHandler());
      handler.start();
      try
      {
        parser.parse(new InputSource(xml.toURI().toURL().toExternalForm()));
      }
      catch (RowCapReached e)
      {
        // flush throws this to stop the parse once mMaxRows rows are written; end() still runs to
        // close the XML output.
        handler.mCapReached = true;
      }
      handler.end();
      // out is flushed but left open; the caller closes it.
      w.flush();
    }
    catch (IOException e)
    {
      throw new XDOException(e);
    }
    catch (SAXException e)
    {
      throw new XDOException(e);
    }
    // Whole seconds, truncated: 1999 ms logs as 1.
    long secs = (System.currentTimeMillis() - mStartTime) / 1000L;
    Logger.log(this, "FlattenXML wrote " + handler.mRowsWritten + " rows in " + secs + " secs.", Logger.PROCEDURE);
    if (log != null)
      writeLog(log, handler);
  }

  private void writeLog(File log, Handler handler)
  {
    try
    {
      PrintStream ps = new PrintStream(log, "UTF-8");
      try
      {
        mDataModel.printXPath(ps);
        ps.println("Rows written: " + handler.mRowsWritten
                   + (handler.mCapReached ? " (row cap " + mMaxRows + " reached)" : ""));
      }
      finally
      {
        ps.close();
      }
    }
    catch (IOException e)
    {
      Logger.log(this, e);
    }
  }

  private final class Handler extends DefaultHandler
  {
    private final ElementModel mRow;
    private final List<DataModel.Column> mColumns;
    private final Writer mOut;
    private final CharsetEncoder mEncoder;
    /** Per value path: the column index of each occurrence. */
    private final HashMap<ElementModel, int[]> mValueCols = new HashMap<ElementModel, int[]>();
    /** Per path with columns: the element on the row's path that owns them. */
    private final HashMap<ElementModel, ElementModel> mOwners = new HashMap<ElementModel, ElementModel>();
    /** Rows wait until this element ends, null when they never wait. */
    private ElementModel mFlushAt = null;

    private final ArrayList<Open> mElements = new ArrayList<Open>(); // open elements, model null if unknown
    private final ArrayList<Frame> mFrames = new ArrayList<Frame>(); // frames of the open path elements
    /**
     * Rows waiting for mFlushAt to end. Each entry copies the frame list, but the Frame objects
     * are shared, so values of an ancestor that arrive later still reach rows already queued.
     */
    private final ArrayList<Frame[]> mPending = new ArrayList<Frame[]>();
    private final StringBuilder mText = new StringBuilder();
    /**
     * -1 while the current element's text has no column.
     */
    private int mTextCol = -1;
    private Frame mTextFrame;
    int mRowsWritten = 0;
    boolean mCapReached = false;

    Handler(ElementModel row, Writer out, CharsetEncoder encoder)
    {
      mRow = row;
      mColumns = mDataModel.getColumns();
      mOut = out;
      mEncoder = encoder;
      for (int i = 0; i < mColumns.size(); i++)
      {
        DataModel.Column col = mColumns.get(i);
        int[] cols = mValueCols.get(col.mValue);
        // The array grows to the highest occurrence seen for the path; slots without a column stay
        // -1.
        if (cols == null || cols.length < col.mOccurrence)
        {
          int[] grown = new int[col.mOccurrence];
          java.util.Arrays.fill(grown, -1);
          if (cols != null)
            System.arraycopy(cols, 0, grown, 0, cols.length);
          mValueCols.put(col.mValue, cols = grown);
        }
        cols[col.mOccurrence - 1] = i;
        // Attribute columns are found while their element starts, so the owner is keyed by that
        // element.
        ElementModel holder = col.mValue.isAttribute() ? col.mValue.getParent() : col.mValue;
        mOwners.put(holder, col.mOwner);
        // The shallowest owner of a late column wins: it ends after every deeper owner, so waiting
        // until then covers all late values.
        if (col.mLate && (mFlushAt == null || col.mOwner.getDepth() < mFlushAt.getDepth()))
          mFlushAt = col.mOwner;
      }
    }

    void start() throws IOException
    {
      if (mOutType == FlattenXML.OUT_TYPE_CSV)
      {
        // Charset names such as "UTF-8" and "UTF-16BE" start with "UTF"; other encodings get no
        // mark.
        if (mCsvBom && mEncoder.charset().name().startsWith("UTF"))
          mOut.write('\uFEFF');
        for (int i = 0; i < mColumns.size(); i++)
        {
          if (i > 0)
            mOut.write(mDelimiter);
          mOut.write(Utils.cvsColumnValue2(mColumns.get(i).mName, mDelimiter));
        }
        mOut.write("\r\n");
      }
      else
      {
        mOut.write("<?xml version=\"1.0\" encoding=\"" + mOutEncoding + "\"?>\n");
        mOut.write("<" + mDataModel.getDocumentElement().getLocalName() + ">\n");
      }
    }

    void end() throws IOException
    {
      try
      {
        // After a cap the pending rows were already dropped and no more may be written.
        if (!mCapReached)
          flush();
      }
      catch (RowCapReached e)
      {
        mCapReached = true;
      }
      if (mOutType != FlattenXML.OUT_TYPE_CSV)
        mOut.write("</" + mDataModel.getDocumentElement().getLocalName() + ">\n");
    }

    private Frame frameOf(ElementModel owner)
    {
      // mFrames holds one frame per open element on the row's path, from the top down, so an owner
      // at depth d has its frame at index d - 1.
      return mFrames.get(owner.getDepth() - 1);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
      if (mCancelled)
        throw new ProcessCancelledException(DocLoader.this, (int) ((System.currentTimeMillis() - mStartTime) / 1000L));
      if (localName == null || localName.length() == 0)
        localName = qName.substring(qName.indexOf(':') + 1);
      Open parent = mElements.isEmpty() ? null : mElements.get(mElements.size() - 1);
      ElementModel m;
      int occurrence = 0;
      // The first element is taken as the document element by position, not by name.
      if (parent == null)
        m = mDataModel.getDocumentElement();
      else
      {
        // Elements not seen in the first parse, and everything below them, get a null model and
        // are skipped.
        m = (parent.mModel == null) ? null : parent.mModel.getChild(uri, localName, false);
        if (m != null)
        {
          Integer n = parent.mChildCounts.get(m);
          // Zero-based count of this path within this parent.
          int local = (n == null) ? 0 : n.intValue() + 1;
          parent.mChildCounts.put(m, Integer.valueOf(local));
          int base = mRow.isWithin(parent.mModel) ? 0 : parent.mOccurrence;
          // Elements on the row's path number 0. Elsewhere the parent's number is scaled by the
          // most repeats, for example parent 1, mMaxRepeat 3, third child (local 2): 1 * 3 + 2 =
          // 5, used as column occurrence 6. Math.max keeps a zero repeat from collapsing the
          // numbers.
          occurrence = mRow.isWithin(m) ? 0 : base * Math.max(1, m.mMaxRepeat) + local;
        }
      }
      mElements.add(new Open(m, occurrence));
      if (m == null)
        return;
      // Each element on the row's path opens a new frame, so a sibling branch does not keep the
      // values of the one before.
      if (mRow.isWithin(m))
        mFrames.add(new Frame(mColumns.size()));
      ElementModel owner = mOwners.get(m);
      if (owner == null)
        return;
      Frame frame = frameOf(owner);
      occurrence++; // columns count from 1
      for (int i = 0; i < atts.getLength(); i++)
      {
        String alocal = atts.getLocalName(i);
        if (alocal == null || alocal.length() == 0)
          alocal = atts.getQName(i).substring(atts.getQName(i).indexOf(':') + 1);
        // Attributes without a path, such as namespace declarations skipped in the first parse,
        // give no column.
        ElementModel attr = m.getChild(atts.getURI(i), alocal, true);
        int col = column(attr, occurrence);
        if (col >= 0)
          frame.mValues[col] = mTrim ? atts.getValue(i).trim() : atts.getValue(i);
      }
      mTextCol = column(m, occurrence);
      mTextFrame = frame;
      mText.setLength(0);
    }

    private int column(ElementModel value, int occurrence)
    {
      int[] cols = (value == null) ? null : mValueCols.get(value);
      // An occurrence above any seen in the first parse gets no column.
      return (cols == null || occurrence > cols.length) ? -1 : cols[occurrence - 1];
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
      if (mTextCol >= 0)
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
      // Elements without a model are popped too, so the stack matches the nesting.
      ElementModel m = mElements.remove(mElements.size() - 1).mModel;
      if (mTextCol >= 0)
      {
        mTextFrame.mValues[mTextCol] = mTrim ? mText.toString().trim() : mText.toString();
        mTextCol = -1;
      }
      if (m == null)
        return;
      try
      {
        if (m == mRow)
        {
          // Queued before its frame is removed below; flush runs while the frames still hold this
          // row's values.
          mPending.add(mFrames.toArray(new Frame[mFrames.size()]));
          // Without late columns each row is written as soon as its row element ends.
          if (mFlushAt == null)
            flush();
        }
        else if (m == mFlushAt)
          flush();
      }
      catch (IOException e)
      {
        throw new SAXException(e);
      }
      // Removed only after the flush above, which still reads this frame.
      if (mRow.isWithin(m))
        mFrames.remove(mFrames.size() - 1);
    }

    private void flush() throws IOException, RowCapReached
    {
      for (Frame[] frames : mPending)
      {
        writeRow(frames);
        mRowsWritten++;
        // A cap of zero or less never stops. Pending rows are dropped before the throw so they are
        // not written later.
        if (mMaxRows > 0 && mRowsWritten >= mMaxRows)
        {
          mPending.clear();
          throw new RowCapReached();
        }
      }
      mPending.clear();
    }

    private void writeRow(Frame[] frames) throws IOException
    {
      boolean csv = mOutType == FlattenXML.OUT_TYPE_CSV;
      if (!csv)
        mOut.write("<" + mRow.getLocalName() + ">\n");
      for (int i = 0; i < mColumns.size(); i++)
      {
        DataModel.Column col = mColumns.get(i);
        // In XML, a missing value (null) and an empty string both give an empty element.
        String v = frames[col.mOwner.getDepth() - 1].mValues[i];
        if (csv)
        {
          if (i > 0)
            mOut.write(mDelimiter);
          mOut.write(Utils.cvsColumnValue2(v, mDelimiter));
        }
        else if (v == null || v.length() == 0)
          mOut.write("<" + col.mName + "/>\n");
        else
          mOut.write("<" + col.mName + ">" + escape(v) + "</" + col.mName + ">\n");
      }
      mOut.write(csv ? "\r\n" : "</" + mRow.getLocalName() + ">\n");
    }

    /** XML escaping; characters the output encoding lacks become character references. */
    private String escape(String v)
    {
      String s = Utils.escapeXML(v);
      // Checking the whole string first avoids the per-character pass.
      if (mEncoder.canEncode(s))
        return s;
      StringBuilder sb = new StringBuilder(s.length() + 16);
      for (int i = 0; i < s.length(); )
      {
        // Walks by code point so surrogate pairs stay together; an unencodable U+1F600 becomes
        // &#128512;.
        int cp = s.codePointAt(i);
        String ch = new String(Character.toChars(cp));
        if (mEncoder.canEncode(ch))
          sb.append(ch);
        else
          sb.append("&#").append(cp).append(';');
        i += ch.length();
      }
      return sb.toString();
    }
  }
}
