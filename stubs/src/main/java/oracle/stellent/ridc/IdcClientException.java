/*
 * Stand-in for the outside class oracle.stellent.ridc.IdcClientException (the
 * content server client's checked exception), written from its uses in the
 * content server channel.
 */
package oracle.stellent.ridc;

/**
 * A content server request failed: it could not be sent, or the server answered with an error
 * status.
 */
public class IdcClientException extends Exception
{
  public IdcClientException(String pMessage)
  {
    super(pMessage);
  }

  public IdcClientException(String pMessage, Throwable pCause)
  {
    super(pMessage, pCause);
  }
}
