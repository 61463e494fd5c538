/*
 * Scans an XPT layout's XML with a StAX event reader and collects the data-field XPaths it refers
 * to, while checking formula properties against a fixed list of function names. The
 * getUsedDataFields overloads all lead to the stream version: the file-path form opens a stream,
 * and the zipped form first passes the stream through XDOUtil.unzipXPT. Static sets of lower-cased
 * tag names decide whether an element's XPath sits in its attributes or in its text. One shared
 * instance is handed out by instance() and also maps item element tags to XPTItemEnum kinds.
 */
package oracle.xdo.template.online.model.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import oracle.xdo.template.online.common.XDOModelException;
import oracle.xdo.template.online.model.api.XPTDataHandler;

public class XPTDataHandlerImpl implements XPTDataHandler {


    /**
     * Kinds of report items found in an XPT layout, keyed by their element tag.
     */    
    public static enum XPTItemEnum {
        TABLE,
        CROSSTAB,
        CHART,
        GAUGE,
        REPEATER,
        GRID,
        CONDITIONFORMAT,
        FILTER
    }

    /**
     * Shared instance, created lazily by instance().
     */
    private static XPTDataHandlerImpl sXPTDataHandler = null;
    private static Set<String> mElementTextFieldEvents = null;
    private static Set<String> mPropertyFuncNames = null;
    private static Set<String> mElementAttributeFieldEvents = null;
    /**
     * Keys are exact-case element tags, so getItemEnum("datatable") finds nothing while
     * "DataTable" gives TABLE.
     */
    private Map<String, XPTItemEnum> mItemMap = new HashMap<String, XPTItemEnum>();

