/*
 * Moves report-definition text between an XDO document and XLIFF translation units. Extraction
 * walks the root's single templates and parameters blocks and turns each non-empty label into a
 * unit keyed by "tmp_" plus the template url, or by the URL-encoded "pip_" plus the parameter id.
 * Applying reads the XLIFF into a map keyed the same way and writes each found target back into
 * the description text and the label attributes. Both directions must build keys with the same
 * prefixes and encoding, or lookups miss. A missing translation is logged and the original text is
 * left in place.
 */
package oracle.xdo.common.xliff;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.xdo.common.log.Logger;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class XDOXLIFFUtil extends XLIFFUtil {

    private static final String DESCRIPTION_TAG  = "description";
    private static final String TEMPLATES_TAG  = "templates";
    private static final String TEMPLATE_TAG   = "template";
    private static final String PARAMETERS_TAG = "parameters";
    private static final String PARAMETER_TAG  = "parameter";
    private static final String ID_ATTR  = "id";
    private static final String LABEL_ATTR  = "label";
    private static final String URL_ATTR    = "url";
    /**
     * Key for the translated description; extractTransUnits here never produces a unit with this
     * key.
     */
    private static final String DESCRIPTION_ID = "rd";
    /**
     * The prefixes keep parameter and template keys apart: parameter id "p1" becomes "pip_p1", and
     * template url "a.rtf" becomes "tmp_a.rtf".
     */
    private static final String PARAMETER_ID_PREFIX = "pip_";
    private static final String TEMPLATE_ID_PREFIX  = "tmp_";

    /**
     * Logger.init runs before any logging, and the datatype is set to the XDO value for this
     * format.
     */
    public XDOXLIFFUtil() {
        Logger.init();
        setDataType(XLIFFHeader.XLIFF_DATA_TYPE_XDO);
    }

    //Extract
    @Override
    public ArrayList<TransUnit> extractTransUnits(XMLDocument xdo) {
        // The capacity is only an initial size; the list grows past ten units as needed.
        ArrayList<TransUnit> units = new ArrayList<TransUnit>(10);
        XMLElement root = (XMLElement)xdo.getDocumentElement();

        //1. Description (not extracted)
        root.getChildrenByTagName(DESCRIPTION_TAG);

        //2. Templates
        NodeList tempsNodeList = root.getChildrenByTagName(TEMPLATES_TAG);
        // The templates block is read only when exactly one exists; with zero or several, the
        // whole section is skipped.
        if(tempsNodeList.getLength() == 1) {
            XMLElement tempsElement = (XMLElement)tempsNodeList.item(0);
            NodeList tempNodeList=tempsElement.getChildrenByTagName(TEMPLATE_TAG);
            for(int i=0; i<tempNodeList.getLength();i++) {
                XMLElement tempElement = (XMLElement)tempNodeList.item(i);
                String url = tempElement.getAttribute(URL_ATTR);
                String label = tempElement.getAttribute(LABEL_ATTR);
                // addTransUnit drops empty labels, so a template without a label yields no unit;
                // two templates with the same url yield two units with the same id.
                addTransUnit(TEMPLATE_ID_PREFIX+url, label, units);
            }
        }
        //3. Parameters
        NodeList paramsNodeList = root.getChildrenByTagName(PARAMETERS_TAG);
        if(paramsNodeList.getLength() == 1) {
            XMLElement paramsNode = (XMLElement)paramsNodeList.item(0);
            NodeList paramNodeList = paramsNode.getChildrenByTagName(PARAMETER_TAG);
            for(int i=0; i<paramNodeList.getLength(); i++) {
                XMLElement paramElement = (XMLElement)paramNodeList.item(i);
                String paramID = paramElement.getAttribute(ID_ATTR);
                String label = paramElement.getAttribute(LABEL_ATTR);

                String encodedID = PARAMETER_ID_PREFIX+paramID;

                try {
                    // Encoding turns "pip_a b" into "pip_a+b", because underscores are kept and
                    // spaces become '+'; if the charset were rejected, the prefixed id would stay
                    // unencoded.
                    encodedID = URLEncoder.encode(encodedID, XLIFFHeader.DEFAULT_XLIFF_ENCODING);
                } catch(UnsupportedEncodingException e) {
                }
                addTransUnit(encodedID, label, units);
            }
        }
        return units;
    }

    @Override
    public XMLDocument applyXLIFF(XMLDocument xdo, XMLDocument xliff) {
        // Both documents are checked up front, because the helper dereferences them without
        // checks.
        if(xdo == null || xliff == null) {
            Logger.log(this, "Input xdo and/or xliff must not be null.", Logger.ERROR);
            throw new NullPointerException("Input xdo and/or xliff must not be null.");
        }

        Logger.log(this, "Applying the xliff messages to the xdo.", Logger.STATEMENT);
        applyXLIFFToXDO(xdo, xliff);
        Logger.log(this, "Application is done.", Logger.STATEMENT);

        // The same xdo instance is returned, modified in place, not a copy.
        return xdo;
    }

    private void applyXLIFFToXDO(XMLDocument xdo, XMLDocument xliff) {
        // Each lookup below uses an id rebuilt from the document the same way extractTransUnits
        // builds it.
        Hashtable<String, TransUnit> units = CommonXLIFFUtil.XLIFF2TransUnits(xliff);
        XMLElement root = (XMLElement)xdo.getDocumentElement();

        //1. Description

        NodeList descNodeList = root.getChildrenByTagName(DESCRIPTION_TAG);
        if(descNodeList.getLength() == 1) {
            XMLElement descElement = (XMLElement)descNodeList.item(0);
            String orgTextContent = descElement.getTextContent();
            // An empty description is left as is, and no translation is sought or logged.
            if(orgTextContent != null && orgTextContent.length() > 0) {
                TransUnit descUnit = units.get(DESCRIPTION_ID);
                if(descUnit != null) {
                    String urlEncodedDesc = "";
                    try {
                        // The target is stored URL-encoded: "Sales report" becomes "Sales+report".
                        // If encoding fails, the description is emptied.
                        urlEncodedDesc = URLEncoder.encode(descUnit.getTargetValue(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        urlEncodedDesc = "";
                    }
                    descElement.setTextContent(urlEncodedDesc);
                } else {
                    Logger.log(this, "Translation for <description> doesn't exist in the xliff.", Logger.EXCEPTION);
                }
            }
        }

        //2. Templates
        NodeList tempsNodeList = root.getChildrenByTagName(TEMPLATES_TAG);
        if(tempsNodeList.getLength()==1) {
            XMLElement tempsElement = (XMLElement)tempsNodeList.item(0);
            NodeList tempNodeList=tempsElement.getChildrenByTagName(TEMPLATE_TAG);
            for(int i=0; i<tempNodeList.getLength(); i++) {
                XMLElement tempElement = (XMLElement)tempNodeList.item(i);
                String url = tempElement.getAttribute(URL_ATTR);
                String orgLabelText = tempElement.getAttribute(LABEL_ATTR);
                // Only templates that already carry a label are translated; unlabeled ones are
                // neither looked up nor logged.
                if(orgLabelText != null && orgLabelText.length() > 0) {
                    TransUnit unit = units.get(TEMPLATE_ID_PREFIX+url);
                    if(unit != null)
                        tempElement.setAttribute(LABEL_ATTR, unit.getTargetValue());
                    else
                        Logger.log(this, "Translation for "+url+" template doesn't exist in the xliff.", Logger.EXCEPTION);
                }
            }
        }

        //3. Parameters
        NodeList paramsNodeList = root.getChildrenByTagName(PARAMETERS_TAG);
        if(paramsNodeList.getLength() == 1) {
            XMLElement paramsNode = (XMLElement)paramsNodeList.item(0);
            NodeList paramNodeList=paramsNode.getChildrenByTagName(PARAMETER_TAG);
            for(int i=0; i<paramNodeList.getLength(); i++) {
                XMLElement paramElement = (XMLElement)paramNodeList.item(i);
                String paramID = paramElement.getAttribute(ID_ATTR);
                String orgLabelText = paramElement.getAttribute(LABEL_ATTR);
                if(orgLabelText != null && orgLabelText.length() > 0) {
                    String encodedID = PARAMETER_ID_PREFIX+paramID;
                    try {
                        // "UTF8", with the hyphen removed, names the same charset as "UTF-8", so
                        // the key matches the one built during extraction.
                        encodedID = URLEncoder.encode(encodedID,
                                                      XLIFFHeader.DEFAULT_XLIFF_ENCODING.replaceAll("-", ""));
                    } catch (UnsupportedEncodingException e) {
                    }
                    TransUnit unit = units.get(encodedID);
                    if(unit != null) {
                        paramElement.setAttribute(LABEL_ATTR, unit.getTargetValue());
                    } else
                        Logger.log(this, "Translation for "+paramID+" parameter doesn't exist in the xliff.", Logger.EXCEPTION);
                }
            }
        }
    }
}
