/*
 * Stand-in for the outside class
 * oracle.stellent.ridc.protocol.jaxws.JaxWSClientConfig (settings of the
 * content server's web service client), written from its uses in the content
 * server channel: setProperty, setClientSecurityPolicy.
 */
package oracle.stellent.ridc.protocol.jaxws;

import oracle.stellent.ridc.IdcClientConfig;

/**
 * Client settings plus the name of the security policy the web service client signs in with.
 */
public class JaxWSClientConfig extends IdcClientConfig
{
  private String mPolicy;

  public void setClientSecurityPolicy(String pPolicy)
  {
    mPolicy = pPolicy;
  }

  public String getClientSecurityPolicy()
  {
    return mPolicy;
  }
}
