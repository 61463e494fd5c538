package oracle.xdo.common.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

import oracle.xdo.common.io.BE;
import oracle.xdo.common.io.BufferedRandomAccessFile;
import oracle.xdo.common.log.Logger;

/**
 * This collection class can be used to store a large number of strings.
 * This collections class stores strings in an external disk file whereas the
 * hash table is stored in memory. When the load factor is exceeded, the hash
 * table is doubled and the collision chains in the string table are rebuilt.
 * Each id pointer in the index file is 8 bytes long. The string table file
 * starts with a 4 byte header followed by records of this structure:
 *
 *   +----------------+--------+--------+----------------+
 *   | Size of string | string | id     | next collision |
 *   +----------------+--------+--------+----------------+
 *
 *  Each record contains a UTF-8 string and a pointer to the next record
 *  in case of collisions. Double byte character may be stored since the
 *  key value is a byte array.
 */
public class StringCollection {
    /**
     * Zero in a slot means empty, which is why the string file may never hold a record at offset
     * 0.
     */
    private long[] mHashTable; // Stores pointers to string table file. 
    private File mStringTableFile; // The disk file in which strings are stored.
    private RandomAccessFile mStringTable;
    private File mIndexesFile; // The disk file in which sequential ids are generated
                               // & their pointers are stored
                            
    private RandomAccessFile mIndexes;
    private int mIndex;
    private int mKeySize = 1000000;
    private float mLoadFactor = .65F;
    private int mNumKeys = 0;
    private int mCollisions = 0;
    private int mNumComps = 0;
    private File mTmpDir;


    public StringCollection(File tmpDir) throws IOException {
        init(tmpDir, mKeySize, mLoadFactor);
        
    }

    public StringCollection(File tmpDir, int initialCapacity,
                            float loadFactor) throws IOException {
        init(tmpDir, initialCapacity, loadFactor);
    }

    private void init(File tmpDir, int keySize, float loadFactor) throws IOException {
        mKeySize = keySize;
        mLoadFactor = loadFactor;
        mTmpDir = tmpDir;
        createHashTable();
        mStringTableFile = File.createTempFile("xdosc", ".st", mTmpDir);
        mStringTable = new BufferedRandomAccessFile(mStringTableFile, "rw", 2048);
        mStringTable.write('x'); // 1st 4 bytes of the file must be non-zero
        // -- so that position 0 can mark the end of each collision chain.
        mStringTable.write('d');
        mStringTable.write('o');
        mStringTable.write(' ');
        mIndexesFile = File.createTempFile("xdoid", ".id", mTmpDir);
        mIndexes = new BufferedRandomAccessFile(mIndexesFile, "rw", 1024);
        mIndex = 0;
    }
    private void createHashTable() throws IOException {
        mHashTable = new long[mKeySize];
    }
    

    public int add(String str) throws IOException {
        if (str == null) return -1;
        // The modulus is taken before abs, so the slot stays within 0 to mKeySize-1 even for
        // negative hash codes.
        int pos = Math.abs(str.hashCode() % mKeySize);
        long val = mHashTable[pos];
        if (val == 0) {
            // The int cast limits head pointers to offsets below 2 GB; newPos holds the same
            // offset as a long.
            mHashTable[pos] = (int)mStringTable.length();
            ++mNumKeys;
            // create initial string record
            // | Size of string | string | id |collision|
            long newPos = mStringTable.length();
            mStringTable.seek(newPos);
            byte[] rec = createRecord(str.getBytes("UTF-8"), mIndex,0L);
            mStringTable.write(rec);
            // set pointer in the index file to the var length string
            mIndexes.seek(mIndex * 8L);
            writeLong(newPos, mIndexes);    
            ++mIndex;
            // Only new chain heads count toward the load factor; for example, with the default
            // size 1000000 and 0.65, the rehash comes at the 650001st filled slot.
            if (mNumKeys / (double)mKeySize > mLoadFactor) {
                rehash();
            }
            // Ids are handed out in insertion order starting at 0, and a duplicate string returns
            // its existing id.
            return mIndex -1;
        } else {
            byte[] bstr = str.getBytes("UTF-8");
            int index;
            int len;
            // walk the collision chain looking for the key
            long next = val;
            do {
                mStringTable.seek(next);
                len = readInt(mStringTable);
                // Reads the string plus its 4-byte id and 8-byte next pointer in one call, with
                // the id at offset len and the pointer at len+4.
                byte[] b = new byte[len+12];
                mStringTable.read(b);
                index = BE.readInt32(b, len);
                next = BE.readInt64(b, len+4);
                if (isSameBinaryString(bstr, b, len)) {
                    return index; // yes, key exists.
                }
            } while (next != 0);
            // After the loop the file pointer sits just past the last record's next pointer, so
            // stepping back 8 bytes lands on that pointer.
            mStringTable.seek(mStringTable.getFilePointer() - 8L); // replace trailer with next chain addr
            // create record
            long newPos = mStringTable.length();
            // Links the new record, which goes at the current end of the file, onto the tail of
            // the chain.
            writeLong(newPos, mStringTable);
            mStringTable.seek(newPos);
            byte[] rec = createRecord(bstr, mIndex,0L);
            mStringTable.write(rec);
            mIndexes.seek(mIndex * 8L);
            writeLong(newPos, mIndexes);    
            ++mIndex;
            ++mCollisions;
            return mIndex-1;
        }
    }

