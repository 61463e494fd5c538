/*
 * Orders Numbers by their double values for sorting lists of values. "descending" flips the
 * numeric order, and nullFirst alone decides whether nulls come before or after every number.
 */
package oracle.xdo.template.online.dms.formula;

import java.util.Comparator;

class NumberComparator implements Comparator<Object> {
    
    int mASC = 1;
    int mNullFirst = 1;
    public NumberComparator (boolean nullFirst, String order){
        if ("descending".equals (order)) {
            mASC = -1;
        }
        // Example with nullFirst true: compare(5, null) returns 1, so null sorts first.
        mNullFirst = nullFirst ? 1 : -1;
    }

    @Override
    public int compare (Object o1, Object o2) {
        if (o1 != null && o2 != null){
            double v = ((Number)o1).doubleValue () - ((Number)o2).doubleValue ();
            if ( v != 0)
                return mASC * (v > 0 ? 1 : -1);
        }else if (o1 == null && o2 == null)
            return 0;
        else if (o2 == null)
            return 1 * mNullFirst;
        else if (o1 == null)
            return -1 * mNullFirst;
        return 0;
    }

}
