package oracle.xdo.delivery.ssh2.transport.publickey;

/**
 * A private key for SSH public key authentication and request signing.
 */
public abstract class SshPrivateKey
{
  /**
   * The SSH name of the key type, e.g. "ssh-rsa".
   */
  public abstract String getAlgorithmName();

  /**
   * The public key in SSH wire form (RFC 4253 section 6.6), as sent in an authentication request.
   */
  public abstract byte[] getPublicKeyBlob();

  /**
   * Signs the data the way the key type's default SSH signature algorithm does; the result is
   * the SSH signature blob: string algorithm name, string signature.
   */
  public abstract byte[] generateSignature(byte[] pData) throws Exception;
}
