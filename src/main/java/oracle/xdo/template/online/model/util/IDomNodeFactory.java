/*
 * Defines the contract for factories that build DOM elements by tag name, hold a model state
 * manager, and expose the document that owns the created nodes.
 */
package oracle.xdo.template.online.model.util;

import oracle.xdo.template.online.model.api.IModelStateManager;
import oracle.xdo.template.online.model.api.INodeFactory;
import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo11g.parser.v2.XMLElement;

/**
 * Interface for DomNodeFactories - creates DOM nodes
 */
public interface IDomNodeFactory extends INodeFactory {

    public void setModelStateManager (IModelStateManager manager);

    public XMLElement createElement (String elementName);
    
    public XDODocument getDocumentNode ();    
}
