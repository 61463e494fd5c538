package oracle.xdo.delivery.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryTypeDefinitions;
import oracle.xdo.delivery.TestServers;

import org.junit.Test;

/**
 * POST and PUT to the HTTP test server (127.0.0.1:8085): /post is a script that stores the
 * body under /tmp/xdo-delivery/post, /dav takes PUT (WebDAV); both need basic auth xdo/xdopass.
 * Port 8443 serves the same over HTTPS with a self-signed certificate for localhost.
 */
public class HTTPDeliveryTest
{
  private DeliveryRequest request(String method, String dir, String file, String password) throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_HTTP);
    req.addProperty("HOST:String", "127.0.0.1");
    req.addProperty("PORT:Integer", "8085");
    req.addProperty("HTTP_METHOD:String", method);
    req.addProperty("HTTP_REMOTE_DIRECTORY:String", dir);
    req.addProperty("HTTP_REMOTE_FILENAME:String", file);
    req.addProperty("AUTHTYPE:String", "basic");
    req.addProperty("USERNAME:String", "xdo");
    req.addProperty("PASSWORD:String", password);
    return req;
  }

  @Test
  public void postWithBasicAuthReachesTheScript() throws Exception
  {
    TestServers.assume(8085);
    String name = "p" + System.nanoTime();
    DeliveryRequest req = request("POST", "/post", name, "xdopass");
    req.setDocument("a=1&b=2", "US-ASCII");
    assertEquals(req.getStatusMessage(), 0, req.submit().getStatus());
    assertTrue(req.getStatusMessage(), req.getStatusMessage().indexOf("received 7") != -1);
    File arrived = new File(TestServers.DIR, "post/" + name);
    assertEquals("a=1&b=2", new String(Files.readAllBytes(arrived.toPath()), StandardCharsets.US_ASCII));

    DeliveryRequest refused = request("POST", "/post", name, "wrong");
    refused.setDocument("a=1", "US-ASCII");
    assertEquals(16, refused.submit().getStatus());
  }

  @Test
  public void chunkedPutStoresTheFile() throws Exception
  {
    TestServers.assume(8085);
    String name = "h" + System.nanoTime() + ".txt";
    DeliveryRequest req = request("PUT", "/dav/", name, "xdopass");
    req.addProperty("HTTP_CHUNKED:Boolean", "true");
    StringBuffer doc = new StringBuffer();
    for (int i = 0; i < 3000; i++)
    {
      doc.append("line ").append(i).append('\n');
    }
    req.setDocument(doc.toString(), "US-ASCII");
    assertEquals(req.getStatusMessage(), 0, req.submit().getStatus());
    File arrived = new File(TestServers.DIR, "dav/" + name);
    assertEquals(doc.toString(), new String(Files.readAllBytes(arrived.toPath()), StandardCharsets.US_ASCII));
  }

  /** A stream in two parts: its available() counts only the first. */
  private static InputStream inTwoParts(String first, String second)
  {
    return new SequenceInputStream(new ByteArrayInputStream(first.getBytes(StandardCharsets.US_ASCII)),
                                   new ByteArrayInputStream(second.getBytes(StandardCharsets.US_ASCII)));
  }

  @Test
  public void unchunkedStreamBodyIsSentWhole() throws Exception
  {
    TestServers.assume(8085);
    String name = "b" + System.nanoTime() + ".txt";
    HTTPRequest hreq = new HTTPRequest("http://127.0.0.1:8085/dav/" + name, HTTPConstants.HTTP_REQUEST_PUT);
    hreq.setBasicAuthentication("xdo", "xdopass");
    hreq.setIsChunked(false);
    hreq.setBody(inTwoParts("first,", "second"));
    HTTPClient client = new HTTPClient();
    int status = client.submitRequest(hreq).getStatusCode();
    client.closeRequest();
    assertTrue("status " + status, status >= 200 && status < 300);
    File arrived = new File(TestServers.DIR, "dav/" + name);
    assertEquals("first,second", new String(Files.readAllBytes(arrived.toPath()), StandardCharsets.US_ASCII));
  }

  @Test
  public void handlerSendsAStreamWithoutLengthWhole() throws Exception
  {
    TestServers.assume(8085);
    String name = "l" + System.nanoTime();
    DeliveryRequest req = request("POST", "/post", name, "xdopass");
    req.addProperty("CONTENT:InputStream", inTwoParts("a=1&", "b=2"));
    new HTTPDeliveryRequestHandler().submitRequest(req);
    assertEquals(req.getStatusMessage(), 0, req.getStatus());
    File arrived = new File(TestServers.DIR, "post/" + name);
    assertEquals("a=1&b=2", new String(Files.readAllBytes(arrived.toPath()), StandardCharsets.US_ASCII));
  }

  @Test
  public void submittedStreamIsDeclaredAndSentWhole() throws Exception
  {
    TestServers.assume(8085);
    String name = "s" + System.nanoTime();
    DeliveryRequest req = request("POST", "/post", name, "xdopass");
    req.setDocument(inTwoParts("a=1&", "b=2"));
    assertEquals(req.getStatusMessage(), 0, req.submit().getStatus());
    File arrived = new File(TestServers.DIR, "post/" + name);
    assertEquals("a=1&b=2", new String(Files.readAllBytes(arrived.toPath()), StandardCharsets.US_ASCII));
  }

  @Test
  public void putOverHttpsTrustingTheGivenCertificate() throws Exception
  {
    TestServers.assume(8443);
    String name = "s" + System.nanoTime() + ".txt";
    DeliveryRequest req = request("PUT", "/dav", name, "xdopass");
    req.addProperty("HOST:String", "localhost");
    req.addProperty("PORT:Integer", "8443");
    req.addProperty("ENCTYPE:String", "ssl");
    req.addProperty("CA_CERT_FILE:String", new File(TestServers.DIR, "run/cert.pem").getAbsolutePath());
    req.setDocument("over tls", "US-ASCII");
    assertEquals(req.getStatusMessage(), 0, req.submit().getStatus());
    File arrived = new File(TestServers.DIR, "dav/" + name);
    assertEquals("over tls", new String(Files.readAllBytes(arrived.toPath()), StandardCharsets.US_ASCII));
  }

  @Test
  public void caCertificateFilesAreChecked() throws Exception
  {
    TestServers.assume(8443);
    assertTrue(HTTPClient.validateCACerts(new File(TestServers.DIR, "run/cert.pem")));
    assertTrue(!HTTPClient.validateCACerts(new File(TestServers.DIR, "run/httpd.conf")));
    assertTrue(!HTTPClient.validateCACerts(new File(TestServers.DIR, "run/no-such.pem")));
  }
}
