package oracle.xdo.delivery.ssh2.transport.publickey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import oracle.xdo.delivery.ssh2.util.ByteArrayReader;

import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Key files as ssh-keygen and openssl write them (passphrase-protected PKCS#1, OpenSSH) give the
 * key that signs as SSH expects; wrong passphrases and non-key files are refused.
 */
public class SshPrivateKeyFileTest
{
  private static KeyPair pair;

  @BeforeClass
  public static void makeKey() throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    pair = gen.generateKeyPair();
  }

  private static void assertSignsWithThePair(SshPrivateKey pKey) throws Exception
  {
    byte[] data = "signing string".getBytes(StandardCharsets.UTF_8);
    ByteArrayReader blob = new ByteArrayReader(pKey.generateSignature(data));
    assertEquals("rsa-sha2-256", blob.readString());
    Signature sig = Signature.getInstance("SHA256withRSA");
    sig.initVerify(pair.getPublic());
    sig.update(data);
    assertTrue(sig.verify(blob.readBinaryString()));

    ByteArrayReader pub = new ByteArrayReader(pKey.getPublicKeyBlob());
    assertEquals("ssh-rsa", pub.readString());
    assertEquals(((RSAPublicKey) pair.getPublic()).getPublicExponent(), pub.readBigInteger());
    assertEquals(((RSAPublicKey) pair.getPublic()).getModulus(), pub.readBigInteger());
  }

  @Test
  public void protectedPkcs1KeyNeedsItsPassphrase() throws Exception
  {
    StringWriter pem = new StringWriter();
    try (JcaPEMWriter w = new JcaPEMWriter(pem))
    {
      w.writeObject(pair.getPrivate(), new JcePEMEncryptorBuilder("AES-128-CBC").setProvider(new BouncyCastleProvider()).build("s3cret".toCharArray()));
    }
    SshPrivateKeyFile file = SshPrivateKeyFile.parse(pem.toString().getBytes(StandardCharsets.US_ASCII));
    assertSignsWithThePair(file.toPrivateKey("s3cret"));
    for (String wrong : new String[] { "guess", null })
    {
      try
      {
        file.toPrivateKey(wrong);
        fail("opened with passphrase " + wrong);
      }
      catch (IOException e)
      {
        // expected
      }
    }
  }

  @Test
  public void openSshKeyIsRead() throws Exception
  {
    byte[] blob = OpenSSHPrivateKeyUtil.encodePrivateKey(PrivateKeyFactory.createKey(pair.getPrivate().getEncoded()));
    String text = "-----BEGIN OPENSSH PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(blob)
      + "\n-----END OPENSSH PRIVATE KEY-----\n";
    assertSignsWithThePair(SshPrivateKeyFile.parse(text.getBytes(StandardCharsets.US_ASCII)).toPrivateKey(null));
  }

  @Test
  public void fileWithoutAKeyIsRefused() throws Exception
  {
    try
    {
      SshPrivateKeyFile.parse("ssh-rsa AAAAB3NzaC1yc2E user@host\n".getBytes(StandardCharsets.US_ASCII));
      fail("took a public key line for a private key");
    }
    catch (IOException e)
    {
      // expected
    }
  }
}
