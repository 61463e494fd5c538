/*
 * Lays out a table header exactly as a table body does, but into a TableHeader area; FOTable
 * resets it after each completed child unless headers are omitted at breaks.
 */
package oracle.xdo.template.fo.elements.table;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.TableHeader;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * Holds an FO Table Header construct.
 *
 */
public class FOTableHeader extends FOTableBody {

    public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop) {
        mIsContinued = true;
        AreaObject ar = mResumeInfo.getCurrentArea();

        // A new TableHeader is built only when there is no area to resume.
        if(ar == null) {
            ar = new TableHeader(aTree, aInfo, mProperties);
            mIsContinued = false;
        } else
            ar.removeUnnecessaryChild();

        setCurArea(ar);
        return ar;
    }
}
