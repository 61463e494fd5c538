package oracle.xdo.delivery.http;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Hashtable;

/**
 * Builds the credentials of the HTTP Basic and Digest (RFC 2617) authentication
 * schemes.
 */
public class AuthenticationUtil
{
  /**
   * One shared generator makes the client nonces.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private AuthenticationUtil()
  {
  }

  /**
   * Returns the base64 of "user:password", the value that follows "Basic " in an
   * Authorization header.
   */
  public static String getBasicAuthorization(String pUsername, String pPassword)
  {
    String s = (pUsername == null ? "" : pUsername) + ":" + (pPassword == null ? "" : pPassword);
    // ISO-8859-1 gives one byte per character. A null part counts as empty. e.g. "user:pass" ->
    // "dXNlcjpwYXNz".
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * Answers a Digest challenge (the WWW-Authenticate or Proxy-Authenticate value)
   * and returns the whole header value, starting with "Digest ".
   * @param pUrl URL of the request; its path and query form the digest-uri
   * @param pChallenge the challenge header value
   * @param pMethod request method, e.g. "PUT"
   */
  public static String getDigestAuthorization(String pUrl, String pChallenge, String pUsername,
                                              String pPassword, String pMethod)
  {
    Hashtable params = parseChallenge(pChallenge);
    String realm = (String) params.get("realm");
    String nonce = (String) params.get("nonce");
    String opaque = (String) params.get("opaque");
    String algorithm = (String) params.get("algorithm");
    String qop = (String) params.get("qop");
    String uri = getRequestUri(pUrl);
    String user = pUsername == null ? "" : pUsername;
    String pass = pPassword == null ? "" : pPassword;

    boolean useQop = false;
    if (qop != null)
    {
      // qop may list several options, e.g. "auth,auth-int". Only "auth" is ever chosen.
      String[] opts = qop.split(",");
      for (int i = 0; i < opts.length; i++)
      {
        if (opts[i].trim().equalsIgnoreCase("auth"))
        {
          useQop = true;
        }
      }
    }
    // A fresh client nonce is made per call. nc is always 00000001.
    String cnonce = Long.toHexString(RANDOM.nextLong());
    String nc = "00000001";

    String ha1 = md5(user + ":" + realm + ":" + pass);
    // MD5-sess hashes HA1 again with the server and client nonces.
    if ("MD5-sess".equalsIgnoreCase(algorithm))
    {
      ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
    }
    String ha2 = md5(pMethod + ":" + uri);
    // With qop the form is MD5(HA1:nonce:nc:cnonce:auth:HA2). Without it, MD5(HA1:nonce:HA2).
    String response = useQop
      ? md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)
      : md5(ha1 + ":" + nonce + ":" + ha2);

    StringBuffer buf = new StringBuffer("Digest ");
    buf.append("username=\"").append(user).append("\"");
    buf.append(", realm=\"").append(realm).append("\"");
    buf.append(", nonce=\"").append(nonce).append("\"");
    buf.append(", uri=\"").append(uri).append("\"");
    if (algorithm != null)
    {
      // algorithm is written unquoted, as the challenge gave it.
      buf.append(", algorithm=").append(algorithm);
    }
    buf.append(", response=\"").append(response).append("\"");
    if (opaque != null)
    {
      buf.append(", opaque=\"").append(opaque).append("\"");
    }
    if (useQop)
    {
      buf.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\"");
    }
    return buf.toString();
  }

  // the path and query of a URL; a value that is no absolute URL is taken as the path itself
  private static String getRequestUri(String pUrl)
  {
    int i = pUrl.indexOf("://");
    if (i == -1)
    {
      return pUrl;
    }
    int slash = pUrl.indexOf('/', i + 3);
    return slash == -1 ? "/" : pUrl.substring(slash);
  }

  // name=value and name="value" pairs after the scheme name
  private static Hashtable parseChallenge(String pChallenge)
  {
    Hashtable params = new Hashtable();
    String s = pChallenge.trim();
    // This drops the scheme word, e.g. "Digest". A challenge with no space yields no parameters.
    int sp = s.indexOf(' ');
    s = sp == -1 ? "" : s.substring(sp + 1);
    int pos = 0;
    while (pos < s.length())
    {
      int eq = s.indexOf('=', pos);
      if (eq == -1)
      {
        break;
      }
      String name = s.substring(pos, eq).trim().toLowerCase();
      pos = eq + 1;
      String value;
      // A quoted value ends at the next double quote, or at the end of the text when the quote is
      // unclosed.
      if (pos < s.length() && s.charAt(pos) == '"')
      {
        int end = s.indexOf('"', pos + 1);
        if (end == -1)
        {
          end = s.length();
        }
        value = s.substring(pos + 1, end);
        pos = end + 1;
      }
      else
      {
        int end = s.indexOf(',', pos);
        if (end == -1)
        {
          end = s.length();
        }
        value = s.substring(pos, end).trim();
        pos = end;
      }
      // Names are lowercased. A repeated name keeps its last value.
      params.put(name, value);
      // Skip past the next comma to the start of the next pair.
      int comma = s.indexOf(',', pos);
      pos = comma == -1 ? s.length() : comma + 1;
    }
    return params;
  }

  private static String md5(String pValue)
  {
    try
    {
      byte[] d = MessageDigest.getInstance("MD5").digest(pValue.getBytes(StandardCharsets.ISO_8859_1));
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < d.length; i++)
      {
        // Two lowercase hex digits are written per byte, high nibble first, giving 32 characters.
        buf.append(Character.forDigit((d[i] >> 4) & 0xf, 16)).append(Character.forDigit(d[i] & 0xf, 16));
      }
      return buf.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      // Every Java platform must provide MD5, so this path is not expected to run.
      throw new IllegalStateException(e);
    }
  }
}
