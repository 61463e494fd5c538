package oracle.xdo.template.fo.elements.list;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.ListBlock;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.FOBlock;
import oracle.xdo.template.fo.elements.FOObject;

/**
 * Layout object for a list block; its children are laid out one after another in the stacking
 * direction, and an unfinished child ends this chunk so layout can resume from that child.
 */
public
class FOListBlock extends FOBlock {
    // ========================================================
    // Override Methods
    // ========================================================
    /**
     * set its parent & property object
     * @param parentObj parent element
     * @param prop properties of this object
     */
    public
    void init(FOObject parentObj, SimpleProperties prop)
    {
        super.init(parentObj, prop);
        // A list block holds only list items, so bare text content is not accepted.
        mCanHaveText = false;
    }

    /**
     * the main layout method.
     * @param aTree  the input area tree
     * @param aInfo  information on available area
     * @return       the result of output area
     */
    public
    Status doLayout(AreaTree aTree, AreaInfo aInfo) {
        int limit = mChildren.size();

        if(isFinishedRendering())
            return createResultStatus(Status.ST_OK, (AreaObject)null);

        byte breakStatCode = getBreakBeforeStatus(mBeforeBreak);

        if(breakStatCode != 0) {
            // The break-before is cleared once it has been reported, so the resumed call does not
            // break again in the same place.
            mBeforeBreak = 0;
            return createResultStatus(breakStatCode, null);
        }

        // A negative available height means there is no room at all, so layout is deferred with
        // status 1 before any area is created.
        if(aInfo.mRectangle.height < 0)
            return createResultStatus(Status.ST_AREAEXAUSTED, (AreaObject)null);

        AreaObject curArea = createAreaObject(aTree, aInfo, mProperties);
        updatePredefinedLength(curArea, aInfo);

        // If the remaining height is smaller than the block's predefined height, status 1 asks for
        // layout to be retried in a later area.
        if(curArea.mCombinedRect.getAreaHeight() < curArea.mPredefinedHeight)
            return createResultStatus(Status.ST_AREAEXAUSTED, (AreaObject)null);

        for(int i = 0; i < limit; i++) {
            FOBlock fobj = (FOBlock)mChildren.elementAt(i);         

            AreaInfo currentInfo = curArea.getAvailableAreaInfo(1);
            Status prevStatus = fobj.doLayout(aTree, currentInfo);

            if (statusCheck(prevStatus, fobj))
                curArea.addChild(aTree.mIdMgr, prevStatus.mAreaList);
            else {
                // The child's rendering state is reset and the ids of its rejected areas are
                // released, so the next attempt lays it out again from the beginning.
                fobj.unsetRenderStatus();
                int size = prevStatus.mAreaList.size();
                for (int j = 0; j < size; j++) {
                    AreaObject area = (AreaObject) prevStatus.mAreaList.elementAt(j);
                    area.clearId(aTree);
                }
            }

            // When the child's chunk is closed, the partial area is returned at once with the
            // child's status.
            if (chunkEndCheck(prevStatus, fobj, curArea)){
                return createResultStatus(prevStatus.mStatus, curArea);
            }

            if(prevStatus.mStatus != Status.ST_OK) {
                processKeepWithNext(prevStatus, i, this, aTree);

                // If nothing fitted in this area, its ids are released and a null area is
                // returned, so no empty list block is emitted.
                if(curArea.mChildren.isEmpty()) {
                    curArea.clearId(aTree);
                    return createResultStatus(prevStatus.mStatus, (AreaObject)null);
                }

                curArea.updateRectangle(mStackDir);
                return createResultStatus(prevStatus.mStatus, curArea);
            }
        }

        // Marked finished only after every child has completed, so a later call returns status 0
        // with no area.
        setRenderingStatus(RDR_FINISHED);
        curArea.updateRectangle(mStackDir);

        transferKeepWithNextFromChildArea(this, curArea);

        breakStatCode = getBreakAfterStatus(mAfterBreak);

        if(breakStatCode != 0)
            return createResultStatus(breakStatCode, curArea);

        return createResultStatus(Status.ST_OK, curArea);
    }

    /**
     * create an area object to display
     * @param aTree  the output area tree
     * @param aInfo  information on available area
     * @param prop   properties to create
     * @return       entry of the created area object
     */
    public
    AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop) {
        // if there is already an area object, then use it.
        AreaObject ar = mResumeInfo.getCurrentArea();
        if (ar == null)
            ar = new ListBlock(aTree, aInfo, mProperties);
        else
            ar.removeUnnecessaryChild();
        setCurArea(ar);
        return ar;
    }
}
