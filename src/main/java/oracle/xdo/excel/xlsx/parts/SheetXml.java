/*
 * Builds one worksheet part of an XLSX package. Rows and cells are gathered in memory, then
 * flushed in row order as UTF-8 XML to a temporary file. outputTo later copies that file into the
 * zip entry between the sheet's leading elements (dimension, views, row format, columns) and its
 * trailing ones (merged cells, conditional formats, hyperlinks, margins, drawing, tables). Before
 * each row writes itself and is dropped, flush sends it through prepareToWrite, which widens the
 * used range, collects links and conditional-format positions, and expands merged cells. outputTo
 * must come last: it flushes what remains, writes the sheet, the drawing and the relationships,
 * and then releases the row store.
 */
package oracle.xdo.excel.xlsx.parts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.common.util.AutoExpandVector;
import oracle.xdo.excel.xlsx.CellRange;
import oracle.xdo.excel.xlsx.CellRef;
import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.TableAttribute;
import oracle.xdo.excel.xlsx.XLSXWriterProps;
import oracle.xdo.excel.xlsx.ZipOrTmpWriter;
import oracle.xdo.excel.xlsx.objects.Cell;
import oracle.xdo.excel.xlsx.objects.Row;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * CHECKSTYLE:OFF
 */
public class SheetXml implements Part
{
	/**
	 * The three names all derive from the sheet number in init: the zip entry path has no leading
	 * slash, the part name has one, and the relative name is rooted at the xl folder.
	 */
	private String mEntryName;
	private String mPartName;
	private String mPartNameRelative;
	private static final String mContentType =
		"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml";	
	private int mSheetNo;
	private String mSheetName;

	private WorkbookXml mWorkbook;

	/**
	 * Holds the relationship ids returned by mRels.add for each table, in creation order; each one
	 * becomes a tablePart element.
	 */
	private Vector mTableRIds = new Vector();
	/**
	 * Holds range strings appended by processMergedCell. They are not written when mMergeCellsStr
	 * is set, because that string is written verbatim instead.
	 */
	private Vector mMergedCells = new Vector();
	private String mMergeCellsStr = null;	

	/**
	 * Widths here are in points. pointToChars turns them into the character widths that col
	 * elements expect, and -1 marks a width that was never set.
	 */
	private static final float DEFAULT_COLUMN_WIDTH = 48f;
	private static final float MAX_DIGIT_WIDTH = 7f;
	private static final float COLUMN_WIDTH_NOT_SET = -1;

	/**
	 * Holds per-column settings. The equals overload compares all four fields, so that adjacent
	 * columns with the same settings can be written as one col element.
	 */
	class ColInfo
	{
		ColInfo()
		{
		}
		ColInfo(ColInfo ci)
		{
			mWidth = ci.mWidth;
			mHidden = ci.mHidden;
			mXF = ci.mXF;
			mCustomWidth = ci.mCustomWidth;
		}
		boolean equals(ColInfo ci)
		{
			if(mWidth == ci.mWidth
			   && mHidden == ci.mHidden
			   && mXF == ci.mXF
			   && mCustomWidth == ci.mCustomWidth)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * The -1 defaults mean "not set": no width or style attribute is written for them.
		 */
		float mWidth = COLUMN_WIDTH_NOT_SET;
		boolean mHidden = false;
		int mXF = -1;
		boolean mCustomWidth = false;
	}

	/**
	 * Indexed by zero-based column number; columns that were never set are null slots.
	 */
	public AutoExpandVector mColInfos = new AutoExpandVector();

	private float mDefaultRowHeight = 15f;	
	/**
	 * Indexed by zero-based row number. flush nulls each row once it is written, so only unflushed
	 * rows stay in memory.
	 */
	public AutoExpandVector mRows = new AutoExpandVector();

	private DrawingXml mDrawingXml = null;

	/**
	 * Maps a cell reference string to its target. Each cell keeps one link, and a later put
	 * replaces it. Output follows the Hashtable's enumeration order, not sheet order.
	 */
	private Hashtable mLinks = new Hashtable();

	private boolean mShowGrid = true;
	/**
	 * -1 means unset; only values above zero are written as attributes.
	 */
	private int mZoomScale = -1;
	private int mZoomScaleNormal = -1;
	private int mZoomScalePageLayoutView = -1;
	private int mZoomScaleSheetLayoutView = -1;

