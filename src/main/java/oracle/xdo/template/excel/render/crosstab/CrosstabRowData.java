package oracle.xdo.template.excel.render.crosstab;

import java.util.Vector;

/**
 * A DataRow of a crosstab: its fields in column order.
 */
public class CrosstabRowData
{
  private Vector mFields = new Vector();

  public void addField(Field field)
  {
    mFields.addElement(field);
  }

  public int size()
  {
    return mFields.size();
  }

  public Field getField(int i)
  {
    // Throws ArrayIndexOutOfBoundsException when i is outside 0 to size() - 1.
    return (Field)mFields.elementAt(i);
  }
}
