/*
 * Renders a list view as a standalone XHTML page. render(OutputStream, IViewContext) first
 * populates the view and reads its field type, then writes a head with inline CSS built from the
 * template's attributes, then a table whose class is "T" plus the template ID. The table body
 * comes from one of two private methods, chosen by the orientation fixed in the constructor. Each
 * value is the first element of a tuple, converted to text by DMSDataUtil with the template's
 * DataFormatter. Output goes to the given stream, or to a derived file when the stream is null.
 */
package oracle.xdo.template.online.dms.service.render;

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

import oracle.xdo.template.online.dms.api.IRenderer;
import oracle.xdo.template.online.dms.api.IViewContext;
import oracle.xdo.template.online.dms.api.internal.IListView;
import oracle.xdo.template.online.dms.api.internal.ListTemplate;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.DMSLoggerManager;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.XDODmsException;
import oracle.xdo.template.online.dms.common.internal.DataFormatter;
import oracle.xdo.template.online.dms.common.internal.DataTuple;
import oracle.xdo.template.online.dms.service.xpt.XPTList;
import oracle.xdo.template.online.dms.util.DMSDataUtil;

public class ListRenderer extends Renderer {
    protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.online.dms.service.render");
    /**
     * Used as the class of the outer div and in the ".LIST_VIEW div" CSS rule, so the two stay in
     * step.
     */
    static final String sClassName = "LIST_VIEW";
    /**
     * Joined with the template ID to form both the table's class and its CSS selector.
     */
    static final String sImplClassName = "T";
    IListView mListView = null;
    ListTemplate mXptList = null;
    BusinessContext mBusinessContext = null;
    Locale mLocale = null;
    /**
     * Stays null until render reads it from the data field view, so the private list methods
     * depend on render setting it first.
     */
    IData.TYPE mType = null;
    ListTemplate.ORIENTATION mOrientation = ListTemplate.ORIENTATION.VERTICAL;
    /**
     * Starts as "R1" for vertical lists and becomes "C1" for horizontal ones in the constructor.
     * It is written both as the cell class and into the CSS selector, so the two always match.
     */
    String mSubStyleClass = "R1";

    DataFormatter mDataFormatter = null;

    public ListRenderer(IListView listView, ListTemplate xptList) {
        super(listView.getBusinessContext());
        mListView = listView;
        mXptList = xptList;
        // The cast requires the ListTemplate to be an XPTList; any other implementation throws
        // ClassCastException here.
        mDataFormatter = ((XPTList)mXptList).getDataFormatter();
        mBusinessContext = mListView.getBusinessContext();
        // Assigns the context path field inherited from Renderer.
        mContextPath = mListView.getContextPath();
        mLocale = mBusinessContext.getLocale();
        mOrientation = xptList.getOrientation();
        if (mOrientation == ListTemplate.ORIENTATION.HORIZONTAL) {
            mSubStyleClass = "C1";
        }
    }

    /**
     * Writes one tr per tuple, each holding a single td, div and span with the value text. An
     * empty list writes no rows, leaving an empty table.
     */
    private void renderVerticalList(XMLStreamWriter xsw,
                                    IViewContext viewContext) throws XMLStreamException {
        List<DataTuple> listVals = mListView.getListOfValues();
        Object val;
        for (DataTuple tuple : listVals) {
            // Only the first element of each tuple is shown; any further elements are ignored.
            val = tuple.get(0);
            xsw.writeStartElement("tr");
            xsw.writeStartElement("td");
            xsw.writeAttribute("class", mSubStyleClass);
            xsw.writeStartElement("div");
            xsw.writeStartElement("span");
            String v = DMSDataUtil.convertViewValue(val, mType, mDataFormatter);
            // Double values get a second pass through formatDoubleZeroDecimal after the general
            // conversion.
            if (val instanceof Double) {
                v = DMSDataUtil.formatDoubleZeroDecimal(v);
            }
            xsw.writeCharacters(v);
            xsw.writeEndElement();
            xsw.writeEndElement(); //div
            xsw.writeEndElement(); //td
            xsw.writeEndElement(); //tr
        }

    }

