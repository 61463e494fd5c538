package oracle.xdo.delivery.ftp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import oracle.xdo.delivery.DeliveryException;

/**
 * A data channel the server opens to a port this client listens on (PORT
 * command). The listening socket is bound when the object is made, so its
 * address can be announced before open() accepts the server's connection.
 */
class FTPActiveDataConnection extends FTPSocketDataConnection {
    private ServerSocket mServer;

    /**
     * The caller passes the control socket's local address, so the PORT argument names the
     * interface the server already talks to.
     */
    FTPActiveDataConnection(InetAddress localAddress) throws DeliveryException {
        try {
            // Port 0 lets the system pick a free port. A backlog of 1 is enough because only one
            // data connection is accepted.
            mServer = new ServerSocket(0, 1, localAddress);
        } catch (IOException e) {
            throw new DeliveryException(e);
        }
    }

    /** Returns the argument of the PORT command: h1,h2,h3,h4,p1,p2. */
    String getPortArgument() {
        byte[] a = mServer.getInetAddress().getAddress();
        int port = mServer.getLocalPort();
        // The & 0xff turns signed bytes into 0..255. Only four address bytes are written. The port
        // is split into a high and a low byte, e.g. 50000 -> 195,80 (195*256+80).
        return (a[0] & 0xff) + "," + (a[1] & 0xff) + "," + (a[2] & 0xff) + "," + (a[3] & 0xff) + ","
               + (port >> 8) + "," + (port & 0xff);
    }

    public void open() throws DeliveryException {
        try {
            // This blocks until the server connects, which it does only after the STOR command has
            // been sent.
            mSocket = mServer.accept();
        } catch (IOException e) {
            throw new DeliveryException(e);
        } finally {
            // The listener is closed after one accept, whether or not it succeeded. Close errors
            // are ignored here.
            try {
                mServer.close();
            } catch (IOException e) {
            }
        }
    }

    public void close() throws DeliveryException {
        try {
            if (mSocket != null) mSocket.close();
            // This also closes the listener when open() was never called.
            mServer.close();
        } catch (IOException e) {
            throw new DeliveryException(e);
        } finally {
            mSocket = null;
        }
    }
}
