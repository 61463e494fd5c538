/*
 * Resolves a fixed set of namespace prefixes to their URIs for the XML parser's prefix lookups,
 * and can declare most of the same prefixes on a DOM element. The URI constants are shared by both
 * paths, so a prefix bound in setNamespaces resolves to the same URI in resolveNamespacePrefix.
 * The declared set and the resolved set differ: xsl and svg are resolved but not declared.
 */
package oracle.xdo.template.online.model.util;

import oracle.xdo.template.online.model.api.XSLFOConstants;
import oracle.xml.parser.v2.NSResolver;

import org.w3c.dom.Element;

/**
 * FONSResolver - namespace resolver.
 */
public class FONSResolver implements NSResolver, XSLFOConstants {

    /**
     * Constants are public, so other code can compare element namespaces against these exact URI
     * strings.
     */
    public static final String FO_NAMESPACE = "http://www.w3.org/1999/XSL/Format";
    public static final String XSL_NAMESPACE =
        "http://www.w3.org/1999/XSL/Transform";
    public static final String XDOFO_NAMESPACE =
        "http://xmlns.oracle.com/oxp/fo/extensions";
    public static final String ORAXDK_NAMESPACE =
        "http://www.oracle.com/XSL/Transform/java/";
    public static final String XDOXSLT_NAMESPACE =
        "http://www.oracle.com/XSL/Transform/java/oracle.xdo.template.rtf.XSLTFunctions";
    public static final String XLINK_NAMESPACE =
        "http://www.w3.org/1999/xlink";
    public static final String XDOXLIFF_NAMESPACE =
        "urn:oasis:names:tc:xliff:document:1.1";
    public static final String SVG_NAMESPACE =
        "http://www.w3.org/2000/svg";                            
    
    /**
     * Declares the fo, ora, xdofo, xdoxslt, xdoxliff and xlink namespaces on the element.
     *
     * @param e Element
     */
    public static void setNamespaces(Element e){
        // The attributes are set by their literal qualified names, such as xmlns:fo, through the
        // plain setAttribute call.
        e.setAttribute("xmlns:fo", FO_NAMESPACE);
        e.setAttribute("xmlns:ora",ORAXDK_NAMESPACE);
        e.setAttribute("xmlns:xdofo", XDOFO_NAMESPACE);
        e.setAttribute("xmlns:xdoxslt", XDOXSLT_NAMESPACE);
        e.setAttribute("xmlns:xdoxliff", XDOXLIFF_NAMESPACE);
        e.setAttribute("xmlns:xlink", XLINK_NAMESPACE);        
    }

    /**
     * Maps a known prefix to its namespace URI.
     *
     * @param string the prefix
     * @return the namespace URI, or null for an unknown prefix
     */
    public String resolveNamespacePrefix(String string) {
        // The prefix is the argument of equals, so a null prefix falls through every branch
        // without an exception.
        if ("fo".equals(string)) {
            return FO_NAMESPACE;
        } else if ("xsl".equals(string)) {
            return XSL_NAMESPACE;
        } else if ("xdofo".equals(string)) {
            return XDOFO_NAMESPACE;
        } else if ("xdoxslt".equals(string)) {
            return XDOXSLT_NAMESPACE;
        } else if ("xdoxliff".equals(string)) {
            return XDOXLIFF_NAMESPACE;
        } else if ("ora".equals(string)) {
            return ORAXDK_NAMESPACE;
        } else if ("xlink".equals(string)) {
            return XLINK_NAMESPACE;
        } else if ("svg".equals(string)) {
         	return SVG_NAMESPACE;
       	}
        // Reached for null and for any prefix outside the eight handled above, so callers must
        // handle a missing mapping.
        return null;
    }
}
