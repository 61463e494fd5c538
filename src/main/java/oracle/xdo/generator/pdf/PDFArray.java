package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This class can be used to describe PDF arrays.
 */
public class PDFArray extends PDFObject
{
    /** The array elements. */
    private ArrayList<String> mElements;


    /**
     * Constructs a PDF array
     *
     * @param objNo internal object number
     * @param genNo generation number
     */
    public PDFArray(int objNo, int genNo)
    {
        mObjNo = objNo;
        mGenNo = genNo;
        mElements = new ArrayList<String>();
    }


    /**
     * Appends an array element to the array.
     *
     * @param data array element
     */
    public void addElement(String data)
    {
        mElements.add(data);
    }


    /**
     * Adds an array element to the array at a specified position.
     *
     * @param index the position
     * @param data the array element
     */
    public void addElement(int index, String data)
    {
        mElements.add(index, data);
    }


    /**
     * Returns a specified array element.
     *
     * @param index array position
     */
    public String getElement(int index)
    {
        // Throws IndexOutOfBoundsException when index is outside 0..size()-1.
        return mElements.get(index);
    }


    /**
     * Returns the number of array elements
     */
    public int size()
    {
        return mElements.size();
    }


    /** Writes the array to the output stream and returns the number of bytes
        written.
        @param out the stream where the data are written.
    */
    public long output(OutputStream out) throws IOException
    {
        // Each element goes on its own line, written exactly as given, so callers must pass PDF
        // syntax that is already formatted.
        printL(getIDString() + "obj");
        printL("[");
        for (int i = 0; i < mElements.size(); i++) {
            printL(mElements.get(i));       
        }
        printL("]");
        printL("endobj");

        // The count returned is the byte length of what this object buffered, which the caller can
        // use for its running offsets.
        byte[] bytes = getBytes();

        out.write(bytes);

        return bytes.length;
    }

}
