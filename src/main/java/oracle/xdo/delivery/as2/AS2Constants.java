package oracle.xdo.delivery.as2;

/**
 * Codes of the AS2 channel: receipt types, authentication (signing/encryption) types and
 * content encryption algorithms.
 */
public interface AS2Constants
{
  /** No receipt (MDN) is asked for. */
  public static final int RECEIPT_NONE = 0;
  /** The receipt comes back in the HTTP response. */
  public static final int RECEIPT_SYNC = 1;
  /** The receipt is sent later to the Receipt-Delivery-Option address (http: or mailto:). */
  public static final int RECEIPT_ASYNC = 2;

  /**
   * AUTH_SIGN_ENCRYPT equals AUTH_SIGN | AUTH_ENCRYPT (1 | 2 = 3).
   */
  public static final int AUTH_NONE = 0;
  public static final int AUTH_SIGN = 1;
  public static final int AUTH_ENCRYPT = 2;
  public static final int AUTH_SIGN_ENCRYPT = 3;

  public static final int ENC_3DES = 0;
  public static final int ENC_AES128 = 1;
  public static final int ENC_AES192 = 2;
  public static final int ENC_AES256 = 3;
}
