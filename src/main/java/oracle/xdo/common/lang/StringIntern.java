/*
 * Gives each distinct string a dense index in first-seen order and maps indices back, so "a", "b",
 * "a" get 0, 1, 0.
 */
package oracle.xdo.common.lang;

import java.util.ArrayList;
import java.util.HashMap;

public final class StringIntern {
    private HashMap mStrMap = new HashMap();
    private ArrayList mStrArr = new ArrayList();

    public int str2Idx(String src) {
        if (src == null) return -1;

        Integer idxObj = (Integer)mStrMap.get(src);
        if (idxObj == null) {
            idxObj = new Integer(mStrArr.size());
            mStrArr.add(src);
            mStrMap.put(src, idxObj);
        }
        return idxObj.intValue();
    }

    public String idx2Str(int idx) {
        // Returns null for -1 or for any index not yet issued, mirroring str2Idx's handling of
        // null.
        if (idx >= 0 && idx < mStrArr.size())
            return (String)mStrArr.get(idx);
        else
            return null;
    }

}
