/*
 * Stand-in for the outside class oracle.stellent.ridc.model.DataResultSet (a
 * table in a content server reply), written from its uses in the content
 * server channel: getRows().
 */
package oracle.stellent.ridc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named table of rows.
 */
public class DataResultSet
{
  private List<String> mFields = new ArrayList<String>();
  private List<DataObject> mRows = new ArrayList<DataObject>();

  public List<String> getFields()
  {
    return mFields;
  }

  public List<DataObject> getRows()
  {
    return mRows;
  }
}
