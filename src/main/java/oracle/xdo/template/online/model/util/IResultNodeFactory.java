/*
 * Defines the contract for factories that create result elements by name, and gives every
 * implementer one shared package logger.
 */
package oracle.xdo.template.online.model.util;

import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.model.api.INodeFactory;
import oracle.xdo.template.online.model.shared.XDOElement;

/**
 * Interface for ResultNodeFactories - creates generic Result nodes
 */
public interface IResultNodeFactory extends INodeFactory {

    /**
     * Interface fields are implicitly static and final, so this single logger is shared by every
     * implementing class.
     */
    final static public Logger sLog =
        XDOLoggerManager.getLogger ("oracle.xdo.template.online.model.util");

    public XDOElement createElement(String name);
}
