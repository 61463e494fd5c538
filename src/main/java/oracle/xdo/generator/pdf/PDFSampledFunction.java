package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class is used internally by the PDF generation, it should NOT be used
 * externally.
 */
public class PDFSampledFunction extends PDFFunction {
    /**
     * Null sizes leave /Size out of the dictionary.
     */
    private float[] mSize;
    private int mBitsPerSample;
    private int mOrder = 1;
    private byte[] mData ;
    private float[] mEncode;
    private float[] mDecode;
    
/**
 * PDFSampledFunction constructor.
 * @param objNo The object number.
 * @param genNo The generation number.
 * @param domain The domain.
 * @param range The range.
 * @param size The size of each dimension in the sample table.
 * @param bitsPerSample The number of bits used to represent each sample.
 */
public PDFSampledFunction(int objNo, int genNo, float[] domain, float[] range, float[] size, int bitsPerSample) {
  super(objNo, genNo, 0, domain, range);
  mSize = size;
  mBitsPerSample = bitsPerSample;
}
/**
 * @param s The sample data, one byte per ISO-8859-1 character.
 */
public void setSampleValues(String s) {
    try {
        // Each char becomes one byte, so characters above 255 cannot be stored as given.
        mData = s.getBytes("ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
        mData = null;
    }
}
/**
 * @param i The order of interpolation.
 */
public void setOrder(int i) {
    mOrder = i;
}
/**
 * @param e A float[] of size 2 times m (number of input values).
 */
public void setEncode(float[] e) {
    mEncode = e;
}
/**
 * @param d A float[] of size 2 times n (number of output values).
 */
public void setDecode(float[] d) {
    mDecode = d;
}
/**
 * Writes the object to the specified stream.
 * @param out the stream to which the data is written.
 * @return the length of the object when the bytes are written out.
 * @exception IOException if writing to the stream fails.
 */
public long output(OutputStream out) throws IOException {
    // The superclass writes the object header and the common function entries first; the entries
    // below continue the same dictionary.
    super.output(out);
    byte[] d = this.encrypt(mData);
    if (mSize != null) {
        printL(getArrayAsString("/Size", mSize));
    }
    printL("/BitsPerSample " + mBitsPerSample);
    printL("/Order " + mOrder);
    printL(getArrayAsString("/Encode", mEncode));
    printL(getArrayAsString("/Decode", mDecode));
    // The length is taken from the encrypted bytes, because those are what go into the stream.
    printL("/Length " + d.length);
    printL(">>");
    printL("stream");
    if (mData != null) {
        printB(d);
    }
    printL("endstream");
    printL("endobj");
    byte[] bytes = this.getBytes();
    out.write(bytes);
    // Sample data is dropped after writing, so a second output call has no data.
    mData = null;
    return (bytes.length);
}
}
