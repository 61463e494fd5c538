package oracle.xdo.delivery.ssh2;

import oracle.xdo.delivery.DeliveryException;

  /**
   * A SSH exception.
   */
  public class SshException extends DeliveryException
  {

        /**
     * Creates a new exception using the specified error message.
     *
     * @param pMessage - the error message
     */
    public SshException(String pMessage)
    {
      super(pMessage);
    }

    /**
     * Creates a new exception from the message of the original exception.
     *
     * @param cause - the original exception.
     */
    public SshException(Throwable cause)
    {
      // Only the message of the cause is kept; its stack trace and type are dropped.
      super(cause.getMessage());
    }

    /**
     * Creates a new exception using no message or original
     * exception
     */
    public SshException()
    {
      super();
    }

  }
