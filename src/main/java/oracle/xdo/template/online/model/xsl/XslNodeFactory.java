/*
 * Builds XSL-namespace elements in one model document for the stylesheet builders, optionally
 * setting their select, name, test and escaping attributes. The state manager passed in is only
 * held and handed back through getModelStateManager.
 */
package oracle.xdo.template.online.model.xsl;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.IResultNodeFactory;
import oracle.xdo.template.online.model.util.XDOModelStateManager;

/**
 * Makes the XSL elements (xsl:NAME) of a generated stylesheet, in the model's document.
 */
public class XslNodeFactory implements IResultNodeFactory {

    public static final String XSL_NAMESPACE = "http://www.w3.org/1999/XSL/Transform";

    private final XDODocument mDoc;
    private final XDOModelStateManager mModelStateManager;

    public XslNodeFactory(XDODocument doc, XDOModelStateManager modelStateManager) {
        mDoc = doc;
        mModelStateManager = modelStateManager;
    }

    public XDOModelStateManager getModelStateManager() {
        return mModelStateManager;
    }

    public XDODocument getDocumentNode() {
        return mDoc;
    }

    public XDOElement createElement(String name) {
        // Every element gets the fixed "xsl:" prefix in the XSLT namespace; the cast relies on the
        // model document returning XDOElement nodes.
        return (XDOElement)mDoc.createElementNS(XSL_NAMESPACE, "xsl:" + name);
    }

    public XDOElement createElementWithSelect(String name, String select) {
        XDOElement e = createElement(name);
        e.setAttribute("select", select);
        return e;
    }

    /**
     * An xsl:value-of, writing its text unescaped when asked.
     */
    public XDOElement createValueOfElement(String select, boolean disableOutputEscaping) {
        XDOElement e = createElementWithSelect("value-of", select);
        // The attribute is added only when true, so by default the output stays escaped.
        if (disableOutputEscaping)
            e.setAttribute("disable-output-escaping", "yes");
        return e;
    }

    public XDOElement createVariableWithNameAndSelect(String name, String select) {
        XDOElement e = createElementWithSelect("variable", select);
        // The variable's value comes from the select expression set just above, not from child
        // content.
        e.setAttribute("name", name);
        return e;
    }

    public XDOElement createIfElementWithTestAndChild(String test, XDOElement child) {
        XDOElement e = createElement("if");
        e.setAttribute("test", test);
        // The child is appended as-is; it should come from the same document, for example from
        // this factory.
        e.appendChild(child);
        return e;
    }
}
