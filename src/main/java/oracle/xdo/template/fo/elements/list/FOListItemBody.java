package oracle.xdo.template.fo.elements.list;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.ListItemBody;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.FOBlock;
import oracle.xdo.template.fo.elements.FOInline;
import oracle.xdo.template.fo.elements.FOLayoutable;
import oracle.xdo.template.fo.elements.FOObject;

/**
 * Layout object for a list item body: its children stack inside one area, and layout resumes from
 * the first child that did not finish.
 */
public
class FOListItemBody extends FOInline {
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
        // A list item body does not accept bare text as direct content.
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

        AreaObject curArea = createAreaObject(aTree, aInfo, mProperties);
        updatePredefinedLength(curArea, aInfo);

        for(int i = 0; i < limit; i++) {
            FOLayoutable fobj = (FOLayoutable)mChildren.elementAt(i);         

            AreaInfo currentInfo = curArea.getAvailableAreaInfo(1);
            Status prevStatus = fobj.doLayout(aTree, currentInfo);

            if (statusCheck(prevStatus, fobj))
                curArea.addChild(aTree.mIdMgr, prevStatus.mAreaList);
            else {
                fobj.unsetRenderStatus();
                int size = prevStatus.mAreaList.size();
                for (int j = 0; j < size; j++) {
                    AreaObject a = (AreaObject) prevStatus.mAreaList.elementAt(j);
                    a.clearId(aTree);
                }
            }

            // When the child's chunk is closed, the partial body area is returned with the child's
            // status.
            if (chunkEndCheck(prevStatus, fobj, curArea)){
                return createResultStatus(prevStatus.mStatus, curArea);
            }

            if(prevStatus.mStatus != Status.ST_OK) {
                FOBlock.processKeepWithNext(prevStatus, i, this, aTree);
                // Unlike the list block, an empty area here is not cleared of ids. Only a null
                // area is returned, and the parent item drops the whole item in that case.
                if(curArea.mChildren.size() > 0) {
                    curArea.updateRectangle(mStackDir);
                    return createResultStatus(prevStatus.mStatus, curArea);
                }
                else
                    return createResultStatus(prevStatus.mStatus, (AreaObject)null);
            }
        }

        // Reached only when every child finished, so the body is marked rendered.
        setRenderingStatus(RDR_FINISHED);
        curArea.updateRectangle(mStackDir);

        FOBlock.transferKeepWithNextFromChildArea(this, curArea);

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
    AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
    { 
        // if there is already an area object, then use it.
        AreaObject ar = mResumeInfo.getCurrentArea();
        if (ar == null)
            ar = new ListItemBody(aTree, aInfo, mProperties);
        else
            ar.removeUnnecessaryChild();
        setCurArea(ar);
        // Indent shift comes from the area's start indent, so content in the body is offset to the
        // body's column inside the list item.
        AreaInfo newInfo = ar.getAvailableAreaInfo(1);
        mIndentShift = newInfo.mStartIndent;
        return ar;
    }
}
