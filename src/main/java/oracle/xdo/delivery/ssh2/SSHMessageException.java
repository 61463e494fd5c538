package oracle.xdo.delivery.ssh2;

  /**
   * Exception for SSH message errors.
   */
  public class SSHMessageException extends SshException
  {


        /**
     * Creates a new exception using the specified error message.
     *
     * @param pMessage - the error message
     */
    public SSHMessageException(String pMessage)
    {
      // This class only narrows SshException; it adds no state of its own.
      super(pMessage);
    }

    /**
     * Creates a new exception from the original exception.
     *
     * @param cause - the original exception.
     */
    public SSHMessageException(Throwable cause)
    {
      // Passes the cause to SshException, which keeps only its message and drops the stack trace.
      super(cause);
    }

    /**
     * Creates a new exception using no message or original
     * exception
     */
    public SSHMessageException()
    {
      super();
    }

  }
