package oracle.xdo.common.xml.table.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An interned string pool implementation.
 */
public final class InternString
{
    private static final double LOAD_FACTOR = 0.75;
    //
    private volatile Entry[] mEntries;
    private int mCount;
    private int mMaxCount;

    public InternString(int size)
    {
        int sz;

        // Zero or a negative size picks the default capacity; positive sizes below 1067 are raised
        // to 1067, and larger ones are rounded by PrimeTable.getPrime.
        if (size <= 0)
            sz = 131071;
        else if (size < 1067)
            sz = 1067;
        else
            sz = PrimeTable.getPrime(size);
        //
        mEntries = new Entry[sz];
        mCount = 0;
        // The table grows once the count passes three quarters of the bucket count, e.g. 1067
        // buckets give a limit of 800 entries.
        mMaxCount = (int)(sz * LOAD_FACTOR);
        if (mMaxCount < 3)
            mMaxCount = 3;
    }

    public InternString()
    {
        this(-1);
    }

    /**
     * Returns the pooled instance equal to s, adding s itself when no equal string is present; a
     * null s throws from hashCode.
     */
    public String intern(String s)
    {
        String v = get(s);

        if (v == null)
        {
            // The lookup runs without the lock, and put searches again under the lock so a string
            // added meanwhile is not stored twice.
            put(s);
            return s;
        }
        return v;
    }

    private String get(String key)
    {
        final Entry[] entries = mEntries;
        final int hash = key.hashCode();
        // Masking the sign bit keeps the bucket index non-negative for negative hash codes.
        final int index = (hash & 0x7fffffff) % entries.length;
        Entry entry = entries[index];

        while (entry != null)
        {
            if ((hash == entry.mHash) &&
                ((entry.mKey == key) || entry.mKey.equals(key)))
                return entry.mKey;
            entry = entry.mNext;
        }
        return null;
    }

    /**
     * This method is only called internally and is synchronized
     * on the pool itself.
     */
    private synchronized String put(String key)
    {
        final Entry[] entries = mEntries;
        final int hash = key.hashCode();
        final int index = (hash & 0x7fffffff) % entries.length;
        Entry entry = entries[index];

        while (entry != null)
        {
            if ((hash == entry.mHash) &&
                ((entry.mKey == key) || entry.mKey.equals(key)))
            {
                /* return entry - already exists */
                return entry.mKey;
            }

            entry = entry.mNext;
        }
        /* create a new entry at the head of the bucket */
        entry = new Entry(key, hash, mCount);
        {
            entry.mNext = entries[index];
            entries[index] = entry;
        }

        mCount++;

        /* increase the count. If we exceed the max, then resize */
        if (mCount > mMaxCount)
        {
            resize(calcNewSize(entries.length));
        }

        return null;
    }


    /**
     * Adds the key if it is not present yet and returns its entry.
     * This method is not synchronized.
     */
    public Entry putAndGetEntry(String key)
    {
        final Entry[] entries = mEntries;
        final int hash = key.hashCode();
        final int index = (hash & 0x7fffffff) % entries.length;
        Entry entry = entries[index];

        while (entry != null)
        {
            if ((hash == entry.mHash) &&
                ((entry.mKey == key) || entry.mKey.equals(key)))
            {
                /* return entry - already exists */
                return entry;
            }

            entry = entry.mNext;
        }
        /* create a new entry at the head of the bucket */
        entry = new Entry(key, hash, mCount);
        {
            entry.mNext = entries[index];
            entries[index] = entry;
        }

        mCount++;

        /* increase the count. If we exceed the max, then resize */
        if (mCount > mMaxCount)
        {
            resize(calcNewSize(entries.length));
        }

        return entry;
    }

    /**
     * Triples the size and rounds up through PrimeTable, e.g. 1067 becomes getPrime(3202).
     */
    private static int calcNewSize(int oldSize)
    {
        /* generate a new size */
        int newSize = oldSize * 3 + 1;
        // get new prime
        newSize = PrimeTable.getPrime(newSize);
        return newSize;
    }

    /**
     * Entries are relinked, not copied, so each Entry keeps its index; the new array is published
     * only after every chain is rebuilt.
     */
    private void resize(int newSize)
    {
        final Entry[] entries = mEntries;
        final Entry[] newEntries = new Entry[newSize];

        /* copy from old array */
        for (int i = 0; i < entries.length; i++)
        {
            Entry entry = entries[i];
            while (entry != null)
            {
                Entry current = entry;
                entry = entry.mNext;
                /* compute its new index, then add to the new head */
                int newIdx = (current.mHash & 0x7fffffff) % newSize;
                current.mNext = newEntries[newIdx];
                newEntries[newIdx] = current;
            }
        }

        mEntries = newEntries;
        mMaxCount = (int)(newSize * LOAD_FACTOR);
    }


    /**
     * Binary format.
     * First 4 bytes: table size.
     * Then each string, in index order.
     */
    public void writeToRAF(RandomAccessFile raf) throws IOException
    {
        final Entry[] entries = mEntries;
        // Strings are written by insertion index rather than bucket order, so a reader that
        // assigns indexes in read order gets the same index for each string.
        final String[] strArr = new String[mCount];

        raf.getFilePointer();
        raf.writeInt(mCount);

        /* first collect all entries by their index */
        for (int i = 0; i < entries.length; i++)
        {
            Entry entry = entries[i];

            while (entry != null)
            {
                strArr[entry.mIndex] = entry.mKey;
                entry = entry.mNext;
            }
        }

        /* then write all the strings, in order. */
        for (int i = 0; i < mCount; i++)
        {
            DataIO.writeStr(raf, strArr[i]);
        }
    }


    /**
     * Read from raf to build up the string table.
     * Writing to this object is not thread-safe.
     */
    public String[] readFromRAF(RandomAccessFile raf) throws IOException
    {
        // Entries read are added to this pool, and the returned array holds them in file order so
        // position i matches index i.
        final int sz = raf.readInt();
        final String[] arr = new String[sz];

        String s = null;
        /* read 256 initially for a string builder for
         * appending the strings
         */
        StringBuilder sb = new StringBuilder(256);

        /* size is 2 * expected count */
        if (sz > 0)
            resize(sz * 2);

        /* read in the string */
        for (int i = 0; i < sz; i++)
        {
            /* read each String once, and then write it to the array for later index fill in */
            s = DataIO.readStr(raf, sb);
            put(s);
            /* put the string into current slot and advance */
            arr[i] = s;
        }
        return arr;
    }

    public int size()
    {
        return mCount;
    }

    public static final class Entry
    {
        private static final long serialVersionUID = -8698613997821876796L;

        private String mKey;
        private int mHash;
        private Entry mNext;
        private int mIndex;

        public Entry(String key, int hash, int index)
        {
            mKey = key;
            mHash = hash;
            mIndex = index;
        }

        @Override
        public String toString()
        {
            return mKey;
        }

        public String getKey()
        {
            return mKey;
        }

        /**
         * The index is the unique int number for each string added. This
         * is designed for helping in incrementally write this string table
         */
        public int getIndex()
        {
            return mIndex;
        }
    }
}
