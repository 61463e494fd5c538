package oracle.xdo.template.fo.datatype;

/**
 * fo:wrapper is an abstract element and does not represent 
 * anything. Hence, no implemented methods. 
 */
public interface WrapperElement {}
