/*
 * Stand-in for the outside class oracle.stellent.ridc.IdcClientConfig (the
 * settings of a content server client), written from its uses in the content
 * server channel: setProperty.
 */
package oracle.stellent.ridc;

import java.util.Properties;

/**
 * Named settings of a client. "timeout" (milliseconds) is the one this client reads; the others
 * are kept.
 */
public class IdcClientConfig
{
  private Properties mProps = new Properties();

  public void setProperty(String pName, String pValue)
  {
    mProps.setProperty(pName, pValue);
  }

  public String getProperty(String pName)
  {
    return mProps.getProperty(pName);
  }
}
