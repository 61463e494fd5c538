package oracle.xdo.template.online.dms.formula;

import java.util.Comparator;

/**
 * Orders values as Strings and treats null and "" alike as blank. Non-String arguments throw
 * ClassCastException at the cast.
 */
class TextComparator implements Comparator<Object> {
    // Either descending or ascending order
    int mASC = 1;
    int mNullFirst = 1;

    public TextComparator(boolean nullFirst, String order) {
            // Any order value other than "descending", including null, sorts ascending.
            if ("descending".equals(order) ) {
                    mASC = -1;
            }
            mNullFirst = ( nullFirst )?1:-1;
    }
    
    @Override
    public int compare(final Object o1, final Object o2) {
    	boolean o1Blank = (o1 == null || ((String)o1).isEmpty());
    	boolean o2Blank = (o2 == null || ((String)o2).isEmpty());
            // Only the comparison of two non-blank values is reversed by descending order. The
            // placement of blanks depends on mNullFirst alone.
            if ( !o1Blank && !o2Blank ) {
                return mASC * ((String) o1).compareTo((String) o2);
            } else {
                // At least one of the arguments is blank:
                // o1 defined and o2 blank    -> 1 * mNullFirst
                // o1 blank and o2 defined    -> -1 * mNullFirst
                // both blank                 -> 0
              if ( o2Blank && !o1Blank ) {
                        // With nullFirst true, compare("a", "") returns 1, so blanks sort before
                        // values in either direction.
                        return 1 * mNullFirst;
        }
              if ( o1Blank && !o2Blank ) {
                        return -1 * mNullFirst;
              }
              return 0;
          }
    }
}
