/*
 * Renders a list view as an XHTML page, written to the caller's stream or, when that stream is
 * null, to a file. The constructor caches the view, the template, its formatter, the locale and
 * the orientation, and picks the cell style class from the orientation. render first populates the
 * view and reads its data type. It then writes a head whose inline CSS is built from the
 * template's attributes, and a table whose rows come from renderVerticalList or
 * renderHorizontalList. Those helpers rely on mType, so they are only valid after render has set
 * it.
 */
package oracle.xdo.template.mobile.dms.service.render;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.template.mobile.dms.api.IRenderer;
import oracle.xdo.template.mobile.dms.api.IViewContext;
import oracle.xdo.template.mobile.dms.api.internal.IListView;
import oracle.xdo.template.mobile.dms.api.internal.ListTemplate;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.common.internal.DataFormatter;
import oracle.xdo.template.mobile.dms.common.internal.DataTuple;
import oracle.xdo.template.mobile.dms.service.xpt.XPTList;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;

/**
 * Renderer supporting list rendering
 */
public class ListRenderer extends Renderer {
	/**
	 * Logger named after the render package; render reports its elapsed time through it.
	 */
	protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.render");
	
  /**
   * CSS class on the wrapping div, matched by the ".LIST_VIEW div" rule in the generated style
   * text.
   */
  static final String sClassName = "LIST_VIEW";
  /**
   * Prefix joined with the template ID to form the table's class, e.g. ID "7" gives "T7".
   */
  static final String sImplClassName = "T";
  IListView mListView = null;
  ListTemplate mXptList = null;
  BusinessContext mBusinessContext = null;
  Locale mLocale = null;
  /**
   * Null until render reads it from the populated view's data field; the row helpers pass it to
   * convertViewValue.
   */
  IData.TYPE mType = null;
  ListTemplate.ORIENTATION mOrientation = ListTemplate.ORIENTATION.VERTICAL;
  /**
   * Class given to every cell; the constructor switches it for horizontal lists, and the per-cell
   * CSS rule is keyed on it.
   */
  String mSubStyleClass = "R1";
  DataFormatter mDataFormatter = null;
  public ListRenderer(IListView listView, ListTemplate xptList)
  {
    super(listView.getBusinessContext());
    mListView = listView;
    mXptList = xptList;
    // The cast requires the template to be an XPTList; any other ListTemplate fails here with a
    // ClassCastException.
    mDataFormatter = ((XPTList)mXptList).getDataFormatter();
    mBusinessContext = mListView.getBusinessContext();
    mContextPath  = mListView.getContextPath();
    mLocale = mBusinessContext.getLocale();
    mOrientation = xptList.getOrientation();
    if(mOrientation == ListTemplate.ORIENTATION.HORIZONTAL)
    {
      mSubStyleClass = "C1";
    }
  }

  /**
   * Writes one tr per tuple, each with a single cell showing only the tuple's first element, so
   * three tuples give three one-cell rows.
   */
  private void renderVerticalList(XMLStreamWriter xsw, IViewContext viewContext) throws XMLStreamException
  {
    List<DataTuple> listVals = mListView.getListOfValues();
    for(DataTuple tuple: listVals)
    {
      Object val = tuple.get(0);
      xsw.writeStartElement("tr");
      xsw.writeStartElement("td");
      xsw.writeAttribute("class",mSubStyleClass);
      xsw.writeStartElement("div");
      xsw.writeStartElement("span");
      String v = DMSDataUtil.convertViewValue(val, mType, mDataFormatter);
      // Tests the raw value's type rather than the converted string, so only Double values get
      // zero-decimal formatting.
      if(val instanceof Double)
      {
        v = DMSDataUtil.formatDoubleZeroDecimal(v);
      }
      xsw.writeCharacters(v);
      xsw.writeEndElement(); //span
      xsw.writeEndElement(); //div
      xsw.writeEndElement(); //td
      xsw.writeEndElement(); //tr
    }
  }

  /**
   * Puts every value as a cell of one header row, e.g. three tuples give a single tr with three td
   * cells, then writes a body row holding one empty cell.
   */
  private void renderHorizontalList(XMLStreamWriter xsw, IViewContext viewContext) throws XMLStreamException
  {
    List<DataTuple> listVals = mListView.getListOfValues();
    xsw.writeStartElement("thead");
    xsw.writeStartElement("tr");
    for(DataTuple tuple: listVals)
    {
      Object val = tuple.get(0);
      xsw.writeStartElement("td");
      xsw.writeAttribute("class",mSubStyleClass);
      xsw.writeStartElement("div");
      xsw.writeStartElement("span");
      String v = DMSDataUtil.convertViewValue(val, mType, mDataFormatter);
      if(val instanceof Double)
      {
        v = DMSDataUtil.formatDoubleZeroDecimal(v);
      }
      xsw.writeCharacters(v);
      xsw.writeEndElement(); //span
      xsw.writeEndElement(); //div
      xsw.writeEndElement(); //td
    }
    xsw.writeEndElement(); //tr
    xsw.writeEndElement(); //thead
    xsw.writeStartElement("tbody");
    xsw.writeStartElement("tr");
    xsw.writeStartElement("td");
    xsw.writeEndElement(); //td
    xsw.writeEndElement(); //tr
    xsw.writeEndElement(); //tbody
  }

