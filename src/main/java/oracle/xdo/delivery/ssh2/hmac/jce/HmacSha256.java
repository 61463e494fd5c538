package oracle.xdo.delivery.ssh2.hmac.jce;

/**
 * The SSH MAC "hmac-sha2-256".
 */
public class HmacSha256 extends JceHmac
{
  public HmacSha256()
  {
    // 32 bytes is the SHA-256 output size, and also the key length taken.
    super("HmacSHA256", 32);
  }
}
