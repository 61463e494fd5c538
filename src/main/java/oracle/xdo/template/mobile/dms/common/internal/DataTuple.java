/*
 * Holds an ordered list of member values that sort as a compound key, with each member typed
 * through IData.CLASS2TYPE. addMember replaces a null with "", since a null is typed as text, so a
 * missing member is always "" and never null, while MIN_VALUE markers stand in for missing numbers
 * and dates in serializeAt and compareTo. compareTo orders tuples member by member, and
 * ReverseComparator flips it for descending sorts. cloneTuple and union build new tuples and leave
 * the receiver unchanged.
 */
package oracle.xdo.template.mobile.dms.common.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.IData;

/**
 * preliminary support for the multi-keys based LOVs with multi-attributes.
 *
 */
public class DataTuple implements Comparable<DataTuple>, IData
{
    //
    // Data fields
    //
    protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.common.internal");
    /**
     * Holds only normalized values from addMember, or a copy of another tuple's list.
     */
    List<Object> mMembers = null;


    //
    // Constructors
    //

    public DataTuple()
    {
        mMembers = new ArrayList<Object>(1);
    }

    public DataTuple( Object ... members)
    {
        mMembers = new ArrayList<Object>(members.length);

        for( Object member : members)
        {
            addMember( member);
        }
    }

    private DataTuple( DataTuple tp)
    {
        mMembers = new ArrayList<Object>(tp.mMembers);
    }

    /**
     * Returns "" both for empty strings and for the MIN_VALUE markers, so serialized missing
     * values and empty text look the same. Unsupported non-numeric members are logged and also
     * give "".
     */
    public final String serializeAt( int index)
    {
        Object memberValue = mMembers.get(index);
        String output = "";

        IData.TYPE ty = getType(memberValue);

        switch ( ty)
        {
            case STRING:
                if( memberValue != null && ((String)memberValue).length()>0)
                    output = memberValue.toString();
                break;
            case INTEGER:
                if ( memberValue != null && (Integer)memberValue != Integer.MIN_VALUE)
                    output = memberValue.toString();
                break;
            case DOUBLE:
                if ( memberValue != null && (Double)memberValue != Double.MIN_VALUE)
                    output = memberValue.toString();
                break;
            case LONG:
                if( memberValue != null && (Long)memberValue != Long.MIN_VALUE)
                    output = memberValue.toString();
                break;
            case DATE:
                if( memberValue != null && ((Date)memberValue).getTime() != Long.MIN_VALUE)
                    output = memberValue.toString();
                break;
            case BOOLEAN:
                if( memberValue != null)
                    output = memberValue.toString();
                break;
            case UNSUPPORTED:
                if ( !(memberValue instanceof Number))
                {
                    sLog.warning("Unsupported type for "+memberValue);
                }
                else
                    output = memberValue.toString();
                break;
            default:
                break;
        }

        return output;
    }
    //
    // Methods
    //

    public DataTuple addMember( Object memberValue)
    {
        // A null has no class, so getType types it as text and it is stored as the empty string.
        TYPE ty = getType(memberValue);

        switch ( ty)
        {
            case STRING:
                memberValue = memberValue != null? memberValue : "";
                break;
            case INTEGER:
                memberValue = memberValue != null? memberValue : Integer.MIN_VALUE;
                break;
            case DOUBLE:
                // A missing double is stored as Double.MIN_VALUE, which compareTo sorts before
                // every number.
                memberValue = memberValue != null? memberValue : Double.MIN_VALUE;
                break;
            case LONG:
                memberValue = memberValue != null? memberValue : Long.MIN_VALUE;
                break;
            case DATE:
                memberValue = memberValue != null? memberValue : new Date( Long.MIN_VALUE);
                break;
            case UNSUPPORTED:
                if ( !(memberValue instanceof Number))
                {
                    sLog.warning("Unsupported type for "+memberValue);
                }
                break;
            default:
                break;
        }

        mMembers.add( memberValue);

        return this;
    }

    public int getMemberCount()
    {
        return this.mMembers.size();
    }

