/*
 * Lays out table rows into a TableBody area and serves as the base for header and footer, which
 * change only the area type. It shares the parent FOTable's column info through its properties and
 * resets that info whenever a fresh area starts. At a break, row-spanning cells that are still
 * open are moved into the row that broke, carrying their remaining span count, so the next call
 * continues them.
 */
package oracle.xdo.template.fo.elements.table;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.TableBody;
import oracle.xdo.template.fo.area.TableRow;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.FOBlock;
import oracle.xdo.template.fo.elements.FOLayoutable;
import oracle.xdo.template.fo.elements.FOObject;

/**
 * Holds an FO Table Body construct.
 *
 */
public class FOTableBody extends FOBlock {

    /**
     * True when createAreaObject resumed an existing area. In that case doLayout keeps the span
     * state from the break instead of reinitialising the column info.
     */
    protected boolean mIsContinued;

    public void init(FOObject parentObj, SimpleProperties prop) {
        super.init(parentObj, prop);
        mIsContinued = false;
        mCanHaveText = false;

        // The parent must be an FOTable, or this cast throws ClassCastException.
        FOTable table = (FOTable) getParent();
        // The table's column server is stored under FO_TABLE_COLUMN, and doLayout reads it back
        // from mProperties.
        mProperties.put(AttrKey.FO_TABLE_COLUMN, table.getColInfo());

    }

    // --- Layout ---
    public Status doLayout(AreaTree aTree, AreaInfo aInfo) {
        if(isFinishedRendering()) {
            return createResultStatus(Status.ST_OK,
                                      (AreaObject) null);
        }

        if(aInfo.mRectangle.height < 0) {
            return createResultStatus(Status.ST_AREAEXAUSTED,
                                      (AreaObject) null);
        }

        AreaObject curArea = createAreaObject(aTree, aInfo, mProperties);
        updatePredefinedLength(curArea, aInfo);

        // A body whose predefined height exceeds the room left is not started.
        if(curArea.mCombinedRect.getAreaHeight() < curArea.mPredefinedHeight) {
            return createResultStatus(Status.ST_AREAEXAUSTED,
                                      (AreaObject) null);
        }

        // This is split out so layout can run into an already created area.
        return doLayout(aTree, curArea);
    }

