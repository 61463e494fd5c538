package oracle.xdo.template.excel.render;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import oracle.xdo.XDOException;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.template.ProcessCancelledException;
import oracle.xdo.template.excel.render.crosstab.CrosstabData;
import oracle.xdo.template.excel.render.crosstab.CrosstabRowData;
import oracle.xdo.template.excel.render.crosstab.Field;
import oracle.xdo.template.excel.render.crosstab.FieldSection;

/**
 * Reads the action document the stylesheet made from the data (Workbook, Worksheet and
 * WorkSheetName, Group, Row, Cell with Link/OverrideStyle/SkipRow, CrosstabData with
 * FieldSection/Field/DataRow; see SheetObject) and has BookDataWriter write the report from the
 * template.
 */
public class BookDataParser extends DefaultHandler
{
  private BookDataWriter mWriter;
  private boolean mNewSheet;
  private Object mOutput;
  private volatile boolean mCancelled;

  private WorksheetData mWorksheet;
  private String mSrcSheetName;
  private StringBuffer mText;
  private Stack mGroups = new Stack();
  private Hashtable mSheetGroups = new Hashtable();
  private int mRowIndex = -1;
  private CellData mCell;
  private String mLinkStyle;
  private String mStyleType;
  private String mAxis;
  private CrosstabRowData mDataRow;
  private boolean mInFieldSection;

  public BookDataParser(Workbook template, String markup, boolean newSheet, Hashtable units,
                        Object output, boolean isXls)
  {
    mWriter = new BookDataWriter(template, markup, newSheet, units, isXls);
    mNewSheet = newSheet;
    mOutput = output;
  }

