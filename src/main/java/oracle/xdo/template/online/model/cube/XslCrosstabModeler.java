package oracle.xdo.template.online.model.cube;

/**
 * Builds the XSL of a crosstab (see ModelingService); keeps the size its selector declares.
 */
public class XslCrosstabModeler {

    /**
     * Both stay null until set and are kept exactly as given, with no parsing or unit check.
     */
    private String mSelectorHeight = null;
    private String mSelectorWidth = null;

    public XslCrosstabModeler() {
    }

    public void setSelectorHeight(String height) {
        mSelectorHeight = height;
    }

    public String getSelectorHeight() {
        return mSelectorHeight;
    }

    public void setSelectorWidth(String width) {
        mSelectorWidth = width;
    }

    public String getSelectorWidth() {
        return mSelectorWidth;
    }
}
