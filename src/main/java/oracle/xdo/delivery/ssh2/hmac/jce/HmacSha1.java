package oracle.xdo.delivery.ssh2.hmac.jce;

/**
 * The SSH MAC "hmac-sha1".
 */
public class HmacSha1 extends JceHmac
{
  public HmacSha1()
  {
    // 20 bytes is the SHA-1 output size, and also the key length taken.
    super("HmacSHA1", 20);
  }
}