    private XPTDataHandlerImpl() {
        mItemMap.put("DataTable", XPTItemEnum.TABLE);
        mItemMap.put("Crosstab",XPTItemEnum.CROSSTAB);
        mItemMap.put("Chart", XPTItemEnum.CHART);
        mItemMap.put("Gauge", XPTItemEnum.GAUGE);
        mItemMap.put("LayoutGrid", XPTItemEnum.GRID);
        mItemMap.put("repeatSection", XPTItemEnum.REPEATER);
        mItemMap.put("conditionalFormatting", XPTItemEnum.CONDITIONFORMAT);
        mItemMap.put("filters", XPTItemEnum.FILTER);
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static XPTDataHandler instance() {
        if (sXPTDataHandler == null) {
            sXPTDataHandler = new XPTDataHandlerImpl();
        }
        return sXPTDataHandler;
    }

    static {
        // entries are lower case, lookups are done on the lower-cased name
        mPropertyFuncNames = new HashSet<String>();
        // A formula value passes only if the whole value, lower-cased, equals one of these names:
        // "SUM" passes, but "sum(x)" does not.
        mPropertyFuncNames.add("text");
        mPropertyFuncNames.add("sum");
        mPropertyFuncNames.add("count");
        mPropertyFuncNames.add("max");
        mPropertyFuncNames.add("min");
        mPropertyFuncNames.add("average");
        mPropertyFuncNames.add("runningtotal");

        mElementTextFieldEvents = new HashSet<String>();
        // Tags whose text content is read as an XPath; "value" also needs type="field" before its
        // text counts.
        mElementTextFieldEvents.add("field");
        mElementTextFieldEvents.add("value");
        mElementTextFieldEvents.add("datatablefield");

        mElementAttributeFieldEvents = new HashSet<String>();
        // Tags whose "select" or "field" attributes hold XPaths.
        mElementAttributeFieldEvents.add("repeatsection");
        mElementAttributeFieldEvents.add("repeatwith");
        mElementAttributeFieldEvents.add("binding");
        mElementAttributeFieldEvents.add("condition");
        mElementAttributeFieldEvents.add("filter");

    }

    /**
     * Returns false for null or empty input; otherwise the whole name is lower-cased and looked
     * up, so "RunningTotal" is accepted.
     */
    private static boolean isPropertyFormula(String funcName) {
        if (funcName == null || funcName.length() == 0) {
            return false;
        }
        return mPropertyFuncNames.contains(funcName.toLowerCase());
    }

    private static boolean hasXPathText(String elementTag) {
        return mElementTextFieldEvents.contains(elementTag.toLowerCase());
    }

    /**
     * In XPT, the element attribute value is a xpath if it has a name as 'select' or 'field'.
     */
    public static boolean hasXPathAttributeValue(String elementTag) {
        // Matching ignores case, so the tag "repeatSection" is found through its lower-cased
        // entry.
        return mElementAttributeFieldEvents.contains(elementTag.toLowerCase());
    }

    public void addFilter(String filterPath, String filterValue) {
        return;
    }

    public Set<String> getXPaths() {
        return null;
    }

    public List<String> getXPathFormulas() {
        return null;
    }

    public void load(File inputFile, File outputFile) {
        return;
    }

    public void clearFilters() {
        return;
    }


    public void removeFilter(String filterPath, String filterValue) {
        return;
    }

    public List<String> findUnmatchedXPaths(File dataFilePath) {
        return null;
    }

    /**
     * The string is opened as a file-system path. The stream is closed in the finally block
     * whether parsing returns or throws, and a failed close is only printed. A missing file is
     * wrapped in XDOModelException.
     */
    public Set<String> getUsedDataFields(String xptFileUrl) throws XDOModelException {
        InputStream xptInputStream = null;
        try {
            xptInputStream = new FileInputStream(xptFileUrl);
            return getUsedDataFields(xptInputStream);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new XDOModelException(e);
        }
        finally {
            if (xptInputStream != null) {
                try {
                    xptInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * When isZipped is false, the stream is parsed as given. This method never closes the caller's
     * stream.
     */
    public Set<String> getUsedDataFields(InputStream xptInputStream, boolean isZipped) throws XDOModelException {
        InputStream istream = xptInputStream;
        if ( isZipped ) {
            return getUsedDataFields(XDOUtil.unzipXPT(xptInputStream));
        }
        return getUsedDataFields(istream);
    }


    /**
     * Results go into a TreeSet, so they come back sorted and duplicates collapse into one entry.
     * If any formula is rejected, no set is returned; an exception listing the formulas is thrown
     * instead.
     */
    public Set<String> getUsedDataFields(InputStream xptInput) throws XDOModelException {


        Set<String> xpaths = new TreeSet();
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // External entities are turned off, so the parser does not resolve entity references that
        // point outside the document.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        Set<String> badFormulas = new TreeSet();
        try {
            XMLEventReader reader = inputFactory.createXMLEventReader(xptInput);
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();

                // Only start elements are dispatched here; text is read by the inner loop below.
                if ( !event.isStartElement() ) {
                    continue;
                }
                // start element
                StartElement se = event.asStartElement();
                // start element tag
                String localName = se.getName().getLocalPart();
                // processing for formula
                String formulaExpr = null;
                // The attributes are looked up with no namespace, so a prefixed key or value
                // attribute is not matched.
                if (event.isStartElement() && localName.equalsIgnoreCase("property")) {
                    QName keyName = new QName("", "key");
                    Attribute keyAttr = se.getAttributeByName(keyName);
                    if (keyAttr != null) {
                        String val = keyAttr.getValue();

                            // This comparison is case-sensitive: key="Formula" is not checked.
                            if (val.equals("formula")) {
                                QName valueName = new QName("", "value");
                                Attribute valueAttr = se.getAttributeByName(valueName);
                                formulaExpr = valueAttr.getValue();

                                if (formulaExpr != null && formulaExpr.length() > 0 &&
                                    !isPropertyFormula(formulaExpr)) {
                                    badFormulas.add(formulaExpr);
                                }

                            }
                    }


                }
                else if (hasXPathAttributeValue(localName)) {
                    // Every attribute named select or field, in any case, is added exactly as
                    // written, including empty values.
                    Iterator it = se.getAttributes();
                    
                    while (it.hasNext()) {
                        Attribute attr = (Attribute) it.next();
                        QName qk = attr.getName();
                        String k = qk.getLocalPart();
                        if (k.equalsIgnoreCase("select") || k.equalsIgnoreCase("field")) {
                            String v = attr.getValue();
                            xpaths.add(v);
                        }
                    }
                }
                else if (hasXPathText(localName)) {
                    // A value element is used only when type="field" (any case). Otherwise the
                    // continue returns to the outer loop, where its text events are skipped.
                    if (localName.equalsIgnoreCase("value")) {

                        // value event has ATTRIBUTE named "type"
                        // type = "field" is to be checked
                        QName typeName = new QName("", "type");
                        Attribute typeAttr = se.getAttributeByName(typeName);
                        if (typeAttr == null || !typeAttr.getValue().equalsIgnoreCase("field")) {
                            continue;
                        }
                    }
                    // Reads up to the first end element, adding each character event as its own
                    // entry. For example, <field>/DATA/ROW/AMT</field> adds "/DATA/ROW/AMT". Text
                    // broken into several events gives several entries, and a nested start element
                    // is consumed here without being dispatched.
                    while (reader.hasNext()) {
                        XMLEvent nextEvt = reader.nextEvent();
                        if (nextEvt.isEndElement()) {
                            break;
                        }
                        if (nextEvt.isCharacters()) {
                            Characters characters = (Characters) nextEvt;
                            String v = characters.getData();
                            xpaths.add(v);
                        }
                    }

                }
            }
        }

        catch (XMLStreamException e) {
            // Parse errors are printed, then rethrown wrapped in XDOModelException.
            e.printStackTrace();
            throw new XDOModelException("Event Parse failed!", e);
        }

        // Runs only after the whole document is read. The exception lists one "BAD_FORMULA: x"
        // entry per rejected formula, followed by every collected XPath, and prints them before it
        // is thrown.
        if (badFormulas.size() > 0) {
            XDOModelException mex = new XDOModelException();
            for (String x : badFormulas) {
                mex.addMessageEntry("BAD_FORMULA: " + x);
            }
            for (String y : xpaths) {
                mex.addMessageEntry(y);
            }
            mex.printMessageEntryList();
            throw mex;
        }

        return xpaths;
    }

    /**
     * Returns null for an unknown tag or one with different case.
     */
    public oracle.xdo.template.online.model.util.XPTDataHandlerImpl.XPTItemEnum getItemEnum(String itemTag) {
        return mItemMap.get(itemTag);
    }

    /**
     * Prints one path per line in the set's iteration order, which is sorted for the sets returned
     * above.
     */
    public static void printXPaths(Set<String> paths) {
        Iterator it = paths.iterator();
        while (it.hasNext()) {
            System.out.println(it.next());
        }
    }

    /**
     * Opens all six files before parsing any, so one missing file stops the run before any output.
     * Only the first file is read as zipped, and a blank line separates each printed result.
     */
    public static void main(String[] args) {
        XPTDataHandler dataHandler = XPTDataHandlerImpl.instance();
        String gaugesFile = "C:/user/My Documents/Gauges.xpt";
        String bugReportFile = "C:/user/My Documents/SampleBugReport.xpt";
        String trendSummaryFile = "C:/user/My Documents/BugTrendSummaryCharts.xpt";
        String condFormatBugFile = "C:/user/My Documents/condFormatTableBug.xpt";
        String filterCondFormatFile = "C:/user/My Documents/FilterCondFormatTable3.xpt";
        String resultLogFile = "C:/user/My Documents/BIQA11gResultslog.xpt";
        try {
            InputStream inputZipped = new FileInputStream(gaugesFile);
            InputStream bugReportInput = new FileInputStream(bugReportFile);
            InputStream trendSummaryInput = new FileInputStream(trendSummaryFile);
            InputStream condFormatBugInput = new FileInputStream(condFormatBugFile);
            InputStream filterCondFormatInput = new FileInputStream(filterCondFormatFile);
            InputStream resultLogInput = new FileInputStream(resultLogFile);
            Set<String> gaugePaths = dataHandler.getUsedDataFields(inputZipped, true);
            printXPaths(gaugePaths);
            System.out.println("\n");
            Set<String> bugReportPaths = dataHandler.getUsedDataFields(bugReportInput);
            printXPaths(bugReportPaths);
            System.out.println("\n");
            Set<String> trendSummaryPaths = dataHandler.getUsedDataFields(trendSummaryInput);
            printXPaths(trendSummaryPaths);
            System.out.println("\n");
            Set<String> condFormatBugPaths = dataHandler.getUsedDataFields(condFormatBugInput);
            printXPaths(condFormatBugPaths);
            System.out.println("\n");
            Set<String> filterCondFormatPaths = dataHandler.getUsedDataFields(filterCondFormatInput);
            printXPaths(filterCondFormatPaths);
            System.out.println("\n");
            Set<String> resultLogPaths = dataHandler.getUsedDataFields(resultLogInput);
            printXPaths(resultLogPaths);
            System.out.println("\n");
        } catch (XDOModelException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
