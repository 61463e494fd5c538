/*
 * Parses a raw HTTP response read from an InputStream: the status line, the header lines and then
 * the body. The constructor hands parseResponse a target stream, which is the caller's
 * OutputStream or, if none is given, an in-memory buffer that becomes getBody(). parseResponse
 * reads each line through readLine and stores each header via addResponseHeader into mHeaderProps.
 * It then chooses the body reader from the headers: readChunkedBody for chunked transfer encoding,
 * or a read bounded by content-length. All parsing finishes inside the constructor, so the getters
 * only return the stored results.
 */
package oracle.xdo.delivery.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import oracle.xdo.common.io.BoundInputStream;
import oracle.xdo.common.lang.StringUtil;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;

public class HTTPResponse {
    public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/delivery/http/HTTPResponse.java /st_bipublisher_dv56/1 2019/10/23 16:17:53 jdoe Exp $";

    private byte[] mBody;
    private int mStatusCode = 0;
    private String mStatusMesg;
    private String mHttpVersion;

    /**
     * Caller-supplied properties; they are only passed on to DeliveryUtil.log with each message.
     */
    private Hashtable mProps;
    /**
     * Header names are lower-cased and trimmed before being stored here, so lookups must use
     * lower-case keys. A repeated header keeps only its last value, and chunked trailers are added
     * to this same table.
     */
    private Hashtable mHeaderProps = new Hashtable();

    public HTTPResponse(InputStream in, String pRequestMethod, Hashtable pProperties) throws DeliveryException {
        this(in, null, pRequestMethod, pProperties);
    }

    public HTTPResponse(InputStream in, OutputStream out, String pRequestMethod, Hashtable pProperties) throws DeliveryException {
        this.mProps = pProperties;
        DeliveryUtil.log(this,
                         "Constructor called",
                         1, mProps);

        // Keeps whether the caller passed a stream, because out is replaced with a buffer just
        // below.
        OutputStream savedOut = out;

        if (out == null) {
            out = new ByteArrayOutputStream();
        }

        parseResponse(in, out, pRequestMethod);

        // When the caller supplied a stream, the body has already been written to it and mBody
        // stays null.
        if (savedOut == null) {
            // caller did not provide an OutputStream, so the body is kept in memory
            this.mBody = ((ByteArrayOutputStream)out).toByteArray();
            try {
                DeliveryUtil.log(this,
                                 "parseResponse(): HTTP response body ascii dump \n>>>" + HTTPUtil.getAsciiDump(mBody) + "<<<",
                                 1, mProps);
            } catch (IOException e) {
                throw new DeliveryException(e);
            }
        }

        DeliveryUtil.log(this,
                         "Exiting Constructor",
                         1, mProps);
    }

    public String getStatusMessage() {
        return this.mStatusMesg;
    }

    public String getHTTPVersion() {
        return this.mHttpVersion;
    }
    /**
     * Returns null when the constructor was given an OutputStream, since the body then went to
     * that stream.
     */
    public byte[] getBody() {
        return this.mBody;
    }
    public String getHeaderProperty(String key) {
        return (String)mHeaderProps.get(key);
    }

    public Hashtable getHeaderProperties() {
        return this.mHeaderProps;
    }

    /**
     * Stays 0 only if parsing never reached the status line; otherwise it holds the parsed code.
     */
    public int getStatusCode() {
        return this.mStatusCode;
    }

