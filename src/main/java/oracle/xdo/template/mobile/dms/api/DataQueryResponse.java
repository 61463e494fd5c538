package oracle.xdo.template.mobile.dms.api;

import java.util.List;

import oracle.xdo.template.mobile.dms.common.DataQueryException;
import oracle.xdo.template.mobile.dms.common.TreeNode;

/**
 * The answer to a pivot data query: the row and column header trees and the data at each
 * row/column crossing, also as JSON.
 */
public interface DataQueryResponse
{
  /**
   * The row and column header trees and the data at their crossings.
   */
  Selection getSelection();

  /**
   * Writes the selection as JSON to standard output.
   */
  void printJson();

  /**
   * The selection as a JSON string rather than written to standard output.
   */
  String serializeJson();

  public interface Selection
  {
    /**
     * A member of a row or column header.
     */
    public interface Field
    {
    }

    /**
     * The root of the row header tree; its children are the outermost row groups.
     */
    TreeNode<Field> getRows();

    TreeNode<Field> getColumns();

    /**
     * The data values (one per datum) where a row member meets a column member.
     */
    List<Object> getData(Field rowField, Field columnField) throws DataQueryException;

    /**
     * The same lookup by position, counted against getRowCount and getColumnCount.
     */
    List<Object> getData(int rowIndex, int columnIndex) throws DataQueryException;

    int getRowCount();

    int getColumnCount();
  }
}
