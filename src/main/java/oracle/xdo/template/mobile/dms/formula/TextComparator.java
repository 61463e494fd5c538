package oracle.xdo.template.mobile.dms.formula;

import java.util.Comparator;

/**
 *  Rule:
 *  a) If both values are not blank, return the comparison result 
 *  b) blank value is smaller (bigger) than the not blank one, based on mNullFirst.
 *  c) Both values are blank. return 0
 */
class TextComparator implements Comparator<Object> {

	int mASC = 1;
    int mNullFirst = 1;

	public TextComparator(final boolean nullFirst, final String order) {
        // Only the exact string "descending" reverses the order; anything else sorts ascending.
        if ("descending".equals(order)) {
            mASC = -1;
        }			
        mNullFirst = nullFirst?1:-1;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Null and the empty string are treated alike as blank. A non-String argument throws
		// ClassCastException.
		boolean o1Blank = o1 == null || ((String)o1).isEmpty();
		boolean o2Blank = o2 == null || ((String)o2).isEmpty();
		
		if ( !o1Blank &&  !o2Blank ) {
			// Both values are not null, compare the values.
			return mASC * ((String)o1).compareTo((String)o2);
		} else if (!o1Blank) {
	        // If o1 is not null, return 1 or where null value appears based on mNullFirst value.
	        return 1 * mNullFirst;
	    } else if (!o2Blank) {
	        // o2 is not  null, return -1 or where null value appears based on mNullFirst value.
	        return -1 * mNullFirst;
	    }

		// Both are null, defined as equal.
		return 0;
	}
}
