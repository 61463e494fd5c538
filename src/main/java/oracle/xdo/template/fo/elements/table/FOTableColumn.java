package oracle.xdo.template.fo.elements.table;

import oracle.xdo.template.fo.elements.FOObject;

/**
 * Holds an FO Column construct.
 *
 */
public class FOTableColumn extends FOObject {
}
