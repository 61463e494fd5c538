/*
 * Writes a Type3 font Encoding dictionary. Its Differences array assigns code 0 to /missing_glyph
 * when one exists, and codes 1, 2, 3 and so on to the names /c<char> of the given characters in
 * order. These names are the keys of the dictionary that PDFFontCharProc writes.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PDFFontEncoding extends PDFObject {
    public static final String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/generator/pdf/PDFFontEncoding.java,v 1.4 2007/08/08 21:45:55 bokim Exp $";
    private char[] mCharacters;
    private boolean mHasMissingGlyph;
    
    public PDFFontEncoding(int objNo, int genNo, char[] chars, boolean hasMissingGlyph) {
        mObjNo = objNo;
        mGenNo = genNo;        
        mCharacters = chars;
        mHasMissingGlyph = hasMissingGlyph;
    }

    private static final String getEncodingTable(char[] chars) {
        // Empty input gives an empty string, so output prints a blank line inside the array.
        if (chars.length == 0)
            return "";
        int cc = chars[0];
        int cnt = -1;
        StringBuffer sb = new StringBuffer(4096);
        for (int i = 0; i < chars.length; i++) {
            cc = chars[i];
            // Codes start at 1 whatever the characters are. For example, {'H','i'} yields '1 /c72'
            // and '2 /c105', one per line.
            sb.append(i+1).append(' ')
                .append("/c").append(cc).append("\n");
        }
        return sb.toString();
    }
    
    public long output(OutputStream out)
        throws IOException
    {
        long length = 0;
        printL(getIDString()+"obj");
        printL("<<");
        printL("/Type /Encoding");
        printL("/Differences [");
        if (mHasMissingGlyph)
            printL("0 /missing_glyph");
        printL(getEncodingTable(mCharacters));
        printL("]");
        printL(">>");
        printL("endobj");
        byte[] bytes = getBytes();
        out.write(bytes);
        length = bytes.length;
        return length;
    }
}
