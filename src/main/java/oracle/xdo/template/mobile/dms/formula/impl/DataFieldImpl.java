package oracle.xdo.template.mobile.dms.formula.impl;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.mobile.dms.formula.DataField;

public class DataFieldImpl implements DataField {
	// list of data objects, maybe any combination of 
	//   String, Integer, Float, Double, & Date
	private List<Object> mData = new ArrayList<Object>();
	
	// field identifier
	private String mID = null;
	
	/**
	 * The varargs values are copied into a new list in order; the field's values are indexed from
	 * 0.
	 */
	public DataFieldImpl(String fieldID, Object... data){
		mID = fieldID;
		for(int i = 0; i < data.length; i++){
		   mData.add(data[i]);
		}
	}

	/**
	 * Get the field identifier
	 *
	 * @return
	 */
	public String getFieldID(){
		return mID;
	}

	/**
	 * Get the size of the data field
	 *
	 * @return
	 */
	public int size() {
		return mData.size();
	}

	/**
	 * Get value of an object given the record index.
	 *
	 * @param index starting at 0
	 * @return
	 */
	public Object getValue(int index) {
		return mData.get(index);
	}

	public String toString(){
		return mData.toString();
	}

	public int compareRecords(int firstIndex, int secondIndex) {
		
		// Records always compare as equal, so sorting on this field keeps the existing order.
		return 0;
	}

	/**
	 * Get the string of an object given the record index.
	 *
	 * @param index starting at 0
	 * @return
	 */
	public String getString(int index) {
		// An index past the end returns null instead of throwing. A negative index still throws,
		// and a null element at a valid index fails on toString().
		if(mData == null || index >= mData.size()){
		   return null;
		}
		return mData.get(index).toString();
	}

	/**
	 * Get the double value
	 *
	 * @param index starting at 0
	 * @return
	 */
	public double getDoubleValue(int index){

		// An out-of-range index or a non-numeric value both give 0.0, so these cases cannot be
		// told apart from a real zero.
		if(mData == null || index >= mData.size()){
			return 0.0;
		}

		if(mData.get(index) instanceof Number){
			return ((Number)mData.get(index)).doubleValue();
		}

		return 0.0;
	}

	/**
	 * Get the int value
	 *
	 * @param index starting at 0
	 * @return
	 */
	public int getIntValue(int index){

		if(mData == null || index >= mData.size()){
			return 0;
		}

		// Fractional values are truncated by intValue(), so 2.9 gives 2.
		if(mData.get(index) instanceof Number){
			return ((Number)mData.get(index)).intValue();
		}

		return 0;
	}

	/**
	 * Get the Long value
	 *
	 * @param index starting at 0
	 * @return
	 */
	public long getLongValue(int index)
	{
		if(mData == null || index >= mData.size()){
			return 0L;
		}

		if(mData.get(index) instanceof Number){
			return ((Number)mData.get(index)).longValue();
		}

		return 0L;
	}

	/**
	 * Get the field index
	 *
	 * @return
	 */
	public int getFieldIndex() {
		// The field index, sort direction and setters are fixed stubs: index 0, no sort direction,
		// and setting has no effect.
		return 0;
	}

	public void setFieldIndex(int fieldIndex)
	{
		return;
	}

	public void setDescendingOrder()
	{
		return;
	}

	public int getSortDirection()
	{
		return 0;
	}

	/**
	 * Boolean to identify field is from ExpressionField
	 *
	 * @return
	 */
	public boolean isExpression()
	{
		return false;
	}

	public boolean isEmptyOrNull(int i)
	{
		return false;
	}
}
