package oracle.xdo.template.online.dms.dataquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import oracle.xdo.template.online.dms.api.DataQueryRequest;
import oracle.xdo.template.online.dms.api.DataQueryResponse;
import oracle.xdo.template.online.dms.common.DMSLoggerManager;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.XDODmsException;
import oracle.xdo.template.online.dms.common.internal.DataAggregator;
import oracle.xdo.template.online.dms.common.internal.DataTuple;
import oracle.xdo.template.online.dms.formula.DataGrid;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.util.DMSHelper;

/**
 * A class that encapsulates a single dimension value. A view defines a
 * particular set of members along that dimension. A view may or may not have
 * subviews.
 * 
 */
public class Summary extends DMSHelper.Summary implements IData, DataQueryResponse.Selection.Field, DataGrid.Group, Comparable<Summary> {

  protected static Logger sLog =
    DMSLoggerManager.getLogger("oracle.xdo.template.online.dms.dataquery");

  /**
   * Gives descending order by swapping the arguments of the natural view ID order.
   */
  static class ReverseComparator implements Comparator<Summary> {
    public int compare(Summary o1, Summary o2) {
      return o2.compareTo(o1);
    }
  }

  /**
   * This class is used to search for a child within the subview. It's merely
   * a container to direct the sort order of a subviews's children. The
   * default for sorting is on the ViewID so.
   */
  static class SearchKey extends Summary {
    /**
     * Kept here because compareTo compares this tuple directly against the other summary's view
     * ID.
     */
    private DataTuple mViewID = null;

    public SearchKey(DataTuple viewID) {
      super(viewID);
      mViewID = viewID;
    }

      /**
       * Lets a bare tuple act as a probe for binarySearch over a child list sorted by view ID.
       */
      public int compareTo(Summary other) {
        return (mViewID.compareTo(other.getViewID()));
      }
  }

  int mIndex = 0; // index of this view relative to its siblings (left to right)
  int mOffset = 0; // cumulative rightward offset (for indentation)
  boolean bIsComposite = true;
  Summary mParent = null;
  List<Integer> mIndices =
    null; // index list describing view in "n" dimensional space.

  ComponentModel mComponentModel = null;
  List<Summary> mChildren = new ArrayList<Summary>();
  private List<Object> mAggregateValues = null;
  private DataAggregator mAggregator = null;

  int mLevel = 0; // total nesting depth along this semantic view (row or column)
  int mViewSpan = 1;
  DataTuple mViewID = null;

  ComponentPresenter mPresenter = null;

  String mFieldID = null;
  IData.TYPE mType = null;

  int mSummaryDatumCount = 0;

  boolean bHasTotalEntry = false;

  public Summary nextSibling() {
    List<Summary> summaries = mParent.getChildren();
    Summary next = null;
    // Relies on mIndex matching this summary's position in its parent's list. A root with no
    // parent throws here.
    if (mIndex < summaries.size() - 1) {
      next = summaries.get(mIndex + 1);
    }
    return next;
  }

  public Summary(DataTuple viewID) {
    mViewID = viewID;
  }

  /**
   * Constructor of a Summary
   * @param presenter The component presenter
 * @param idObject The element ID
 * @param fieldID The field ID
 * @param indices Coordinats of the member on each dimension (starting from the left)
 * @param level Where does it stand in this section?
 * @param isComposite
   */
    public Summary(ComponentPresenter presenter, Object idObject, String fieldID,
        List<Integer> indices,  int level, boolean isComposite) {
    init(presenter, idObject, fieldID, indices, level, isComposite);
  }


 /**
   * Constructor of a Summary
   * @param presenter The component presenter
 * @param idObject The element ID
 * @param fieldID The field ID
 * @param indices Coordinats of the member on each dimension from top down (starting from the left or top corner)
 * @param level Where does it stand in this section?
   */
    public Summary(ComponentPresenter presenter, Object idObject, String fieldID,
	    List<Integer> indices, int level) {
	init(presenter, idObject, fieldID, indices, level, true);
    }
  
