package oracle.xdo.template.online.model.util;

/**
 * A visitor of the layout model's nodes: each node class hands itself to the visitor through its
 * own nested Visitor interface, which the visitor implements for the nodes it handles.
 */
public interface XDOVisitor {
}
