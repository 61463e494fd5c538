package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;

import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * The relationships of one part (a _rels/*.rels entry). Ids are rId1, rId2, ... in the order added.
 */
public class Rels {
    private String mEntryName;
    private ArrayList<String[]> mRels = new ArrayList<String[]>();

    public Rels(String entryName) {
        mEntryName = entryName;
    }

    /**
     * The name is read only by outputTo, so it may change until then.
     */
    public void setEntryName(String entryName) {
        mEntryName = entryName;
    }

    public String add(String type, String target) {
        return add(type, target, null);
    }

    /**
     * @param targetMode "External" for a target outside the package, or null
     * @return the new relationship id
     */
    public String add(String type, String target, String targetMode) {
        // The id comes from the current count. Nothing is ever removed, so ids stay unique. Adding
        // an equal type and target again gives a second id.
        String id = "rId" + (mRels.size() + 1);
        mRels.add(new String[] { id, type, target, targetMode });
        return id;
    }

    /**
     * Writes nothing when no relationship was added.
     */
    public void outputTo(ZIPWriter out) throws IOException {
        // No empty rels entry is produced, so callers may call this unconditionally.
        if (mRels.isEmpty()) {
            return;
        }
        out.putNextEntry(new ZipEntry(mEntryName));
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        out.print("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
        for (String[] rel : mRels) {
            // Only Target is escaped; Type and TargetMode are written as given.
            out.print("<Relationship Id=\"" + rel[0] + "\" Type=\"" + rel[1] + "\" Target=\""
                      + XMLEscape.escape(rel[2]) + "\"");
            if (rel[3] != null) {
                out.print(" TargetMode=\"" + rel[3] + "\"");
            }
            out.print("/>");
        }
        out.println("</Relationships>");
        out.closeEntry();
    }
}
