/*
 * Exception type for delivery errors that carries no state of its own; each constructor passes
 * nothing, a message or a cause straight to XDOException.
 */
package oracle.xdo.delivery;

import oracle.xdo.XDOException;

/**
 *  Delivery Exception class.
 */
public class DeliveryException extends XDOException
{
    public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/delivery/DeliveryException.java /main/5 2010/09/28 15:16:42 devuser Exp $";

    public DeliveryException()
    {
        super();
    }

    public DeliveryException (String s)
    {
        super(s);
    }

    public DeliveryException (Throwable e)
    {
        super(e);
    }
}
