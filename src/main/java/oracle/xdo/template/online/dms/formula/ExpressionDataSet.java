/*
 * Gives row-and-column access to a data set's values, with typed getters, a null-or-empty test and
 * a field type lookup by path.
 */
package oracle.xdo.template.online.dms.formula;

import java.util.Date;

public interface ExpressionDataSet
{
  int getRecordCount();
  ExpressionContext.DATA_TYPE getDataFieldType(String path);
  
  Object getValue(int row, int col);
   
  boolean isEmptyOrNull(int row, int col);
  double getDoubleValue(int row, int col);
  int   getIntValue(int row, int col);
  long  getLongValue(int row, int col);
  String getString(int row, int col);
  Date   getDate(int row, int col);
}
