/*
 * Holds the values of one data field in an in-memory list under a field ID, addressed by record
 * index. Values are copied from the constructor arguments in order. The numeric getters,
 * compareRecords, the field index and the sort direction return fixed results whatever data is
 * stored.
 */
package oracle.xdo.template.online.dms.formula.impl;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.online.dms.formula.DataField;

public class DataFieldImpl implements DataField {
  private List<Object> mData = new ArrayList<Object>();
  private String       mID   = null;

  public DataFieldImpl(String fieldID, Object... data) {
    mID = fieldID;
    for (int i = 0; i < data.length; ++i) {
      mData.add(data[i]);
    }
  }

  public String getFieldID() {
    return mID;
  }

  public int compareRecords(int i, int j) {
    return 0;
  }

  public String getString(int index) {
    // An index at or past the end gives null rather than an exception, while a negative index
    // reaches List.get and throws IndexOutOfBoundsException.
    if (mData != null && index < mData.size()) {
      return mData.get(index).toString();
    }
    return null;
  }

  public int size() {
    return mData.size();
  }

  public Object getValue(int index) {
    return mData.get(index);
  }

  public String toString() {
    return mData.toString();
  }

  public double getDoubleValue(int index) {
    return 0;
  }

  public int getIntValue(int index) {
    return 0;
  }

  public long getLongValue(int index) {
    return 0;
  }

  @Override
  public int getFieldIndex() {
    return 0;
  }
  @Override
  public void setFieldIndex(int fieldIndex) {
    // do nothing
  }
@Override
public void setDescendingOrder() {
}
@Override
public int getSortDirection() {
	return 0;
}
@Override
public boolean isExpression() {
	return false;
}
@Override
public boolean isEmptyOrNull(int index) {
	return false;
}
}
