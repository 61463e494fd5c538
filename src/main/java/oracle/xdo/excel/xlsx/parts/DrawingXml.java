/*
 * Collects the pictures of one sheet and writes them as that sheet's drawing part and its
 * relationships entry. Each image is stored as an Object array. On output, each image gets a
 * relationship id pointing into ../media, which its blip element references. The rels entry is
 * written only after the drawing entry is closed, so each goes into its own zip entry.
 */
package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;

import oracle.xdo.common.ooxml.OOXmlUtil;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * xl/drawings/drawingN.xml of sheet N: the pictures of the sheet, each anchored at one cell with
 * an offset and a size in points. The images themselves are in xl/media.
 */
public class DrawingXml implements Part {
    private int mSheetNo;
    /**
     * Each element is {col, row, image name, width, height, column offset, row offset}, in
     * addImage's parameter order; emu reads the Float entries by these indexes.
     */
    private ArrayList<Object[]> mImages = new ArrayList<Object[]>();

    public DrawingXml(int sheetNo) {
        mSheetNo = sheetNo;
    }

    public String getPartName() {
        return "/xl/drawings/drawing" + mSheetNo + ".xml";
    }

    public String getContentType() {
        return "application/vnd.openxmlformats-officedocument.drawing+xml";
    }

    /**
     * A drawing copied from a source package instead of written here.
     */
    public boolean isStatic() {
        return false;
    }

    public void addImage(int colNo, int rowNo, String imageName, float width, float height,
                         float colOff, float rowOff) {
        mImages.add(new Object[] { Integer.valueOf(colNo), Integer.valueOf(rowNo), imageName,
                                   Float.valueOf(width), Float.valueOf(height), Float.valueOf(colOff),
                                   Float.valueOf(rowOff) });
    }

    /**
     * Converts a Float point value from an image array to EMUs, the unit the drawing coordinates
     * use.
     */
    private static int emu(Object pt) {
        return OOXmlUtil.point2EMU(((Float)pt).floatValue());
    }

    public void outputTo(ZIPWriter out) throws IOException {
        Rels rels = new Rels("xl/drawings/_rels/drawing" + mSheetNo + ".xml.rels");

        out.putNextEntry(new ZipEntry("xl/drawings/drawing" + mSheetNo + ".xml"));
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        out.print("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" "
                  + "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" "
                  + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">");
        for (int i = 0; i < mImages.size(); i++) {
            Object[] im = mImages.get(i);
            String name = (String)im[2];
            // Ids are issued in image order, so the first picture gets rId1, the second rId2, and
            // so on.
            String rId = rels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image",
                                  "../media/" + name);
            // The anchor's from corner is the cell plus the offsets; the ext element gives the
            // size, which is repeated in the xfrm below.
            out.print("<xdr:oneCellAnchor><xdr:from><xdr:col>" + im[0] + "</xdr:col><xdr:colOff>" + emu(im[5])
                      + "</xdr:colOff><xdr:row>" + im[1] + "</xdr:row><xdr:rowOff>" + emu(im[6])
                      + "</xdr:rowOff></xdr:from>");
            out.print("<xdr:ext cx=\"" + emu(im[3]) + "\" cy=\"" + emu(im[4]) + "\"/>");
            // Drawing object ids start at 2 while the visible names start at 1, so the third image
            // is id 4, named "Picture 3".
            out.print("<xdr:pic><xdr:nvPicPr><xdr:cNvPr id=\"" + (i + 2) + "\" name=\"Picture " + (i + 1)
                      + "\" descr=\"" + XMLEscape.escape(name) + "\"/><xdr:cNvPicPr><a:picLocks noChangeAspect=\"1\"/>"
                      + "</xdr:cNvPicPr></xdr:nvPicPr>");
            out.print("<xdr:blipFill><a:blip r:embed=\"" + rId + "\"/><a:stretch><a:fillRect/></a:stretch></xdr:blipFill>");
            out.print("<xdr:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"" + emu(im[3]) + "\" cy=\"" + emu(im[4])
                      + "\"/></a:xfrm><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></xdr:spPr>");
            out.print("</xdr:pic><xdr:clientData/></xdr:oneCellAnchor>");
        }
        out.println("</xdr:wsDr>");
        out.closeEntry();
        // With no images the drawing still holds an empty wsDr, but no rels entry is written,
        // since Rels writes nothing when empty.
        rels.outputTo(out);
    }
}
