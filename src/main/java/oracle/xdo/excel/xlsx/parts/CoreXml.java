/*
 * Writes docProps/core.xml with the product as creator and the current time as both creation and
 * modification time. The writer props are read only when outputTo runs, so the hide-version
 * setting in effect at that moment decides the creator text.
 */
package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;

import oracle.xdo.common.MetaInfo;
import oracle.xdo.excel.xlsx.XLSXWriterProps;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * docProps/core.xml: creator and creation time. The creator names the product, with its version
 * unless hide-bip-version-number is set.
 */
public class CoreXml implements Part {
    private XLSXWriterProps mProps;

    public CoreXml(XLSXWriterProps props) {
        mProps = props;
    }

    public String getPartName() {
        return "/docProps/core.xml";
    }

    public String getContentType() {
        return "application/vnd.openxmlformats-package.core-properties+xml";
    }

    public void outputTo(ZIPWriter out) throws IOException {
        String creator = MetaInfo.getProduct();
        if (mProps.mHideVersionNumber) {
            // Cuts the product string at the last occurrence of a space followed by the version,
            // dropping the version and everything after it.
            creator = creator.substring(0, creator.lastIndexOf(" " + MetaInfo.getVersion()));
        }
        // The literal Z suffix matches the output only because the formatter's zone is set to UTC
        // on the next line.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // One timestamp serves both created and modified, so the two are always identical.
        String now = df.format(new Date());

        out.putNextEntry(new ZipEntry("docProps/core.xml"));
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        out.print("<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\" "
                  + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dcterms=\"http://purl.org/dc/terms/\" "
                  + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        out.print("<dc:creator>" + XMLEscape.escape(creator) + "</dc:creator>");
        out.print("<dcterms:created xsi:type=\"dcterms:W3CDTF\">" + now + "</dcterms:created>");
        out.print("<dcterms:modified xsi:type=\"dcterms:W3CDTF\">" + now + "</dcterms:modified>");
        out.println("</cp:coreProperties>");
        out.closeEntry();
    }
}
