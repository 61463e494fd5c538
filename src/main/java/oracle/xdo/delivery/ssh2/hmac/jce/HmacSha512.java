package oracle.xdo.delivery.ssh2.hmac.jce;

/**
 * The SSH MAC "hmac-sha2-512".
 */
public class HmacSha512 extends JceHmac
{
  public HmacSha512()
  {
    // 64 bytes is the SHA-512 output size, and also the key length taken.
    super("HmacSHA512", 64);
  }
}
