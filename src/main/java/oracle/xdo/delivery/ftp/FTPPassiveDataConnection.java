/*
 * Opens the client side of a passive FTP data channel. The constructor only stores the address
 * from the PASV reply and the proxy settings, open() creates the socket and close() releases it,
 * while the inherited methods supply its streams.
 */
package oracle.xdo.delivery.ftp;

import java.io.IOException;
import java.net.Socket;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.http.HTTPClient;

/**
 * A data channel the client opens to the address the server gave in its PASV
 * reply, directly or through an HTTP proxy tunnel.
 */
class FTPPassiveDataConnection extends FTPSocketDataConnection {
    private final String mHost;
    private final int mPort;
    private final String mProxyHost;
    private final int mProxyPort;
    private final String mProxyAuthType;
    private final String mProxyUser;
    private final String mProxyPassword;

    FTPPassiveDataConnection(String host, int port, String proxyHost, int proxyPort,
                             String proxyAuthType, String proxyUser, String proxyPassword) {
        mHost = host;
        mPort = port;
        mProxyHost = proxyHost;
        mProxyPort = proxyPort;
        mProxyAuthType = proxyAuthType;
        mProxyUser = proxyUser;
        mProxyPassword = proxyPassword;
    }

    public void open() throws DeliveryException {
        try {
            // A non-empty proxy host routes the data socket through the proxy, as for the control
            // connection; otherwise the socket connects straight to the host and port from PASV.
            if (mProxyHost != null && mProxyHost.length() > 0) {
                mSocket = HTTPClient.makeProxyConnection(mHost, mPort, mProxyHost, mProxyPort,
                                                         mProxyAuthType, mProxyUser, mProxyPassword);
            } else {
                mSocket = new Socket(mHost, mPort);
            }
        } catch (IOException e) {
            throw new DeliveryException(e);
        }
    }

    public void close() throws DeliveryException {
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
            throw new DeliveryException(e);
        } finally {
            // Reset in finally so the socket is gone even when close fails, and a second close()
            // does nothing.
            mSocket = null;
        }
    }
}
