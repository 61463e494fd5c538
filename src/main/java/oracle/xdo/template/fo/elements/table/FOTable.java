/*
 * Lays out a table by stacking its header, body and footer children into one TableArea, and reuses
 * that area when the table continues after a break. Column definitions never become layout
 * children: addChild feeds their properties into a shared TableColumnInfoServer, which doLayout
 * attaches to the area and which bodies reach through getColInfo. doLayout returns at the first
 * child that does not finish OK. The omit-at-break flags read in init decide whether the header is
 * laid out again and whether footer areas are marked at a break.
 */
package oracle.xdo.template.fo.elements.table;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.TableArea;
import oracle.xdo.template.fo.area.TableFooter;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.FOBlock;
import oracle.xdo.template.fo.elements.FOLayoutable;
import oracle.xdo.template.fo.elements.FOObject;

/**
 * Holds an FO Table construct.
 *
 */
public class FOTable extends FOBlock {

    /**
     * Column information shared with every body, header and footer under this table, which reach
     * it through getColInfo.
     */
    private TableColumnInfoServer mColInfo;
    private int mPrevColId;

    /**
     * When true, resetHeaderFooterRenderStatus leaves the header finished, so it is not laid out
     * again after a break.
     */
    private boolean mOmitHeader;
    /**
     * When true, doLayout flags each TableFooter area in the table area at a break.
     */
    private boolean mOmitFooter;

    public void init(FOObject parentObj, SimpleProperties prop) {
        super.init(parentObj, prop);

        String val = prop.getProperty(AttrKey.FO_TABLE_OMIT_HEADER_AT_BREAK, "false");
        // Only the exact string "true" enables the flag, so "TRUE" leaves it false.
        if (val.equals("true"))
            mOmitHeader = true;
        else
            mOmitHeader = false;

        val = prop.getProperty(AttrKey.FO_TABLE_OMIT_FOOTER_AT_BREAK, "false");
        if (val.equals("true"))
            mOmitFooter = true;
        else
            mOmitFooter = false;

        mPrevColId = -1;
        mCanHaveText = false;
        mColInfo = new TableColumnInfoServer();
    }


