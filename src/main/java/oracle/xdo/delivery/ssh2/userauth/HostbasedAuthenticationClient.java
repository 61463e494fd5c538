/*
 * Writes the hostbased part of a user authentication request: algorithm, host key blob, host name
 * and user name, then the host key's signature over session id, request header and those fields.
 * Call setKey first.
 */
package oracle.xdo.delivery.ssh2.userauth;

import java.net.InetAddress;

import oracle.xdo.delivery.ssh2.transport.MessageProcessor;
import oracle.xdo.delivery.ssh2.transport.publickey.SshPrivateKey;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * The "hostbased" method (RFC 4252 section 9): the client host's key signs the request for the
 * user of the same name on this host.
 */
public class HostbasedAuthenticationClient extends AuthenticationClient
{
  private SshPrivateKey mKey;

  public HostbasedAuthenticationClient(MessageProcessor pMessageProcessor)
  {
    super(pMessageProcessor);
  }

  public void setKey(SshPrivateKey pKey)
  {
    mKey = pKey;
  }

  protected String getMethodName()
  {
    return "hostbased";
  }

  protected void writeMethodData(ByteArrayWriter pBaw) throws Exception
  {
    // The name comes from a signature over no data, whose blob starts with its algorithm name.
    String algorithm = new ByteArrayReader(mKey.generateSignature(new byte[0])).readString();
    byte[] blob = mKey.getPublicKeyBlob();
    // The host name is sent fully qualified, ending in a dot.
    String host = InetAddress.getLocalHost().getCanonicalHostName() + ".";

    ByteArrayWriter fields = new ByteArrayWriter();
    fields.writeString(algorithm);
    fields.writeBinaryString(blob);
    fields.writeString(host);
    fields.writeString(mUserName);

    // The server rebuilds these bytes to verify the signature, so their order must match the
    // request exactly.
    ByteArrayWriter data = new ByteArrayWriter();
    data.writeBinaryString(mMessageProcessor.getSessionId());
    data.write(SSH_MSG_USERAUTH_REQUEST);
    data.writeString(mUserName);
    data.writeString(mService);
    data.writeString(getMethodName());
    data.write(fields.toByteArray());

    // The same field bytes that were signed go on the wire.
    pBaw.write(fields.toByteArray());
    pBaw.writeBinaryString(mKey.generateSignature(data.toByteArray()));
  }
}
