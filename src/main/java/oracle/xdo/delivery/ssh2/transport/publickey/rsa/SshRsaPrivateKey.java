package oracle.xdo.delivery.ssh2.transport.publickey.rsa;

import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;

import oracle.xdo.delivery.ssh2.transport.publickey.SshPrivateKey;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * An RSA private key. Signatures are SSH blobs (RFC 8332): "ssh-rsa" for SHA-1,
 * "rsa-sha2-256" and "rsa-sha2-512" for SHA-2.
 */
public class SshRsaPrivateKey extends SshPrivateKey
{
  private final RSAPrivateCrtKey mKey;

  public SshRsaPrivateKey(RSAPrivateCrtKey pKey)
  {
    mKey = pKey;
  }

  public String getAlgorithmName()
  {
    return "ssh-rsa";
  }

  public byte[] getPublicKeyBlob()
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.writeString("ssh-rsa");
    baw.writeBigInteger(mKey.getPublicExponent());
    baw.writeBigInteger(mKey.getModulus());
    return baw.toByteArray();
  }

  /**
   * Signs with rsa-sha2-256, which current servers accept where SHA-1 is turned off.
   */
  public byte[] generateSignature(byte[] pData) throws Exception
  {
    return generateSignature(pData, "SHA256withRSA");
  }

  /**
   * Signs with the named JCE algorithm (SHA1withRSA, SHA256withRSA or SHA512withRSA).
   */
  public byte[] generateSignature(byte[] pData, String pJceAlgorithm) throws Exception
  {
    String name;
    if ("SHA1withRSA".equalsIgnoreCase(pJceAlgorithm))
    {
      name = "ssh-rsa";
    }
    else if ("SHA256withRSA".equalsIgnoreCase(pJceAlgorithm))
    {
      name = "rsa-sha2-256";
    }
    else if ("SHA512withRSA".equalsIgnoreCase(pJceAlgorithm))
    {
      name = "rsa-sha2-512";
    }
    else
    {
      throw new IllegalArgumentException("Unsupported RSA signature algorithm: " + pJceAlgorithm);
    }
    Signature sig = Signature.getInstance(pJceAlgorithm);
    sig.initSign(mKey);
    sig.update(pData);
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.writeString(name);
    baw.writeBinaryString(sig.sign());
    return baw.toByteArray();
  }
}
