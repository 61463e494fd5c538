/*
 * Abstracts an FTP data channel: it can be opened and closed, and carries bytes either through
 * whole-stream transmit and receive or through its raw input and output streams.
 */
package oracle.xdo.delivery.ftp;

import java.io.InputStream;
import java.io.OutputStream;

import oracle.xdo.delivery.DeliveryException;

interface FTPDataConnection {
    public void transmit(InputStream src) throws DeliveryException ;
    public void receive(OutputStream dst) throws DeliveryException ;
    public void open() throws DeliveryException ;
    public OutputStream getOutputStream() throws DeliveryException ;
    public InputStream getInputStream() throws DeliveryException ;
    public void close() throws DeliveryException ;
    
}
