/*
 * Stand-in for the outside class
 * oracle.stellent.ridc.protocol.jaxws.JaxWSClient (the content server's web
 * service client), written from its uses in the content server channel: made
 * for URLs ending in /idcnativews, configured through a JaxWSClientConfig.
 * Here it sends its requests the same way as the HTTP client.
 */
package oracle.stellent.ridc.protocol.jaxws;

import oracle.stellent.ridc.IdcClient;

/**
 * The client for a server's web service address.
 */
public class JaxWSClient extends IdcClient
{
  public JaxWSClient(String pUrl)
  {
    super(pUrl, new JaxWSClientConfig());
  }
}