    /**
     * Each chunk starts with a hexadecimal size line, and any ";extension" after the size is
     * dropped. For example, "1a;x=y" gives 26 bytes. The data is followed by a CRLF, and a size of
     * 0 starts the trailer, which runs up to an empty line.
     */
    private void readChunkedBody(InputStream pIn, OutputStream out) throws DeliveryException {
        DeliveryUtil.log(this,
                         "readChunkedBody() called",
                         1, mProps);

        byte[] buf = null;
        String lenstr = null;
        int len = -1;
        int read = -1;

        try {
            while (true) {
                buf = readLine(pIn);

				if (buf == null) {
					throw new DeliveryException("Wrong chunked message body. No chunk size found.");
				}

                lenstr = new String(buf, "ISO-8859-1");

                if (lenstr.indexOf(';') != -1) {
                    lenstr = lenstr.substring(0, lenstr.indexOf(';'));
                }

                len = Integer.parseInt(lenstr, 16);
                DeliveryUtil.log(this,
                                 "readChunkedBody(): chunk length :" + len,
                                 1, mProps);

                if (len == 0) {
                    DeliveryUtil.log(this,
                                     "readChunkedBody() : end of chunk body",
                                     1, mProps);

                    // trailer
                    while (true) {
                        buf = readLine(pIn);
                        if (buf.length == 0) {
                            break;
                        } else {

                            addResponseHeader(new String(buf, "ISO-8859-1"));
                            continue;
                        }
                    }

                    DeliveryUtil.log(this,
                                     "readChunkedBody() : end of message body",
                                     1, mProps);

                    return;
                } else {
                    // The buffer is capped at 8192 bytes so that a large declared chunk size does
                    // not allocate a matching array.
                    buf = new byte[Math.min(len, 8192)];
                    ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                    read = 0;
                    // a single read may return only part of the chunk
                    while (read < len) {
                        int n = pIn.read(buf, 0, Math.min(buf.length, len - read));
                        if (n == -1) {
                            break;
                        }
                        chunk.write(buf, 0, n);
                        read += n;
                    }

                    // If the stream ends mid-chunk, the loop exits early and the short chunk is
                    // rejected instead of being passed on.
                    if (read != len) {
                        throw new DeliveryException("Wrong chunked message body. Chunk body was chopped.");
                    }

					// The chunk is buffered whole and written only after its full length is
					// confirmed, so the target never gets a partial chunk.
					chunk.writeTo(out);

					// Skip the CRLF (\r\n) at the end of the chunk.
                    readLine(pIn);
                }
            }
        } catch (IOException e) {

            throw new DeliveryException(e);
        }
    }

    /**
     * Reads the status line, then header lines up to the first empty line, then the body as the
     * headers describe.
     */
    private void parseResponse(InputStream pIn, OutputStream pOut, String pRequestMethod) throws DeliveryException {
        DeliveryUtil.log(this,
                         "parseResponse() called",
                         1, mProps);

        try {
            DeliveryUtil.log(this,
                             "pIn.available(): "+pIn.available(),
                             1, mProps);

            String line = new String(readLine(pIn), "ISO-8859-1");
            DeliveryUtil.log(this,
                             "parseResponse() 1st line of response header: [" + line + "]",
                             1, mProps);

            // Splits on the first two spaces: "HTTP/1.1 404 Not Found" gives version "HTTP/1.1",
            // code 404 and message "Not Found". Any further spaces stay in the message.
            int current = line.indexOf(' ');
            mHttpVersion = line.substring(0, current);

            int last = current;
            current = line.indexOf(' ', last + 1);
            mStatusCode = Integer.parseInt(line.substring(last + 1, current));

            mStatusMesg = line.substring(current + 1);

            // Header part
            while (true) {
                line = new String(readLine(pIn), "ISO-8859-1");

                if ((line.length()) == 0) {
                    // empty line = end of HTTP header

                    DeliveryUtil.log(this,
                                     "parseResponse(): end of HTTP header",
                                     1, mProps);

                    // Check the head method
                    if (pRequestMethod.equals("HEAD")) {
                        // A HEAD response never carries a body, whatever its status or length
                        // headers say, so parsing stops here.
                        DeliveryUtil.log(this,
                                         "parseResponse(): it's successful HEAD response. ",
                                         1, mProps);

                        return;
                    }

                    // Body part.
                    if ((mHeaderProps.get("transfer-encoding") != null) &&
                        (((String)mHeaderProps.get("transfer-encoding")).equalsIgnoreCase("chunked"))) {

                        // Chunked Encoding
                        readChunkedBody(pIn, pOut);
                        // Chunked encoding is checked first, so any content-length header is
                        // ignored when both are present.
                        return;
                    }
                    // Length

                    else if ((mHeaderProps.get("content-length") != null) &&
                             !((String)mHeaderProps.get("content-length")).equals("0")) {

                        // We need to parse content-length and read the body.
                        long contentLength  = Long.parseLong((String)mHeaderProps.get("content-length"));
                        byte[] buf = new byte[8192];
                        // The stream is wrapped with the declared length, and reading stops when
                        // the wrapper returns -1.
                        BoundInputStream bis = new BoundInputStream(pIn, contentLength);

                        for (int length = 0; (length = bis.read(buf)) != -1; ) {
                            pOut.write(buf, 0, length);
                        }

                        return;
                    } else {
                        DeliveryUtil.log(this,
                                         "parseResponse(): No HTTP response body ",
                                         1, mProps);

                        return;
                    }
                } else {
                    addResponseHeader(line);
                }
            }
        } catch (IOException e) {
            // A malformed status code or content length surfaces as a DeliveryException, like an
            // I/O failure.
            throw new DeliveryException(e);
        } catch (NumberFormatException e) {
            throw new DeliveryException(e);
        }
    }

