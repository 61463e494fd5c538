/*
 * Collects the package's content types and writes them as the [Content_Types].xml entry. Both maps
 * keep insertion order, so the output lists the extension defaults first and then the per-part
 * overrides, each in the order first added. Putting an existing key again replaces its type in
 * place. The rels and xml defaults are preset, and addExtension can add or replace others.
 */
package oracle.xdo.excel.xlsx;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import oracle.xdo.excel.xlsx.parts.Part;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * [Content_Types].xml: a default type per file extension and an override per part.
 */
public class ContentTypesXml {
    private LinkedHashMap<String, String> mDefaults = new LinkedHashMap<String, String>();
    private LinkedHashMap<String, String> mOverrides = new LinkedHashMap<String, String>();

    public ContentTypesXml() {
        mDefaults.put("rels", "application/vnd.openxmlformats-package.relationships+xml");
        mDefaults.put("xml", "application/xml");
    }

    public void addPart(Part part) {
        // Keyed by part name, so adding the same part twice leaves one override.
        mOverrides.put(part.getPartName(), part.getContentType());
    }

    public void addExtension(String ext, String contentType) {
        mDefaults.put(ext, contentType);
    }

    public int getNumberOfParts() {
        return mOverrides.size();
    }

    public void outputTo(ZIPWriter out) throws IOException {
        out.putNextEntry(new ZipEntry("[Content_Types].xml"));
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        out.print("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">");
        for (Map.Entry<String, String> e : mDefaults.entrySet()) {
            out.print("<Default Extension=\"" + e.getKey() + "\" ContentType=\"" + e.getValue() + "\"/>");
        }
        for (Map.Entry<String, String> e : mOverrides.entrySet()) {
            out.print("<Override PartName=\"" + e.getKey() + "\" ContentType=\"" + e.getValue() + "\"/>");
        }
        // Closing the entry lets the caller open the next entry of the archive.
        out.println("</Types>");
        out.closeEntry();
    }
}
