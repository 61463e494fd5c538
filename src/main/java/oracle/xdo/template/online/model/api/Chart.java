package oracle.xdo.template.online.model.api;

/**
 * Element names of the tuples a chart's data is gathered into: TUPLE_MEMBER[k] holds the value of
 * dimension k, MEASURE_MEMBER[j] the value of measure j.
 */
public interface Chart {

    /**
     * Ten names each, so at most ten dimensions and ten measures; index 10 throws.
     */
    public static final String[] TUPLE_MEMBER = {
        "t0", "t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9" };

    public static final String[] MEASURE_MEMBER = {
        "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9" };
}
