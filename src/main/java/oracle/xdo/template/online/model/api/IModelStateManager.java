package oracle.xdo.template.online.model.api;

/**
 * Keeps the state shared by the node factories while one layout is translated.
 */
public interface IModelStateManager {
}
