/*
 * Base class for PDF body objects. Subclasses append their text through the print helpers into a
 * per-object byte buffer, drain it with getBytes inside output, write the bytes to the file stream
 * and return the count. The class also holds the object and generation numbers used to form
 * references, number formatting helpers, and the compression flag. It keeps the optional security
 * object that encrypt, encryptAndEscape and printS apply to string data.
 */
package oracle.xdo.generator.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.PDFString;
import oracle.xdo.common.security.PDFStandardSecurity;

/**
 * Object Kind:PDFObject
 */
public abstract class PDFObject {
    protected int  mObjNo; 
    protected int  mGenNo;
    private boolean mIsWritable = false; 

    /**
     * Per-object output buffer filled by print, printL and printB and emptied by getBytes.
     */
    private ByteArrayOutputStream mObjBytes;

    /**
     * Line terminator for every printL call; EOL_BYTES holds the same two bytes, carriage return
     * then line feed.
     */
    protected static String EOL = "\r\n";
    protected static byte[] EOL_BYTES = { (byte)0x0d, (byte)0x0a };

    /** Compression status **/
    protected boolean mDoCompress;

    /** encryption object **/
    protected PDFStandardSecurity mSecurity = null;

    /** do encrypt stream ? **/
    protected boolean mDoEncrypt = false;


    public PDFObject() {
        mObjBytes = new ByteArrayOutputStream();
        // Compression starts switched on; subclasses that must stay uncompressed switch it off
        // through doCompress.
        mDoCompress = true;
    }

    public int getGenNo() {
        return mGenNo;
    }

    public int getObjNo() {
        return mObjNo;
    }
    /**
     * The trailing space lets callers append "obj" for a definition or "R" for a reference: object
     * 12, generation 0 gives "12 0 obj" and "12 0 R".
     */
    public String getIDString() {
        return String.valueOf(mObjNo) + " " + String.valueOf(mGenNo) + " ";
    }

    public boolean isWritable() {
        return mIsWritable;
    }

    public void setWritable(boolean writable) {
        mIsWritable = writable;
    }



    /**
     *  Fast Number to String Conversion (Float).
     *  The value is scaled to a long with 3 digits of precision
     *  and formatted digit by digit; trailing zeros are dropped.
     *  For input beyond +/-1e7 the result of "Float.toString"
     *  is used instead.
     */

    protected char[] cs = new char[13];

    /**
     * Truncates f toward zero at three decimals and writes digits right to left into the reused cs
     * buffer: three fraction digits, the point, then the integer digits. The 13 slots hold up to
     * eight integer digits plus point, fraction and sign. Trailing fraction zeros are cut, and the
     * point too when all three are zero. Tracing 1.5 gives j = 1500, the buffer holds "1.500" and
     * the result is "1.5". Also 2.0 gives "2", 0.5 gives ".5" (no leading zero) and -1.25 gives
     * "-1.25".
     */
    public final String nf2s(float f) {

        if ( (f > 1e7) || (f < -1e7))
            return Float.toString((int) (f * (float) 1000) / (float) 1000);
        long j = (long) (f * (float) 1000);
        boolean neg = false;
        if (j < 0) {
            j = -j;
            neg = true;
        }

        int    p1 = 12;  // next free position
        int    p2 = 12;  // last used position

        cs[p1--] = (char) (0x30 + ((j % 10)));
        j /= 10;
        cs[p1--] = (char) (0x30 + ((j % 10)));
        j /= 10;
        cs[p1--] = (char) (0x30 + ((j % 10)));
        j /= 10;
        cs[p1--] = '.';

        for (; j > 0; j /= 10) {
            cs[p1--] = (char) (0x30 + ((j % 10)));
        }

        if (cs[p2] == '0') {
            p2--;
            if (cs[p2] == '0') {
                p2--;
                if (cs[p2] == '0') {
                    p2 -= 2;
                    // With no integer digits and an all-zero fraction nothing would remain, so a
                    // single 0 is written and 0.0 yields "0".
                    if (p2 == p1)
                        cs[p1--] = '0';
                }
            }
        }

        if (neg)
            cs[p1--] = '-';

        return new String(cs, p1 + 1, p2 - p1);
    }


    /**
     * Truncates toward zero at three decimals and then uses Float.toString, so whole numbers keep
     * a ".0": 1.23456 becomes "1.234" and 2 becomes "2.0".
     */
    protected static String f2s(float f) {
        return Float.toString( ( (int) (f * (float) 1000) / (float) 1000) );
    }

    protected void print(String s) {
        try {
            // ISO-8859-1 maps each char to exactly one byte, and chars outside that set become
            // '?'. Write failures are only logged.
            mObjBytes.write(s.getBytes("ISO8859_1")); 
        }
        catch (IOException e)
        {
            Logger.log(e);
        }
    }