  @Override
  public void render(OutputStream outputStream, IViewContext viewContext) throws XDODmsException {
    // Must run before the data type and the list of values are read, so that both reflect this
    // view context.
    mListView.populateView(viewContext);
    mType = mListView.getDataFieldView().getType();
    long renderStart = System.currentTimeMillis();
    String compID = mXptList.getTemplateID();
    OutputStream os = null;
    try {
      XMLOutputFactory xof = XMLOutputFactory.newInstance();
      os = outputStream;
      // With no stream, the path falls back to a fixed default, is converted with the "list" tag
      // and gets an ".html" suffix.
      if(os == null)
      {
        String outputFilePath = getOutputFilePath();
        if(outputFilePath == null)
          outputFilePath = "C:/user/My Documents/tmp_ixml.xml";
        outputFilePath = convertOutputFilePath(outputFilePath, "list") + ".html";
        os = new FileOutputStream(outputFilePath);
      }
      // Output goes through a buffer, so the flush before close is needed for the last bytes to
      // reach os.
      XMLStreamWriter xsw = xof.createXMLStreamWriter(new BufferedOutputStream(os),"UTF-8");
      xsw.writeStartDocument("UTF-8", "1.0");

      xsw.writeDTD("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
      xsw.setDefaultNamespace("http://www.w3.org/1999/xhtml");
      xsw.writeStartElement("http://www.w3.org/1999/xhtml", "html");
      xsw.writeNamespace("", "http://www.w3.org/1999/xhtml");
      xsw.writeStartElement("head");

      xsw.writeStartElement("meta");
      xsw.writeAttribute("http-equiv", "Content-Type");
      xsw.writeAttribute("content", "text/html;charset=utf-8");
      xsw.writeEndElement();

      xsw.writeStartElement("style");
      xsw.writeAttribute("type","text/css");
      //Write the entire style text for all elements in one shot
      String styleSectionText = ".LIST_VIEW div{word-wrap:break-word} .TextUnderline{text-decoration: underline;} .T"
            + compID + "{border-collapse:collapse;} ." + sImplClassName + compID + " ." + mSubStyleClass + "{"
              + getTextSectionForListProperties() + "}";
      // Example: template ID "7", vertical orientation and a cell height of "20px" give
      // ".T7{border-collapse:collapse;} .T7 .R1{height:20px;}" after the fixed rules.
      xsw.writeCharacters(styleSectionText);
      xsw.writeEndElement(); //Style

      xsw.writeStartElement("title");
      xsw.writeCharacters("List View");
      xsw.writeEndElement(); //title
      xsw.writeEndElement(); //head

      xsw.writeStartElement("body");
      //now comes the row data of this list view
      //start the table for the list view
      xsw.writeStartElement("div");
      xsw.writeAttribute("class", sClassName);
      // Width and height are inserted verbatim, so the template values must carry their own CSS
      // units.
      String styleValue = "width:"+ mXptList.getContainerWidth() + "; height:" + mXptList.getContainerHeight() + "; overflow:hidden;";
      xsw.writeAttribute("style", styleValue);
      xsw.writeStartElement("table");
      String implID = sImplClassName + compID;
      xsw.writeAttribute("class", implID);
      // Any orientation other than VERTICAL takes the horizontal layout.
      if(mOrientation == ListTemplate.ORIENTATION.VERTICAL)
        renderVerticalList(xsw, viewContext);
      else
        renderHorizontalList(xsw, viewContext);
      xsw.writeEndElement(); //table
      xsw.writeEndElement(); //list object
      xsw.writeEndElement(); //body
      xsw.writeEndElement(); //html
      xsw.writeEndDocument();
      xsw.flush();
      xsw.close();
    } catch (XMLStreamException e) {
      // Both stream and file-open failures are wrapped with the template ID so the failing list
      // can be identified.
      throw new XDODmsException("Rendering list " + compID + " failed", e);
    } catch (FileNotFoundException e) {
      throw new XDODmsException("Rendering list " + compID + " failed", e);
    }
    finally
    {
      // Closes os in every case, including a stream passed in by the caller; a close failure is
      // only printed and does not fail the render.
      if(os != null)
      {
        try
        {
          os.close();
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    // Milliseconds are converted to seconds, e.g. 1500 ms is logged as 1.5.
    long elapsed = System.currentTimeMillis() - renderStart;
    String elapsedTime = "Render Time with date formatting: " + ((double)elapsed)/1000.0;
    sLog.severe(elapsedTime);
  }

  /**
   * Builds semicolon-terminated declarations from the CSS attributes, first adding height
   * (vertical) or width (horizontal) from the matching non-CSS attribute when that is non-empty;
   * e.g. {color:red} plus a height of 20px gives "color:red;height:20px;", in the map's iteration
   * order.
   */
  private String getTextSectionForListProperties()
  {
    String cssTextSection = "";
    Map<String, String> nonCSSAttrs = mXptList.getNonCSSAttributes();
    Map<String, String> CSSAttrs = mXptList.getCSSAttributes();
    if(mOrientation == ListTemplate.ORIENTATION.VERTICAL)
    {
      String height = nonCSSAttrs.get("verticalCellHeight");
      if(height != null && height.length() > 0)
      {
        CSSAttrs.put("height", height);
      }
    }
    else
    {
      String width = nonCSSAttrs.get("horizontalCellWidth");
      if(width != null && width.length() > 0)
      {
        CSSAttrs.put("width", width);
      }
    }
    for(Map.Entry<String, String>ent : CSSAttrs.entrySet())
    {
        cssTextSection += ent.getKey() + ":" + ent.getValue() + ";";
    }
    return cssTextSection;
  }

  /**
   * The three lifecycle hooks are empty; all output is produced by render(OutputStream,
   * IViewContext).
   */
  @Override
  void render(IViewContext viewContext) throws XDODmsException {
  }

  @Override
  void preRender(IViewContext viewContext) throws XDODmsException {
  }

  @Override
  void postRender(IViewContext viewContext) throws XDODmsException {
  }

  @Override
  public IRenderer.OUTPUT_TYPE getOutputType() {
    return IRenderer.OUTPUT_TYPE.IR_LIST;
  }
}
