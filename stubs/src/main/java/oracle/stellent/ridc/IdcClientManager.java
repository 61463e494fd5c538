/*
 * Stand-in for the outside class oracle.stellent.ridc.IdcClientManager (makes
 * content server clients from a URL), written from its uses in the content
 * server channel: createClient(String).
 */
package oracle.stellent.ridc;

import oracle.stellent.ridc.protocol.jaxws.JaxWSClient;

/**
 * Makes the client for a content server URL: http(s) URLs get the HTTP client, those whose path
 * ends in "/idcnativews" the web service client. Other protocols are not supported here.
 */
public class IdcClientManager
{
  public IdcClientManager()
  {
  }

  public IdcClient createClient(String pUrl) throws IdcClientException
  {
    String url = pUrl == null ? "" : pUrl.trim();
    String lower = url.toLowerCase();
    if (!lower.startsWith("http://") && !lower.startsWith("https://"))
    {
      throw new IdcClientException("Unsupported content server URL: " + pUrl);
    }
    if (lower.endsWith("/idcnativews") || lower.endsWith("/idcnativews/"))
    {
      return new JaxWSClient(url);
    }
    return new IdcClient(url);
  }
}