    protected void printL(String s) {
        try {
            mObjBytes.write( s.getBytes("ISO8859_1") );
            mObjBytes.write( EOL.getBytes("ISO8859_1") );
        }
        catch (IOException e)
        {
            Logger.log(e);
        }
    }


    protected void printB(byte[] bytes) {
        try {
            mObjBytes.write(bytes);
        }
        catch (IOException e)
        {
            Logger.log(e);
        }
    }


    /**
     * Every overload renders the prefix, " [", then the elements separated by single spaces, with
     * "]" appended after the last one. The prefix "/Foo" with {1, 2} gives "/Foo [1 2]"; the float
     * and double forms format through f2s and the object form writes references.
     */
    protected final static String getArrayAsString(String prefix, boolean bool[]) {
        StringBuffer sb = new StringBuffer(100);
        sb.append(prefix).append(" [");
        for (int i = 0; i < bool.length; i++) {
            sb.append(bool[i]?"true":"false");
            sb.append(i < bool.length-1 ? ' ' : ']');
        }
        return sb.toString();
    }

    protected final static String getArrayAsString(String prefix, PDFObject obj[]) {
        StringBuffer sb = new StringBuffer(100);
        sb.append(prefix).append(" [");
        for (int i = 0; i < obj.length; i++) {
            sb.append(obj[i].getIDString() + "R");
            sb.append(i < obj.length-1 ? ' ' : ']');
        }
        return sb.toString();
    }

   protected final static String getArrayAsString(String prefix, float i[]) {
        StringBuffer sb = new StringBuffer(100);
        sb.append(prefix).append(" [");
        for (int j = 0; j < i.length; j++) {
            sb.append(f2s(i[j]));
            sb.append(j < i.length-1 ? ' ' : ']');
        }
        return sb.toString();
   }

   protected final static String getArrayAsString(String prefix, double i[]) {
        StringBuffer sb = new StringBuffer(100);
        sb.append(prefix).append(" [");
        for (int j = 0; j < i.length; j++) {
            sb.append(f2s((float)i[j]));
            sb.append(j < i.length-1 ? ' ' : ']');
        }
        return sb.toString();
   }

    protected final static String getArrayAsString(String prefix, int i[]) {
        StringBuffer sb = new StringBuffer(100);
        sb.append(prefix).append(" [");
        for (int j = 0; j < i.length; j++) {
            sb.append(i[j]);
            sb.append(j < i.length-1 ? ' ' : ']');
        }
        return sb.toString();
    }

    /**
     * Hands back everything printed so far and starts a new buffer, so each output call emits only
     * what it printed since the previous drain.
     */
    protected byte[] getBytes()  {
        byte[] bytes = mObjBytes.toByteArray();
        mObjBytes = new ByteArrayOutputStream(); 
        return bytes;
    }

    public abstract long output( OutputStream out ) throws IOException;

    /**
     * set whether the content is compressed.
     */
    protected void doCompress(boolean doComp) {
        this.mDoCompress = doComp;
    }

    /**
     * set security object.
     */
    protected void setSecurity(PDFStandardSecurity sec)  {
        // A non-null security object turns encryption on, and null turns it off again, so later
        // string output reverts to plain escaped bytes.
        if (sec != null) {
            mDoEncrypt = true;
            mSecurity  = sec;
        }
        else {
            mDoEncrypt = false;
            mSecurity  = null;
        }
    }


    /**
     * this method encrypt data using the encryption object.
     *
     * @param data the data to be encrypted.
     * @return encrypted byte array.
     */
    protected byte[] encrypt(byte[] data) {
        // With encryption off the same array is returned unchanged; otherwise this object's number
        // and generation are passed along with the data.
        if(mDoEncrypt)
            return(mSecurity.encrypt(data,mObjNo,mGenNo));

        return(data);
    }

    /**
     * this method encrypt data using the encryption object
     * and escape it for PDFstring.
     *
     * @param str the String data to be encrypted.
     * @return encrypted byte array.
     */
    protected byte[] encryptAndEscape(String str) throws IOException {
        // Text is encoded as ISO-8859-1 and encrypted before escaping, so the escaping covers the
        // ciphertext bytes that end up inside the string delimiters.
        byte[] data = str.getBytes("ISO8859_1");
        if(mDoEncrypt) {
            data = mSecurity.encrypt(data,mObjNo,mGenNo);
            return(PDFString.escape(data));
        }
        return(PDFString.escape(data));
    }

    /**
     * output encrypted and escaped String data by using printB
     *
     * @param str original string(before encryption/escaping)
     */
    protected void printS(String str) {
        // Writes only the escaped string body; the caller prints the surrounding parentheses.
        try {
            printB(encryptAndEscape(str));
        }
        catch (IOException e)
        {
            Logger.log(e);
        }
    }
}
