package oracle.xdo.template.mobile.dms.dataquery;

import java.util.List;
import java.util.logging.Logger;

import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;

/**
 * A class that encapsulates a single dimension value. A view defines a
 * particular set of members along that dimension. A view may or may not have
 * subviews.
 * 
 */
public class SimpleSummary extends Summary {

  /**
   * Declared again here, so it hides the logger of Summary; both use the same logger name.
   */
  protected static Logger sLog =
    DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.dataquery");

  int mDepth = 0; // total nesting depth along this semantic view (row or column)
  int mIndentOffset = 0; // increase to roll up dimensions

  /**
   * Column groups, and the subview of each row group, are built from this class. sortSummaryView
   * takes column sort orders for it.
   */
  public SimpleSummary(ComponentPresenter compView, Object idObject, String fieldID,
                       List<Integer> indices, int level) {
    // Passing false makes isComposite() and the stored flag agree that this is a simple view.
    super(compView, idObject, fieldID, indices, level, false);
  }

  /**
   * Always false, whatever flag the superclass holds.
   */
  public boolean isComposite() {
    return false;
  }
}
