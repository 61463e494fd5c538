package oracle.xdo.delivery.cns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryResponse;
import oracle.xdo.delivery.DeliveryTypeDefinitions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * E-mail through a stand-in for the cloud notification service's HTTP endpoint: it accepts a
 * POSTed MIME message when the bearer token is "tok-1" and refuses other tokens with 401.
 */
public class CNSDeliveryTest
{
  private HttpServer server;
  private volatile MimeMessage received;
  private volatile String recipients;

  @Before
  public void start() throws Exception
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/notify", this::handle);
    server.start();
  }

  @After
  public void stop()
  {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws java.io.IOException
  {
    byte[] body = ex.getRequestBody().readAllBytes();
    if (!"Bearer tok-1".equals(ex.getRequestHeaders().getFirst("Authorization")))
    {
      ex.sendResponseHeaders(401, -1);
      ex.close();
      return;
    }
    try
    {
      received = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(body));
    }
    catch (javax.mail.MessagingException e)
    {
      throw new java.io.IOException(e);
    }
    recipients = ex.getRequestHeaders().getFirst("X-Notification-Recipients");
    ex.sendResponseHeaders(202, -1);
    ex.close();
  }

  private DeliveryRequest mail(String pToken) throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_CNS_EMAIL);
    req.addProperty("URI:String", "http://127.0.0.1:" + server.getAddress().getPort() + "/notify");
    req.addProperty("CNS_TOKEN:String", pToken);
    req.addProperty("SMTP_FROM:String", "reports@example.com");
    req.addProperty("SMTP_TO_RECIPIENTS:String", "to@example.com");
    req.addProperty("SMTP_BCC_RECIPIENTS:String", "hidden@example.com");
    req.addProperty("SMTP_SUBJECT:String", "Daily report");
    req.addProperty("SMTP_CONTENT_TYPE:String", "text/plain");
    req.addProperty("SMTP_CHARSET:String", "UTF-8");
    req.addProperty("SMTP_ENCODING:String", "7bit");
    req.setDocument(new ByteArrayInputStream("All figures are in.".getBytes(StandardCharsets.UTF_8)));
    return req;
  }

  @Test
  public void messageIsHandedToTheNotificationService() throws Exception
  {
    DeliveryResponse res = mail("tok-1").submit();
    assertEquals(res.getStatusMessage(), 0, res.getStatus());
    assertEquals("Daily report", received.getSubject());
    assertTrue(recipients, recipients.contains("to@example.com") && recipients.contains("hidden@example.com"));
    assertEquals(null, received.getHeader("Bcc"));
    java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
    received.writeTo(raw);
    assertTrue(raw.toString("UTF-8").contains("All figures are in."));
  }

  @Test
  public void wrongTokenIsRefused() throws Exception
  {
    DeliveryResponse res = mail("tok-2").submit();
    assertEquals(17, res.getStatus());
    assertFalse(received != null);
  }
}