	public static final int VIEWMODE_NORMAL         = 0;
	public static final int VIEWMODE_PAGELAYOUT     = 1;
	public static final int VIEWMODE_PAGEBREAKPREVIEW = 2;
	private int mViewMode = VIEWMODE_NORMAL;
	
	/**
	 * Holds split or freeze settings for the sheet view. NOT_SET splits and null strings leave
	 * their attributes out.
	 */
	class Pane
	{
		public static final int NOT_SET = -1;
		int mXSplit, mYSplit; 
		String mTopLeftCell = null;
		String mActivePane = null;
		String mState = null;
		Pane(int xSplit, int ySplit, String topLeftCell, String activePane, String state)
		{
			mXSplit = xSplit;
			mYSplit = ySplit;
			mTopLeftCell = topLeftCell;
			mActivePane = activePane;
			mState = state;
		}
		Pane(Pane p)
		{
			mXSplit = p.mXSplit;
			mYSplit = p.mYSplit;
			mTopLeftCell = p.mTopLeftCell;
			mActivePane = p.mActivePane;
			mState = p.mState;
		}
	}

	public Pane mPane = null;

	public static final int STATE_VISIBLE = 0;
	public static final int STATE_HIDDEN = 1;
	public static final int STATE_VERY_HIDDEN = 2;
	private int mHiddenState = STATE_VISIBLE;

	private Rels mRels;
	private XLSXWriterProps mProps;

	// rows are flushed to a temporary file
	private File mTmpFile = null;
	/**
	 * mLastRowProcessed is the highest row already flushed, or -1 before the first flush.
	 */
	private PrintWriter mTmpFileOut = null;
	private int mLastRowProcessed = -1;

	/**
	 * Tracks the bounding box of written cells for the dimension element. 999 and -1 are sentinels
	 * for edges not yet seen.
	 */
	private class Dimension
	{
		private int mStartX = 999;	// col number
		private int mEndX = -1;
		private int mStartY = -1;	// row number
		private int mEndY = -1;

		/**
		 * mStartY is set only once, by the first call with a real start column. Because flush
		 * passes rows in ascending order, that call is the top row. Example: row 2 with columns
		 * 1..3, then row 5 with columns 0..1, gives start (0,2) and end (3,5).
		 */
		public void update(int rowNo, int startCol, int endCol)
		{
			if(startCol != -1)
			{
				mStartX = Math.min(mStartX, startCol);
			}
			mEndX = Math.max(mEndX, endCol);

			if(mStartY == -1 && startCol != -1)
			{
				mStartY = rowNo;
			}
			mEndY = Math.max(mEndY, rowNo);
		}
		/**
		 * Extends only the bottom edge, for a merged block that reaches below its row.
		 */
		public void updateRow(int lastRowNoInMergenCell)
		{
			mEndY = Math.max(mEndY, lastRowNoInMergenCell);
		}
		public void updateCol(int lastColNoInMergenCell)
		{
			mEndX = Math.max(mEndX, lastColNoInMergenCell);
		}
		/**
		 * Unset edges become 0, so an empty sheet still gets a reference. Start equal to end gives
		 * a single reference instead of a range. The fields are overwritten in place.
		 */
		public String getDimension()
		{
			if(mStartX == 999)
			{
				mStartX = 0;
			}
			if(mEndX == -1)
			{
				mEndX = 0;
			}

			if(mStartY == -1)
			{
				mStartY = 0;
			}
			if(mEndY == -1)
			{
				mEndY = 0;
			}

			if(mStartX == mEndX && mStartY == mEndY)
			{
				return CellRef.toString(mStartX, mStartY);
			}
			else
			{
				return CellRef.toString(mStartX, mStartY) + ":" + CellRef.toString(mEndX, mEndY);
			}
		}
	}
	private Dimension mDimension = new Dimension();

