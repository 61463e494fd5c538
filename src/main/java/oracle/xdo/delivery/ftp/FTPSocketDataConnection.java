package oracle.xdo.delivery.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * What the active and passive data channels share: the connected socket, its streams and the
 * copying to or from a caller's stream. Subclasses make the socket in open().
 */
abstract class FTPSocketDataConnection implements FTPDataConnection {
    /**
     * This is null before open() and after close(). The stream getters need open() to have run.
     */
    protected Socket mSocket;

    public OutputStream getOutputStream() throws DeliveryException {
        try {
            return mSocket.getOutputStream();
        } catch (IOException e) {
            throw new DeliveryException(e);
        }
    }

    public InputStream getInputStream() throws DeliveryException {
        try {
            return mSocket.getInputStream();
        } catch (IOException e) {
            throw new DeliveryException(e);
        }
    }

    public void transmit(InputStream src) throws DeliveryException {
        try {
            // IOExceptions in the copy are wrapped, so callers handle only DeliveryException.
            DeliveryUtil.readWrite(src, getOutputStream());
        } catch (IOException e) {
            throw new DeliveryException(e);
        }
    }

    public void receive(OutputStream dst) throws DeliveryException {
        try {
            DeliveryUtil.readWrite(getInputStream(), dst);
        } catch (IOException e) {
            throw new DeliveryException(e);
        }
    }
}