  private void init(ComponentPresenter presenter, Object idObject, String fieldID,
         List<Integer> indices, int level, boolean isComposite) {
     bIsComposite = isComposite;
     mPresenter = presenter;
     mComponentModel = mPresenter.getComponentModel();
     mFieldID = fieldID;
     mType = mComponentModel.getBusinessContext().getFieldType(mFieldID);
     mViewID = new DataTuple(idObject);
     mLevel = level;
     mIndices = indices;

     // mAggregateValues is only allocated when this level has an aggregator. Otherwise it stays
     // null until setAggregateValues is called.
     mSummaryDatumCount = mComponentModel.getDatumCount();
     mAggregator = mComponentModel.getDataAggregatorAt(level);
     if (mAggregator != null) {
       mAggregateValues =
           new ArrayList<Object>(Collections.nCopies(mSummaryDatumCount, null));
     }
   }
    
  boolean isLeaf() {
    return (mChildren == null || mChildren.isEmpty());
  }

  public int compareTo(Summary other) {
    return (mViewID.compareTo(other.getViewID()));
  }

  public DataTuple getViewID() {
    return mViewID;
  }
  
  public int getLevel() {
    return mLevel;
  }
  
  public Summary getParent() {
    return mParent;
  }

  public DataTuple getViewTupleID() {
      DataTuple tp = null;
      Summary parent = getParent();
      DataTuple viewID = getViewID();
        tp = viewID;
      // The level-0 parent is the section root, so its ID is left out of the combined tuple.
      if ((parent != null) && (parent.getLevel() > 0)) {
        tp = parent.getViewTupleID().union(viewID);
      }
      return tp;
    }

    public List<Integer> getViewIndices() {
        return mIndices;
    }

    private List<DataTuple> getParentTuplePath() {
        int level = getLevel();
        // At level 0 the root starts a new path and adds no tuple of its own, so the path starts
        // at the first real level. For example, a level-2 node yields [level-1 ID, own ID].
        if (level == 0) {
            return new ArrayList<DataTuple>(4);
        }
        else {
            Summary parent = getParent();
            DataTuple viewID = getViewID();
            List<DataTuple> parentPath = parent.getParentTuplePath();
            parentPath.add(viewID);
            return parentPath;
        }
    }
    public DataTuple[] getViewIDPath() {
        List<DataTuple> dtps = getParentTuplePath();
        return dtps.toArray(new DataTuple[0]);
    }

    public List<Object> getAggregateValues() {
    return mAggregateValues;
  }

  public void setAggregateValues(List<Object> values) {
    mAggregateValues = values;
  }

  /**
   * Walks down the children along the given tuple path and returns the
   * aggregate values found there, or NaN values when no child matches.
   */
  public List<Object> findIntersectionValues(DataTuple[] dps, int startIndex,
                                             int numMeasures) {
    List<Object> vals = null;
    // Each step consumes one tuple of the path. Once the path is used up, this node's own
    // aggregates are the answer.
    if (startIndex < dps.length) {
      DataTuple dp = dps[startIndex];
      SearchKey sk = new SearchKey(dp);
      List<Summary> children = null;
      // A composite keeps its members under its subview, so the search goes through that subview's
      // children.
      if (this instanceof CompositeSummary) {
        Summary subView = ((CompositeSummary)this).getSubview();
        children = subView.getChildren();
      } else {
        children = getChildren();
      }
      // Sorting first is required, because binarySearch needs natural view ID order. A copy is
      // sorted, so the live child list keeps its order and existing indices still match positions.
      List<Summary> sorted = new ArrayList<Summary>(children);
      Collections.sort(sorted);
      int index = Collections.binarySearch(sorted, sk);
      if (index >= 0) {
        Summary dsv = sorted.get(index);
        vals =
            dsv.findIntersectionValues(dps, startIndex + 1, numMeasures);

      } else {
        // On a miss, returns a fresh list of numMeasures NaN values.
        vals = new ArrayList<Object>(numMeasures);
        for (int j = 0; j < numMeasures; j++) {
          vals.add(Double.NaN);
        }
      }
    } else {
      vals = mAggregateValues;
    }
    return vals;
  }