	/**
	 * Creates the temp file in the configured system temp dir and opens a UTF-8 writer on it.
	 * Failures are logged and rethrown unchecked, and the stream is closed if the writer could not
	 * be built.
	 */
	public SheetXml(WorkbookXml wb, int sheetNo, String sheetName, XLSXWriterProps props)
	{
		mWorkbook = wb;
		mSheetName = sheetName;
		mProps = props;

		// Rels starts with an empty name; init sets its entry name right after.
		mRels = new Rels("");
		
		init(sheetNo);

		FileOutputStream fos = null; 
		try
		{
			// The rows are flushed to this file, so without it the sheet cannot be made.
			mTmpFile = TmpFile.createTmpFile("xdo", ".tmp", mProps.mSystemTempDir);
		}
		catch(IOException e)
		{
			Logger.log("Cannot create temporary file.", Logger.ERROR);
			throw new RuntimeException(e);
		}

		try
		{
			fos = new FileOutputStream(mTmpFile);
			mTmpFileOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fos, "UTF-8")));
		}
		catch(Exception e)
		{
			Logger.log(e);
			try
			{
				if(fos != null)
				{
					fos.close();
				}
			}
			catch(Exception ex){}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copies view settings, panes, column infos, default row height, hidden state and conditional
	 * formats. Rows are copied only while still in memory; rows already flushed are null and stay
	 * null. Links, merged cells, tables, drawing, name and number are not copied, and the
	 * conditional formats are appended to this sheet's list.
	 */
	public void copyFrom(SheetXml org)
	{
		// shallow copy
		mShowGrid = org.mShowGrid;
		mZoomScale = org.mZoomScale;
		mZoomScaleNormal = org.mZoomScaleNormal;
		mZoomScalePageLayoutView = org.mZoomScalePageLayoutView;
		mZoomScaleSheetLayoutView = org.mZoomScaleSheetLayoutView;
		mViewMode = org.mViewMode;

		// deep copy
		if(org.mPane != null)
		{
			mPane = new Pane(org.mPane);
		}

		mColInfos = new AutoExpandVector();
		int minIndex = org.mColInfos.minIndex();
		int maxIndex = org.mColInfos.maxIndex();
		if(minIndex != -1)
		{
			for(int i = minIndex; i <= maxIndex; i++)
			{
				ColInfo ci = (ColInfo)org.mColInfos.get(i);
				mColInfos.setAt(i, new ColInfo(ci));
			}
		}
		mDefaultRowHeight = org.mDefaultRowHeight;

		// Math.max guards the -1 that an empty store reports as its min index; with max -1 as
		// well, the loop does not run.
		for(int i = Math.max(0, org.mRows.minIndex()); i <= org.mRows.maxIndex(); i++)
		{
			Row orgRow = (Row)org.mRows.elementAt(i);
			if(orgRow != null)
			{
				Row row = new Row(mWorkbook, this, orgRow);
				mRows.setAt(i, row);
			}
			else
			{
				mRows.setAt(i, null);
			}
		}

		mShowGrid = org.mShowGrid;
		mHiddenState = org.mHiddenState;
		for(Iterator i = org.mConditionalFormats.iterator(); i.hasNext();)
		{
			ConditionalFormat cf = (ConditionalFormat)i.next();
			mConditionalFormats.add(new ConditionalFormat(cf));
		}
	}

	/**
	 * Example: sheet 3 gives xl/worksheets/sheet3.xml and xl/worksheets/_rels/sheet3.xml.rels.
	 * setSheetNo calls this again, so renumbering keeps every name consistent.
	 */
	private void init(int sheetNo)
	{
		mSheetNo = sheetNo;
		mEntryName = "xl/worksheets/sheet" + sheetNo + ".xml";
		mPartName = "/xl/worksheets/sheet" + sheetNo + ".xml";
		mPartNameRelative = "worksheets/sheet" + sheetNo + ".xml";
		
		mRels.setEntryName("xl/worksheets/_rels/sheet" + sheetNo + ".xml.rels");
	}

	public void setSheetNo(int sheetNo)
	{
		init(sheetNo);
	}
	public int getSheetNo()
	{
		return mSheetNo;
	}
	public String getEntryName()
	{
		return mEntryName;
	}
	@Override
	public String getPartName()
	{
		return mPartName;
	}
	public String getPartNameRelative()
	{
		return mPartNameRelative;
	}
	@Override
	public String getContentType()
	{
		return mContentType;
	}
	public String getSheetName()
	{
		return mSheetName;
	}
	public void setSheetName(String name)
	{
		mSheetName = name;
	}
	/**
	 * Creates and stores an empty Row when the slot is missing or null, so even read-style callers
	 * such as getCell and getRowHeight add rows.
	 */
	public Row getRow(int rowNo)
	{
		if(rowNo >= mRows.size())
		{
			Row r = new Row(mWorkbook, this);
			mRows.setAt(rowNo, r);
			return r;
		}
		else
		{
			Row r = (Row)mRows.elementAt(rowNo);
			if(r == null)
			{
				r = new Row(mWorkbook, this);
				mRows.setAt(rowNo, r);
			}
			return r;
		}
	}

	/**
	 * Unlike getRow, this never creates a row; it returns null for missing slots.
	 */
	public Row getRowEx(int rowNo)
	{
		if(rowNo >= mRows.size())
		{
			return null;
		}
		else
		{
			return (Row)mRows.elementAt(rowNo);
		}
	}

	/**
	 * Clears the inclusive range of slots, with the end clamped to the last slot. The store's size
	 * is left unchanged.
	 */
	public void deleteRows(int startRowNo, int endRowNo)
	{
		if(startRowNo >= mRows.size())
		{
			return;
		}
		if(endRowNo >= mRows.size())
		{
			endRowNo = mRows.size() - 1;
		}

		for(int i = startRowNo; i <= endRowNo; i++)
		{
			mRows. setAt(i, null);
		}
	}

	public Cell getCell(int colNo, int rowNo)
	{
		Row row = getRow(rowNo);
		return row.getCell(colNo);
	}

	public Cell getCellEx(int colNo, int rowNo)
	{
		Row row = getRowEx(rowNo);
		if(row == null)
			return null;
		else
			return row.getCellEx(colNo);
	}

	/**
	 * Registers a relationship to the table part numbered by id and keeps its rId for tableParts.
	 * The table part itself is written elsewhere.
	 */
	public TableXml createTable(TableAttribute ta, int id)
	{
		TableXml table = new TableXml(ta, id, this);
		String target = "../tables/table" + id + ".xml";
		String rId = mRels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/table", target);
		mTableRIds.addElement(rId);

		return table;
	}

	public float getColumnWidth(int colNo)
	{
		if(colNo > mColInfos.maxIndex())
			return DEFAULT_COLUMN_WIDTH;

		ColInfo info = (ColInfo)mColInfos.get(colNo);
		if(info == null || info.mWidth == COLUMN_WIDTH_NOT_SET)
		{
			return DEFAULT_COLUMN_WIDTH;
		}
		return info.mWidth;
	}

	/**
	 * Returns the stored ColInfo, or a fresh default one that is not stored yet. Each setter
	 * stores it back with setAt.
	 */
	private ColInfo getColInfo(int colNo)
	{
		ColInfo info = null;
		if(colNo > mColInfos.maxIndex())
		{
			info = new ColInfo();
		}
		else
		{
			info = (ColInfo)mColInfos.get(colNo);
			if(info == null)
			{
				info = new ColInfo();
			}
		}
		return info;
	}

	public void setColumnWidth(int colNo, float width)
	{
		ColInfo info = getColInfo(colNo);
		info.mWidth = width;
		mColInfos.setAt(colNo, info);
	}

	public void setColumnCustomWidth(int colNo, boolean customWidth)
	{
		ColInfo info = getColInfo(colNo);
		info.mCustomWidth = customWidth;
		mColInfos.setAt(colNo, info);
	}
	public void setColumnHiddenState(int colNo, boolean hidden)
	{
		ColInfo info = getColInfo(colNo);
		info.mHidden = hidden;
		mColInfos.setAt(colNo, info);
	}
	public void setColumnStyle(int colNo, CellStyle s)
	{
		ColInfo info = getColInfo(colNo);
		// The column style is kept as the workbook's XF index, not as the CellStyle.
		info.mXF = mWorkbook.getXFNo(s);
		mColInfos.setAt(colNo, info);
	}
	
	public float getDefaultRowHeight()
	{
		return mDefaultRowHeight;
	}

	public void setDefaultRowHeight(float height)
	{
		mDefaultRowHeight = height;
	}

	/**
	 * A row height of -1 means unset and falls back to the sheet default. This call also creates
	 * the row if it is missing.
	 */
	public float getRowHeight(int rowNo)
	{
		Row row = getRow(rowNo);
		float h = row.getRowHeight();
		if(h == -1f)
			return mDefaultRowHeight;
		else
			return h;
	}
	
	public void setRowHeight(int rowNo, float height)
	{
		Row row = getRow(rowNo);
		row.setRowHeight(height);
		row.setCustomHeight(true);
		row.setCompatibleMode(true);
	}

	/**
	 * Converts points to pixels at 96 per 72, then divides by 7 pixels per digit. Example: 48 pt
	 * gives 64 px, which is about 9.14 characters.
	 */
	private float pointToChars(float point)
	{
		float px = point * 96f / 72f;
		return px / MAX_DIGIT_WIDTH;
	}
	
	public void setGridlines(boolean showGrid)
	{
		mShowGrid = showGrid;
	}
	public void setZoomScale(int zoom)
	{
		mZoomScale = zoom;
	}
	public void setZoomScaleNormal(int zoom)
	{
		mZoomScaleNormal = zoom;
	}
	public void setZoomScalePageLayoutView(int zoom)
	{
		mZoomScalePageLayoutView = zoom;
	}
	public void setZoomScaleSheetLayoutView(int zoom)
	{
		mZoomScaleSheetLayoutView = zoom;
	}

	public void setViewMode(int viewMode)
	{
		mViewMode = viewMode;
	}

	public void setPane(int xSplit, int ySplit, String topLeftCell,
						String activePane, String state)
	{
		mPane = new Pane(xSplit, ySplit, topLeftCell, activePane, state);
	}
	
	/*
	 * state:
	 * STATE_VISIBLE
	 * STATE_HIDDEN
	 * STATE_VERY_HIDDEN
	 */
	public void setHiddenState(int state)
	{
		mHiddenState = state;
	}

	public int getHiddenState()
	{
		return mHiddenState;
	}

	public int getFirstRowNo()
	{
		return mRows.minIndex();
	}
	public int getLastRowNo()
	{
		return mRows.maxIndex();
	}

	public void addImage(int colNo, int rowNo,
						 String imageName,
						 float width, float height,
						 float colOff, float rowOff)
	{
		if(mDrawingXml == null)
		{
			mDrawingXml = new DrawingXml(mSheetNo);
			mWorkbook.addPartToContentTypes(mDrawingXml);
		}
		mDrawingXml.addImage(colNo, rowNo, imageName, width, height, colOff, rowOff);
	}

	public void addDrawing(StaticDrawingXml drawing)
	{
		mDrawingXml = drawing;
	}
	
	public void setLink(int colNo, int rowNo, String target)
	{
		String ref = CellRef.toString(colNo, rowNo);
		mLinks.put(ref, target);
	}	

	private ArrayList<ConditionalFormat> mConditionalFormats = new ArrayList<ConditionalFormat>();

	/**
	 * The returned index is what cells report from getCFNo; prepareToWrite uses it to find this
	 * format again.
	 */
	public int addConditionalFormat(ConditionalFormat cf)
	{
		mConditionalFormats.add(cf);
		return mConditionalFormats.size() - 1;
	}

	public ConditionalFormat getConditionalFormat(int cfNo)
	{
		return mConditionalFormats.get(cfNo);
	}
	
	/**
	 * Writes rows from mLastRowProcessed+1 through endRowNo, then advances the marker. It does
	 * nothing when endRowNo lies behind the marker or past the last slot.
	 */
	public void flush(int endRowNo) throws IOException
	{
		if(endRowNo < mLastRowProcessed || endRowNo >= mRows.size())
		{
			return;
		}

		int startRowNo = mLastRowProcessed + 1;
		// Must run before rows are written, because merged-cell handling blanks and restyles cells
		// in these rows. It can also create rows below endRowNo.
		prepareToWrite(startRowNo, endRowNo);

		// Wraps the temp-file writer so that Row.outputTo can write to it.
		ZipOrTmpWriter out = new ZipOrTmpWriter(mTmpFileOut);

		for(int rowNo = startRowNo; rowNo <= endRowNo; rowNo++)
		{
			Row row = (Row)mRows.elementAt(rowNo);
			if(row != null)
			{
				row.outputTo(out, rowNo);
				mRows.setElementAt(null, rowNo);
			}
		}
		mLastRowProcessed = endRowNo;
	}

	/**
	 * Closes and deletes the temp file, for a sheet that will not be output.
	 */
	public void discard()
	{
		if(mTmpFileOut != null)
			mTmpFileOut.close();
		if(mTmpFile != null)
			mTmpFile.delete();	// cleanup temp file
	}

	@Override
	public void outputTo(ZIPWriter out) throws IOException
    {
		// Must flush before writing the dimension and merged cells
		int rowCount = mRows.size() - 1;
        // Merged blocks reaching below the last row make getCell create new rows during this
        // flush. The second flush below writes those rows.
        flush(rowCount);

		{
			int newRowCount = mRows.size() - 1;
			if(newRowCount > rowCount)
			{
				flush(newRowCount);
			}
		}

		out.putNextEntry(new ZipEntry(mEntryName));
		
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		out.println("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "
			+ "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">");
		
		String dimension = mDimension.getDimension();
		out.println("<dimension ref=\""
					+ dimension
					+ "\"/>");

		// sheetViews
		out.print("<sheetViews>");		
		out.print("<sheetView");
		if(!mShowGrid)
			out.print(" showGridLines=\"0\"");

		if(mViewMode == VIEWMODE_PAGEBREAKPREVIEW)
		{
			out.print(" view=\"pageBreakPreview\"");
		}
		else if(mViewMode == VIEWMODE_PAGELAYOUT)
		{
			out.print(" view=\"pageLayout\"");
		}

		if(mZoomScale > 0)
			out.print(" zoomScale=\"" + mZoomScale + "\"");
		if(mZoomScaleNormal > 0)
			out.print(" zoomScaleNormal=\"" + mZoomScaleNormal + "\"");
		if(mZoomScalePageLayoutView > 0)
			out.print(" zoomScalePageLayoutView=\"" + mZoomScalePageLayoutView + "\"");
		if(mZoomScaleSheetLayoutView > 0)
			out.print(" zoomScaleSheetLayoutView=\"" + mZoomScaleSheetLayoutView + "\"");

		// Only sheet number 1 is marked as the selected tab and gets a selection element.
		if(mSheetNo == 1)
			out.print(" tabSelected=\"1\"");
		out.print(" workbookViewId=\"0\">");
		
		if(mPane != null)
		{
			out.print("<pane");
			if(mPane.mXSplit != Pane.NOT_SET)
				out.print(" xSplit=\"" + mPane.mXSplit + "\"");
			if(mPane.mYSplit != Pane.NOT_SET)
				out.print(" ySplit=\"" + mPane.mYSplit + "\"");
			if(mPane.mTopLeftCell != null)
				out.print(" topLeftCell=\"" + mPane.mTopLeftCell + "\"");
			if(mPane.mActivePane != null)
				out.print(" activePane=\"" + mPane.mActivePane + "\"");
			if(mPane.mState != null)
				out.print(" state=\"" + mPane.mState + "\"");
			out.print("/>");
		}
		
		// select the first sheet
		if(mSheetNo == 1)
		{
			if(mPane != null && mPane.mActivePane != null)
			{
				out.print("<selection pane=\"" + mPane.mActivePane + "\"/>");
			}
			else
			{
				out.print("<selection activeCell=\"A1\" sqref=\"A1\"/>");
			}
		}
		out.println("</sheetView></sheetViews>");

		// The default height of 15 is written without customHeight; any other value is flagged as
		// custom.
		if(mDefaultRowHeight == 15)
		{
			out.println("<sheetFormatPr defaultRowHeight=\"" + 15 + "\"/>");
		}
		else
		{
			out.println("<sheetFormatPr defaultRowHeight=\"" + mDefaultRowHeight + "\" customHeight=\"1\"/>");
		}
		
		// <cols><col/></cols>
		if(mColInfos.maxIndex() >= 0)
		{
			out.println("<cols>");
			for(int i = mColInfos.minIndex(); i <= mColInfos.maxIndex(); i++)
			{
				ColInfo info = (ColInfo)mColInfos.get(i);
				if(info != null)
				{
					int min = i;
					int max = min;
					for(int j = min + 1; j <= mColInfos.maxIndex(); j++)
					{
						ColInfo ci = (ColInfo)mColInfos.get(j);
						if(ci != null && ci.equals(info)){
							max = j;
							i++;
						}
						else
						{
							max = j - 1;
							i = j - 1;
							break;
						}
					}

					// col min and max are one-based, while the indexes here are zero-based.
					out.print("<col min=\"" + (min + 1) + "\" max=\"" + (max + 1) + "\"");

					if(info.mWidth != COLUMN_WIDTH_NOT_SET)
					{
						float chars = pointToChars(info.mWidth);
						out.print(" width=\"" + chars + "\"");
					}
					
					if(info.mXF != -1)
					{
						out.print(" style=\"" + info.mXF + "\"");
					}

					if(info.mHidden)
					{
						out.print(" hidden=\"1\"");
					}
					if(info.mCustomWidth)
					{
						out.print(" customWidth=\"1\"");
					}
					
					out.println("/>");
				}
			}
			out.println("</cols>");
		}

		out.println("<sheetData>");

		// Closing pushes the buffered row XML to disk, which must happen before writeFile copies
		// the file.
		if(mTmpFileOut != null)
		{
			mTmpFileOut.close();
			// the writer keeps its write errors (a full disk, say) to itself
			if(mTmpFileOut.checkError())
				throw new IOException("Cannot write temporary file " + mTmpFile);
		}

		if(mTmpFile != null)
		{
			// The flushed row XML is copied raw into sheetData, and the temp file is then removed.
			out.writeFile(mTmpFile.getAbsolutePath());
			mTmpFile.delete();
		}

		out.println("</sheetData>");

		// A string set by setMergeCellsAsString takes the place of the collected merged ranges.
		if(mMergeCellsStr != null)
		{
			out.println(mMergeCellsStr);
		}
		else
		{
			// <mergeCells>
			int numMergedCells = mMergedCells.size();
			if(numMergedCells > 0)
			{
				out.println("<mergeCells count=\"" + numMergedCells + "\">");

				for(int i = 0; i < numMergedCells; i++)
				{
					String range = (String)mMergedCells.elementAt(i);
					out.println("<mergeCell ref=\"" + range + "\"/>");
				}

				out.println("</mergeCells>");
			}
		}

		// <conditionalFormatting>
		for(Iterator i = mConditionalFormats.iterator(); i.hasNext();)
		{
			ConditionalFormat cf = (ConditionalFormat)i.next();

			out.println("<conditionalFormatting sqref=\"" + cf.getCellRanges() + "\">");

			for(Iterator j = cf.iterator(); j.hasNext();)
			{
				String rule = (String)j.next();
				out.println(rule);
			}

			out.println("</conditionalFormatting>");
		}

		// <hyperlinks>
		if(!mLinks.isEmpty())
		{
			out.println("<hyperlinks>");

			Enumeration e = mLinks.keys();
			while(e.hasMoreElements())
			{
				String ref = (String)e.nextElement();
				String target = (String)mLinks.get(ref);
				if(target.startsWith("http://")
				   || target.startsWith("https://")
				   || target.startsWith("mailto:"))
				{
					String rId = mRels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink", target, "External");					
					out.println("<hyperlink ref=\"" + ref + "\" r:id=\"" + rId + "\"/>");
				}
				else
				{
					out.println("<hyperlink ref=\"" + ref + "\" location=\"" + target + "\"/>");					
				}
			}
			
			out.println("</hyperlinks>");
		}
		
		out.println("<pageMargins left=\"0.7\" right=\"0.7\" top=\"0.75\" bottom=\"0.75\" header=\"0.3\" footer=\"0.3\"/>");


		// <drawing>
		if(mDrawingXml != null)
		{
			if(mDrawingXml.isStatic())
			{
				String target = ((StaticDrawingXml)mDrawingXml).getTarget();
				String rId = mRels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing", target);
				out.println("<drawing r:id=\"" + rId +"\"/>");				
			}
			else
			{
				String target = "../drawings/drawing" + mSheetNo + ".xml";
				String rId = mRels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing", target);
				out.println("<drawing r:id=\"" + rId +"\"/>");
			}
		}


		// <tableParts>
		int numTables = mTableRIds.size();
		if(numTables > 0)
		{
			out.println("<tableParts count=\"" + numTables + "\">");

			for(int i = 0; i < numTables; i++)
			{
				String rId = (String)mTableRIds.elementAt(i);
				out.println("<tablePart r:id=\"" + rId + "\" />");
			}

			out.println("</tableParts>");
		}
		
		out.println("</worksheet>");

		// The sheet entry is closed first because the drawing and rels are separate zip entries.
		out.closeEntry();

		if(mDrawingXml != null && !mDrawingXml.isStatic())
		{
			mDrawingXml.outputTo(out);
		}
		// Rels is written last because hyperlinks and drawings added relationships earlier in this
		// method.
		mRels.outputTo(out);

		mRows = null;	// release the row memory
    }

	/**
	 * For each non-null row that has cells, this widens the dimension, records the cell's link and
	 * conditional-format position, and expands merged cells.
	 */
	private void prepareToWrite(int startRow, int endRow)
	{
		for(int rowNo = startRow; rowNo <= endRow; rowNo++)
		{
			Row row = (Row)mRows.elementAt(rowNo);
			if(row == null)
			{
				continue;
			}

			int startCol = row.mCells.minIndex();
			int endCol = row.mCells.maxIndex();

			if(startCol < 0)
			{
				continue;
			}

			mDimension.update(rowNo, startCol, endCol);

			for(int colNo = startCol; colNo <= endCol; colNo++)
			{
				Cell cell = (Cell)row.mCells.elementAt(colNo);          	

				if(cell == null)
					continue;

				if(cell.getLink() != null)
					setLink(colNo, rowNo, cell.getLink());

				if(cell.getCFNo() != -1)
				{
					int cfNo = cell.getCFNo();
					ConditionalFormat cf = mConditionalFormats.get(cfNo);
					cf.addCellPosition(colNo, rowNo);
				}
               
				if(cell.isMerged())
				{
					int colSpan = cell.getColSpan();
					int rowSpan = cell.getRowSpan();
					// Only the row's last cell extends the right edge by its span. Example: a cell
					// at column 4 spanning 3 sets the edge to at least 6.
					if(colNo == endCol)
					{
						if(colSpan > 1)
						{
							mDimension.updateCol(colNo + colSpan - 1);
						}
					}
					// Example: row 10 with a rowSpan of 2 pushes the bottom edge to at least 11.
					if(rowSpan > 1)
					{
						mDimension.updateRow(rowNo + rowSpan - 1);
					}

					processMergedCell(colNo, rowNo, cell);
				}
			}
		}
	}
	
	/**
	 * Records the block's range, then visits every cell in it, creating missing cells and rows
	 * through getCell. Each cell gets a border-adjusted copy of the top-left style. Example:
	 * column 1, row 2, span 3 by 2 covers columns 1..3 and rows 2..3.
	 */
	private void processMergedCell(int colNo, int rowNo, Cell cell)
	{
		CellStyle orgStyle = cell.getStyle();
		int colSpan = cell.getColSpan();
		int rowSpan = cell.getRowSpan();

		mMergedCells.addElement(CellRange.rangeString(colNo, rowNo, colNo + colSpan - 1, rowNo + rowSpan - 1));
				
		for(int row = rowNo; row < rowNo + rowSpan; row++)
		{
			for(int col = colNo; col < colNo + colSpan; col++)
			{
				Cell c = getCell(col, row);
				if(col != colNo || row != rowNo)
				{
					// only the first cell keeps its data; the others only carry the style
					c.setBlank();					
				}
				CellStyle newStyle = getStyleInMergedCell(col, row, orgStyle,
														  colNo, rowNo, colNo + colSpan - 1, rowNo + rowSpan - 1);
				c.setStyle(newStyle);

			}
		}
	}

	/**
	 * Copies the style and clears each border side that faces inside the block, so only the outer
	 * outline remains. In a block one column wide, both left and right borders stay.
	 */
	private CellStyle getStyleInMergedCell(int colNo, int rowNo, CellStyle org,
									int startCol, int startRow, int endCol, int endRow)
	{
		CellStyle s = new CellStyle(org);

		if(colNo != startCol)
		{
			s.setLeftBorderStyle(0);
		}

		if(colNo != endCol)
		{
			s.setRightBorderStyle(0);
		}

		if(rowNo != startRow)
		{
			s.setTopBorderStyle(0);
		}

		if(rowNo != endRow)
		{
			s.setBottomBorderStyle(0);
		}
		return s;
	}

	/**
	 * The given string is written verbatim in place of the merged ranges collected from cells.
	 */
	public void setMergeCellsAsString(String mergeCells)
	{
		mMergeCellsStr = mergeCells;
	}
}
