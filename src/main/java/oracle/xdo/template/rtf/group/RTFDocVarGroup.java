/*
 * Collects document variables and turns them into name/value properties. Each level-1 subgroup
 * becomes one RTFDocVar: handleText fills it, and endgroup stores it in mDocVars and starts a new
 * one. Keywords are accepted and ignored. generateDocVarProperties then pairs the stored texts
 * into mDocVarProp, which getDocVarByName reads, so it must run first.
 */
package oracle.xdo.template.rtf.group;

import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.encoding.Base64Util;

/**
 * RTF Document Variables Group.
 *
 */
@SuppressWarnings("rawtypes")
public final class RTFDocVarGroup extends RTFGroup {
    public static final String PROPERTY_NAME = "docvarEX";

    /**
     * Document Variables Collection
     */
    protected Vector mDocVars = null;
    /**
     * Current Docvar Property
     */
    protected RTFDocVar mCurrentDocVar = null;
    /**
     * Properties for document variables names and Values
     */
    protected Properties mDocVarProp = null;

    /**
     * Create the empty Document Variables Group.
     */
    public RTFDocVarGroup() {
        super(PROPERTY_NAME);
        mDocVars = new Vector(10);
        mLevel = 0;
    }

    /**
     * Получить коллекцию doc-переменных.
     * @return the Document Variables.
     */
    public Vector getDocVars() {
        return mDocVars;
    }

    /**
     * The first text piece of a subgroup creates the current variable; later pieces append to it.
     */
    public void handleText(String text) {
        if (mCurrentDocVar == null) {
            mCurrentDocVar = new RTFDocVar();
            mCurrentDocVar.parseText(text);
        } else {
            mCurrentDocVar.parseText(text);
        }
    }

    public boolean handleKeyword(String keyword) {
        return true;
    }

    public boolean handleKeyword(String keyword, int parameter) {
        return true;
    }

    public Properties generateDocVarProperties() {
        // Entries are read in pairs: an entry whose text starts with "xdo" is a key, and the next
        // entry is its value, which ++i also skips in the loop.
        for (int i = 0; i < mDocVars.size(); i++) {
            String key = ((RTFDocVar)mDocVars.elementAt(i)).getText();
            if (key.startsWith("xdo")) {
                String value = ((RTFDocVar)mDocVars.elementAt(++i)).getText();
                byte[] bytes = Base64Util.decode(value);
                String decoded_value = "";
                try {
                    if (bytes != null) {
                        decoded_value = new String(bytes, "utf-8");
                    }
                }
                catch (Exception e) {
                    // по идее не должно быть ексепшена
                    e.printStackTrace();
                }
                finally {
                    // If decoding yields null bytes or an empty string, the raw value is kept
                    // instead.
                    if (decoded_value.equalsIgnoreCase("")) {
                        decoded_value = value;
                    }
                }

                // The first value seen for a key wins, and later duplicates are ignored.
                if (!mDocVarProp.containsKey(key)) {
                    mDocVarProp.put(key, decoded_value);
                }
            }
        }
        return mDocVarProp;
    }


    public String getDocVarByName(String varName) {
        return mDocVarProp.getProperty(varName);
    }

    public void begingroup() {
        mLevel++;
        if (mLevel > 1) {
            warning("Unsupported embeded group in info group");
        }
    }

    public void endgroup() {
        // mDocVarProp is created only here, so generateDocVarProperties and getDocVarByName need
        // at least one endgroup call first.
        if (mDocVarProp == null) {
            mDocVarProp = new Properties();
        }

        if (mLevel == 1) {
            if (mCurrentDocVar == null) {
                // A subgroup without text still yields an entry with empty text, which keeps the
                // key/value pairing in step.
                handleText("");
            }
            mDocVars.addElement(mCurrentDocVar);
            mCurrentDocVar = null;
        }
        mLevel--;
    }
}
