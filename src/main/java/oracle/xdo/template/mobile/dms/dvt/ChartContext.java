/*
 * Turns two XML strings into the chart metadata that DVTContext exposes. The constructor encodes
 * both strings as UTF-8 byte streams and passes them to init, which parses them with one DOM
 * parser. From the first document it takes the chart id, the row and column label separators, and
 * the binding path for each row and column level. From the second it takes the row and column
 * label texts. If parsing or extraction fails partway, the constructor still returns; only the
 * fields set before the failure are filled, and the rest keep their inherited values.
 */
package oracle.xdo.template.mobile.dms.dvt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Map;

import oracle.xdo.XDOException;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ChartContext extends DVTContext {
    public ChartContext(String chartXpt, String graphXML, Map<String, String>dataType) {
        super(chartXpt, graphXML, dataType);

        ByteArrayInputStream chartXptIS = null;
        ByteArrayInputStream graphXMLIS = null;

        try {
            chartXptIS = new ByteArrayInputStream(chartXpt.getBytes("utf-8"));
            graphXMLIS = new ByteArrayInputStream(graphXML.getBytes("utf-8"));
            init(chartXptIS, graphXMLIS);
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } finally {
            // The streams are closed whether or not init succeeded. The null checks cover a
            // failure in getBytes that happens before a stream was built.
            try {
                if (chartXptIS != null)
                    chartXptIS.close();
                if (graphXMLIS != null)
                    graphXMLIS.close();
            } catch (IOException e) {
            }
        }
    }
    
    private void init(InputStream chartXptIS, InputStream graphXMLIS)
            throws IOException {
        XMLDocument graphXmlDoc = null;
        XMLDocument chartXptDoc = null;
        // One parser serves both documents, so each document is fetched right after its own parse
        // and before the parser is reused.
        DOMParser xmlParser = DMSXmlUtil.getDOMParser();

        xmlParser.retainCDATASection(true);

        try {
            xmlParser.parse(chartXptIS);
            chartXptDoc = xmlParser.getDocument();
            xmlParser.parse(graphXMLIS);
            graphXmlDoc = xmlParser.getDocument();
        } catch (SAXException e) {
            IOException ioex = new IOException("Could not parse graph xml.");
            ioex.initCause(e);
            throw ioex;
        } catch (MalformedURLException e) {
        }

        try {
            // The chart document is read first, so an XDOException there skips initGraphXML and
            // leaves both label arrays unset.
            initXptChartXML(chartXptDoc);
            initGraphXML(graphXmlDoc);
        } catch (XDOException e) {}
    }

    private void initXptChartXML(XMLDocument chartXptDoc) throws XDOException {
        // getElementsByTagName searches all descendants, so the first Chart in document order
        // supplies the id, the properties and the bindings.
        Element chart = getFirstElementByTagName(chartXptDoc.getDocumentElement(), "Chart");
        objectID = chart.getAttribute("id");

        //set column and row label separators
        NodeList props = chart.getElementsByTagName("Property");
        int size = props.getLength();
        // Bit 1 marks the legend (row) separator and bit 2 the X1 (column) separator. For example,
        // finding the legend key gives 1, then the X1 key gives 3 and the loop stops, so later
        // duplicates are ignored. A key seen twice before both are found keeps its later value. If
        // neither key is present, the inherited "-" default stays.
        int exitFlag = 0; //exit loop when both colSeparator and rowSeparator are found.
        for (int i = 0; i < size; i++) {
            Element prop = (Element) props.item(i);
            String propName = prop.getAttribute("key");
            if ("chartLegendLabelSeparator".equalsIgnoreCase(propName)) {
                String separator = prop.getAttribute("value");
                if (separator.matches("[\\*\\\\\\&\\-\\.\\^\\$\\?\\+\\{\\}\\[\\]\\(\\)\\,]")) {
                }
                separator = "\\" + separator; //make sure \\ is inserted before every separator
                mRowValSeparator = separator;
                exitFlag = exitFlag | 0x1;
                if (exitFlag == 3) break;
            } else if ("chartX1Separator".equalsIgnoreCase(propName)) {
                String separator = prop.getAttribute("value");
                if (separator.matches("[\\*\\\\\\&\\-\\.\\^\\$\\?\\+\\{\\}\\[\\]\\(\\)\\,]")) {
                }
                separator = "\\" + separator;//make sure \\ is inserted before every separator
                mColValSeparator = separator;
                exitFlag = exitFlag | 0x2;
                if (exitFlag == 3) break;
            }
        }
        //set row formula
        Element rowLabels = getFirstElementByTagName(chart, "RowLabels");
        // Each binding under the first RowLabels element becomes one row level, in document order,
        // so the length of rowPath is what getRowCount reports.
        NodeList bindingList = rowLabels.getElementsByTagName("binding");
        size = bindingList.getLength();
        rowPath = new String[size];
        for (int i = 0; i < size; i++) {
            Element binding = (Element) bindingList.item(i);
            String selectPath = binding.getAttribute("select");
            // getAttribute returns an empty string when select is absent. Such a binding falls
            // back to the resolvedRef of its first formula descendant, which must then exist.
            if (selectPath.length() == 0) {
                NodeList formulas = binding.getElementsByTagName("formula");
                Element formula = (Element) formulas.item(0);
                rowPath[i] = formula.getAttribute("resolvedRef");
            } else {
                rowPath[i] = selectPath;
            }
        }
        //set col formula
        Element colLabels = getFirstElementByTagName(chart, "ColLabels");
        // Column bindings follow the same rule as row bindings and fill colPath, which getColCount
        // reports.
        bindingList = colLabels.getElementsByTagName("binding");
        size = bindingList.getLength();
        colPath = new String[size];
        for (int i = 0; i < size; i++) {
            Element binding = (Element) bindingList.item(i);
            String selectPath = binding.getAttribute("select");
            if (selectPath.length() == 0) {
                NodeList formulas = binding.getElementsByTagName("formula");
                Element formula = (Element) formulas.item(0);
                colPath[i] = formula.getAttribute("resolvedRef");
            } else {
                colPath[i] = selectPath;
            }
        }
    }

    private void initGraphXML(XMLDocument graphXmlDoc) throws XDOException{
        Element localGridData = getFirstElementByTagName(graphXmlDoc.getDocumentElement(), "LocalGridData");

        // Both counts must be present as decimal integers. The label arrays are sized from them
        // before the Label elements are counted.
        int rowCount = Integer.parseInt(localGridData.getAttribute("rowCount"));
        int colCount = Integer.parseInt(localGridData.getAttribute("colCount"));
        this.rowLabels = new String[rowCount];
        this.colLabels = new String[colCount];

        Element rowLabels = getFirstElementByTagName(localGridData, "RowLabels");
        NodeList labels = rowLabels.getElementsByTagName("Label");
        int size = labels.getLength();
        // The counts must match exactly. For example, rowCount="2" with three Label elements
        // throws, and rowLabels is left as an array of two nulls that getRowLabel returns as null.
        if (size != rowCount){
            XDOException e = new XDOException("rowCount attribute (" + rowCount + ") and rowLabels/Label count (" + size + ") are different.");
            throw e;
        }
        for (int i = 0; i < size; i++) {
            Element label = (Element) labels.item(i);
            // Label text fills the array in document order, so index i holds the label the click
            // callback looks up for series or group i.
            this.rowLabels[i] = label.getTextContent();
        }
        Element colLabels = getFirstElementByTagName(localGridData, "ColLabels");
        labels = colLabels.getElementsByTagName("Label");
        size = labels.getLength();
        if (size != colCount){
            XDOException e = new XDOException("colCount attribute (" + colCount + ") and colLabels/Label count (" + size + ") are different.");
            throw e;
        }
        for (int i = 0; i < size; i++) {
            Element label = (Element) labels.item(i);
            this.colLabels[i] = label.getTextContent();
        }
    }

    private Element getFirstElementByTagName(Element elem, String tagName) throws XDOException{
        // The search covers all descendants, not only direct children, and returns the first match
        // in document order. An empty result throws an XDOException that names the tag.
        NodeList list = elem.getElementsByTagName(tagName);
        if (list.getLength() == 0) {
            XDOException e = new XDOException("No " + tagName + " element found");
            throw e;
        }
        return (Element) list.item(0);
    }
}
