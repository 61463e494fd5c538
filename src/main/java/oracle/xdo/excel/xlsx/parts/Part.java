package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;

import oracle.xdo.generator.util.ZIPWriter;

/**
 * A part of the package being written: its name, its content type and the writer of its entry.
 */
public interface Part {
    /**
     * The shown parts give an absolute name such as /xl/styles.xml; the zip entry has no leading
     * slash.
     */
    public String getPartName();

    public String getContentType();

    public void outputTo(ZIPWriter out) throws IOException;
}
