package oracle.xdo.delivery.odcs;

/**
 * Where and as whom a document cloud client connects: the service URL, the user and the password,
 * and the socket timeout in milliseconds (0 = none).
 */
public class ODCSConnParams
{
  /**
   * These values are set only by the constructor; there are no setters.
   */
  private String mUrl;
  private String mUser;
  private String mPassword;
  private int mTimeout;

  public ODCSConnParams(String pUrl, String pUser, String pPassword, int pTimeout)
  {
    mUrl = pUrl;
    mUser = pUser;
    mPassword = pPassword;
    mTimeout = pTimeout;
  }

  public String getUrl()
  {
    return mUrl;
  }

  public String getUser()
  {
    return mUser;
  }

  public String getPassword()
  {
    return mPassword;
  }

  /**
   * Used for both the connect and the read timeout; 0 or less means none.
   */
  public int getTimeout()
  {
    return mTimeout;
  }
}
