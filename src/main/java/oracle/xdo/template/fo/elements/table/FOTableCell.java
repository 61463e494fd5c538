/*
 * Lays out a table cell's content in the inline direction, inside its own reference area pushed
 * onto the area tree. For a multi-row cell whose only child is a rotated block container, doLayout
 * keeps the area tree and returns a sized area, and cellDoLayout does the content layout later
 * with that tree. The rows-spanned value read in init lets unsetRenderStatus restore it after
 * FOTableBody overwrites it with a remaining count at a break.
 */
package oracle.xdo.template.fo.elements.table;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.TableCell;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.CombinedRectangle;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.FOBlock;
import oracle.xdo.template.fo.elements.FOBlockContainer;
import oracle.xdo.template.fo.elements.FOObject;

/**
 * Holds a table cell construct.
 *
 */
public class FOTableCell extends FOBlock {
    /**
     * Rows-spanned value as first read; null when the attribute is absent.
     */
    private String mOriginalRowSpan;
    private boolean mSpannedRowRepeat;
    private AreaTree mAreaTree;

    public void init(FOObject parentObj, SimpleProperties prop) {
        super.init(parentObj, prop);
        mStackDir = INLINEDIR;
        mCanHaveText = false;
        mOriginalRowSpan = mProperties.getProperty(AttrKey.FO_NUMBER_ROWS_SPANNED);
        // Boolean.valueOf yields true only for "true" in any case, so an absent property gives
        // false.
        mSpannedRowRepeat = Boolean.valueOf(mProperties.getProperty(AttrKey.FO_XDOFO_ROWSPANCELL_REPEAT_NEXTPAGE));
    }

    // --- Layout ---
    public Status doLayout(AreaTree aTree, AreaInfo aInfo) {
        mChildren.size();

        if (isFinishedRendering())
            return createResultStatus(Status.ST_OK, (AreaObject) null);

        TableCell curArea = (TableCell) createAreaObject(aTree, aInfo, mProperties);

        // A non-empty max-height with a smaller cell than the space available sets the
        // page-more-area flag; it is cleared once cellDoLayout returns.
        String maxHeight = mProperties.getProperty(AttrKey.FO_MAX_HEIGHT);
        if(maxHeight != null && maxHeight.length() > 0 &&
           curArea.mCombinedRect.getAreaHeight() < aInfo.mRectangle.height)
            aTree.setDoesThePageHaveMoreArea(true);

        updatePredefinedLength(curArea, aInfo);

        // Kept for cellDoLayout, which returns null when no tree is stored.
        mAreaTree = aTree;
        // In the deferred case the cell registers itself on the area and takes its predefined
        // height without laying out content.
        if(curArea.mPredefinedHeight > 0 && curArea.mRowsSpanned > 1 && hasVerticalChild()) {
            curArea.setFOTableCell(this);
            curArea.mCombinedRect.setAreaHeight(curArea.mPredefinedHeight);
            return createResultStatus(Status.ST_OK, curArea);
        }
        // A cell that needs more height than is available reports exhaustion but still hands back
        // its area.
        if(curArea.mPredefinedHeight > aInfo.mRectangle.height)
            return createResultStatus(Status.ST_AREAEXAUSTED, curArea);

        Status prevStatus = cellDoLayout(curArea);
        aTree.setDoesThePageHaveMoreArea(false);

        if(prevStatus.mStatus == Status.ST_CHUNK_END)
            return prevStatus;

        // If the content produced no areas, the cell area itself is returned, so the row still
        // gets a cell.
        if (prevStatus.mAreaList.isEmpty())
            prevStatus.setArea(curArea);

        return prevStatus;
    }

    /**
     * For example, a single FOBlockContainer with orientation 90 gives true, while two children or
     * orientation 0 give false.
     */
    protected boolean hasVerticalChild() {
        int n = mChildren.size();
        if(n == 1) {
            FOObject child = (FOObject) mChildren.elementAt(0);
            if(child instanceof FOBlockContainer) {
                int angle =
                    AreaObject.convertOrientation(child.mProperties.getProperty(AttrKey.FO_REFERENCE_ORIENTATION));
                if(angle == 90 || angle == 270)
                    return true;
            }
        }
        return false;
    }

    public Status cellDoLayout(AreaObject curArea) {
        if(mAreaTree == null)
            return null;

        // A copy of the cell rectangle, with content x at the left margin, becomes the reference
        // area; popping it after layout keeps the stack balanced.
        CombinedRectangle cellRefArea = new CombinedRectangle(curArea.mCombinedRect);
        cellRefArea.setContentX(curArea.mMargin.mMarginLeft);
        mAreaTree.pushReferenceArea(cellRefArea);
        Status prevStatus = doLayout(mAreaTree, curArea);
        mAreaTree.popReferenceArea();
        // On a chunk end the tree is kept so a later call can resume; otherwise it is cleared.
        if(prevStatus.mStatus == Status.ST_CHUNK_END)
            return prevStatus;
        mAreaTree = null;
        return prevStatus;
    }

    public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop) {
        AreaObject ar = mResumeInfo.getCurrentArea();
        if(ar == null)
            ar = new TableCell(aTree, aInfo, mProperties);
        else
            ar.removeUnnecessaryChild();

        setCurArea(ar);
        return ar;
    }

    public void unsetRenderStatus() {
        // The original span is restored unless the last page is being redone, in which case the
        // remaining count set at the break stays.
        if(mOriginalRowSpan != null && !mATree.mRedoLastPage)
            mProperties.put(AttrKey.FO_NUMBER_ROWS_SPANNED, mOriginalRowSpan);
        super.unsetRenderStatus();
    }

    /**
     * Skips the row-span restore above.
     */
    public void superUnsetRenderStatus() {
        super.unsetRenderStatus();
    }

    public boolean getSpannedRowRepeat() {
        return mSpannedRowRepeat;
    }
}
