package oracle.xdo.excel.common;

/**
 * The sparse, auto-growing vector of the Excel rows and cells; the same class as
 * oracle.xdo.common.util.AutoExpandVector under the name the Excel code imports.
 */
public class AutoExpandVector extends oracle.xdo.common.util.AutoExpandVector {
}
