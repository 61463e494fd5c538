package oracle.xdo.delivery.ssh2.hmac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oracle.xdo.delivery.ssh2.transport.publickey.rsa.SshRsaPrivateKey;

import org.junit.Test;

/**
 * Packet MACs over sequence number and packet, and the server host key check, as the SSH
 * transport uses them.
 */
public class JceHMACFactoryTest
{
  @Test
  public void packetMacCoversTheSequenceNumber() throws Exception
  {
    HMACFactory factory = AbstractHMACFactory.getSshHMACFactory(null);
    byte[] key = new byte[40];
    for (int i = 0; i < key.length; i++)
    {
      key[i] = (byte) i;
    }
    byte[] packet = "\0\0\0\u000c\u0004\u0005payload!\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1);
    SshHmac mac = factory.newInstance("hmac-sha2-256");
    mac.init(key);
    byte[] got = mac.generate(3, packet, 0, packet.length);

    Mac jce = Mac.getInstance("HmacSHA256");
    jce.init(new SecretKeySpec(key, 0, 32, "HmacSHA256"));
    jce.update(new byte[] { 0, 0, 0, 3 });
    assertArrayEquals(jce.doFinal(packet), got);
    assertEquals(32, mac.getMacLength());

    byte[] received = new byte[packet.length + got.length];
    System.arraycopy(packet, 0, received, 0, packet.length);
    System.arraycopy(got, 0, received, packet.length, got.length);
    assertTrue(mac.verify(3, received));
    assertFalse(mac.verify(4, received));
  }

  @Test
  public void hostKeySignatureIsChecked() throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    SshRsaPrivateKey host = new SshRsaPrivateKey((RSAPrivateCrtKey) gen.generateKeyPair().getPrivate());
    byte[] exchangeHash = "exchange hash".getBytes(StandardCharsets.US_ASCII);
    byte[] sig = host.generateSignature(exchangeHash, "SHA1withRSA");
    HMACFactory factory = AbstractHMACFactory.getSshHMACFactory(null);
    assertTrue(factory.verifyHostKey(host.getPublicKeyBlob(), sig, exchangeHash));
    assertFalse(factory.verifyHostKey(host.getPublicKeyBlob(), sig, "other hash".getBytes(StandardCharsets.US_ASCII)));
  }
}
