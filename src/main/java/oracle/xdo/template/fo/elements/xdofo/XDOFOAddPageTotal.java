/*
 * Inline element with no text of its own that, when laid out, adds a named decimal amount to the
 * area tree's page total and produces no area. Undoing its rendering subtracts the same amount
 * again. Both directions read the name and value attributes from the same properties, so a layout
 * followed by an unset leaves the tree's total where it was.
 */
package oracle.xdo.template.fo.elements.xdofo;

import java.math.BigDecimal;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.FOInline;
import oracle.xdo.template.fo.elements.FOObject;

/**
 * xdofo:add-page-total element
 *
 * <p>Derive from below class:
 * <ul>
 * <li>{@link oracle.xdo.template.fo.elements.FOObject}
 * </ul>
 *
 */
public class XDOFOAddPageTotal extends FOInline {
  /**
   * Forces inline stacking and forbids text content, because the element only carries attributes.
   */
  public void init(FOObject parentObj, SimpleProperties prop) {
    super.init(parentObj, prop);
    mStackDir = INLINEDIR;
    mCanHaveText = false;
  }

  public Status doLayout(AreaTree aTree, AreaInfo aInfo) {
    // already finished rendering
    if (isFinishedRendering())
      return createResultStatus(Status.ST_OK, (AreaObject) null);
    
    // Both attributes are required, and the addition happens only when both are present.
    String varName = mProperties.getProperty(AttrKey.FO_NAME);
    String value = mProperties.getProperty(AttrKey.FO_VALUE);
    if (value != null && varName != null) {
      BigDecimal val = null;
      try {
        val = new BigDecimal(value);
      } catch (Exception e) {
        // A value that does not parse, such as "abc", is counted as zero so that layout continues.
        val = new BigDecimal(0);
      }
      aTree.addPageTotal(varName, val);
      // Finished is set only inside this branch, so an element missing either attribute stays
      // unfinished and is re-entered on later layout passes.
      setRenderingStatus(RDR_FINISHED);
    }
    return createResultStatus(Status.ST_OK, (AreaObject) null);
  }
  
  /**
   * Reverses the addition only when layout finished, which is the one case in which an amount was
   * added.
   */
  public void unsetRenderStatus() {
    if (isFinishedRendering()) {
      String varName = mProperties.getProperty(AttrKey.FO_NAME);
      String value = mProperties.getProperty(AttrKey.FO_VALUE);
      if (value != null && varName != null) {
        BigDecimal val = null;
        try {
          val = new BigDecimal(value);
        } catch (Exception e) {
          // A value that failed to parse was added as zero, so nothing is subtracted for it.
          val = null;
        }
        if (val != null)
          mATree.substractPageTotal(varName, val);
      }
    }
    // The parent reset runs last, because the finished check above must see the old status.
    super.unsetRenderStatus();
  }
}
