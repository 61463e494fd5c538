/*
 * Creates elements in the XSL-FO namespace with the "fo" prefix inside one XDODocument, so the
 * document's name table decides their class; for example, createElement("flow") asks for
 * "fo:flow", which that table maps to FoFlow.
 */
package oracle.xdo.template.online.model.fo;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.IResultNodeFactory;

/**
 * Makes the XSL-FO elements (fo:NAME) of a generated stylesheet, in the model's document.
 */
public class FoNodeFactory implements IResultNodeFactory {

    public static final String FO_NAMESPACE = "http://www.w3.org/1999/XSL/Format";

    private final XDODocument mDoc;

    public FoNodeFactory(XDODocument doc) {
        mDoc = doc;
    }

    public XDODocument getDocumentNode() {
        return mDoc;
    }

    public XDOElement createElement(String name) {
        // The cast assumes the document returns an XDOElement, which XDODocument's newElement does
        // for every name.
        return (XDOElement)mDoc.createElementNS(FO_NAMESPACE, "fo:" + name);
    }
}
