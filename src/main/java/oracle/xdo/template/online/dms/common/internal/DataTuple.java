/*
 * Holds an ordered row of typed values that can be compared, sorted and printed. addMember turns a
 * null into an empty string, so a tuple never stores null, while the typed MIN_VALUE markers stand
 * for empty numbers and dates. serializeAt prints those markers as empty text. compareTo orders
 * tuples member by member, and ReverseComparator flips that order for descending sorts. union and
 * cloneTuple copy the member list into a new tuple and leave the original unchanged.
 */
package oracle.xdo.template.online.dms.common.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import oracle.xdo.template.online.dms.common.DMSLoggerManager;
import oracle.xdo.template.online.dms.common.IData;

public class DataTuple implements Comparable<DataTuple>, IData {

    /**
     * Swaps the arguments so that sorting with it yields descending order.
     */
    public static class ReverseComparator implements Comparator<DataTuple> {
        public ReverseComparator() {
        }

        public int compare(DataTuple o1, DataTuple o2) {
            return o2.compareTo(o1);
        }
    }
    
    
    /**
     * Used for warnings about members whose class has no TYPE mapping.
     */
    protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.online.dms.common.internal");
    List<Object> mMembers = null;

    /**
     * Starts empty; members are appended with addMember.
     */
    public DataTuple() {
        mMembers = new ArrayList<Object>(1);
    }

    /**
     * Each argument goes through addMember, so null arguments become empty strings.
     */
    public DataTuple(Object... members) {

        mMembers = new ArrayList<Object>(members.length);
        for(Object member : members) {
            addMember(member);
        }
    }

    /**
     * Copies the list but shares the member objects, which are stored as given.
     */
    private DataTuple(DataTuple tp) {
        mMembers = new ArrayList<Object>(tp.mMembers);
    }

    /**
     * A member equal to its type's empty marker prints as "", so an Integer holding
     * Integer.MIN_VALUE gives "" rather than its digits.
     */
    public final String serializeAt(int index) {

        Object memberValue = mMembers.get(index);
        String output = "";

        switch(getType(memberValue)) {
            case STRING:
                if (memberValue != null && ((String)memberValue).length() > 0) {
                    output = memberValue.toString();
                }
                break;
            case INTEGER:
                if (memberValue != null &&
                    ((Integer)memberValue).intValue() != Integer.MIN_VALUE) {
                    output = memberValue.toString();
                }
                break;
            case DOUBLE:
                if (memberValue != null &&
                    ((Double)memberValue).doubleValue() != Double.MIN_VALUE) {
                    output = memberValue.toString();
                }
                break;
            case LONG:
                if (memberValue != null &&
                    ((Long)memberValue).longValue() != Long.MIN_VALUE) {
                    output = memberValue.toString();
                }
                break;
            case DATE:
                if (memberValue != null &&
                    ((Date)memberValue).getTime() != Long.MIN_VALUE) {
                    output = memberValue.toString();
                }
                break;
            case BOOLEAN:
                if (memberValue != null) {
                    output = memberValue.toString();
                }
                break;
            case UNSUPPORTED:
                sLog.warning("Unsupported type for " + memberValue);
                break;
        }
        return output;
    }

    /**
     * Returns this so calls can be chained; a member of an unmapped class is stored unchanged
     * after a warning.
     */
    public DataTuple addMember(Object memberValue) {

        switch(getType(memberValue)) {
            case STRING:
                memberValue = memberValue != null ? memberValue : "";
                break;
            case INTEGER:
                // A null cannot be typed by class: getType types it as text, so it takes the
                // STRING branch and these null branches are not reached.
                memberValue = memberValue != null ? memberValue : Integer.MIN_VALUE;
                break;
            case DOUBLE:
                memberValue = memberValue != null ? memberValue : Double.MIN_VALUE;
                break;
            case LONG:
                memberValue = memberValue != null ? memberValue : Long.MIN_VALUE;
                break;
            case DATE:
                memberValue = memberValue != null ? memberValue : new Date(Long.MIN_VALUE);
                break;
            case UNSUPPORTED:
                sLog.warning("Unsupported type for " + memberValue);
                break;
            default:
                break;
        }

        mMembers.add(memberValue);
        return this;
    }

    public int getMemberCount() {
        return mMembers.size();
    }

    /**
     * Compares member by member over the shorter length and stops at the first difference. Tuples
     * that differ only in length compare equal. Members at the same position must be of the same
     * class, or the cast fails; only an empty string (a null member) sorts before any member.
     */
    public int compareTo(DataTuple other) {

        int v = 0;
        final int memCnt = other.getMemberCount();
        final int minSize =
            mMembers.size() < memCnt ? mMembers.size() : memCnt;
        // Example: ("a", 3) against ("a", 5) gives 0 for "a", then -1 from the integers, and the
        // loop stops there.
        for (int i = 0; i < minSize; ++i) {
            final TYPE ty = getType(i);
            // A null member is stored as "", which sorts before a member of any type.
            if ("".equals(mMembers.get(i)) != "".equals(other.get(i))) {
                v = "".equals(mMembers.get(i)) ? -1 : 1;
                break;
            }
            switch(ty) {
                case STRING:
                    v = ((String)mMembers.get(i)).compareTo((String)other.get(i));
                    break;
                case INTEGER:
                    v = ((Integer)mMembers.get(i)).compareTo((Integer)other.get(i));
                    break;
                case DOUBLE:
                    Double d1 = (Double)mMembers.get(i), d2 = (Double)other.get(i);
                    // the null marker Double.MIN_VALUE sorts before every number
                    v = !d1.equals(d2) && (d1 == Double.MIN_VALUE || d2 == Double.MIN_VALUE)
                        ? (d1 == Double.MIN_VALUE ? -1 : 1) : d1.compareTo(d2);
                    break;
                case LONG:
                    v = ((Long)mMembers.get(i)).compareTo((Long)other.get(i));
                    break;
                case DATE:
                    v = ((Date)mMembers.get(i)).compareTo((Date)other.get(i));
                    break;
                case BOOLEAN:
                    v = ((Boolean)mMembers.get(i)).compareTo((Boolean)other.get(i));
                    break;
            }
            if (v != 0)
                break;
        }
        return v;
    }

    public Object get(int i) {
        return mMembers.get(i);
    }

    @Override
    public String toString() {
        return mMembers.toString();
    }

    public DataTuple cloneTuple() {
        return new DataTuple(this);
    }

    /**
     * Looks up the exact class, so a member of an unmapped class gives null here, unlike the
     * static overload, which gives UNSUPPORTED.
     */
    public TYPE getType(int memberIndex) {
        return CLASS2TYPE.get(mMembers.get(memberIndex).getClass());
    }

    /**
     * Returns a copy of this tuple with the members of the given tuple appended.
     * @param tp
     * @return
     */
    public DataTuple union(DataTuple tp) {
        // Appended members go through addMember again; the receiver and tp are not changed.
        DataTuple tmp = cloneTuple();
        final int cnt = tp.getMemberCount();
        for (int i = 0; i < cnt; ++i) {
            tmp = tmp.addMember(tp.get(i));
        }
        return tmp;
    }

    public static TYPE getType(Object value) {
        // A null value counts as STRING, which matches addMember storing it as an empty string.
        TYPE ty = value == null ? TYPE.STRING : CLASS2TYPE.get(value.getClass());
        if(ty == null) {
            return IData.TYPE.UNSUPPORTED;
        } else {
            return ty;
        }
    }
}
