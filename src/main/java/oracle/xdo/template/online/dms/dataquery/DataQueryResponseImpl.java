/*
 * Exposes a ComponentPresenter's query results through the Selection interface: the row and column
 * header trees, their counts and per-cell data lists all come from the presenter. The constructor
 * creates one SelectionImpl, and every call goes through it. printJson and serializeJson cast it
 * back to SelectionImpl to reach its JSON methods. When the presenter has no data for a cell, a
 * prebuilt list of NaN values is returned in place of null.
 */
package oracle.xdo.template.online.dms.dataquery;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.online.dms.api.DataQueryResponse;
import oracle.xdo.template.online.dms.common.DataQueryException;
import oracle.xdo.template.online.dms.common.TreeNode;

/**
 * The implementation of DataQueryResponse.
 *
 */
public class DataQueryResponseImpl implements DataQueryResponse {
  private DataQueryResponse.Selection mSelection = null;

  public DataQueryResponseImpl(ComponentPresenter presenter) {
    mSelection = new SelectionImpl(presenter);
  }

    /**
     * Gets the selection.
     *
     * @return the selection
     */
  public Selection getSelection() {
    return mSelection;
  }

    /**
     * Prints the selection in JSON format to standard output.
     */
  public void printJson() {
      System.out.println(((SelectionImpl)mSelection).getJsonOutput());
  }
  public String serializeJson() {

     return ((SelectionImpl)mSelection).serializeJson();
  }

  // ------------------------------------------------------------------------------------
  // SelectionImpl Definition.
  // ------------------------------------------------------------------------------------
  public class SelectionImpl implements DataQueryResponse.Selection {
    private ComponentPresenter mComponentPresenter = null;
    /**
     * Holds one NaN per datum, sized from the presenter's datum count at construction. It stays
     * null when that count is zero or less. The same instance is handed out for every empty cell.
     */
    private List<Object> mNulls = null;

    SelectionImpl(ComponentPresenter presenter) {
      mComponentPresenter = presenter;
      int datumCnt = mComponentPresenter.getDatumCount();
      if (datumCnt > 0) {
        mNulls = new ArrayList<Object>(datumCnt);
        for (int k = 0; k < datumCnt; k++) {
          mNulls.add(Double.NaN);
        }
      }
    }

      public String getJsonOutput() {

      // Debug mode is switched on before conversion and is not reset afterwards, so the presenter
      // stays in debug mode.
      mComponentPresenter.setDebugMode(true);
      return mComponentPresenter.toJson();
    }

    public String serializeJson() {

      // Serializes through the presenter's component view, not the presenter itself as
      // getJsonOutput does.
      return mComponentPresenter.getComponentView().serializeJson();
    }

    public TreeNode<Field> getRows() {
      return mComponentPresenter.getRowTreeRoot();
    }

    public TreeNode<Field> getColumns() {
      return mComponentPresenter.getColumnTreeRoot();
    }

    public List<Object> getData(Field rowField, Field columnField) throws DataQueryException {
      List<Object> vals =
        mComponentPresenter.getData((Summary)rowField, (Summary)columnField);
      if (vals == null) {
        int datumCount = mComponentPresenter.mDatumCount;
        // With a datum count of 3, an empty cell yields [NaN, NaN, NaN]. With a count of 0, null
        // is returned.
        if (datumCount > 0) vals = mNulls;
      }
      return vals;
    }

    public List<Object> getData(int rowIndex, int columnIndex) throws DataQueryException {
      List<Object> vals =
        mComponentPresenter.getData(rowIndex, columnIndex);
      if (vals == null) {
        int datumCount = mComponentPresenter.mDatumCount;
        if (datumCount > 0) vals = mNulls;
      }
      return vals;
    }

    public int getRowCount() {
      return mComponentPresenter.getRowCount();
    }

    public int getColumnCount() {
      return mComponentPresenter.getColumnCount();
    }

  }

}
