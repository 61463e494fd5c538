package oracle.xdo.template.mobile.dms.dataquery;

import java.util.List;

/**
 * A row group of a data query. Besides its child row groups it holds a subview: the column groups
 * of its own records, whose aggregates are the cells of this row.
 */
public class CompositeSummary extends Summary {

  Summary mSubview = null;

  public CompositeSummary(ComponentPresenter presenter, Object idObject, String fieldID,
                          List<Integer> indices, int level) {
    // true marks this summary as a row group.
    super(presenter, idObject, fieldID, indices, level, true);
  }

  public Summary getSubview() {
    return mSubview;
  }

  void addSimpleSummary(SimpleSummary subview) {
    // The subview's parent is this row group. This is what makes isSimpleViewInComposite true for
    // its column groups.
    subview.setParent(this);
    mSubview = subview;
  }

  /**
   * The level the column groups of the subview end at: they start at this row level, one level per
   * column field.
   */
  int getSubviewDepth() {
    // For example, row level 2 with 3 column fields ends at level 5.
    return mLevel + mPresenter.mColLevelCount;
  }
}
