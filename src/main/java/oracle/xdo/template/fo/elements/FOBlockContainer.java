package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.BlockContainerArea;
import oracle.xdo.template.fo.datatype.CombinedRectangle;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * Block container.  
 */
public class FOBlockContainer extends FOBlock {
  private CombinedRectangle mOriginalRect;

  /**
   * Do layout (create and fills the page area and fills with the yet 
   * to be processed children.
   *
   * @param aTree instance that stores all the generated areas.
   * @param aInfo area information for the layout
   *
   * @return  status for the layout of the element. 
   */
  public Status doLayout(AreaTree aTree, AreaInfo aInfo) {
    AreaObject curArea = null;
    boolean correctIndentation = aTree.getDocPropCorrectIndent();
    if (isFinishedRendering() == true) {
      return createResultStatus(Status.ST_OK, curArea);
    } // -- if 

    byte breakStatCode = getBreakBeforeStatus(mBeforeBreak);
    if (breakStatCode != Status.ST_OK) {
      // The break is reported once and then reset, so the next call lays out the content instead
      // of breaking again.
      mBeforeBreak = Status.ST_OK;
      return createResultStatus(breakStatCode, curArea);
    } // -- if (breakStatCode != Status.ST_OK)

    // A negative remaining height means there is no room, so no area is created.
    if (aInfo.mRectangle.height < 0) {
      return createResultStatus(Status.ST_AREAEXAUSTED, (AreaObject)null);
    } // -- if (aInfo.mRectangle.height < 0)
    curArea = createAreaObject(aTree, aInfo, mProperties);
    
    updatePredefinedLength(curArea, aInfo);
    // If the fixed height does not fit the space left, nothing is placed and the caller must move
    // on to fresh space.
    if (curArea.mCombinedRect.getAreaHeight() < curArea.mPredefinedHeight) {
      return createResultStatus(Status.ST_AREAEXAUSTED, (AreaObject)null);
    } // -- if (curArea.mCombinedRect.getAreaHeight() < curArea.mPredefinedHeight)

    
    // Storing the CombinedRect for using it as the indent reference area.
    if (mOriginalRect == null) {
      // This is captured on the first call only, so later resumed calls keep using the first
      // rectangle as the indent reference.
      mOriginalRect = new CombinedRectangle(curArea.mCombinedRect);
    } // -- if (mOriginalRect)
    if (!correctIndentation) {
      // The push happens only when indents are not corrected. The pop below uses the same test, so
      // the stack stays balanced.
      aTree.pushReferenceArea(mOriginalRect);
    } // -- if (!correctIndentation)
    Status stat = doLayout(aTree, curArea);
    // Popping the current indent after processing the children
    if (!correctIndentation) {
      aTree.popReferenceArea();
    } // -- if (!correctIndentation)
    return stat;
  } // -- doLayout() -- Done

  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo,
                                     FOProperties prop) { 
    // Continues the area saved in the resume info when resuming; otherwise starts a new
    // block-container area.
    AreaObject ar = mResumeInfo.getCurrentArea();
    if (ar == null) {
      ar = new BlockContainerArea(aTree, aInfo, mProperties);
    } else {
      ar.removeUnnecessaryChild();
    }
    setCurArea(ar);
    return ar;
  }
}
