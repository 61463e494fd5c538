package oracle.xdo.delivery.ssh2.userauth;

import oracle.xdo.delivery.ssh2.SshException;

/**
 * User authentication could not be carried out.
 */
public class SSHAuthenticationException extends SshException
{
  /**
   * Carries a message only; no cause is attached.
   */
  public SSHAuthenticationException(String pMessage)
  {
    super(pMessage);
  }
}
