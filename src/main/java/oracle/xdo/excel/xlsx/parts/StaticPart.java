package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;

import oracle.xdo.generator.util.ZIPWriter;

/**
 * A part copied into the package as it is; it only gives its name and type to the content types.
 */
public class StaticPart implements Part {
    private String mPartName;
    private String mContentType;

    /**
     * Both values are returned as given and go only to the content types; neither is checked.
     */
    public StaticPart(String partName, String contentType) {
        mPartName = partName;
        mContentType = contentType;
    }

    public String getPartName() {
        return mPartName;
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * The entry is copied by its owner, so nothing is written here.
     */
    public void outputTo(ZIPWriter out) throws IOException {
    }
}
