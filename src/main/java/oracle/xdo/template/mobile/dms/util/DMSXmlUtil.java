/*
 * Static helpers for slash-separated paths, DOM lookups on Oracle parser elements, XML parsing and
 * StAX output. The path helpers split on "/" and rebuild strings. The lookup helpers walk
 * NodeLists and mostly return null rather than an empty list when nothing matches. parse builds
 * documents with a parser from getDOMParser, whose resolver logs external entities and substitutes
 * a stream for them. renderText writes through a writer from createXmlStreamWriter and falls back
 * to substituting characters when a write fails. Parse failures are logged, not thrown.
 */
package oracle.xdo.template.mobile.dms.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.common.XMLStreamWriterWrapper;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DMSXmlUtil {
    
    //cleaning up invalid character defined for XML 1.0/ 1.1
    private static  String pattern =  "";
    
    /**
     * Compiled once when the class loads. handleInvalidXMLCharacters replaces each of its matches
     * with INVALID_CHAR_SUBSTITUTE.
     */
    private static Pattern invalidXmlPattern1_0 = Pattern.compile(pattern);
    private static final String  INVALID_CHAR_SUBSTITUTE = "?";

    protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.util");

    /**
     * Returns everything before the last slash, so "DATA_DS/G_1/COUNTRY_REGION" gives
     * "DATA_DS/G_1". A path with no slash gives an empty string.
     */
    public static String parent(String xpath) {
        if (xpath.contains("/")) {
            return xpath.substring(0, xpath.lastIndexOf("/"));
        } else {
            return ""; 
        }
    }
    
    /**
     * Returns everything after the last slash, or the whole path when it has none, so
     * "DATA_DS/G_1/COUNTRY_REGION" gives "COUNTRY_REGION".
     */
    public static String element(String xpath) {
        if (xpath.contains("/")) { 
            return xpath.substring(xpath.lastIndexOf("/") + 1);
        } else {
            return xpath; 
        }
    }
    
    /**
     * Counts the leading segments both paths share, then emits one ".." per remaining source
     * segment, followed by the remaining destination segments. From "DATA_DS/G_1/COUNTRY_REGION"
     * to "DATA_DS/G_1/G2/NAME", common is 2, pathLen is 3 + 4 - 4 = 3, and the result is ["..",
     * "G2", "NAME"]. Equal paths give an empty array.
     */
    public static String[] relativePath(String source, String destination) {
        String[] s = source.split("/");
        String[] d = destination.split("/");
        int slen = s.length;
        int dlen = d.length;
        int minLen = Math.min(slen, dlen);
        
        int common = 0;
        
        // minLen stops the scan at the end of the shorter path, so indexing stays in bounds.
        while (common < minLen) {
            if (s[common].equals(d[common]) == true) {
                common++;
            } else {
                break;
            }
        }
        
        int pathLen = slen + dlen - 2 * common;
        String[] p = new String[pathLen];
        int i = 0;
        String up = "..";
        
        for (i = 0; i < slen - common; i++) {
            p[i] = up;
        }

        // i carries on from where the ".." loop stopped, so the destination segments follow the
        // ups.
        for (int j = common; j < dlen; j++) {
            p[i++] = d[j];
        }
        
        return p;
    }

    /**
     * Every element, the last one included, is followed by a slash, so ["..", "G2", "NAME"]
     * becomes "../G2/NAME/". An empty array gives an empty string.
     */
    public static String joinXPath(String[] elements) {
        String s = "";
        
        for (int i = 0; i < elements.length; i++) {
            s = s.concat(elements[i].concat("/"));
        }

        return s;
    }
    
    public static String[] splitXPath(String xpath) {
        return xpath.split("/");
    }

    /**
     * The element is cast to XMLElement, so an Element from another DOM implementation fails here.
     * Returns null, not an empty list, when no child has the tag.
     */
    public static List<XMLElement> getChildrenByTagName(String tag, Element tgtElement) {
        NodeList li = ((XMLElement)tgtElement).getChildrenByTagName(tag);
        List<XMLElement> retList = null;
        
        if (li != null && li.getLength() > 0) {
            retList = new ArrayList<XMLElement>();
            
            for (int i = 0, len = li.getLength(); i < len; i++) {
                retList.add((XMLElement)li.item(i));
            }
        }
        
        return retList;
    }
    
    /**
     * Keeps only element children, skipping text and comment nodes. Returns null when there are no
     * child nodes at all, but an empty list when there are nodes and none of them is an element.
     */
    public static List<XMLElement> getChildElements(XMLElement tgtElement) {
        NodeList li = tgtElement.getChildNodes();
        List<XMLElement> retList = null;
        
        if (li != null && li.getLength() > 0) {
            retList = new ArrayList<XMLElement>();
        
            for (int i = 0, len = li.getLength(); i < len; i++) {
                if (li.item(i) instanceof XMLElement) {
                    retList.add((XMLElement)li.item(i));
                }
            }

        }
        
        return retList;
    }
    
    /**
     * Reads the key and value attributes of Property children into a TreeMap, so keys iterate in
     * sorted order and a repeated key keeps its last value. Returns null when there are no
     * Property children.
     */
    public static Map<String, String> getElementProperties(XMLElement elem) {
        Map<String, String> props = null;
        NodeList li = elem.getChildrenByTagName("Property");
        
        if (li != null && li.getLength() > 0) {
            
            int len = li.getLength();
            props = new TreeMap<String, String>();
            
            for (int i = 0; i < len; i++) {
                
                String k = ((Element)li.item(i)).getAttribute("key");
                String v = ((Element)li.item(i)).getAttribute("value");
                props.put(k, v);
            
            }
            
        }
        
        return props;
    }
    
    /**
     * Unlike getElementProperties, the first Property with the key wins. An empty string is
     * returned when none matches, so a missing key and an empty value look the same.
     */
    public static String getPropertyValue(XMLElement xptElement, String propertyName) {
        String propVal = "";
        NodeList li = xptElement.getChildrenByTagName("Property");
        
        if (li != null && li.getLength() > 0) {
            
            int len = li.getLength();
            
            for (int i = 0; i < len; i++) {
                
                String k = ((Element)li.item(i)).getAttribute("key");
                String v = ((Element)li.item(i)).getAttribute("value");
                if (propertyName.equals(k)) {
                    propVal = v;
                    break;
                }
            
            }
            
        }
        
        return propVal;
    }
    
    /**
     * Only the first child with childTag is searched, so grandchildren under later matching
     * children are ignored. Returns null when either level has no match.
     */
    public static List<XMLElement> getGrandChildrenByTagNames(String childTag, String grandChildTag,
                                                              Element tgtElement) {
        List<XMLElement> grandChildren = null;
        List<XMLElement> children = getChildrenByTagName(childTag, tgtElement);
        
        if (children != null && children.size() > 0) {
            grandChildren = getChildrenByTagName(grandChildTag, children.get(0));
        }
        
        return grandChildren;
    }
    
    /**
     * getElementsByTagName searches all descendants in document order. So this returns the first
     * matching descendant at any depth, not only a direct child.
     */
    public static XMLElement getFirstChildByTagName(String tag, Element tgtElement) {
        XMLElement retElement = null;
        NodeList tblList = tgtElement.getElementsByTagName(tag);
        
        if (tblList != null && tblList.getLength() > 0) {
            retElement = (XMLElement)tblList.item(0);
        }
        
        return retElement;
    }
    
    /**
     * The first element of a document with the given tag name, or null.
     */
    public static XMLElement getFirstChildByTagName(String tag, Document tgtDocument) {
        NodeList list = tgtDocument.getElementsByTagName(tag);
        return (list != null && list.getLength() > 0) ? (XMLElement)list.item(0) : null;
    }

    /**
     * Skips leading text and comment nodes and returns the first element child, or null if there
     * is none.
     */
    public static Element getFirstChild(Element tgtElement) {
        Element retElement = null;
        NodeList tblList = tgtElement.getChildNodes();
        
        if (tblList != null && tblList.getLength() > 0) {
            
            for (int i = 0, len = tblList.getLength(); i < len; i++) {
                
                if (tblList.item(i) instanceof Element) {
                    retElement = (Element)tblList.item(i);
                    break;
                }
            }
            
        }
        
        return retElement;
    }
    
    /**
     * Does the same descendant search as getFirstChildByTagName, but without the cast to
     * XMLElement.
     */
    public static Element getFirstElementByTagName(String tag, Element tgtElement) {
        Element retElement = null;
        NodeList li = tgtElement.getElementsByTagName(tag);
        
        if (li != null && li.getLength() > 0) {
            retElement = (Element)li.item(0);
        }
        
        return retElement;
    }
    
    /**
     * Returns all matching descendants in document order, or null when none match.
     */
    public static List<XMLElement> getXMLElementsByTagName(String tag, Element tgtElement) {
        List<XMLElement> retElements = null;
        NodeList li = tgtElement.getElementsByTagName(tag);
        
        if (li != null && li.getLength() > 0) {
            retElements = new ArrayList<XMLElement>(li.getLength());
            
            for (int i = 0; i < li.getLength(); i++) {
                retElements.add((XMLElement)li.item(i));
            }
            
        }
        
        return retElements;
    }

    /**
     * The argument is opened as a file path with FileInputStream. A missing file is logged and
     * gives null. The stream is closed in finally, and a close failure replaces any earlier
     * message before it is logged.
     */
    public static XMLDocument parse(String fileUrl) {
        InputStream is = null;
        XMLDocument doc = null;
        String errLog = null;

        try {
            is = new FileInputStream(fileUrl);
            doc = parse(is);
        } catch (FileNotFoundException e) {
            errLog = e.getMessage();
        } finally {
            
            if (is != null) {
                
                try {
                    is.close();
                } catch (IOException e) {
                    errLog = e.getMessage();
                }
                
            }
            
            if (errLog != null) {
                sLog.severe(errLog);
            }
        
        }

        return doc;
    }
    
    
    /**
     * Parse errors are logged, not thrown, and the parser's document is returned in every case.
     * The stream is not closed here, so the caller owns it.
     */
    public static XMLDocument parse(InputStream is) {
        DOMParser domParser = getDOMParser();
        
        try {
            domParser.parse(is);
        } catch (XMLParseException e) {
            sLog.log(Level.SEVERE, "Exception while parsing XML", e);
        } catch (SAXException e) {
            sLog.log(Level.SEVERE, "Exception while parsing XML", e);
        } catch (IOException e) {
            sLog.log(Level.SEVERE, "Exception while parsing XML", e);
        }

        return domParser.getDocument();
    }
    
    public static XMLStreamWriter createXmlStreamWriter(OutputStream out) throws XDODmsException  {
        return createXmlStreamWriter(out,false);
    }
    /**
     * 
     * @param out - Output Stream
     * @param isRepairingNamespace - This specifies whether or not the XMLStreamWriterWrapper should repair namespaces.
     * @return xmlstreamwriter
     * @throws XDODmsException
     */
    public static XMLStreamWriter createXmlStreamWriter(OutputStream out, boolean isRepairingNamespace) throws XDODmsException  {
        // The output is wrapped in a BufferedOutputStream and encoded as UTF-8. Bytes therefore
        // reach out only once the writer is flushed or closed.
        XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
        // Namespace repairing is set only when asked for; otherwise the factory's default applies.
        if (isRepairingNamespace) {
            xmlOutputFactory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, new Boolean(isRepairingNamespace));
        }
        XMLStreamWriter xsw = null;
        try {
            XMLStreamWriter rawWriter =
                xmlOutputFactory.createXMLStreamWriter(new BufferedOutputStream(out), "UTF-8");
            xsw = new XMLStreamWriterWrapper(rawWriter);

        } catch (XMLStreamException e) {
            // A failure to create the writer is logged and rethrown as XDODmsException, keeping
            // the cause.
            String errLog =
                "Failed in createXMLStreamWriter()";
            sLog.severe(errLog);
            throw new XDODmsException(errLog, e);
        }
        return xsw;
    }
    
    /**
     * Null or empty text writes nothing, not even the attributes. With multilineSupport the three
     * preservation attributes are written first, because StAX accepts attributes only while a
     * start element is still open. The caller must therefore call this right after
     * writeStartElement, before any other content.
     */
    public static void renderText(XMLStreamWriter xsw, String text, boolean multilineSupport) throws XMLStreamException  {
        if (text == null || text.isEmpty()) {
            return;
        } else {
            if (!(multilineSupport)) {
                try {
                    // Any exception from the write sends the text to handleInvalidXMLCharacters
                    // instead of propagating.
                    xsw.writeCharacters(text);
                    
                } catch (Exception e) {
                    
                    //cleaning up invalid character defined for XML 1.0/ 1.1
                    handleInvalidXMLCharacters(xsw, text, e);
                    
                }
            } else {
                xsw.writeAttribute("white-space-collapse", "false");
                xsw.writeAttribute("linefeed-treatment", "preserve");
                xsw.writeAttribute("white-space-treatment", "preserve");
                
                try {
                    xsw.writeCharacters(text);
                    
                } catch (Exception e) {
                    
                    //cleaning up invalid character defined for XML 1.0/ 1.1
                    handleInvalidXMLCharacters(xsw, text, e);
                    
                }
            }
        }
    }
    
    /**
     * Logs the original failure. If the pattern finds a match, the text is written with every
     * match replaced by INVALID_CHAR_SUBSTITUTE. Otherwise the original exception is rethrown
     * wrapped in an XMLStreamException.
     */
    private static void handleInvalidXMLCharacters(XMLStreamWriter  xsw, String text, Exception e) throws XMLStreamException {
        
        sLog.severe(e.getMessage());
        
        Matcher matcher =  invalidXmlPattern1_0.matcher(text);
        
        if (matcher.find()) {
            
            sLog.severe("DMSXmlUtil renderText INVLAID XML CHARACTER found "+text);
            text = matcher.replaceAll(INVALID_CHAR_SUBSTITUTE);
            xsw.writeCharacters(text);

        } else {
            throw new XMLStreamException(e);
        }      
        
    }    
    
    
    /**
     * Each call returns a new parser, with the ExpandEntityRef attribute set to false and the
     * resolver below installed.
     */
    public static DOMParser getDOMParser() {
        DOMParser domParser = new DOMParser();
        domParser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", Boolean.FALSE);
        domParser.setEntityResolver(new EntityResolver() {
                // Every external entity the parser asks for is logged as illegal and answered with
                // an in-memory stream. Because the returned InputSource is non-null, the parser
                // reads that stream instead of opening the entity's system id.
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException,
                                                                                          IOException {
                    oracle.xdo.common.log.Logger.log(this,
                               "DMSXMLUtil::getOracleDOMParser:: setEntityResolver ::  Illegal entity usage (ignored): publicId = " +
                               publicId + ", systemId = " + systemId, oracle.xdo.common.log.Logger.ERROR);
                    return (new InputSource(new ByteArrayInputStream("".getBytes())));
                }
            });
        return domParser;
    }
    
    /**
     * Prints sample results of parent, element and relativePath; the last line prints
     * "../G2/NAME/".
     */
    public static void main(String[] args) {
        String s = "";
        s = DMSXmlUtil.parent("DATA_DS");
        System.out.println(s);
        s = DMSXmlUtil.parent("");
        System.out.println(s);

        s = DMSXmlUtil.parent("DATA_DS/G_1/COUNTRY_REGION");
        System.out.println(s);
        s = DMSXmlUtil.element("DATA_DS/G_1/COUNTRY_REGION");
        System.out.println(s);
        String[] sa = null;
        sa = DMSXmlUtil.relativePath("", "DATA_DS/G_1/G2/NAME");
        System.out.println(DMSXmlUtil.joinXPath(sa));
                           
        sa = DMSXmlUtil.relativePath("DATA_DS/G_1/COUNTRY_REGION", "DATA_DS/G_1/G2/NAME");    
        
        
        System.out.println(DMSXmlUtil.joinXPath(sa));
    }
}