    /**
     * Writes a thead with one row holding one td per value, so all values sit side by side. A
     * tbody with a single empty cell follows.
     */
    private void renderHorizontalList(XMLStreamWriter xsw,
                                      IViewContext viewContext) throws XMLStreamException {
        List<DataTuple> listVals = mListView.getListOfValues();
        Object val;
        xsw.writeStartElement("thead");
        xsw.writeStartElement("tr");
        for (DataTuple tuple : listVals) {
            val = tuple.get(0);
            xsw.writeStartElement("td");
            xsw.writeAttribute("class", mSubStyleClass);
            xsw.writeStartElement("div");
            xsw.writeStartElement("span");
            String v = DMSDataUtil.convertViewValue(val, mType, mDataFormatter);
            if (val instanceof Double) {
                v = DMSDataUtil.formatDoubleZeroDecimal(v);
            }
            xsw.writeCharacters(v);
            xsw.writeEndElement();
            xsw.writeEndElement(); //div
            xsw.writeEndElement(); //td

        }
        xsw.writeEndElement();//tr
        xsw.writeEndElement();//thead
        // This empty tbody row is written after the loop whatever the number of values, including
        // zero.
        xsw.writeStartElement("tbody");
        xsw.writeStartElement("tr");
        xsw.writeStartElement("td");
        xsw.writeEndElement();//td
        xsw.writeEndElement();//tr
        xsw.writeEndElement();//tbody
    }

    /**
     * These three Renderer hooks have empty bodies; all output comes from render(OutputStream,
     * IViewContext).
     */
    @Override
    void preRender(IViewContext viewContext) throws XDODmsException {
    }
    @Override
    void render(IViewContext viewContext) throws XDODmsException {
    }
    @Override
    void postRender(IViewContext viewContext) throws XDODmsException {
    }