    protected Status doLayout(AreaTree aTree, AreaObject area) {

        int limit = mChildren.size();
        Status prevStatus;
        AreaObject a;

        AreaObject curArea = area;

        // A fresh area starts a new body, so all column tracking is reset. A resumed body keeps
        // the span counts left by the break.
        if (!mIsContinued) {
            FOTable table = (FOTable) getParent();
            table.getColInfo().allInit();
        }

        for (int i = 0; i < limit; ++i) {
            FOLayoutable fobj = (FOLayoutable) mChildren.elementAt(i);

            AreaInfo currentInfo = curArea.getAvailableAreaInfo(fobj.getStackDir());
            prevStatus = fobj.doLayout(aTree, currentInfo);

            // statusCheck runs before chunkEndCheck here, so a chunk-ending row's areas are
            // already added or discarded by the time the chunk is returned.
            if(statusCheck(prevStatus, fobj))
                curArea.addChild(aTree.mIdMgr, prevStatus.mAreaList);
            else {
                fobj.unsetRenderStatus();
                int size = prevStatus.mAreaList.size();
                for (int j = 0; j < size; j++) {
                    a = (AreaObject) prevStatus.mAreaList.elementAt(j);
                    a.clearId(aTree);
                }
            }
            if (chunkEndCheck(prevStatus, fobj, curArea)) {
                int oldAreaHeight = curArea.mCombinedRect.getAreaHeight();
                curArea.updateRectangle(mStackDir);
                curArea.mCombinedRect.setAreaHeight(oldAreaHeight);
                TableColumnInfoServer colInfo =
                    (TableColumnInfoServer) mProperties.get(AttrKey.FO_TABLE_COLUMN);
                // Column start positions move to the top of the row's available area before the
                // chunk is returned.
                colInfo.resetStartY(currentInfo.mRectangle.y);
                return createResultStatus(prevStatus.mStatus, curArea);
            }

            if(prevStatus.mStatus != Status.ST_OK) {
                // keep-with-next check.
                processKeepWithNext(prevStatus, i, this, aTree);

                // move row-spanning cells still open at the break into the current row
                // with their remaining span count
                if(curArea.mChildren.size() > 0) {
                    TableColumnInfoServer colInfo =
                        (TableColumnInfoServer) mProperties.get(AttrKey.FO_TABLE_COLUMN);
                    // Each non-null spanned cell is removed from its original row. It takes the
                    // remaining count at the same index as its new rows-spanned value and is
                    // inserted into the breaking row at its recorded position.
                    if(colInfo.hasSpannedColumn()) {
                        FOTableCell[] needToSet = colInfo.getSpannedFOTableCells();
                        int[] restCount = colInfo.getSpannedCounts();
                        // The child that broke is treated as a table row here.
                        FOTableRow tr = (FOTableRow) fobj;
                        int[] positions = colInfo.getCell2ElementIndex(tr);
                        for(int j = 0; j < needToSet.length; j++) {
                            FOTableCell tc = needToSet[j];
                            if (tc != null) {
                                FOTableRow trOrig = (FOTableRow) tc.getParent();
                                trOrig.getChildren().removeElement(tc);
                                tc.mProperties.put(AttrKey.FO_NUMBER_ROWS_SPANNED, String.valueOf(restCount[j]));
                                // Repeating cells are reset through the FOBlock version, which
                                // skips FOTableCell's restore of the original span and so keeps
                                // the count just set. Other cells are only marked unfinished, so
                                // their content continues.
                                if (tc.getSpannedRowRepeat())
                                    tc.superUnsetRenderStatus();
                                else
                                    tc.setRenderingStatus(RDR_NOTFINISHED);
                                int pos = positions[j];
                                // The position is clamped to the row size. For example, position 4
                                // in a row holding 2 cells inserts at index 2, the end, where
                                // insertElementAt would otherwise throw.
                                if (tr.getChildren().size() < positions[j])
                                    pos = tr.getChildren().size();
                                tr.getChildren().insertElementAt(tc, pos);
                                tc.setParent(tr);
                            }
                        }
                        // After the forced output, the last row area is re-measured along the
                        // inline direction.
                        colInfo.forceOutput();
                        TableRow tra = (TableRow) curArea.mChildren.lastElement();
                        tra.updateRectangle(INLINEDIR);
                    }

                    curArea.updateRectangle(mStackDir);
                    return createResultStatus(prevStatus.mStatus, curArea);
                } else {
                    // No row of this body fit, so no area is returned.
                    return createResultStatus(prevStatus.mStatus, (AreaObject) null);
                }
            }
        }
        TableColumnInfoServer colInfo = (TableColumnInfoServer) mProperties.get(AttrKey.FO_TABLE_COLUMN);
        // After the last row, spans still open are flushed and the last row area is re-measured.
        if(colInfo.hasSpannedColumn()) {
            colInfo.forceOutput();
            if(!curArea.mChildren.isEmpty()) {
                TableRow tr = (TableRow) curArea.mChildren.lastElement();
                tr.updateRectangle(INLINEDIR);
            }
        }

        // if this code reaches here, rendering has been finished.
        setRenderingStatus(RDR_FINISHED);
        curArea.updateRectangle(mStackDir);


        // keep-with-next attribute handling.
        transferKeepWithNextFromChildArea(this, curArea);

        return createResultStatus(Status.ST_OK,
                                  curArea);
    }

    public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop) {
        // The flag is set first and cleared only when a new area has to be created.
        mIsContinued = true;
        AreaObject ar = mResumeInfo.getCurrentArea();

        if(ar == null) {
            ar = new TableBody(aTree, aInfo, mProperties);
            mIsContinued = false;
        } else
            ar.removeUnnecessaryChild();

        setCurArea(ar);
        return ar;
    }

    /**
     * The whole subtree is reset, so the body is laid out again from its first row. FOTable uses
     * this on the header and footer.
     */
    public void unsetRenderStatus() {
        int len = mChildren.size();
        setRenderingStatus(RDR_NOTFINISHED);
        for(int i = 0; i < len; i++) {
            FOLayoutable fobj = (FOLayoutable) mChildren.elementAt(i);
            fobj.unsetRenderStatus();
        }
    }
}
