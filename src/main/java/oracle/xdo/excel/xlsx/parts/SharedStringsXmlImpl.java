/*
 * Keeps each distinct string once in memory and writes the whole table at the end. addString looks
 * up a key built from the text and its rich-text flag; on a miss it appends to the two parallel
 * lists and records the new position. outputTo then writes the lists in index order, so each
 * string's place in the part is the index handed out for it.
 */
package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;

import oracle.xdo.generator.util.ZIPWriter;

/**
 * The shared strings held in memory.
 */
public class SharedStringsXmlImpl extends SharedStringsXml {
    private ArrayList<String> mStrings = new ArrayList<String>();
    private ArrayList<Boolean> mRich = new ArrayList<Boolean>();
    private HashMap<String, Integer> mIndex = new HashMap<String, Integer>();

    public SharedStringsXmlImpl() {
    }

    public int addString(String str, Boolean isRichText) {
        // The key keeps the two forms apart: "abc" is "Tabc" as plain text and "Rabc" as rich
        // text, so each gets its own index.
        String k = key(str, isRichText);
        Integer idx = mIndex.get(k);
        if (idx != null) {
            return idx.intValue();
        }
        // The new index is the size before adding, so indexes run 0, 1, 2 with no gaps.
        int i = mStrings.size();
        mStrings.add(str);
        mRich.add(Boolean.valueOf(isRichText != null && isRichText.booleanValue()));
        mIndex.put(k, Integer.valueOf(i));
        return i;
    }

    public String getString(int index) {
        if (index < 0 || index >= mStrings.size()) {
            return null;
        }
        return mStrings.get(index);
    }

    public void outputTo(ZIPWriter out) throws IOException {
        out.putNextEntry(new ZipEntry("xl/sharedStrings.xml"));
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        out.print("<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" count=\""
                  + mStrings.size() + "\" uniqueCount=\"" + mStrings.size() + "\">");
        for (int i = 0; i < mStrings.size(); i++) {
            out.print(toXML(mStrings.get(i), mRich.get(i).booleanValue()));
        }
        out.println("</sst>");
        out.closeEntry();
    }
}
