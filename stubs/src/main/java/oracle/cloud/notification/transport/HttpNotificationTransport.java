/*
 * Stand-in for the outside mail transport of the cloud notification service
 * (javax.mail protocol "oracle.cloud.notification.transport.http"), written
 * from its use in the notification e-mail channel: a session with the
 * properties oracle.cloud.notification.endPointUri and .token, then
 * connect() and sendMessage(). Registered through META-INF/javamail.providers.
 * It POSTs the MIME message (message/rfc822, without its Bcc header) to the
 * endpoint with the token as a bearer credential and the recipients in the
 * X-Notification-Recipients header; the service decides on the token.
 */
package oracle.cloud.notification.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;

/**
 * Hands messages to the notification service over HTTP(S).
 */
public class HttpNotificationTransport extends Transport
{
  private static final String PREFIX = "oracle.cloud.notification.";

  private String mEndPoint;
  private String mToken;

  public HttpNotificationTransport(Session pSession, URLName pUrlName)
  {
    super(pSession, pUrlName);
  }

  /**
   * Takes the endpoint and token from the session; without a token there is nothing to sign in
   * with and the connection is refused.
   */
  protected boolean protocolConnect(String pHost, int pPort, String pUser, String pPassword)
    throws MessagingException
  {
    mEndPoint = session.getProperty(PREFIX + "endPointUri");
    mToken = session.getProperty(PREFIX + "token");
    if (mEndPoint == null || mEndPoint.length() == 0)
    {
      throw new MessagingException("No notification service endpoint (" + PREFIX + "endPointUri)");
    }
    return mToken != null && mToken.length() > 0;
  }

  public void sendMessage(Message pMsg, Address[] pAddresses) throws MessagingException
  {
    if (pAddresses == null || pAddresses.length == 0)
    {
      throw new SendFailedException("No recipient addresses");
    }
    StringBuilder to = new StringBuilder();
    for (int i = 0; i < pAddresses.length; i++)
    {
      to.append(i == 0 ? "" : ", ").append(pAddresses[i].toString());
    }
    try
    {
      HttpURLConnection con = (HttpURLConnection) new URL(mEndPoint).openConnection();
      con.setDoOutput(true);
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "message/rfc822");
      con.setRequestProperty("Authorization", "Bearer " + mToken);
      con.setRequestProperty("X-Notification-Recipients", to.toString());
      OutputStream out = con.getOutputStream();
      ((MimeMessage) pMsg).writeTo(out, new String[] { "Bcc", "Content-Length" });
      out.close();
      int code = con.getResponseCode();
      if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
      {
        throw new AuthenticationFailedException("The notification service refused the token (HTTP "
                                                + code + ")");
      }
      if (code / 100 != 2)
      {
        throw new MessagingException("The notification service replied HTTP " + code + " "
                                     + con.getResponseMessage());
      }
    }
    catch (IOException e)
    {
      throw new MessagingException("Cannot reach the notification service at " + mEndPoint, e);
    }
  }
}
