/*
 * Static helpers for the HTTP delivery code: hex and printable dumps of byte arrays for logging,
 * pieces of a URL string taken apart by plain index searches, and query strings built from
 * name/value pairs. getAsciiDump runs writeAsciiDump into a memory buffer. Both GET and POST
 * helpers reuse generateQueryString. The dump writers log IOExceptions instead of throwing them.
 */
package oracle.xdo.delivery.http;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.net.URLEncoder;

public class HTTPUtil {
    public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/delivery/http/HTTPUtil.java /st_bipublisher_dv56/1 2019/10/23 16:17:54 jdoe Exp $";

    /**
     * Constructor
     */
    protected HTTPUtil() {
    }

    /**
     * Each byte is written as two lowercase hex digits and a space, so the byte -1 becomes "ff ".
     * A newline follows every byte whose index is a multiple of 60, starting with index 0.
     */
    public static void writeHexDump(byte[] in, OutputStream out) {
        try {
            BufferedWriter bout = new BufferedWriter(new OutputStreamWriter(out, "ISO-8859-1"));

            String s;

            for (int i = 0; i < in.length; i++) {
                s = Integer.toHexString((int)in[i] & 0xFF);

                if (s.length() == 1) {
                    bout.write('0');
                }

                bout.write(s);
                bout.write(' ');

                if (i % 60 == 0) {
                    bout.write('\n');
                }
            }

            bout.flush();
        } catch (IOException e) {
            Logger.log("Error in writeHexDump()", Logger.EXCEPTION);
            Logger.log(e);
        }
    }

    public static void writeAsciiDump(byte[] in, OutputStream out) {
        try {
            BufferedOutputStream bout = new BufferedOutputStream(out);

            String s;

            for (int i = 0; i < in.length; i++) {
                // Bytes are signed, so values from 0x80 upward are also below 0x21 here. Those
                // bytes, like control bytes and space, appear as " 0xNN " rather than raw.
                if ((int)in[i] < 0x21) {
                    bout.write(' ');
                    bout.write('0');
                    bout.write('x');

                    s = Integer.toHexString((int)in[i] & 0xFF);

                    if (s.length() == 1) {
                        bout.write('0');
                        bout.write((byte)s.charAt(0));
                    } else {
                        bout.write((byte)s.charAt(0));
                        bout.write((byte)s.charAt(1));
                    }

                    bout.write(' ');
                } else {
                    bout.write(in[i]);
                }

                if (i % 60 == 0) {
                    bout.write('\n');
                }
            }

            bout.flush();
        } catch (IOException e) {
            Logger.log("Error in writeAsciiDump()", Logger.EXCEPTION);
            Logger.log(e);
        }
    }

    /**
     * Decoding as ISO-8859-1 maps each dumped byte to exactly one character.
     */
    public static String getAsciiDump(byte[] in) throws IOException {
        if (in == null) {
            return null;
        }

        ByteArrayOutputStream o = new ByteArrayOutputStream();
        writeAsciiDump(in, o);

        return new String(o.toByteArray(), "ISO-8859-1");
    }

    public static String getHost(String pUrl) {
        int index = pUrl.indexOf("://");
        String s = null;

        if (index != -1) {
            s = pUrl.substring(index + 3);
        } else {
            s = pUrl;
        }

        if (s.indexOf('/') != -1) {
            s = s.substring(0, s.indexOf('/'));
        }

        if (s.indexOf(':') != -1) {
            s = s.substring(0, s.indexOf(':'));
        }

        return s;
    }

    public static int getPort(String pUrl) {
        int port = 80;

        if (pUrl.toLowerCase().startsWith("https")) {
            port = 443;
        }

        int index = pUrl.indexOf("://");
        String s = null;

        if (index != -1) {
            s = pUrl.substring(index + 3);
        } else {
            s = pUrl;
        }

        if (s.indexOf('/') != -1) {
            s = s.substring(0, s.indexOf('/'));
        }

        if (s.indexOf(':') != -1) {
            port = Integer.parseInt(s.substring(s.indexOf(':') + 1));
        }

        return port;
    }

    public static String getPath(String pUrl) {
        int index = pUrl.indexOf("://");
        String s = null;

        if (index != -1) {
            s = pUrl.substring(index + 3);
        } else {
            s = pUrl;
        }

        if (s.indexOf('/') != -1) {
            s = s.substring(s.indexOf('/'));

            if (s.indexOf('?') != -1) {
                s = s.substring(0, s.indexOf('?'));
            }

            return s;
        } else {
            return "/";
        }
    }

    /**
     * Returns everything after the first '?', or null when the URL has no '?'.
     */
    public static String getParameters(String pUrl) {
        String s = null;

        if (pUrl.indexOf('?') != -1) {
            s = pUrl.substring(pUrl.indexOf('?') + 1);
        }

        return s;
    }

    /**
     * Generate those strings which follows '?' of URI.
     *
     * @param params name/value pairs given as String arrays.
     */
    public static String generateQueryString(Vector params, String enc) {
        StringBuffer stbuf = new StringBuffer();

        String[] param = null;
        Object o = null;

        if (enc == null) {
            enc = "UTF-8";
        }

        // Elements that are not String[], or have fewer than two entries, are skipped; entries
        // past the second are ignored. Each kept pair is encoded with enc and followed by '&'.
        for (int i = 0; i < params.size(); i++) {
            o = params.elementAt(i);

            if (o instanceof String[]) {
                param = (String[])o;

                if (param.length > 1) {
                    stbuf.append(URLEncoder.encode(param[0],
                                                   enc)).append("=").append(URLEncoder.encode(param[1],
                                                                                        enc)).append("&");
                }
            }
        }

        // Removes the trailing '&', so the pairs {"a","1"} and {"b","2"} give "a=1&b=2". With no
        // usable pairs, the result is the empty string.
        if (stbuf.length() > 0) {
            return stbuf.toString().substring(0, stbuf.length() - 1);
        }

        return "";
    }

    public static String generateGetParameter(Vector params, String enc) {
        // The "?" is prefixed even when the query string is empty.
        return "?" + generateQueryString(params, enc);
    }

    public static InputStream generatePostParameter(Vector params, String enc) {
        try {
            return new ByteArrayInputStream(generateQueryString(params, enc).getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            // Reached only if ISO-8859-1 were unsupported; it then falls back to the platform
            // default charset.
            return new ByteArrayInputStream(generateQueryString(params, enc).getBytes());
        }
    }
}
