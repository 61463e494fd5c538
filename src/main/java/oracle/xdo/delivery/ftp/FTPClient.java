/*
 * Runs an FTP control connection and one upload at a time. connect() opens the socket, either
 * directly or through an HTTP proxy tunnel, reads the greeting and logs in. Every command then
 * goes through sendCommand and readReply, which keep the full text of the last reply in mLastReply
 * for the PASV, SIZE and FEAT parsing and for error messages. An upload must follow this order:
 * openOutputDataConnection, write to the returned stream, then closeDataConnection, with mData and
 * mDataOut holding the channel between the calls. close() sends QUIT and closes the socket,
 * ignoring errors.
 */
package oracle.xdo.delivery.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPClient;

/**
 * A small FTP client (RFC 959): log in, store a file over a passive or active
 * data connection, rename, and ask a file's size. The control connection may
 * run through an HTTP proxy (CONNECT tunnel).
 */
public class FTPClient {
    private final String mHost;
    private final int mPort;
    private final String mUser;
    private final String mPassword;
    /**
     * Proxy settings: a null or empty mProxyHost means a direct connection, and the same values
     * are passed on to each passive data connection.
     */
    private final String mProxyHost;
    private final int mProxyPort;
    private final String mProxyAuthType;
    private final String mProxyUser;
    private final String mProxyPassword;

    /**
     * The control connection; null before connect() and after close().
     */
    private Socket mSocket;
    private BufferedReader mReader;
    private Writer mWriter;
    /**
     * Charset of both control streams; it stays ISO-8859-1 unless isUTF8Supported switches it.
     */
    private String mEncoding = "ISO-8859-1";
    /**
     * The data channel of the current upload and its stream, set by openOutputDataConnection and
     * reset to null by closeData.
     */
    private FTPDataConnection mData;
    private OutputStream mDataOut;
    /**
     * Multi-line replies are joined with '\n', so callers can search every line.
     */
    private String mLastReply;

    public FTPClient(String host, int port, String user, String password, String proxyHost,
                     int proxyPort, String proxyAuthType, String proxyUser, String proxyPassword) {
        mHost = host;
        mPort = port;
        mUser = user;
        mPassword = password;
        mProxyHost = proxyHost;
        mProxyPort = proxyPort;
        mProxyAuthType = proxyAuthType;
        mProxyUser = proxyUser;
        mProxyPassword = proxyPassword;
    }

    private boolean useProxy() {
        return mProxyHost != null && mProxyHost.length() > 0;
    }

    /**
     * Opens the control connection and logs in.
     * @return false when the server refuses the user name or password
     */
    public boolean connect() throws IOException, DeliveryException {
        if (useProxy()) {
            mSocket = HTTPClient.makeProxyConnection(mHost, mPort, mProxyHost, mProxyPort,
                                                     mProxyAuthType, mProxyUser, mProxyPassword);
        } else {
            mSocket = new Socket(mHost, mPort);
        }
        openStreams();
        // The server sends the 220 greeting before any command, and reading it here keeps each
        // later reply matched to its command.
        int code = readReply();
        if (code != 220) {
            throw new IOException("FTP server is not ready: " + mLastReply);
        }
        code = sendCommand("USER " + mUser);
        // 331 and 332 both lead to PASS; a 230 straight after USER skips PASS entirely.
        if (code == 331 || code == 332) {
            code = sendCommand("PASS " + (mPassword == null ? "" : mPassword));
        }
        // 230 means logged in and 202 means no login was needed; any other code, e.g. 530, gives
        // false rather than an exception.
        return code == 230 || code == 202;
    }

