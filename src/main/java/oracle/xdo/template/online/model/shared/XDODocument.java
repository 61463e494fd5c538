/*
 * Extends the parser's XML document so that every element it creates goes through a fixed table
 * mapping a qualified tag name to the constructor of a model class. newElement looks up the
 * qualified name, prefix included, and falls back to a plain XDOElement, so each element carries
 * the sort and predicate fields. The table is filled once in a static block and is only read
 * afterwards.
 */
package oracle.xdo.template.online.model.shared;

import java.util.HashMap;
import java.util.Map;

import oracle.xdo.template.online.model.dom.XDOBinding;
import oracle.xdo.template.online.model.dom.XDOColumn;
import oracle.xdo.template.online.model.dom.XDOGrid;
import oracle.xdo.template.online.model.dom.XDOIMG;
import oracle.xdo.template.online.model.dom.XDOProperty;
import oracle.xdo.template.online.model.dom.XDORepeatSection;
import oracle.xdo.template.online.model.dom.XDORepeatWith;
import oracle.xdo.template.online.model.dom.XDORow;
import oracle.xdo.template.online.model.dom.XDOTextBox;
import oracle.xdo.template.online.model.fo.FoFlow;
import oracle.xdo.template.online.model.xsl.XslForEach;
import oracle.xdo.template.online.model.xsl.XslForEachGroup;
import oracle.xdo11g.parser.v2.XMLDocument;

/**
 * The layout model's document: every element it makes (also when parsing) is an XDOElement, of
 * the model class its tag name stands for.
 */
public class XDODocument extends XMLDocument {

    /**
     * Matches the shared (document, namespace, qualified name) constructor of the model classes,
     * so each one can be registered as a constructor reference.
     */
    private interface Maker {
        XDOElement make(XDODocument doc, String ns, String qname);
    }

    /**
     * Keyed by the full qualified name and matched case-sensitively: "fo:flow" and "xsl:for-each"
     * match only with exactly those prefixes.
     */
    private static final Map<String, Maker> sMakers = new HashMap<String, Maker>();
    static {
        sMakers.put("binding", XDOBinding::new);
        sMakers.put("Column", XDOColumn::new);
        sMakers.put("LayoutGrid", XDOGrid::new);
        sMakers.put("Image", XDOIMG::new);
        sMakers.put("Property", XDOProperty::new);
        // Both spellings map to XDOProperty; the other tags match in one spelling only, so
        // "column" becomes a plain XDOElement.
        sMakers.put("property", XDOProperty::new);
        sMakers.put("repeatSection", XDORepeatSection::new);
        sMakers.put("repeatWith", XDORepeatWith::new);
        sMakers.put("Row", XDORow::new);
        sMakers.put("TextBox", XDOTextBox::new);
        sMakers.put("RowLabels", XDORowLabels::new);
        sMakers.put("ColLabels", XDOColLabels::new);
        sMakers.put("DataValues", XDODataValues::new);
        sMakers.put("fo:flow", FoFlow::new);
        sMakers.put("xsl:for-each", XslForEach::new);
        sMakers.put("xsl:for-each-group", XslForEachGroup::new);
    }

    public XDODocument() {
        super();
    }

    /**
     * localName is unused; XDOElement derives the local name from qualifiedName. For example,
     * "xsl:for-each" gives an XslForEach with the local name "for-each", while "xsl:template" has
     * no entry and gives a plain XDOElement.
     */
    protected oracle.xml.parser.v2.XMLElement newElement(String namespaceURI, String qualifiedName,
                                                        String localName) {
        Maker maker = sMakers.get(qualifiedName);
        return maker != null ? maker.make(this, namespaceURI, qualifiedName)
                             : new XDOElement(this, namespaceURI, qualifiedName);
    }
}
