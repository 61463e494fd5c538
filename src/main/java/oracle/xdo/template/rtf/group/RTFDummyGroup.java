/*
 * Absorbs a group without keeping anything: keywords are reported as not handled, text is dropped,
 * and begingroup/endgroup only track the nesting depth in mLevel.
 */
package oracle.xdo.template.rtf.group;

/**
 * RTF Group for userprops for xdo
 *
 */
public final class RTFDummyGroup extends RTFGroup {
    public static final String PROPERTY_NAME = "userpropsEX";

    /**
     * Create the empty Group.
     */
    public RTFDummyGroup() {
        super(PROPERTY_NAME);
        mLevel = 0;
    }

    public boolean handleKeyword(String keyword) {
        return false;
    }

    public boolean handleKeyword(String keyword, int parameter) {
        return false;
    }

    public void handleText(String text) {
    }

    public void begingroup() {
        mLevel++;
    }

    public void endgroup() {
        mLevel--;
    }
}
