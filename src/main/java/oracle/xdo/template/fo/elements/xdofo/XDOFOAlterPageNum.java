/*
 * Inline element that changes the area tree's current page number when laid out and produces no
 * area. It acts once per rendering: the first pass applies the change and marks the element
 * finished, and later passes return at once.
 */
package oracle.xdo.template.fo.elements.xdofo;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.FOInline;

/**
 * xdofo:alter-page-number element
 *
 * <p>Derive from below class:
 * <ul>
 * <li>{@link oracle.xdo.template.fo.elements.FOObject}
 * </ul>
 *
 */
public class XDOFOAlterPageNum extends FOInline {
  public Status doLayout(AreaTree aTree, AreaInfo aInfo) {
    // already finished rendering
    if (isFinishedRendering())
      return createResultStatus(Status.ST_OK, (AreaObject) null);

    // Accepted values are "decrement" and "increment" (in any case), which move one page from the
    // current number, or an integer that sets the number outright; for example, page 5 with
    // "increment" becomes 6.
    String change  = mProperties.getProperty(AttrKey.FO_XDOFO_SET_PAGE_NUMBER, null);
    if (change != null) {
      int pageNum  = aTree.getCurPageNumber();
      
      if(change.equalsIgnoreCase("decrement"))
        aTree.alterCurPageNumber(pageNum-1);
      else if(change.equalsIgnoreCase("increment"))
        aTree.alterCurPageNumber(pageNum+1);
      else { 
        int newPageNo = -1;
        try {
          // A value such as "x" throws NumberFormatException, which is logged, and the page number
          // is left unchanged.
          newPageNo = Integer.parseInt(change);
          aTree.alterCurPageNumber(newPageNo);
        } catch (Exception ex) {
          Logger.log("Invalid "+AttrKey.FO_XDOFO_SET_PAGE_NUMBER.toString()+"='"+change+"'.",  Logger.EXCEPTION);
        }
      }
    }
    // Marked finished even when the attribute is absent or invalid, so a bad value is not retried
    // on every pass.
    setRenderingStatus(RDR_FINISHED);
    return createResultStatus(Status.ST_OK, (AreaObject) null);
  }
}
