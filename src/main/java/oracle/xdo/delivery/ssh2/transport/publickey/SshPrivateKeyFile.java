package oracle.xdo.delivery.ssh2.transport.publickey;

import java.io.File;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Base64;

import oracle.xdo.delivery.ssh2.transport.publickey.rsa.SshRsaPrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * A private key file in PEM form: PKCS#1 ("RSA PRIVATE KEY", plain or with a passphrase),
 * PKCS#8 ("PRIVATE KEY", "ENCRYPTED PRIVATE KEY") or OpenSSH ("OPENSSH PRIVATE KEY", without a
 * passphrase).
 */
public class SshPrivateKeyFile
{
  private static final String OPENSSH_BEGIN = "-----BEGIN OPENSSH PRIVATE KEY-----";
  private static final String OPENSSH_END = "-----END OPENSSH PRIVATE KEY-----";

  private final String mText;

  private SshPrivateKeyFile(String pText)
  {
    mText = pText;
  }

  public static SshPrivateKeyFile parse(File pFile) throws IOException
  {
    return parse(Files.readAllBytes(pFile.toPath()));
  }

  /**
   * Fails when the data holds no PEM private key block.
   */
  public static SshPrivateKeyFile parse(byte[] pData) throws IOException
  {
    String text = new String(pData, StandardCharsets.US_ASCII);
    int begin = text.indexOf("-----BEGIN ");
    if (begin < 0 || text.indexOf("PRIVATE KEY-----", begin) < 0)
    {
      throw new IOException("Not a PEM private key file");
    }
    return new SshPrivateKeyFile(text.substring(begin));
  }

  /**
   * Decodes the key, decrypting it with the passphrase when the file is protected. Only RSA keys
   * are supported.
   */
  public SshPrivateKey toPrivateKey(String pPassphrase) throws IOException
  {
    PrivateKey key;
    try
    {
      key = new JcaPEMKeyConverter().getPrivateKey(decode(pPassphrase));
    }
    catch (Exception e)
    {
      throw new IOException("Cannot read the private key: " + e.getMessage(), e);
    }
    if (!(key instanceof RSAPrivateCrtKey))
    {
      throw new IOException("Unsupported private key type: " + key.getAlgorithm());
    }
    return new SshRsaPrivateKey((RSAPrivateCrtKey) key);
  }

  private PrivateKeyInfo decode(String pPassphrase) throws Exception
  {
    if (mText.startsWith(OPENSSH_BEGIN))
    {
      int end = mText.indexOf(OPENSSH_END);
      byte[] blob = Base64.getMimeDecoder().decode(mText.substring(OPENSSH_BEGIN.length(), end));
      AsymmetricKeyParameter param = OpenSSHPrivateKeyUtil.parsePrivateKeyBlob(blob);
      return PrivateKeyInfoFactory.createPrivateKeyInfo(param);
    }
    Object obj;
    try (PEMParser parser = new PEMParser(new InputStreamReader(
           new ByteArrayInputStream(mText.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII)))
    {
      obj = parser.readObject();
    }
    char[] pass = pPassphrase == null ? null : pPassphrase.toCharArray();
    if (obj instanceof PEMEncryptedKeyPair)
    {
      requirePassphrase(pass);
      obj = ((PEMEncryptedKeyPair) obj).decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(pass));
    }
    if (obj instanceof PKCS8EncryptedPrivateKeyInfo)
    {
      requirePassphrase(pass);
      return ((PKCS8EncryptedPrivateKeyInfo) obj).decryptPrivateKeyInfo(
        new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(pass));
    }
    if (obj instanceof PEMKeyPair)
    {
      return ((PEMKeyPair) obj).getPrivateKeyInfo();
    }
    if (obj instanceof PrivateKeyInfo)
    {
      return (PrivateKeyInfo) obj;
    }
    throw new IOException("No private key in the file");
  }

  private static void requirePassphrase(char[] pPass) throws IOException
  {
    if (pPass == null || pPass.length == 0)
    {
      throw new IOException("The private key is protected by a passphrase");
    }
  }
}
