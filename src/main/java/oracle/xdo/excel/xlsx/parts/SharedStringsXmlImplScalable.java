/*
 * Stores each new shared string as its si element in a temporary file as soon as it is added. In
 * memory it keeps only the byte offsets of those elements and an access-ordered map of recent
 * keys. addString appends to the file and records where the element starts and ends. getString
 * flushes the buffer and reads those bytes back. outputTo closes the file stream, copies the file
 * between the sst tags and deletes it, so it ends the object's use.
 */
package oracle.xdo.excel.xlsx.parts;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * Shared strings for large workbooks: each new string's si element goes straight to a temporary
 * file, and only the most recently added strings are remembered for reuse, so memory stays
 * bounded. A string seen again after it left that window is stored again under a new index.
 */
public class SharedStringsXmlImplScalable extends SharedStringsXml {
    private static final int CACHE_SIZE = 10000;

    private File mTmpFile;
    private OutputStream mOut;
    private long mPos = 0;
    private int mCount = 0;
    // file offset of each si element, and its end
    private long[] mOffsets = new long[1024];
    /**
     * With access order set to true, every get or put moves the key to the end. removeEldestEntry
     * then drops the least recently used key once more than CACHE_SIZE are held.
     */
    private LinkedHashMap<String, Integer> mRecent = new LinkedHashMap<String, Integer>(256, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    public SharedStringsXmlImplScalable(String tmpDir) throws IOException {
        mTmpFile = TmpFile.createTmpFile("xlsxsst", ".tmp", tmpDir);
        mOut = new BufferedOutputStream(new FileOutputStream(mTmpFile));
    }

    public int addString(String str, Boolean isRichText) {
        String k = key(str, isRichText);
        Integer idx = mRecent.get(k);
        if (idx != null) {
            return idx.intValue();
        }
        try {
            byte[] b = toXML(str, isRichText != null && isRichText.booleanValue()).getBytes("UTF-8");
            mOut.write(b);
            // The slot at mCount + 1 must also hold the element's end offset, so the array doubles
            // before that slot would fall outside it. With 1024 slots, it grows while the 1024th
            // string is added (mCount 1023).
            if (mCount + 1 >= mOffsets.length) {
                long[] n = new long[mOffsets.length * 2];
                System.arraycopy(mOffsets, 0, n, 0, mOffsets.length);
                mOffsets = n;
            }
            // Offsets count UTF-8 bytes, exactly what was written, so an element's length is the
            // next offset minus its own. For example, "<si><t xml:space=\"preserve\">a</t></si>"
            // spans 38 bytes.
            mOffsets[mCount] = mPos;
            mPos += b.length;
            mOffsets[mCount + 1] = mPos;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // mCount moves only after the write succeeded; a failed write throws before any index is
        // given out.
        int i = mCount++;
        mRecent.put(k, Integer.valueOf(i));
        return i;
    }

    /**
     * Reads the string back from the temporary file (the si markup without its tags for rich text).
     */
    public String getString(int index) {
        if (index < 0 || index >= mCount) {
            return null;
        }
        try {
            // The bytes still held in the buffered stream must reach the file before the separate
            // read handle can see them.
            mOut.flush();
            RandomAccessFile raf = new RandomAccessFile(mTmpFile, "r");
            try {
                byte[] b = new byte[(int)(mOffsets[index + 1] - mOffsets[index])];
                raf.seek(mOffsets[index]);
                raf.readFully(b);
                String si = new String(b, "UTF-8");
                si = si.substring("<si>".length(), si.length() - "</si>".length());
                String t = "<t xml:space=\"preserve\">";
                // A plain string was written wrapped in this t element and escaped, so it is
                // unwrapped and unescaped. Otherwise the run markup of a rich string is returned
                // as is.
                if (si.startsWith(t) && si.endsWith("</t>")) {
                    return unescape(si.substring(t.length(), si.length() - "</t>".length()));
                }
                return si;
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so the stored "&amp;lt;" becomes the text "&lt;" rather than
        // "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    public void outputTo(ZIPWriter out) throws IOException {
        mOut.close();
        out.putNextEntry(new ZipEntry("xl/sharedStrings.xml"));
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        // Both counts are mCount, which includes strings stored again after they left the recent
        // window.
        out.print("<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" count=\""
                  + mCount + "\" uniqueCount=\"" + mCount + "\">");
        out.writeFile(mTmpFile.getAbsolutePath());
        out.println("</sst>");
        out.closeEntry();
        mTmpFile.delete();
    }
}
