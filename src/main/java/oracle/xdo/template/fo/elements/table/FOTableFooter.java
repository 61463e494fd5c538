/*
 * Lays out a table footer exactly as a table body does, but into a TableFooter area, which FOTable
 * flags when footers are omitted at a break.
 */
package oracle.xdo.template.fo.elements.table;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.TableFooter;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * Holds an FO Table Footer construct.
 *
 */
public class FOTableFooter extends FOTableBody {


    public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop) {
        mIsContinued = true;
        AreaObject ar = mResumeInfo.getCurrentArea();

        // A new TableFooter is built only when there is no area to resume.
        if(ar == null) {
            ar = new TableFooter(aTree, aInfo, mProperties);
            mIsContinued = false;
        } else
            ar.removeUnnecessaryChild();

        setCurArea(ar);
        return ar;
    }
}
