package oracle.xdo.template.online.model.api;

import oracle.xdo.template.online.model.shared.XDODocument;

/**
 * A factory of model nodes; every node it makes belongs to its document.
 */
public interface INodeFactory {

    /**
     * Returns the owner document shared by all nodes this factory creates.
     */
    public XDODocument getDocumentNode();
}
