package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.datatype.WrapperElement;

/**
 * fo:wrapper: lends its properties to its children and makes no area of its own.
 */
public class FOWrapper extends FOInline implements WrapperElement
{
}
