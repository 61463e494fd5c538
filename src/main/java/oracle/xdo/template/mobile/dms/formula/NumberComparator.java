package oracle.xdo.template.mobile.dms.formula;

import java.util.Comparator;

/**
 *  Rule:
 *  a) If both values are not null, return the comparison result 
 *  b) null value is smaller (bigger) than the not null one, based on mNullFirst.
 *  c) Both values are null. return 0
 */
class NumberComparator implements Comparator<Object> {

    int mASC = 1;
    int mNullFirst = 1;

	/**
	 * Only the exact string "descending" flips the order; any other value, including null, sorts
	 * ascending.
	 */
	public NumberComparator(boolean nullFirst, final String order) {
        if ("descending".equals(order)) {
            mASC = -1;
        }			
        mNullFirst = nullFirst?1:-1;
	}

	@Override
	public int compare(Object o1, Object o2) {

		if (o1 != null && o2 != null) {
			// Both values are not null, compare the values.
	    	double v = ((Number) o1).doubleValue() - ((Number) o2).doubleValue();
	    	if (v != 0d) {
	            // Only the sign of the difference is used, so large gaps cannot overflow an int
	            // result.
	            return mASC * ( (v>0d)? 1: -1);	    		
	    	}
		} else if (o1 != null) {
			// If o1 is not null, return 1 or where null value appears based on mNullFirst value.
			return 1 * mNullFirst;
		} else if (o2 != null) {
			// o2 is not  null, return -1 or where null value appears based on mNullFirst value.
			return -1 * mNullFirst;
		}

		// Both are null or equal, defined as equal.
		return 0;
	}

}
