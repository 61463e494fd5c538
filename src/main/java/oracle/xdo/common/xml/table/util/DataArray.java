package oracle.xdo.common.xml.table.util;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.xml.table.XTConstants.DTYPE;

/**
 * This array is backed up for storage, so that its using memory
 * is not same as the size of stored data
 */
public final class DataArray {
	/**
	 * Elements live in segments of 8192 (1 << 13); index 10000 is segment 1, offset 1808.
	 */
	private final int ARRAY_SIZE_SHIFT_LEFT /* for power of 2 */ = 13;
	// <b>Note</b>: please make sure ARRAY_SIZE is power of 2,
	// and change also ARRAY_SIZE_SHIFT_LEFT also to log 2 of ARRAY_SIZE.
	// For example, if ARRAY_SIZE is changed to 4096, change ARRAY_SIZE_SHIFT_LEFT to 12,
	// if ARRAY_SIZE is changed to 16384, change ARRAY_SIZE_SHIFT_LEFT to 14.
	private final int ARRAY_SIZE = 1 << ARRAY_SIZE_SHIFT_LEFT; // power of 2
	private final int ARRAY_SIZE_MASK = ARRAY_SIZE - 1;
	private final int INIT_SIZE = 4096; // power of 2
	private int mSize = 0; // the real number of data (data area)
	/**
	 * Segment directory, doubled when full; 4096 segments hold over 33 million elements before any
	 * growth.
	 */
	private Object[] mArray = new Object[INIT_SIZE]; // to hold each sub arrays
	private int mArrayCnt = 0; // filled elements amount in mArray
	private DTYPE mType;
	private Object[] mCompactArray = null;

	public DataArray(DTYPE type) {
		mType = type;
	}

	/**
	 * Appends at mSize, opening a new segment when the offset wraps to 0.
	 */
	public void add(Object data) {
		if (mArray == null) {
			throw new XDORuntimeException("mArray is null, compact has been called before add.");
		}
		int idx1 = mSize >>> ARRAY_SIZE_SHIFT_LEFT;
		int idx2 = mSize & ARRAY_SIZE_MASK;
		Object[] subArr = null;

		if (idx1 >= mArrayCnt) {
			// expand if needed
			if (mArrayCnt >= mArray.length) {
				int size = mArray.length;
				int newSize = size * 2;
				Object[] newArray = new Object[newSize];

				System.arraycopy(mArray, 0, newArray, 0, size);
				mArray = newArray;
			}
			mArrayCnt ++;
			mArray[idx1] = subArr = new Object[ARRAY_SIZE];
		} else {
			subArr = (Object[])mArray[idx1];
		}
		subArr[idx2] = data;
		mSize++;
	}

	// @param idx 0 based, means 0 ~ N - 1
	// @param data the data to be filled in
	public void setValue(int idx, Object data) {
		if (mArray == null) {
			throw new XDORuntimeException("mArray is null, compact has been called before add.");
		}
		int idx1 = idx >>> ARRAY_SIZE_SHIFT_LEFT; // new segment to be filled
		int idx2 = idx & ARRAY_SIZE_MASK;
		Object[] subArr = null;

		if (idx1 >= mArrayCnt) {
			// init one segment if needed
			while (idx1 >= mArrayCnt) {
				// expand if needed
				if (mArrayCnt >= mArray.length) {
					int size = mArray.length;
					int newSize = size * 2;
					Object[] newArray = new Object[newSize];

					System.arraycopy(mArray, 0, newArray, 0, size);
					mArray = newArray;
				}
				mArray[mArrayCnt++] = subArr = new Object[ARRAY_SIZE];
			}
		} else {
			subArr = (Object[])mArray[idx1];
		}
		subArr[idx2] = data;
		idx++; // now total size
		if (idx >= mSize) {
			mSize = idx;
		}
	}

	// @param idx 0 based across sub arrays, means 0 ~ N - 1
	public Object get(int idx) {
		// Reads beyond mSize fail even if a segment slot exists.
		if (idx >= 0 && idx < mSize) {
			if (mCompactArray != null ) {
				return mCompactArray[idx];
			} else {
				int idx1 = idx >>> ARRAY_SIZE_SHIFT_LEFT;
				int idx2 = idx & ARRAY_SIZE_MASK;
				Object[] subArr = (Object[])mArray[idx1];

				return subArr[idx2];
			}
		} else {
			throw new XDORuntimeException("Array index ("+String.valueOf(idx)+") out of bound . Expected between 0 to "+String.valueOf(mSize-1)+".");
		}
	}

	public boolean isCompacted() {
		return mCompactArray != null;
	}

	/**
	 * Copies all data into one flat array and drops the segments, so later add or setValue throws.
	 * Calling it again does nothing.
	 */
	public void compact() {
		if (mCompactArray == null) {
			mCompactArray = new Object[mSize];

			for (int idx1 = 0, cIdx = 0; idx1 < mArrayCnt && cIdx < mSize; cIdx += ARRAY_SIZE, idx1++) {
				// The last segment is copied only up to mSize.
				int size = mSize - cIdx;

				if (size > ARRAY_SIZE ) size = ARRAY_SIZE;
				System.arraycopy(mArray[idx1], 0, mCompactArray, cIdx, size);
				mArray[idx1] = null; // release it
			}
			mArray = null;
		}
	}

	public int size() {
		return mSize;
	}

	/**
	 * Only the size is reset; segments and their values are kept and overwritten by later adds.
	 */
	public void clear() {
		mSize = 0;
	}
}
