package oracle.xdo.common.net;

import java.nio.charset.Charset;

/**
 * URL encoding with a named charset and without checked exceptions.
 */
public class URLEncoder
{
  /**
   * Encodes for a query string (application/x-www-form-urlencoded: a space
   * becomes '+').
   */
  public static String encode(String s, String enc)
  {
    // The Charset overload declares no checked exception. An unknown enc name ends in an unchecked
    // exception from Charset.forName.
    return java.net.URLEncoder.encode(s, Charset.forName(enc));
  }

  /**
   * Encodes a path for a URL: '/' and ':' are kept, a space becomes "%20",
   * and every other character outside [A-Za-z0-9-._~] becomes %XX of its
   * bytes in the charset.
   */
  public static String encode2(String s, String enc)
  {
    StringBuilder sb = new StringBuilder(s.length() + 16);
    byte[] bytes = s.getBytes(Charset.forName(enc));
    for (int i = 0; i < bytes.length; i++)
    {
      // The mask keeps bytes 0x80..0xFF positive, so 'é' in UTF-8 becomes "%C3%A9" rather than a
      // negative value.
      int c = bytes[i] & 0xff;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '-' || c == '.' || c == '_' || c == '~' || c == '/' || c == ':')
        sb.append((char) c);
      else
      {
        sb.append('%');
        // Character.forDigit gives lower-case letters, and they are upper-cased here. A space
        // gives "%20".
        sb.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
        sb.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
      }
    }
    return sb.toString();
  }
}
