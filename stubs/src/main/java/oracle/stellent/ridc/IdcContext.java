/*
 * Stand-in for the outside class oracle.stellent.ridc.IdcContext (the user a
 * content server request runs as), written from its uses in the content
 * server channel.
 */
package oracle.stellent.ridc;

/**
 * The user name and password requests are sent with.
 */
public class IdcContext
{
  private String mUser;
  private String mPassword;

  public IdcContext(String pUser, String pPassword)
  {
    mUser = pUser;
    mPassword = pPassword;
  }

  public String getUser()
  {
    return mUser;
  }

  public String getPassword()
  {
    return mPassword;
  }
}