    private void openStreams() throws IOException {
        // Called again whenever mEncoding changes, so the reader and writer use the current
        // charset.
        mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), mEncoding));
        mWriter = new OutputStreamWriter(mSocket.getOutputStream(), mEncoding);
    }

    /**
     * Asks the server for its features; when it lists UTF8, turns UTF-8 on for
     * path names.
     */
    public boolean isUTF8Supported() throws IOException {
        int code = sendCommand("FEAT");
        if (code != 211 || mLastReply.toUpperCase().indexOf("UTF8") == -1) {
            return false;
        }
        code = sendCommand("OPTS UTF8 ON");
        if (code / 100 != 2) {
            return false;
        }
        mEncoding = "UTF-8";
        // Later commands, including path names in CWD, STOR and RNFR, are then encoded as UTF-8.
        openStreams();
        return true;
    }

    /**
     * Changes to the directory, sets the transfer type and starts storing the
     * file; the returned stream takes the file's content.
     */
    public OutputStream openOutputDataConnection(String dir, String file, boolean binary, boolean passive)
        throws IOException {
        changeDirectory(dir);
        expect(sendCommand(binary ? "TYPE I" : "TYPE A"), 2, "TYPE");
        try {
            mData = openDataConnection(passive);
            // A 1xx preliminary reply (e.g. 150) means the server is ready to receive; the final
            // reply is read later in closeDataConnection.
            expect(sendCommand("STOR " + file), 1, "STOR");
            // In active mode this blocks in accept() until the server connects, which it does only
            // after STOR, so the steps must come in this order.
            mData.open();
            mDataOut = mData.getOutputStream();
        } catch (DeliveryException e) {
            // The half-open channel is dropped so that it does not carry over into the next
            // transfer.
            closeData();
            throw new IOException(e.getMessage(), e);
        }
        return mDataOut;
    }

    private FTPDataConnection openDataConnection(boolean passive) throws IOException, DeliveryException {
        if (passive) {
            expect(sendCommand("PASV"), 2, "PASV");
            int start = mLastReply.indexOf('(');
            int end = mLastReply.indexOf(')', start + 1);
            if (start == -1 || end == -1) {
                throw new IOException("Malformed PASV reply: " + mLastReply);
            }
            String[] f = mLastReply.substring(start + 1, end).split(",");
            if (f.length != 6) {
                throw new IOException("Malformed PASV reply: " + mLastReply);
            }
            String host = f[0].trim() + "." + f[1].trim() + "." + f[2].trim() + "." + f[3].trim();
            int port = Integer.parseInt(f[4].trim()) * 256 + Integer.parseInt(f[5].trim());
            return new FTPPassiveDataConnection(host, port, mProxyHost, mProxyPort,
                                                mProxyAuthType, mProxyUser, mProxyPassword);
        }
        // Listens on the local address of the control socket, the interface the server already
        // reaches, and PORT announces that address.
        FTPActiveDataConnection data = new FTPActiveDataConnection(mSocket.getLocalAddress());
        expect(sendCommand("PORT " + data.getPortArgument()), 2, "PORT");
        return data;
    }

    /** Ends the upload and reads the server's transfer result. */
    public void closeDataConnection() throws IOException {
        if (mDataOut != null) {
            // Flushing first sends the bytes still buffered before the socket closes.
            mDataOut.flush();
        }
        // Closing the data socket ends the file, and only then does the server send its final
        // transfer reply, so the reply is read afterwards.
        closeData();
        expect(readReply(), 2, "Transfer");
    }

    private void closeData() {
        // Close errors are only logged; the finally block resets both fields even when close
        // fails.
        try {
            if (mData != null) mData.close();
        } catch (DeliveryException e) {
            DeliveryUtil.log(this, e, 5, null);
        } finally {
            mData = null;
            mDataOut = null;
        }
    }

    /** Renames a file; a null directory means the current one. */
    public void renameFile(String dir, String from, String to) throws IOException {
        changeDirectory(dir);
        // A 350 reply to RNFR (group 3) means the server waits for RNTO; RNTO expects 250.
        expect(sendCommand("RNFR " + from), 3, "RNFR");
        expect(sendCommand("RNTO " + to), 2, "RNTO");
    }

    /** Returns the size of the file on the server, or -1 when it is not there. */
    public int checkFile(String dir, String file) throws IOException {
        // A failed CWD here returns -1 instead of throwing, unlike changeDirectory.
        if (dir != null && dir.length() > 0 && sendCommand("CWD " + dir) / 100 != 2) {
            return -1;
        }
        // The reply is ignored; binary type makes SIZE report the byte count.
        sendCommand("TYPE I");
        if (sendCommand("SIZE " + file) != 213) {
            return -1;
        }
        // "213 1024" gives substring(4) = "1024", so the result is 1024.
        return Integer.parseInt(mLastReply.substring(4).trim());
    }

    /** Logs out and closes the connection. */
    public void close() {
        closeData();
        try {
            // QUIT is sent only on a socket still open; a failure is ignored because the socket is
            // closed anyway.
            if (mSocket != null && !mSocket.isClosed()) {
                sendCommand("QUIT");
            }
        } catch (IOException e) {
        } finally {
            try {
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
            }
            mSocket = null;
        }
    }

    private void changeDirectory(String dir) throws IOException {
        if (dir != null && dir.length() > 0) {
            expect(sendCommand("CWD " + dir), 2, "CWD " + dir);
        }
    }

    private void expect(int code, int group, String what) throws IOException {
        // code / 100 is the reply class: 226 / 100 = 2, 150 / 100 = 1.
        if (code / 100 != group) {
            throw new IOException(what + " failed: " + mLastReply);
        }
    }

    private int sendCommand(String command) throws IOException {
        // The password is shown as **** in the log.
        DeliveryUtil.log(this, "> " + (command.startsWith("PASS ") ? "PASS ****" : command), 1, null);
        // Every command ends in CRLF, and the flush makes the server receive it before readReply
        // blocks.
        mWriter.write(command + "\r\n");
        mWriter.flush();
        return readReply();
    }

    // reads a reply, joining the lines of a multi-line one, and returns its code
    private int readReply() throws IOException {
        String line = mReader.readLine();
        // null means the stream ended; a line shorter than 3 characters cannot hold a reply code.
        if (line == null || line.length() < 3) {
            throw new IOException("FTP connection closed by the server.");
        }
        StringBuffer reply = new StringBuffer(line);
        String code = line.substring(0, 3);
        // "211-Features" starts a multi-line reply, which ends at a line starting "211 " or a line
        // that is exactly "211".
        if (line.length() > 3 && line.charAt(3) == '-') {
            String last = code + " ";
            do {
                line = mReader.readLine();
                if (line == null) {
                    throw new IOException("FTP connection closed by the server.");
                }
                reply.append('\n').append(line);
            } while (!line.startsWith(last) && !line.equals(code));
        }
        mLastReply = reply.toString();
        DeliveryUtil.log(this, "< " + mLastReply, 1, null);
        try {
            // A non-numeric code such as "xyz" becomes an IOException.
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            throw new IOException("Malformed FTP reply: " + mLastReply);
        }
    }
}