    /**
     * Read until CR+LF. A bare LF is kept in the line.
     *
     * @param pIn
     * @return
     * @throws DeliveryException
     */
    private byte[] readLine(InputStream pIn) throws DeliveryException {
        // A CR is held back until the next byte shows whether it ends the line. If that byte is
        // LF, the line ends; otherwise the CR is written out. For example, "a\r\rb\r\n" yields
        // "a\r\rb".
        boolean isPreviousCR = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;

        try {
            while (true) {
                i = pIn.read();

                if (i == -1) {
                    // Premature end.
                    throw new DeliveryException("Stream ended while reading response header.");

                } else if (i == '\n') {

                    if (isPreviousCR) {
                        // '\r'+'\n' ends the line
                        DeliveryUtil.log(this,
                                         "readLine() : [" + out.toString("ISO-8859-1") + "]",
                                         1, mProps);

                        break;
                    }

                    out.write(i);
                } else if (i == '\r') {

                    if (isPreviousCR) {
                        out.write('\r'); // We put previous (second) CR to the buffer.
                    }

                    isPreviousCR = true;
                } else {
                    if (isPreviousCR) {
                        out.write('\r'); // We put previous CR to the buffer.
                    }

                    out.write(i);

                    isPreviousCR = false;
                }
            }
        } catch (IOException e) {
            throw new DeliveryException(e);
        }

        return out.toByteArray();
    }

    /**
     * Add a header to the response header Hashtable.
     *
     * @param pStr
     */
    private void addResponseHeader(String pStr) {
        int idx = pStr.indexOf(':');

        if (idx == -1) {
            DeliveryUtil.log(this,
                             "addResponseHeader(): The line has no separator (':') ",
                             1, mProps);
        } else if (idx == pStr.length()) {
            DeliveryUtil.log(this,
                             "addResponseHeader(): The line has a separator (':') at the end of the line.",
                             1, mProps);
        } else {
            // Only space characters are trimmed, so a tab around the name or value stays in place.
            mHeaderProps.put(StringUtil.trim(pStr.substring(0, idx).toLowerCase(),
                                             ' ') // ugly case insensitive key
            ,
                             StringUtil.trim(pStr.substring(idx + 1), ' ') // value.
            );
            DeliveryUtil.log(this,
                             "addResponseHeader(): [" + StringUtil.trim(pStr.substring(0, idx).toLowerCase(),
                                                                        ' ') + "][" +
                             StringUtil.trim(pStr.substring(idx + 1), ' ') + "]",
                             1, mProps);
        }
    }
}
