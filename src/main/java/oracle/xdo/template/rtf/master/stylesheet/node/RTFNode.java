package oracle.xdo.template.rtf.master.stylesheet.node;

/**
 * A node of the RTF tree a style node was made from (StyleNode.mNode).
 */
public class RTFNode {
}
