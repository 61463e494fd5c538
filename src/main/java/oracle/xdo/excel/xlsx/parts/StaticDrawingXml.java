package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;

import oracle.xdo.generator.util.ZIPWriter;

/**
 * A drawing of a source workbook that is copied into the output as it is (with its rels, media
 * and charts); the sheet only refers to it.
 */
public class StaticDrawingXml extends DrawingXml {
    private String mPartName;

    /**
     * @param partName e.g. /xl/drawings/drawing1.xml
     */
    public StaticDrawingXml(String partName) {
        // The sheet number is never used here, because getPartName and outputTo are overridden.
        super(0);
        mPartName = partName;
    }

    public String getPartName() {
        return mPartName;
    }

    public boolean isStatic() {
        return true;
    }

    /**
     * The target as seen from a worksheet, e.g. ../drawings/drawing1.xml.
     */
    public String getTarget() {
        // Drops the leading "/xl": /xl/drawings/drawing1.xml gives ../drawings/drawing1.xml. The
        // part name must start with /xl.
        return ".." + mPartName.substring("/xl".length());
    }

    /**
     * The entry is copied with the rest of the source's drawings.
     */
    public void outputTo(ZIPWriter out) throws IOException {
    }
}
