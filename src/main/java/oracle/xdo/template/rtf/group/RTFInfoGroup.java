package oracle.xdo.template.rtf.group;

import java.util.Vector;

/**
 * RTF Info Group.
 *
 */
@SuppressWarnings("rawtypes")
public final class RTFInfoGroup extends RTFGroup {
    public static final String PROPERTY_NAME = "info";

    /**
     * Document Information Collection
     */
    protected Vector mInfoProps = null;
    /**
     * Current Info Property
     */
    protected RTFInfo mCurrentInfoProp = null;

    /**
     * Create the empty Document Information Group.
     */
    public RTFInfoGroup() {
        super(PROPERTY_NAME);
        mInfoProps = new Vector(10);
        mLevel = 0;
    }

    /**
     * Получить коллекцию document info.
     * @return the Document Information.
     */
    public Vector getInfoProps() {
        return mInfoProps;
    }

    /**
     * Text at level 0 is dropped. At level 1 or deeper it goes to the current property, which a
     * keyword must have created first.
     */
    public void handleText(String text) {
        if (mLevel >= 1) {
            mCurrentInfoProp.parseText(text);
        } else {
            warning("Unsupported info level text");
        }
    }

    /**
     * Получить property по имени.
     * @param name имя свойства.
     * @return the property, or null if none has this name.
     */
    public RTFInfo getInfoByName(String name) {
        // Returns the first property with that name.
        for (int i = 0; i < mInfoProps.size(); i++) {
            RTFInfo info = (RTFInfo)mInfoProps.elementAt(i);
            if (name.equals(info.getName())) {
                return info;
            }
        }
        return null;
    }

    /**
     * A bare keyword at level 0 is a whole property by itself. It is stored at once by raising the
     * level to 1 and closing it. Inside a nested group, the property stays open until endgroup.
     */
    public boolean handleKeyword(String keyword) {
        if (mCurrentInfoProp == null) {
            mCurrentInfoProp = new RTFInfo();
        }
        boolean result = mCurrentInfoProp.parseKeyword(keyword);
        if (mLevel == 0) { // a keyword outside a nested group is a complete property
          mLevel++;
          endgroup();
        }
        return result;
    }

    public boolean handleKeyword(String keyword, int parameter) {
        if (mCurrentInfoProp == null) {
            mCurrentInfoProp = new RTFInfo();
        }
        boolean result = mCurrentInfoProp.parseKeyword(keyword, parameter);
        if (mLevel == 0) { // a keyword outside a nested group is a complete property
          mLevel++;
          endgroup();
        }
        return result;
    }

    public void begingroup() {
        mLevel++;
        if (mLevel > 1) {
            warning("Unsupported embeded group in info group");
        }
    }

    /**
     * Closing level 1 stores the current property and clears it, so the next keyword starts a
     * fresh one.
     */
    public void endgroup() {
        if (mLevel == 1) {
          mInfoProps.addElement(mCurrentInfoProp);
          mCurrentInfoProp = null;
        }
        mLevel--;
    }
}
