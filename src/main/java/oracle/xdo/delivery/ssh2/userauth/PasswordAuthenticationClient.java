/*
 * Writes the password part of a user authentication request: a FALSE flag, then the password set
 * through setPassword as a UTF-8 string.
 */
package oracle.xdo.delivery.ssh2.userauth;

import oracle.xdo.delivery.ssh2.transport.MessageProcessor;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * The "password" method (RFC 4252 section 8).
 */
public class PasswordAuthenticationClient extends AuthenticationClient
{
  private String mPassword;

  public PasswordAuthenticationClient(MessageProcessor pMessageProcessor)
  {
    super(pMessageProcessor);
  }

  public void setPassword(String pPassword)
  {
    mPassword = pPassword;
  }

  protected String getMethodName()
  {
    return "password";
  }

  protected void writeMethodData(ByteArrayWriter pBaw)
  {
    // FALSE marks a plain login, not a request to change the password.
    pBaw.writeBoolean(false);
    // An unset password goes out as an empty string.
    pBaw.writeString(mPassword);
  }
}