    /**
     * Render.
     *
     * @param outputStream
     */
    @Override
    public void render(OutputStream outputStream, IViewContext viewContext) throws XDODmsException {
        // Must run before anything else so that getListOfValues and getDataFieldView reflect this
        // view context; mType is read right after.
        mListView.populateView(viewContext);
        mType = mListView.getDataFieldView().getType();

        long t0 = System.currentTimeMillis();

        String compID = mXptList.getTemplateID();

        XMLStreamWriter xsw = null;
        OutputStream os = null;
        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            os = outputStream;
            // With no caller stream the page goes to a file. The path comes from
            // getOutputFilePath, falling back to a fixed default, is passed through
            // convertOutputFilePath with "list", and gets ".html" appended.
            if (os == null) {
                String outputFilePath = getOutputFilePath();
                if (outputFilePath == null) {
                   outputFilePath = "C:/user/My Documents/tmp_ixml.xml";
                }

                outputFilePath = convertOutputFilePath(outputFilePath, "list");
                outputFilePath += ".html";
                // This stream is opened here and closed in the finally block below.
                os = new FileOutputStream(outputFilePath);
            }

            // The writer sits on a BufferedOutputStream that is never closed directly. The flush
            // below is what pushes the buffered bytes into os before os is closed.
            xsw = factory.createXMLStreamWriter(new BufferedOutputStream(os),
                                                "UTF-8");
            xsw.writeStartDocument("UTF-8", "1.0");
            xsw.writeDTD("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
            // Setting the default namespace and then writing it on html lets the later unprefixed
            // elements fall into the XHTML namespace.
            xsw.setDefaultNamespace("http://www.w3.org/1999/xhtml");
            xsw.writeStartElement("http://www.w3.org/1999/xhtml", "html");
            xsw.writeNamespace("", "http://www.w3.org/1999/xhtml");

            //head
            xsw.writeStartElement("head");
            xsw.writeStartElement("meta");
            xsw.writeAttribute("http-equiv", "Content-Type");
            xsw.writeAttribute("content", "text/html;charset=utf-8");
            xsw.writeEndElement();
            xsw.writeStartElement("style");
            xsw.writeAttribute("type", "text/css");
            // For example, with template ID 7 and a vertical list whose CSS map is {height=20px},
            // the text ends "... .T7{border-collapse:collapse;} .T7 .R1{height:20px;}".
            String styleSectionText =
                ".LIST_VIEW div{word-wrap:break-word} .TextUnderline{text-decoration: underline;} .T" +
                compID + "{border-collapse:collapse;} .";
            styleSectionText += sImplClassName + compID + " ." + mSubStyleClass + "{" +

                getTextSectionForListProperties() + "}";
            xsw.writeCharacters(styleSectionText);
            xsw.writeEndElement();

            xsw.writeStartElement("title");
            xsw.writeCharacters("List View");
            xsw.writeEndElement();
            xsw.writeEndElement(); //head
            //body
            xsw.writeStartElement("body");
            //div
            xsw.writeStartElement("div");
            xsw.writeAttribute("class", sClassName);
            // The container width and height are inserted as given by the template;
            // overflow:hidden clips anything larger.
            String styleValue =
                "width:" + mXptList.getContainerWidth() + "; height:" + mXptList.getContainerHeight() +
                "; overflow:hidden;";
            xsw.writeAttribute("style", styleValue);
            xsw.writeStartElement("table");
            // Must equal the selector built in the style text for the cell rules to apply.
            String implID = sImplClassName + compID;
            xsw.writeAttribute("class", implID);
            // Any orientation other than VERTICAL takes the horizontal path.
            if (mOrientation == ListTemplate.ORIENTATION.VERTICAL) {
                renderVerticalList(xsw, viewContext);
            } else {
                renderHorizontalList(xsw, viewContext);
            }

            xsw.writeEndElement(); //table
            xsw.writeEndElement(); //div
            xsw.writeEndElement(); //body
            xsw.writeEndElement(); //html
            xsw.writeEndDocument();
            xsw.flush();
            xsw.close();
        } catch (XMLStreamException e) {
            throw new XDODmsException("Rendering list " + compID + " failed", e);
        } catch (FileNotFoundException e) {
            throw new XDODmsException("Rendering list " + compID + " failed", e);
        } finally {
            // Runs on success and failure alike and also closes a caller-supplied stream. An error
            // on close is printed, not rethrown.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        long t1 = System.currentTimeMillis();
        // Milliseconds are divided by 1000.0 to give seconds; for example, 1250 ms logs as 1.25.
        String elapsedTime = "Render Time with date formatting: " + (t1 - t0) / 1000.0;
        sLog.severe(elapsedTime);
    }

    /**
     * Copies verticalCellHeight into "height" for vertical lists, or horizontalCellWidth into
     * "width" for horizontal ones. It puts the value into the map returned by getCSSAttributes,
     * then joins every entry as "key:value;". An empty map yields "", which leaves an empty CSS
     * rule.
     */
    private String getTextSectionForListProperties() {
        String cssTextSection = "";
        Map<String, String> nonCSSAttrs = mXptList.getNonCSSAttributes();
        Map<String, String> CSSAttrs = mXptList.getCSSAttributes();

        if (mOrientation == ListTemplate.ORIENTATION.VERTICAL) {
            //get the non CSSattribute and put it in CSSsection as a CSS property
            //verticalCellHeight
            String height = nonCSSAttrs.get("verticalCellHeight");
            // A missing or empty value adds no property; a present one replaces any existing entry
            // with the same key.
            if (height != null && height.length() > 0) {
                CSSAttrs.put("height", height);
            }
        } else {
            //horizontalCellWidth
            String width = nonCSSAttrs.get("horizontalCellWidth");
            if (width != null && width.length() > 0) {
                CSSAttrs.put("width", width);
            }
        }
        // For example, {height=20px, color=red} gives "height:20px;color:red;". The declaration
        // order follows the map's iteration order.
        for (Map.Entry<String, String> ent : CSSAttrs.entrySet()) {
            cssTextSection += ent.getKey() + ":" + ent.getValue() + ";";
        }

        return cssTextSection;
    }

    @Override
    public IRenderer.OUTPUT_TYPE getOutputType() {
        return IRenderer.OUTPUT_TYPE.IR_LIST;
    }
}
