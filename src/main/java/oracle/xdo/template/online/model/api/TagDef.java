package oracle.xdo.template.online.model.api;

/**
 * Kinds of model and output the XSL model builders know, and the element names of the generated
 * data: D[i] holds the group of dimension level i, M[k] the value of measure k.
 */
public interface TagDef {

    public static enum ModelContextType { CROSSTAB, TABLE, CHART }

    public static enum RenderType { XML_DATA, HTML, FO }

    /**
     * Unqualified shortcuts for implementers. TABLE, CHART and FO have none and must be written
     * through their enums.
     */
    public static final ModelContextType CROSSTAB = ModelContextType.CROSSTAB;

    public static final RenderType XML_DATA = RenderType.XML_DATA;
    public static final RenderType HTML = RenderType.HTML;

    /**
     * Levels 0 to 20 only; a deeper index throws.
     */
    public static final String[] D = {
        "d0", "d1", "d2", "d3", "d4", "d5", "d6", "d7", "d8", "d9", "d10",
        "d11", "d12", "d13", "d14", "d15", "d16", "d17", "d18", "d19", "d20" };

    /**
     * m0 to m9 are the same strings as Chart.MEASURE_MEMBER.
     */
    public static final String[] M = {
        "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10",
        "m11", "m12", "m13", "m14", "m15", "m16", "m17", "m18", "m19", "m20" };
}