    private void rehash() throws IOException {
        // Rebuilds every chain from the records already on disk; ids and the index file stay
        // unchanged.
        mNumKeys = 0;
        mCollisions = 0;
        mKeySize *= 2;
        createHashTable();
        // change collision pointer values to zero.
        long seekpos = 4;
        mStringTable.seek(seekpos);
        int len;
        while (mStringTable.getFilePointer() < mStringTable.length()) {
            len = readInt(mStringTable);
            // Skips the string and its 4-byte id so that the 8-byte next pointer can be zeroed.
            mStringTable.skipBytes(len + 4);
            writeLong(0, mStringTable);
        }
        // rehash
        seekpos = 4;
        long record_pos;
        mStringTable.seek(seekpos);
        while ((record_pos = mStringTable.getFilePointer()) < mStringTable.length()) {
            len = readInt(mStringTable);
            byte[] bstr = new byte[len];
            mStringTable.read(bstr);
            // Skips the id and next pointer; rehash_add restores the file pointer so this scan
            // continues in order.
            mStringTable.skipBytes(12);
            rehash_add(new String(bstr, "UTF-8"), record_pos);
        }
    }

    private void rehash_add(String str, long record_pos) throws IOException {
        if (str == null) return;
        int pos = Math.abs(str.hashCode() % mKeySize);
        long val = mHashTable[pos];
        if (val == 0) {
            mHashTable[pos] = record_pos;
            ++mNumKeys;
            return;
        } else {
            long next = val;
            long curpos = mStringTable.getFilePointer();
            do {
                mStringTable.seek(next);
                int len = readInt(mStringTable);
                // The next pointer sits at record start + 4 (length) + len + 4 (id).
                mStringTable.seek(next + len + 8L);
                next = readLong(mStringTable);
            } while (next != 0);
            mStringTable.seek(mStringTable.getFilePointer() - 8L); // replace trailer with next chain addr
            writeLong(record_pos, mStringTable);
            ++mCollisions;
            mStringTable.seek(curpos);
        }
    }

    private int readInt(RandomAccessFile raf) throws IOException {
        byte[] b = new byte[4];
        raf.read(b);
        return BE.readInt32(b, 0);
    }
    private long readLong(RandomAccessFile raf) throws IOException {
        byte[] b = new byte[8];
        raf.read(b);
        return BE.readInt64(b, 0);
    }
    private void writeLong(long val, RandomAccessFile raf) throws IOException {
        byte[] b = new byte[8];
        BE.writeInt64(val, b, 0);
        raf.write(b);
    }


    private byte[] createRecord(byte[] bstr, int index, long nextpos) {
        // Record layout: 4-byte length, UTF-8 bytes, 4-byte id, 8-byte next pointer, all
        // big-endian.
        byte[] rec = new byte[bstr.length + 4 + 4 + 8];
        BE.writeInt32(bstr.length, rec, 0);
        System.arraycopy(bstr, 0, rec, 4, bstr.length);
        BE.writeInt32(index, rec, bstr.length + 4);
        BE.writeInt64(nextpos, rec, bstr.length + 8);
        return rec;
    }

    public int getMaxKeys() {
        return mKeySize;
    }

    public int getNumberOfKeys() {
        return mNumKeys;
    }
    
    public int getCollisions() {
        return mCollisions;
    }
    
    public int getNumComps() {
        return mNumComps;
    }
    
    private boolean isSameBinaryString(byte[] bstr1, byte[] bstr2, int bstr2len) {
        ++mNumComps;
        if (bstr1 == null || bstr2 == null) return false;
        // bstr2 is a record buffer longer than the string, so its real string length is passed
        // separately.
        if (bstr1.length != bstr2len) return false;
        for (int i = 0; i < bstr1.length; i++) {
            if (bstr1[i] != bstr2[i])
                return false;
        }
        return true;
    }
    
    /**
     * Walks the records in file order, which is id order; it shares the file pointer with add and
     * getStringForId, so those must not be interleaved with iteration.
     */
    public Iterator<String> iterator() {
        return new Iterator<String>() {
            private boolean mInitialized = false;
            public boolean hasNext() {
                boolean b = false;
                try {
                    if (!mInitialized){
                        mStringTable.seek(4L);
                        mInitialized = true;
                    }
                
                    b = mStringTable.getFilePointer() < mStringTable.length();
                } catch (IOException e) {
                    Logger.log(e);
                    b = false;
                }
                return b;
            }
            public String next() {
                String s = null;
                try {
                    int len = readInt(mStringTable);
                    byte[] bstr = new byte[len];
                    mStringTable.read(bstr);
                    mStringTable.skipBytes(12);
                    s = new String(bstr, "UTF-8");
                } catch (IOException e) {
                    Logger.log(e);
                    s = null;
                }
                return s;
            }
            public void remove() {
            }
        };
    }
    public int getNumStrings() {
        return mIndex;
    }
    
    public String getStringForId(int index) {
        // Negative ids are not rejected here; for them the seek fails and null is returned.
        if (index > mIndex-1) return null;
        try {
            mIndexes.seek(index*8);
            long recPos = readLong(mIndexes);
            mStringTable.seek(recPos);
            int len = readInt(mStringTable);
            byte[] bstr = new byte[len];
            mStringTable.read(bstr);
            return new String(bstr, "UTF-8");
        } catch(IOException e) {
            Logger.log(e);
            return null;
        }
    }
    
    public void close() {
        try {
            mStringTable.close();
            mIndexes.close();
        } catch (IOException e) {
            Logger.log(e);
        } finally {
            // The temporary files are deleted even when closing fails.
            mStringTableFile.delete();
            mIndexesFile.delete();
        }
    }

}
