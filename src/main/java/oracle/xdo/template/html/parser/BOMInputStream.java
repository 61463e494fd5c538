package oracle.xdo.template.html.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;

/**
 * This class is an Input Stream wrapper that handles BOM(Byte Order Mark) for
 * common Unicode character encoding schemes such as UTF-16, UTF-32, UTF-8.
 * If a byte order mark is found at the head of input stream, the
 * corresponding Charset to this BOM will be returned from {@link #getCharset}.
 *
 * After creating this stream instance, the BOM mark will automatically
 * skipped. Thus, you can call read method from return position of BOM.
 */
public class BOMInputStream extends InputStream {
    private InputStream mIs;
    private Charset mCs;

    /**
     * Creates a BOMInputStream by wrapping the given InputStream.
     * @param is InputStream to be wraps.
     * @exception IOException
     */
    public BOMInputStream(InputStream is) throws IOException {
        // A pushback capacity of 4 covers the longest mark, so every byte read can be pushed back.
        PushbackInputStream pis = new PushbackInputStream(is, 4);
        byte[] buf = new byte[4];
        int n;

        // A single read may return fewer than 4 bytes even before end of stream, in which case a
        // longer mark can be missed.
        n = pis.read(buf);

        // longer marks are checked first; shorter ones are tried on fall-through
        int nskip = 0;
        // Cases fall through deliberately, so that with 4 bytes read the 3- and 2-byte marks are
        // still tried.
        switch (n) {
        case 4:
            if (((buf[0] & 0xff) == 0x00) && ((buf[1] & 0xff) == 0x00) && ((buf[2] & 0xff) == 0xfe) && ((buf[3] & 0xff) == 0xff)) { // UTF-32, big-endian
                mCs = Charset.forName("utf-32be");
                nskip = 4;
                break;
            }
            // The UTF-32 little-endian mark must be tested before UTF-16 little-endian, because it
            // starts with the same two bytes.
            if (((buf[0] & 0xff) == 0xff) && ((buf[1] & 0xff) == 0xfe) && ((buf[2] & 0xff) == 0x00) && ((buf[3] & 0xff) == 0x00)) { // UTF-32, little-endian
                mCs = Charset.forName("utf-32le");
                nskip = 4;
                break;
            }
        case 3:
            if (((buf[0] & 0xff) == 0xef) && ((buf[1] & 0xff) == 0xbb) && ((buf[2] & 0xff) == 0xbf)) { // UTF-8
                mCs = Charset.forName("utf-8");
                nskip = 3;
                break;
            }
        case 2:
            if (((buf[0] & 0xff) == 0xfe) && ((buf[1] & 0xff) == 0xff)) { // UTF-16, big-endian
                mCs = Charset.forName("utf-16be");
                nskip = 2;
            } else if (((buf[0] & 0xff) == 0xff) && ((buf[1] & 0xff) == 0xfe)) { // UTF-16, little-endian
                mCs = Charset.forName("utf-16le");
                nskip = 2;
            }
            break;
        default:
            break;
        }
        // n is -1 for an empty stream, so nothing is pushed back and the charset stays null.
        if (n > 0)
            pis.unread(buf, 0, n); // push the bytes we read back to the stream
        if (nskip > 0) {
            // The bytes are pushed back first and then the mark alone is skipped, so any content
            // bytes read along with it are kept.
            pis.skip(nskip); // skip BOM
        }

        mIs = pis;
    }

    /**
     * Returns the Charset of this InputStream, based on the BOM information.
     * If this return value is null, the encoding of this stream can not be
     * decided by BOM
     * @return a Charset or null if encoding is not decided at this point.
     */
    public Charset getCharset() {
        return mCs;
    }

    /**
     *See the general contract of the <code>read</code>
     *method of <code>InputStream</code>.
     *@return the next byte of data, or <code>-1</code> if the end of the
     *         stream is reached.
     *@exception IOException
     *@see java.io.InputStream
     */
    public int read() throws IOException {
        return mIs.read();
    }

    public int available() throws IOException {
        return mIs.available();
    }

    public void close() throws IOException {
        mIs.close();
    }

    public synchronized void mark(int readlimit) {
        mIs.mark(readlimit);
    }

    public boolean markSupported() {
        return mIs.markSupported();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return mIs.read(b, off, len);
    }

    public int read(byte[] b) throws IOException {
        return mIs.read(b);
    }

    public synchronized void reset() throws IOException {
        mIs.reset();
    }

    public long skip(long n) throws IOException {
        return mIs.skip(n);
    }
}