  /**
   * Recursively sorts the children of the given summary by the requested sort order.
   */
    static void sortSummaryView(Summary summary, ComponentModel request,
                                boolean ignoreSortOrder) {
    int level = summary.getLevel();
    DataQueryRequest.Selector.SortOrder order = null;
    // Sort the children labels:
    if (summary instanceof CompositeSummary) {
      // Levels beyond those configured in the request are left unsorted, and so is everything
      // below them.
      if (request.getRowLevelCount() <= level) return;
      order = request.getRowSortOrderAt(level);
    } else {
      if (request.getColumnLevelCount() <= level) return;
      order = request.getColumnSortOrderAt(level);
    }
    List<Summary> summaries = summary.getChildren();
    if (summary instanceof CompositeSummary) {
      Summary dsv = ((CompositeSummary)summary).getSubview();
      if (dsv != null && dsv instanceof SimpleSummary) {
        // A nested simple subview always gets natural ascending order, because true is passed for
        // ignoreSortOrder.
        sortSummaryView(dsv, request, true);
      }
    }
    if (summaries != null) {
      if (order != null) {
        if (order == DataQueryRequest.Selector.SortOrder.DESCENDING &&
            !ignoreSortOrder) {
          Collections.sort(summaries, new ReverseComparator());
        } else {
          Collections.sort(summaries);
        }
      } else {
        // No explicit sort required: but we have to make sure that
        // a simple summary view inside a composite is sorted!
        if (isSimpleViewInComposite(summary) || summary instanceof CompositeSummary)
          Collections.sort(summaries);
      }

      for (int j = 0; j < summaries.size(); j++) {
        Summary child = summaries.get(j);
        if (child != null) {
          sortSummaryView(child, request, ignoreSortOrder);
        }
      }
    }
  }

  private static boolean isSimpleViewInComposite(Summary sv) {
    boolean bOK = false;
    if (sv instanceof SimpleSummary) {
      Summary isv = sv.getParent();
      for (; isv != null && !bOK; isv = isv.getParent()) {
        if (isv instanceof CompositeSummary)
          bOK = true;
      }
    }
    return bOK;
  }

  /**
   * Sorts only the direct children of the given summary.
   */
  static void sortCurrentSummaryView(Summary summary, ComponentModel request) {
    int level = summary.getLevel();
    DataQueryRequest.Selector.SortOrder order = null;

    // Sort the children labels:
    if (summary instanceof CompositeSummary) {
      if (request.getRowLevelCount() <= level) return;
      order = request.getRowSortOrderAt(level);
    } else {
      if (request.getColumnLevelCount() <= level) return;
      order = request.getColumnSortOrderAt(level);
    }
    List<Summary> summaries = summary.getChildren();

    // Lists with zero or one element are already in order. Unlike sortSummaryView, this does not
    // recurse.
    if (summaries != null && summaries.size() > 1) {
      if (order != null) {
        if (order == DataQueryRequest.Selector.SortOrder.DESCENDING) {
          Collections.sort(summaries, new ReverseComparator());
        } else {
          Collections.sort(summaries);
        }
      } else {
        Collections.sort(summaries);
      }
    }
  }

  /**
   * Run aggregation at the «index».n-th level.
   *
   * @param indices The «view indices» path from the root to here. To be used in a "getValue" call.
   * @param fieldSequence is this relevant here?
   * @throws XDODmsException
   */
  public void runAggregation(List<Integer> indices, List<String> fieldSequence) throws XDODmsException {
    if (mAggregator != null) {
      // The cached aggregates must be loaded before the expressions are evaluated, so they see the
      // values at these indices.
      mAggregator.populateCachedAggregates(indices);
      List<Expression> exprs = mAggregator.getExpressions();
      for (int i = 0; i < exprs.size(); i++) {
        Expression expr = exprs.get(i);
        try {
          expr.evaluate();
        } catch (FormulaException e) {
          // A failed formula is only printed. Its current getValue() result is still stored.
          e.printStackTrace();
        }
        Object value = expr.getValue();
        // Values are overwritten in place up to the preallocated datum count; any extra ones are
        // appended.
        if (i < mAggregateValues.size()) {
          mAggregateValues.set(i, value);
        } else {
          mAggregateValues.add(value);
        }
      }
    }
  }

  public String getFieldID() {
    return mFieldID;
  }

  public IData.TYPE getFieldType() {
    return mType;
  }