  /**
   * Writes the report from the action document.
   */
  public void parserXMLDocument(InputStream in) throws IOException, XDOException
  {
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(false);
      SAXParser parser = factory.newSAXParser();
      parser.parse(in, this);
    }
    catch (SAXException e)
    {
      if (e.getException() instanceof RuntimeException)
        throw (RuntimeException)e.getException();
      throw new XDOException(e);
    }
    catch (javax.xml.parsers.ParserConfigurationException e)
    {
      throw new XDOException(e);
    }
  }

  /**
   * Stops the run: the next element read throws ProcessCancelledException.
   */
  public void cancelProcess()
  {
    mCancelled = true;
  }

  private static int intAttr(Attributes atts, String name, int dflt)
  {
    String v = atts.getValue(name);
    if (v == null || v.trim().length() == 0)
      return dflt;
    try
    {
      return Integer.parseInt(v.trim());
    }
    catch (NumberFormatException e)
    {
      return dflt;
    }
  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
  {
    if (mCancelled)
      throw new ProcessCancelledException(this, 0);
    mText = null;
    if ("Cell".equals(qName))
    {
      GroupData group = mGroups.isEmpty() ? null : (GroupData)mGroups.peek();
      mCell = new CellData(intAttr(atts, "Index", -1), atts.getValue("copy"),
                           atts.getValue("style"), atts.getValue("field"), atts.getValue("id"),
                           intAttr(atts, "xdoexcel:rowMark", 0), group);
    }
    else if ("Row".equals(qName))
    {
      mRowIndex = mWriter.startRow();
    }
    else if ("Group".equals(qName))
    {
      String name = atts.getValue("name");
      Object parent = mGroups.isEmpty() ? (Object)mWorksheet : mGroups.peek();
      // one GroupData per group and parent in a sheet: its area grows over the occurrences
      String key = name + "\u0000" + System.identityHashCode(parent);
      GroupData group = (GroupData)mSheetGroups.get(key);
      if (group == null)
      {
        group = new GroupData(name, parent);
        mSheetGroups.put(key, group);
      }
      group.setOccurrence(intAttr(atts, "seq", 0), intAttr(atts, "endCell", -1),
                          intAttr(atts, "xdoexcel:rowMark", 0));
      mGroups.push(group);
      mWriter.startGroup(group);
    }
    else if ("Link".equals(qName))
    {
      mLinkStyle = atts.getValue("Style");
      mText = new StringBuffer();
    }
    else if ("OverrideStyle".equals(qName))
    {
      mStyleType = atts.getValue("name");
      mText = new StringBuffer();
    }
    else if ("SkipRow".equals(qName) || "WorkSheetName".equals(qName) || "Field".equals(qName))
    {
      mText = new StringBuffer();
    }
    else if ("Worksheet".equals(qName))
    {
      mSrcSheetName = atts.getValue("srcName");
      mWorksheet = null;
      mGroups.clear();
      mSheetGroups.clear();
      mWriter.startWorksheet();
    }
    else if ("Workbook".equals(qName))
    {
      String newSheet = atts.getValue("Newsheet");
      mWriter.setWorkbookContent(new WorkbookData(atts.getValue("Markup"),
                                                  newSheet != null ? "true".equalsIgnoreCase(newSheet)
                                                  : mNewSheet,
                                                  "true".equalsIgnoreCase(atts.getValue("Scalable")),
                                                  intAttr(atts, "Flushsize", -1)));
    }
    else if ("CrosstabData".equals(qName))
    {
      mWriter.startCrosstabData(new CrosstabData(atts.getValue("name")));
    }
    else if ("FieldSection".equals(qName))
    {
      FieldSection section = new FieldSection(atts.getValue("axis"));
      mAxis = section.getAxis();
      mInFieldSection = true;
      mWriter.startFieldSection(section);
    }
    else if ("DataRow".equals(qName))
    {
      mDataRow = new CrosstabRowData();
      mWriter.startDataRow();
    }
  }

  public void characters(char[] ch, int start, int length)
  {
    if (mText != null)
      mText.append(ch, start, length);
    else if (mCell != null)
      mCell.appendValue(new String(ch, start, length));
  }

  public void endElement(String uri, String localName, String qName)
  {
    String text = mText == null ? null : mText.toString();
    mText = null;
    if ("Cell".equals(qName))
    {
      mWriter.finishCell(mCell);
      if (mCell.getIndex() >= 0 && mCell.getCurGroup() != null)
        mCell.getCurGroup().addCell(mRowIndex, mCell.getIndex());
      mCell = null;
    }
    else if ("Row".equals(qName))
    {
      mWriter.finishRow();
    }
    else if ("Group".equals(qName))
    {
      GroupData group = (GroupData)mGroups.pop();
      mWriter.finishGroup(group);
    }
    else if ("Link".equals(qName))
    {
      mCell.setLink(new LinkData(mLinkStyle, text));
    }
    else if ("OverrideStyle".equals(qName))
    {
      mCell.addOverrideStyle(mStyleType, text);
    }
    else if ("SkipRow".equals(qName))
    {
      mCell.setSkipRow(new SkipRowData(text));
    }
    else if ("WorkSheetName".equals(qName))
    {
      mWorksheet = new WorksheetData(mSrcSheetName, text);
      mWriter.setWorksheetContent(mWorksheet);
    }
    else if ("Worksheet".equals(qName))
    {
      mWriter.finishWorksheet();
    }
    else if ("Workbook".equals(qName))
    {
      mWriter.finishWorkbook(mOutput);
    }
    else if ("Field".equals(qName))
    {
      Field field = new Field(text);
      if (mDataRow != null)
        mDataRow.addField(field);
      else if (mInFieldSection)
        mWriter.finishField(mAxis, field);
    }
    else if ("FieldSection".equals(qName))
    {
      mInFieldSection = false;
    }
    else if ("DataRow".equals(qName))
    {
      mWriter.finishDataRow(mDataRow);
      mDataRow = null;
    }
    else if ("CrosstabData".equals(qName))
    {
      mWriter.finishCrosstabData();
    }
  }
}
