package oracle.xdo.delivery.ssh2.userauth;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHConstants;
import oracle.xdo.delivery.ssh2.SshException;
import oracle.xdo.delivery.ssh2.transport.MessageProcessor;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgDisconnect;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * One method of the SSH user authentication protocol (RFC 4252). The request goes out on the
 * running transport; when the server refuses it, the method added with addAuthenticationClient
 * is tried next.
 */
public abstract class AuthenticationClient implements SSHConstants
{
  protected static final int SSH_MSG_USERAUTH_REQUEST = 50;
  private static final int SSH_MSG_USERAUTH_FAILURE = 51;
  private static final int SSH_MSG_USERAUTH_SUCCESS = 52;
  private static final int SSH_MSG_USERAUTH_BANNER = 53;

  protected MessageProcessor mMessageProcessor;
  protected String mUserName;
  protected String mService;
  private AuthenticationClient mNext;

  protected AuthenticationClient(MessageProcessor pMessageProcessor)
  {
    mMessageProcessor = pMessageProcessor;
  }

  public void setUserName(String pUserName)
  {
    mUserName = pUserName;
  }

  public void setService(String pService)
  {
    mService = pService;
  }

  /**
   * The method to try when this one is refused (the last one added is tried last).
   */
  public void addAuthenticationClient(AuthenticationClient pClient)
  {
    if (mNext == null)
    {
      mNext = pClient;
    }
    else
    {
      mNext.addAuthenticationClient(pClient);
    }
  }

  /**
   * The method name and its fields after user, service and method name.
   */
  protected abstract String getMethodName();

  protected abstract void writeMethodData(ByteArrayWriter pBaw) throws Exception;

  /**
   * Sends the request and reads the answer: true on success, false when the server (and every
   * added method) refuses.
   */
  public boolean authenticateClient() throws SSHAuthenticationException
  {
    try
    {
      ByteArrayWriter baw = new ByteArrayWriter();
      baw.write(SSH_MSG_USERAUTH_REQUEST);
      baw.writeString(mUserName);
      baw.writeString(mService);
      baw.writeString(getMethodName());
      writeMethodData(baw);
      byte[] packet = mMessageProcessor.sendEncryptedMessage(baw);
      while (true)
      {
        byte[] payload = MessageProcessor.getPayload(packet);
        int type = payload.length == 0 ? -1 : payload[0] & 0xFF;
        ByteArrayReader bar = new ByteArrayReader(payload, 1, payload.length - 1);
        if (type == SSH_MSG_USERAUTH_SUCCESS)
        {
          DeliveryUtil.log(this, getMethodName() + " authentication succeeded", 1, null);
          return true;
        }
        if (type == SSH_MSG_USERAUTH_FAILURE)
        {
          DeliveryUtil.log(this, getMethodName() + " authentication refused; the server allows: "
                           + bar.readString(), 1, null);
          if (mNext == null)
          {
            return false;
          }
          if (mNext.mUserName == null)
          {
            mNext.mUserName = mUserName;
          }
          if (mNext.mService == null)
          {
            mNext.mService = mService;
          }
          return mNext.authenticateClient();
        }
        if (type == SSH_MSG_DISCONNECT)
        {
          throw new SSHAuthenticationException("Server disconnected: " + new SshMsgDisconnect(bar).getDescription());
        }
        if (type == SSH_MSG_USERAUTH_BANNER)
        {
          DeliveryUtil.log(this, "Banner: " + bar.readString(), 1, null);
        }
        else if (type != SSH_MSG_IGNORE && type != SSH_MSG_DEBUG)
        {
          throw new SSHAuthenticationException("Unexpected SSH message " + type + " during authentication");
        }
        packet = mMessageProcessor.readEncryptedMessage();
      }
    }
    catch (SSHAuthenticationException e)
    {
      throw e;
    }
    catch (SshException | IOException e)
    {
      throw new SSHAuthenticationException(e.getMessage());
    }
    catch (Exception e)
    {
      throw new SSHAuthenticationException("Cannot authenticate: " + e.getMessage());
    }
  }
}
