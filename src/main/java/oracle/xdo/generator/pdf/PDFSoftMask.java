package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PDFSoftMask extends PDFStream {
    private float mPageWidth;
    private float mPageHeight;
    private String mStream = "";
    private float[] mCoords;
    private float[] mColors;
    /**
     * PDFSoftMask constructor.
     * @param objNo The object number.
     * @param genNo The generation number.
     */
    public PDFSoftMask(int objNo, int genNo, float pagewidth, float pageheight, float[] coords, float[] colors) {
        // Content is held in memory and goes through PDFStream output.
        super(objNo, genNo, PDFStream.STREAM_MEM);
        mPageWidth = pagewidth;
        mPageHeight = pageheight;
        // The content draws the shading named Sh1, defined under /Resources below.
        mStream = "/Sh1 sh";
        mCoords = coords;
        mColors = colors;
    }
    /**
     * Writes the object to the specified stream.
     * @param out the stream to which the data is written.
     * @return the length of the object when the bytes are written out.
     * @exception IOException if writing to the stream fails.
     */
    public long output(OutputStream out) throws IOException {

        StringBuffer temp = new StringBuffer();
        temp.append("/Type/XObject/Subtype/Form/FormType 1");
        // The bounding box covers the whole page from the origin.
        temp.append("/BBox[0 0 " + mPageWidth + " " + mPageHeight + "]");
        temp.append("/Group<</S/Transparency/CS/DeviceGray>>");
        temp.append("/Resources");
        temp.append("<<");
        temp.append("/Shading");
        temp.append("<</Sh1");
        temp.append("<<");
        // An axial gray shading whose two stops come from mColors[0] and mColors[1]; coords needs
        // at least four values, colors at least two.
        temp.append("/ShadingType 2");
        temp.append("/ColorSpace/DeviceGray");
        temp.append("/Domain[0.0 1.0]");
        temp.append("/Function");
        temp.append("<<");
        temp.append("/FunctionType 2");
        temp.append("/Domain[0.0 1.0]");
        temp.append("/C0[" + mColors[0] + "]");
        temp.append("/C1[" + mColors[1] + "]");
        temp.append("/N 1.0");
        temp.append(">>");
        temp.append("/Coords[" + mCoords[0] + " " + mCoords[1] + " " + mCoords[2] + " " + mCoords[3] + "]");
        temp.append("/Extend[false false]");
        temp.append(">>");
        temp.append(">>");
        temp.append(">>");
        // Entries must be set and the content appended before super.output, which writes them out.
        super.setAdditionalEntries(temp.toString());
        super.append(mStream);
        return super.output(out);
    }
}