  void setParent(Summary view) {
    mParent = view;
  }

  void setLevel(int level) {
    mLevel = level;
  }

  void addChild(Summary view) {
    view.setParent(this);
    mChildren.add(view);
  }

  public String getLabel() {
    // Uses only the first element of the view tuple.
    return mViewID.get(0).toString();
  }

  protected Object getLabelValue() {
    return mViewID.get(0);
  }

  public int getIndex() {
    return mIndex;
  }

  public void setIndex(int index) {
    mIndex = index;
  }

  public int getViewSpan() {
    return mViewSpan;
  }

  public List<Summary> getChildren() {
    return mChildren;
  }

  public int calculateViewSpan(List<Integer> levelOffsets) {
    int depth = levelOffsets.size();

    // Only levels above the deepest one sum their children's spans. Deeper levels also add this
    // level's offset for each child. For example, with 2 children of span 3 and an offset of 1,
    // the span is 8.
    if (mLevel < depth) {
      int cumSpan = 0;
      // Spans include spans of children, where a non-nested child has a span of 1
      // A parent may have offsets along each level passed during its creation
      int lvlDiff = (depth - mLevel);
      if (lvlDiff < 2) {
        // Non-nested children have a value of 1
        for (Summary child : mChildren) {
          cumSpan += child.calculateViewSpan(levelOffsets);
        }
      } else {
        // All child spans plus the offset of this level.
        for (Summary child : mChildren) {
          cumSpan += (child.calculateViewSpan(levelOffsets) + levelOffsets.get(mLevel));
        }
      }
      mViewSpan = cumSpan;
    }

    // A deepest simple view spans one column per datum.
    if (mLevel == depth) {
      // Need two cases because the last row header level has multiples of
      // a single measure. The number is the number of measures = span.
      if (this instanceof SimpleSummary)
        mViewSpan = mComponentModel.getDatumCount();
    }
    return mViewSpan;
  }

  // **********************************
  // Diagnostics
  // **********************************

  void collectMessage(StringBuffer msg) {
    String indent = "";
    for (int i = 0; i < mLevel; i++)
      indent += "  ";

    if (this instanceof CompositeSummary) {
      Summary subview = ((CompositeSummary)this).getSubview();
      msg.append("\n" + indent + "Level: " + mLevel + "  Span: " + mViewSpan + ", View ID: " +
          mViewID + ", Values: " + mAggregateValues);
      if (subview != null) {
        subview.collectMessage(msg);
      }

      if (mChildren != null && mChildren.size() > 0) {
        for (Summary child : mChildren) {
          child.collectMessage(msg);
        }
      }
    } else {
      // Simple view should not have children
      if (mChildren != null && mChildren.size() > 0) {
        for (Summary child : mChildren) {
          child.collectMessage(msg);
        }
      } else {
        msg.append("\n" + indent + "subview: Level: " + mLevel + "  Span: " + mViewSpan +
            ", View ID: " + mViewID + ", Values: " + mAggregateValues);
      }

    }
  }

  public void printSummaryTree() {
    StringBuffer msg = new StringBuffer();
    collectMessage(msg);
    String rowOrColumn =
      this instanceof CompositeSummary ? " Row Section" : " Column Section";
    sLog.info(rowOrColumn + msg.toString());
  }
    /**
     * Uses mIndex as the row index and always reads column 0.
     */
    public List<Object> getData() {

      return mPresenter.getData(mIndex, 0);
     }

    /**
     * Returns the label values along the path from the first real level down to this group.
     */
    public List<Object> getLabels() {
          List<Object> labels = new ArrayList<Object>();
          for (DataTuple tp : getParentTuplePath()) {
            labels.add(tp.get(0));
          }
          return labels;
        }
    /**
     * Returns the view indices of this group.
     */
    public List<Integer> getDetailedRowIndices() {
        return getViewIndices();
    }


    // ***********************************************************************************
    // Accessor methods
    // ***********************************************************************************

    public DataGrid.Group next() {
        return nextSibling();
    }
  
  public boolean hasNext() {
    // Assumes mParent is set; a root throws here.
    return (mParent.getChildren()).size() > mIndex + 1;
  }

    public DataGrid.Group parentGroup() {
        return mParent;
    }

}
