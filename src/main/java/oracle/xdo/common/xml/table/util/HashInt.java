package oracle.xdo.common.xml.table.util;

/**
 * This class implements a very simple int hash set internally using self-customized Entry.
 */
public final class HashInt {
	/**
	 * Resize happens once entries exceed 70% of the slot count, e.g. 1024 slots allow 716.
	 */
	private static final double LOAD_FACTOR = 0.7;

	private Entry[] mEntries;
	private int mCount; // keep the used slot amount
	private int mMaxCount; // number of used slots can reach before resize

	/**
	 * Zero or negative asks for 32768 slots; anything under 1024 is raised to 1024.
	 */
	public HashInt(int size) {
		int sz;

		if (size <= 0) {
			sz = 32 * 1024;
		} else if (size < 1024) {
			sz = 1024;
		} else {
			sz = size;
		}
		mEntries = new Entry[sz];
		mCount = 0;
		mMaxCount = (int)(sz * LOAD_FACTOR);
		if (mMaxCount < 3) {
			mMaxCount = 3; // to avoid the int keys into the 0 index only
		}
	}

	public HashInt() {
		this(-1);
	}

	public int[] getKeys() {
		int[] result = new int[mCount];
		Entry[] entries = mEntries;
		int idx = 0;

		for (int i = 0; i < entries.length; i++) {
			for (Entry entry = entries[i]; entry != null; entry = entry.mNext) {
				result[idx++] = entry.mKey;
			}
		}
		return result;
	}

	static final class Entry {
		private int mKey;
		private int mHash;
		private Entry mNext;

		public Entry(int key, int hash) {
			mKey = key;
			mHash = hash;
		}
	};

	private static int hash(int h) {
		// This function ensures that hashCodes that differ only by
		// constant multiples at each bit position have a bounded
		// number of collisions (approximately 8 at default load factor).
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}

	/**
	 * Remainder of the mixed hash with its sign bit cleared, so the index is never negative.
	 */
	private static int indexFor(int h, int length) {
		return (h & 0x7fffffff) % length;
	}

	// calculate the result to make sure the size can not reach load factor after n keys added
	public static int getAdjustedSize(int n) {
		return (int)(Math.ceil(((double)n) / LOAD_FACTOR));
	}

	/**
	 * Returns the key when present, -1 when absent; a stored -1 cannot be told from a miss.
	 */
	public int get(int key) {
		Entry[] entries = mEntries;
		int hash = hash(key);
		int j = indexFor(hash, entries.length);
		// iterate all the entries at this slot
		for (Entry entry = entries[j]; entry != null; entry = entry.mNext) {
			if (entry.mKey == key) {
				// notice mKey can be zero, it means found in this map
				return entry.mKey;
			}
		}
		return -1;
	}

	/**
	 * Adds the key at the head of its chain; returns the key if already present, else -1.
	 */
	public int put(int key) {
		Entry[] entries = mEntries;
		int hash = hash(key);
		int j = indexFor(hash, entries.length);

		// iterate all the entries at this slot
		for (Entry entry = entries[j]; entry != null; entry = entry.mNext) {
			if (entry.mKey == key) {
				// notice mKey can be zero, it means found in this map
				return entry.mKey;
			}
		}

		// not found, then just create new entry and put it as the head
		Entry entry = new Entry(key, hash);

		entry.mNext = entries[j];
		entries[j] = entry;
		mCount++;
		if (mCount > mMaxCount) {
			// Doubling keeps the load below 0.7; stored hashes avoid recomputing during the
			// rehash.
			resize(calcNewSize(entries.length));
		}
		return -1;
	}

	// Using new size: 2n
	private static int calcNewSize(int oldSize) {
		return oldSize * 2;
	}

	private void resize(int newSize) {
		Entry[] newEntries = new Entry[newSize];
		Entry[] entries = mEntries;

		for (int i = 0; i < entries.length; i++) {
			Entry entry = entries[i];

			while (entry != null) {
				Entry entry1 = entry;

				entry = entry.mNext;

				int newIdx = indexFor(entry1.mHash, newSize);

				entry1.mNext = newEntries[newIdx];
				newEntries[newIdx] = entry1;
			}
		}
		mEntries = newEntries;
		mMaxCount = (int)(newSize * LOAD_FACTOR);
	}

	public int size() {
		return mCount;
	}
}
