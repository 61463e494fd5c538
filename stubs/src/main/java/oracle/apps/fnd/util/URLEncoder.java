/*
 * Stand-in for the outside class oracle.apps.fnd.util.URLEncoder (URL encoding
 * helper), written from its use in the object storage client: encode(String,
 * String) without a checked exception. Hands the work to java.net.URLEncoder,
 * with spaces as %20 since the result goes into URL paths.
 */
package oracle.apps.fnd.util;

import java.io.UnsupportedEncodingException;

/**
 * Encodes text for a URL in a named character set.
 */
public class URLEncoder
{
  public static String encode(String pText, String pEncoding)
  {
    try
    {
      return java.net.URLEncoder.encode(pText, pEncoding).replace("+", "%20");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalArgumentException(e.getMessage());
    }
  }
}
