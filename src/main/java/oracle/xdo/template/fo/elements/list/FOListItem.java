package oracle.xdo.template.fo.elements.list;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.ListItem;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.FOBlock;
import oracle.xdo.template.fo.elements.FOMarker;
import oracle.xdo.template.fo.elements.FOObject;

/**
 * Layout object for a list item: optional leading markers, then exactly one label and one body,
 * laid out side by side in the same item area.
 */
public
class FOListItem extends FOBlock {
    /** list item's label area's start position if list item has two or more areas.  */
    private int mPrevLabelX = -1;

    /** list item's label area's width if list item has two or more areas.  */
    private int mPrevLabelWidth = -1;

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
        int i = 0;

        if(isFinishedRendering())
            return createResultStatus(Status.ST_OK, (AreaObject)null);

        byte breakStatCode = getBreakBeforeStatus(mBeforeBreak);

        if(breakStatCode != 0) {
            mBeforeBreak = 0;
            return createResultStatus(breakStatCode, null);
        }

        if(aInfo.mRectangle.height < 0)
            return createResultStatus(Status.ST_AREAEXAUSTED, (AreaObject)null);

        ListItem curArea = (ListItem)createAreaObject(aTree, aInfo, mProperties);
        updatePredefinedLength(curArea, aInfo);

        if(curArea.mCombinedRect.getAreaHeight() < curArea.mPredefinedHeight)
            return createResultStatus(Status.ST_AREAEXAUSTED, (AreaObject)null);

        // Leading markers are registered and skipped; i stops at the first non-marker child, which
        // must be the label.
        for(i = 0; i < limit; i++) {
            FOObject foChild = (FOObject) mChildren.elementAt(i);
            if (foChild instanceof FOMarker)
                addMarker((FOMarker)foChild);
            else
                break;
        }

        //list item label
        FOListItemLabel flabel = (FOListItemLabel)mChildren.elementAt(i);         

        AreaInfo currentInfo = curArea.getAvailableAreaInfo(0);
        Status prevStatus = flabel.doLayout(aTree, currentInfo);

        if (statusCheck(prevStatus, flabel))
            curArea.addChild(aTree.mIdMgr, prevStatus.mAreaList);
        else {
            int size = prevStatus.mAreaList.size();
            for (int j = 0; j < size; j++) {
                AreaObject area = (AreaObject) prevStatus.mAreaList.elementAt(j);
                area.clearId(aTree);
            }
        }
        // The label did not finish, so it is reset to be laid out again in the continuation area.
        if(prevStatus.mStatus != Status.ST_OK) {
            flabel.unsetRenderStatus();
            if (curArea.mChildren.isEmpty()) {
                curArea.clearId(aTree);
                return createResultStatus(prevStatus.mStatus, (AreaObject)null);
            }

            curArea.updateRectangle(mStackDir);
            return createResultStatus(prevStatus.mStatus, curArea);
        }

        // After the markers, exactly two children (label and body) must remain; any other count
        // gives an empty result.
        if (limit - i != 2) { //return empty area
            return createResultStatus(Status.ST_OK, (AreaObject)null);
        }

        i++;
        //list item body
        FOListItemBody fbody = (FOListItemBody)mChildren.elementAt(i);
        currentInfo = curArea.getAvailableAreaInfo(0);
        // A label fitted in this area, so its position is recorded. If no label fitted, for
        // example on a continuation where the label had already finished, the recorded position is
        // reused.
        if (curArea.mChildren.size() >= 1) {
            mPrevLabelX = currentInfo.mRectangle.x;
            mPrevLabelWidth = currentInfo.mRectangle.width;
        }
        else if (mPrevLabelX != -1) {
            currentInfo.mRectangle.x = mPrevLabelX;
            currentInfo.mRectangle.width = mPrevLabelWidth;
        }

        prevStatus = fbody.doLayout(aTree, currentInfo);

        if (statusCheck(prevStatus, fbody))
            curArea.addChild(aTree.mIdMgr, prevStatus.mAreaList);
        else {
            fbody.unsetRenderStatus();
            int size = prevStatus.mAreaList.size();
            for (int j = 0; j < size; j++) {
                AreaObject area = (AreaObject) prevStatus.mAreaList.elementAt(j);
                area.clearId(aTree);
            }
        }

        if(prevStatus.mStatus != Status.ST_OK) {
            if (curArea.mChildren.isEmpty()) {
                flabel.unsetRenderStatus();
                curArea.clearId(aTree);
                return createResultStatus(prevStatus.mStatus, (AreaObject)null);
            }

            // If only one child fitted, the label was placed without its body, so both are reset
            // and the area is dropped; this keeps a label from appearing apart from its body.
            if(curArea.mChildren.size() < 2) {
                flabel.unsetRenderStatus();
                fbody.unsetRenderStatus();
                curArea.clearId(aTree);
                return createResultStatus(prevStatus.mStatus, (AreaObject)null);
            }

            // The label has already been placed next to the first part of the body, so status 1 is
            // set on it to keep it from being rendered again alongside the continued body.
            flabel.setRenderingStatus(RDR_FINISHED);
            curArea.updateRectangle(mStackDir);
            return createResultStatus(prevStatus.mStatus, curArea);
        }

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
            ar = new ListItem(aTree, aInfo, mProperties);
        else
            ar.removeUnnecessaryChild();
        setCurArea(ar);
        return ar;
    }
}
