package oracle.xdo.excel.biff;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.io.LE;

public class SST extends BIFFBlock {
  protected Vector mStrs = new Vector();
  private Hashtable mHash;
  protected long mTotalNumStrs = 0;
  private int mStrCountInSST = 0;

  /**
   * Creates SST from all SST and CONTINUE records.
   * The following case, it is necesarry to create SST
   * at once from all rawSST and CONTINUEs. For example,
   * the REAL data of "1st string of SST in SST+CONTINUE"
   * may not be simple (need multi-byte characters)
   * and CONTINUES applies for the 1st string.
   * For this case, the last arg end is the end of the
   * SST and CONTINUE blocks.
   *
   * @param data
   *
   * @param start
   *           starts from the SST record.
   *
   * @param end : ends at the last CONTINUE.
   */
  public SST(byte[] data, int start, int end ) {
    byte[] b = new byte[end - start + 1];
    System.arraycopy(data, start, b, 0, end - start + 1);

    // Bytes 4..7 hold the total string count; the value is read but not kept.
    LE.readInt32(b, 4);
    // Offset 8 assumes a 4-byte record header before the counts; the byte[] constructor below has
    // no header and reads at 4.
    mStrCountInSST = LE.readInt32(b, 8);

    if( mStrCountInSST > 0 ) {
      parse(b, 12);
    }
  }

  public SST(byte[] data ) {
    LE.readInt32(data, 0);
    mStrCountInSST = LE.readInt32(data, 4);

    if( mStrCountInSST > 0 ) {
      parse(data, 8);
    }
  }

  public SST() {
  }

  /**
   * Record header plus the largest data part.
   */
  private static final int MAX_RECORD_SIZE = 8228;

  /**
   * A string cut off at the end of one record, waiting for the next CONTINUE.
   */
  private BIFFString mPrevStr = null;

  /**
   * Add data in CONTINUE.
   */
  public void addCONTINUE(byte[] data, int start, int end)
  {
    byte[] b = new byte[end - start + 1];
    System.arraycopy(data, start, b, 0, end - start + 1);
    // Skips the 4-byte CONTINUE header.
    parse(b, 4);
  }

  public void addCONTINUE(byte[] data) {
    parse(data, 0);
  }

  public void parse(byte[] data, int pos) {
    BIFFString s = null;

    // Stops at the declared count so that trailing bytes are not read as strings.
    while (pos < data.length && mStrs.size() < mStrCountInSST) {
      if (mPrevStr != null) {
        s = mPrevStr;
        s.addCONTINUE(data, pos);
        mPrevStr = null;
      } else {
        s = new BIFFString( data, pos, 16 );
      }

      if (s.continues()) {
        mPrevStr = s;
        // Unfinished strings are not added; the next CONTINUE completes them before the loop moves
        // on.
        break;
      }

      mStrs.addElement(s.toString());

      pos += s.size();
    }
  }


  public String getString(int sstNo) {
    if (sstNo < mStrs.size()) {
      return (String)mStrs.elementAt(sstNo);
    } else {
      // An out-of-range index gives this marker text rather than an exception.
      return "ERROR!!!";
    }
  }

  public int getNumString() {
    return mStrs.size();
  }

  public void clear() {
    // Must be called before addString or getSSTNo, since mHash is null until then.
    mStrs = new Vector();
    mHash = new Hashtable();

    mTotalNumStrs = 0;
  }

  public int addString(String str) {
    // Counts every use, while mStrs keeps only distinct strings.
    mTotalNumStrs++;
    return getSSTNo(str);
  }

  public int getSSTNo(String str) {
    Integer sstNo = (Integer)mHash.get(str);

    if (sstNo == null) {
      // A new string gets the next index, so indexes match the order of first use.
      int no = mStrs.size();
      mStrs.addElement(str);
      mHash.put(str, new Integer(no));
      return no;
    } else {
      return sstNo.intValue();
    }
  }

}
