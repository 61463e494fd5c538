/*
 * Records worksheet names in the order added and writes them, together with the product name, into
 * docProps/app.xml. The sheet count n is written twice: as the Worksheets count in HeadingPairs
 * and as the size of the TitlesOfParts vector. Both come from the same list, so they agree with
 * the number of names written.
 */
package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;

import oracle.xdo.common.MetaInfo;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * docProps/app.xml: the application and the list of worksheet names.
 */
public class AppXml implements Part {
    private ArrayList<String> mSheets = new ArrayList<String>();

    public AppXml() {
    }

    public void addSheet(String sheetName) {
        // Names are not checked for duplicates; each call adds one title.
        mSheets.add(sheetName);
    }

    public String getPartName() {
        return "/docProps/app.xml";
    }

    public String getContentType() {
        return "application/vnd.openxmlformats-officedocument.extended-properties+xml";
    }

    public void outputTo(ZIPWriter out) throws IOException {
        out.putNextEntry(new ZipEntry("docProps/app.xml"));
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        out.print("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\" "
                  + "xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">");
        out.print("<Application>" + XMLEscape.escape(MetaInfo.getProduct()) + "</Application>");
        int n = mSheets.size();
        out.print("<HeadingPairs><vt:vector size=\"2\" baseType=\"variant\"><vt:variant><vt:lpstr>Worksheets</vt:lpstr>"
                  + "</vt:variant><vt:variant><vt:i4>" + n + "</vt:i4></vt:variant></vt:vector></HeadingPairs>");
        out.print("<TitlesOfParts><vt:vector size=\"" + n + "\" baseType=\"lpstr\">");
        for (String name : mSheets) {
            // Each name is escaped, since sheet names may hold characters such as & that would
            // otherwise break the XML.
            out.print("<vt:lpstr>" + XMLEscape.escape(name) + "</vt:lpstr>");
        }
        out.println("</vt:vector></TitlesOfParts></Properties>");
        out.closeEntry();
    }
}
