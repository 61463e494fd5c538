package oracle.xdo.delivery.ssh2.hmac;

import java.util.List;

/**
 * Source of the packet MACs of the SSH transport and the check of the server's host key
 * signature.
 */
public interface HMACFactory
{
  String getFactoryName();

  void initialize();

  /**
   * SSH names of the MACs offered, in order of preference.
   */
  List getSupportedMacs();

  /**
   * The returned MAC has no key yet; for JceHmac, init must run before generate or verify.
   */
  SshHmac newInstance(String pMethodName) throws Exception;

  /**
   * Whether pSig (string algorithm name, string signature) is the signature of pSigdata by the
   * public key blob pKey.
   */
  boolean verifyHostKey(byte[] pKey, byte[] pSig, byte[] pSigdata) throws Exception;
}
