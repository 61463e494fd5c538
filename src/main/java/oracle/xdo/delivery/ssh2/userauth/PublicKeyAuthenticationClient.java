/*
 * Writes the signed publickey part of a user authentication request: a TRUE flag, algorithm, key
 * blob and a signature by mKey over the session id, request header and those same fields. setKey
 * must be called first, or the probe signing throws NullPointerException.
 */
package oracle.xdo.delivery.ssh2.userauth;

import oracle.xdo.delivery.ssh2.transport.MessageProcessor;
import oracle.xdo.delivery.ssh2.transport.publickey.SshPrivateKey;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * The "publickey" method with a signature (RFC 4252 section 7): the key signs the session id
 * and the request.
 */
public class PublicKeyAuthenticationClient extends AuthenticationClient
{
  protected SshPrivateKey mKey;

  public PublicKeyAuthenticationClient(MessageProcessor pMessageProcessor)
  {
    super(pMessageProcessor);
  }

  public void setKey(SshPrivateKey pKey)
  {
    mKey = pKey;
  }

  protected String getMethodName()
  {
    return "publickey";
  }

  protected void writeMethodData(ByteArrayWriter pBaw) throws Exception
  {
    // The signature algorithm (e.g. rsa-sha2-256) is the name its blob starts with.
    byte[] probe = mKey.generateSignature(new byte[0]);
    String algorithm = new ByteArrayReader(probe).readString();
    byte[] blob = mKey.getPublicKeyBlob();

    // The signed bytes repeat each sent field in order; any difference makes the server reject the
    // signature.
    ByteArrayWriter data = new ByteArrayWriter();
    data.writeBinaryString(mMessageProcessor.getSessionId());
    data.write(SSH_MSG_USERAUTH_REQUEST);
    data.writeString(mUserName);
    data.writeString(mService);
    data.writeString(getMethodName());
    // Must match the flag written below, which says a signature follows.
    data.writeBoolean(true);
    data.writeString(algorithm);
    data.writeBinaryString(blob);

    pBaw.writeBoolean(true);
    pBaw.writeString(algorithm);
    pBaw.writeBinaryString(blob);
    pBaw.writeBinaryString(mKey.generateSignature(data.toByteArray()));
  }
}