    /**
     * Compares only the first min(size, other size) positions, so tuples that agree there compare
     * as 0 even if one is longer. For example, ("a", 3) versus ("a", 5) returns -1 at position 1.
     * The other tuple's member at each position must be of the same class, or the cast throws
     * ClassCastException.
     */
    public int compareTo( final DataTuple other)
    {
        int v = 0;

        int memCnt = other.getMemberCount();
        int minSize = mMembers.size() < memCnt ? mMembers.size() : memCnt;

        for(int i = 0; i < minSize; i++)
        {
            // Uses the map lookup directly, so an unmapped class gives null here rather than
            // UNSUPPORTED.
            IData.TYPE ty = getType(i);

            // A null member is stored as "", which sorts before a member of any type.
            if ( "".equals(mMembers.get(i)) != "".equals(other.get(i)))
            {
                v = "".equals(mMembers.get(i)) ? -1 : 1;
                break;
            }

            // A type not found in the map means a numeric class other than the mapped ones. Such
            // members are compared as numbers, and later members decide only when they are equal.
            if ( ty == null)
            {
                // it may be a number type of double or long, for example, a decimal value as 3.000005E7
                Object obj = mMembers.get( i);

                if ( obj instanceof Number)
                {
                    double dbl1 = ((Number) obj).doubleValue();
                    double dbl2 = ((Number) other.get(i)).doubleValue();

                    // For example, 3.000005E7 against 3.0E7 gives a positive difference and 1.
                    v = (dbl1 - dbl2) > 0? 1:((dbl1 - dbl2) < 0? -1: 0);
                }
                else v = 0;  // unsupported type
                if ( v != 0)
                    break;
                continue;
            }

            switch ( ty)
            {
                case STRING:
                    v = ((String)mMembers.get(i)).compareTo((String) other.get(i));
                    break;
                case INTEGER:
                    v = ((Integer)mMembers.get(i)).compareTo((Integer) other.get(i));
                    break;
                case DOUBLE:
                    // Double.MIN_VALUE is the smallest positive double, so Double.compareTo alone
                    // would place the marker after negative values; the explicit branch puts it
                    // first instead.
                    Double d1 = (Double)mMembers.get(i), d2 = (Double) other.get(i);
                    // the null marker Double.MIN_VALUE sorts before every number
                    v = !d1.equals(d2) && (d1 == Double.MIN_VALUE || d2 == Double.MIN_VALUE)
                        ? (d1 == Double.MIN_VALUE ? -1 : 1) : d1.compareTo(d2);
                    break;
                case LONG:
                    v = ((Long)mMembers.get(i)).compareTo((Long) other.get(i));
                    break;
                case DATE:
                    Object dd = mMembers.get(i);

                    if ( dd instanceof Double)
                        v = 1;

                    else v = ((Date)dd).compareTo((Date) other.get(i));
                    break;
                case BOOLEAN:
                    v = ((Boolean)mMembers.get(i)).compareTo((Boolean) other.get(i));
                    break;
                default:
                    v = 0;
                    break;
            }
            // the first differing member decides the order
            if ( v !=0)
                break;
        }

        return v;
    }

    public Object get( int i)
    {
        return mMembers.get( i);
    }

    @Override
    public String toString()
    {
        return mMembers.toString();
    }

    public DataTuple cloneTuple()
    {
        return new DataTuple( this);
    }

    /**
     * Throws if memberIndex is out of range; returns null for member classes missing from
     * CLASS2TYPE.
     */
    public IData.TYPE getType( int memberIndex)
    {
        return IData.CLASS2TYPE.get(mMembers.get(memberIndex).getClass());
    }

    /**
     * Members of tp go through addMember again; they are already normalized, so they are stored
     * unchanged after this tuple's own members.
     */
    public DataTuple union( DataTuple tp)
    {
        DataTuple tmp =  cloneTuple();
        int cnt = tp.getMemberCount();

        for(int i = 0; i < cnt; ++i)
        {
            tmp = tmp.addMember( tp.get((i)));
        }

        return tmp;
    }

    /**
     * Unlike getType(int), this never returns null: null values map to STRING and unmapped classes
     * map to UNSUPPORTED.
     */
    public static IData.TYPE getType( Object value)
    {
        IData.TYPE ty = value == null ? IData.TYPE.STRING : IData.CLASS2TYPE.get(value.getClass());
        return ty ==null? IData.TYPE.UNSUPPORTED: ty;
    }

    /**
     * Supports descending order in a general-purpose data tuple.
     *
     */
    public static class ReverseComparator implements Comparator< DataTuple>
    {
        /**
         * Swaps the operands so that tuples sort in descending order.
         */
        public int compare( DataTuple o1, DataTuple o2)
        {
            return o2.compareTo(o1);
        }
    }


}