    public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop) {
        // A non-null current area means layout is resuming after a break, so the partly filled
        // TableArea is reused and pruned rather than replaced.
        AreaObject ar = mResumeInfo.getCurrentArea();

        if(ar == null)
            ar = new TableArea(aTree, aInfo, mProperties);
        else
            ar.removeUnnecessaryChild();

        setCurArea(ar);
        return ar;
    }

    public TableColumnInfoServer getColInfo() {
        return mColInfo;
    }

    public void addChild(FOObject childObj) {
        // Columns are stored only as column info, so the layout loop never visits them.
        if (childObj instanceof FOTableColumn)
            mColInfo.setColumnInfo(childObj.mProperties);
        else
            mChildren.addElement(childObj);
    }


    // --- Layout ---
    public Status doLayout(AreaTree aTree, AreaInfo aInfo) {

        int limit = mChildren.size();
        Status prevStatus;
        AreaObject a;

        // The table already completed on an earlier call, so it reports OK with no area.
        if (isFinishedRendering())
            return createResultStatus(Status.ST_OK, (AreaObject) null);

        byte breakStatCode = getBreakBeforeStatus(mBeforeBreak);
        if(breakStatCode != 0) {
            // The break-before flag is cleared before returning, so the next call lays the table
            // out instead of breaking again.
            mBeforeBreak = 0;
            return createResultStatus(breakStatCode, (AreaObject) null);
        }
        if(aInfo.mRectangle.height < 0) {
            return createResultStatus(Status.ST_AREAEXAUSTED,
                                      (AreaObject) null);
        }

        AreaObject curArea = createAreaObject(aTree, aInfo, mProperties);
        updatePredefinedLength(curArea, aInfo);

        // A table whose predefined height exceeds the remaining height is not started here.
        if(curArea.mCombinedRect.getAreaHeight() < curArea.mPredefinedHeight) {
            return createResultStatus(Status.ST_AREAEXAUSTED,
                                      (AreaObject) null);
        }
        ((TableArea) curArea).setColumnServer(mColInfo);


        // layout each child
        for (int i = 0; i < limit; i++) {
            FOLayoutable fobj = (FOLayoutable) mChildren.elementAt(i);

            AreaInfo currentInfo = curArea.getAvailableAreaInfo(fobj.getStackDir());
            prevStatus = fobj.doLayout(aTree, currentInfo);

            // At a chunk end the rectangle is recomputed from the children, but the earlier area
            // height is restored, so the table keeps its full allotted height.
            if (chunkEndCheck(prevStatus, fobj, curArea)) {
                int oldAreaHeight = curArea.mCombinedRect.getAreaHeight();
                curArea.updateRectangle(mStackDir);
                curArea.mCombinedRect.setAreaHeight(oldAreaHeight);
                return createResultStatus(prevStatus.mStatus, curArea);
            }
            if(statusCheck(prevStatus, fobj))
                curArea.addChild(aTree.mIdMgr, prevStatus.mAreaList);
            else {
                // The child's output is discarded: it is marked for re-rendering and the ids of
                // its areas are released.
                fobj.unsetRenderStatus();
                int size = prevStatus.mAreaList.size();
                for (int j = 0; j < size; j++) {
                    a = (AreaObject) prevStatus.mAreaList.elementAt(j);
                    a.clearId(aTree);
                }
            }


            // status check
            if (prevStatus.mStatus != Status.ST_OK) {
                // keep-with-next check.
                processKeepWithNext(prevStatus, i, this, aTree);

                // setting for omit footer at break
                if (mOmitFooter) {
                    // Every TableFooter area placed so far is flagged for omission at this break.
                    int cSize = curArea.mChildren.size();
                    for (int j = 0; j < cSize; j++) {
                        AreaObject ar = (AreaObject) curArea.mChildren.elementAt(j);
                        if (ar instanceof TableFooter)
                            ((TableFooter) ar).mOmitFooter = true;
                    }
                }
                // If nothing of the table fit, its id is released and no area is returned, so the
                // whole table moves on.
                if(curArea.mChildren.isEmpty()) {
                    curArea.clearId(aTree);
                    return createResultStatus(prevStatus.mStatus, (AreaObject) null);
                }
                curArea.updateRectangle(mStackDir);
                return createResultStatus(prevStatus.mStatus, curArea);
            } else {
                // After each child that finishes OK, header and footer are marked unfinished, so a
                // later call after a break lays them out again.
                resetHeaderFooterRenderStatus();
            }
        }

        // if this code reaches here, rendering has been finished.
        setRenderingStatus(RDR_FINISHED);
        // This is reached only when every child returned OK.
        curArea.updateRectangle(mStackDir);

        // keep-with-next attribute handling.
        transferKeepWithNextFromChildArea(this, curArea);

        // A break-after still returns the completed area, but with the break status.
        breakStatCode = getBreakAfterStatus(mAfterBreak);
        if(breakStatCode != 0) {
            return createResultStatus(breakStatCode, curArea);

        } else {
            return createResultStatus(Status.ST_OK,
                                      curArea);
        }
    }

    /**
     * The header is reset unless it is omitted at breaks. The footer is always reset; its omission
     * is handled through the TableFooter flag set in doLayout.
     */
    private void resetHeaderFooterRenderStatus() {
        int len = mChildren.size();
        int j;
        for(j = 0; j < len; j++) {
            FOLayoutable t = (FOLayoutable) mChildren.elementAt(j);
            if (t instanceof FOTableHeader) {
                if (!mOmitHeader)
                    t.unsetRenderStatus();
            } else if (t instanceof FOTableFooter) {
                t.unsetRenderStatus();
            }
        }
    }
}
