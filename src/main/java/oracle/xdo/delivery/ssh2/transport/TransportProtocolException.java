/*
 * Checked exception for transport-layer errors; its four constructors pass the message, the cause
 * or both straight to Exception and add no fields.
 */
package oracle.xdo.delivery.ssh2.transport;

public class TransportProtocolException extends Exception {

    public TransportProtocolException() {
        super();
    }

    /**
     * @param message
     */
    public TransportProtocolException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public TransportProtocolException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     * @param cause
     */
    public TransportProtocolException(String message, Throwable cause) {
        super(message, cause);
    }

}
