package oracle.xdo.delivery.as2;

import oracle.xdo.delivery.DeliveryException;

/**
 * <code>AS2Exception</code> class is used to handle the exceptions 
 * if any while creating or processing the AS2 requests.
 *
 */
public class AS2Exception extends DeliveryException {
    
    /**
     * Set only by the String constructor, so getMessage returns null for exceptions built from an
     * Exception or with no arguments.
     */
    private String exceptionMessage;
    public AS2Exception (String msg) {
        super(msg);
        exceptionMessage = msg;
    }
    public AS2Exception () {
        super();
    }
    public AS2Exception (Exception e) {
        super(e);
    }
    /**
     * Returns only the text passed to the String constructor, without falling back to the message
     * of a wrapped cause.
     */
    public String getMessage() {
        return exceptionMessage;
    }
}
