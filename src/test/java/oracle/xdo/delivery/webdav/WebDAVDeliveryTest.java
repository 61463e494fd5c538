/*
 * Uploads small text documents over WebDAV to a local test server, then reads the files back from
 * the server's folder on disk to check their content. A shared builder sets the host, port,
 * content type, folder, file name, authentication scheme and credentials. Each test then either
 * submits through the request or hands the request straight to the handler. It expects status 0 on
 * success and 17 with the wrong password. Every test is skipped unless something listens on port
 * 8085.
 */
package oracle.xdo.delivery.webdav;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryTypeDefinitions;
import oracle.xdo.delivery.TestServers;

import org.junit.Test;

/**
 * WebDAV PUT to the HTTP test server (127.0.0.1:8085): /dav with basic auth, /digest (the
 * same folder) with digest auth, both xdo/xdopass.
 */
public class WebDAVDeliveryTest
{
  /**
   * Only the directory, file name, authentication scheme and password vary between calls; the user
   * is always xdo.
   */
  private DeliveryRequest request(String dir, String file, String authType, String password) throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_WEBDAV);
    req.addProperty("HOST:String", "127.0.0.1");
    req.addProperty("PORT:Integer", "8085");
    req.addProperty("CONTENT_TYPE:String", "text/plain");
    req.addProperty("WEBDAV_REMOTE_DIRECTORY:String", dir);
    req.addProperty("WEBDAV_REMOTE_FILENAME:String", file);
    req.addProperty("AUTHTYPE:String", authType);
    req.addProperty("USERNAME:String", "xdo");
    req.addProperty("PASSWORD:String", password);
    return req;
  }

  @Test
  public void putWithBasicAuth() throws Exception
  {
    TestServers.assume(8085);
    // The nanosecond prefix keeps repeated runs from reusing a file name. The space and accented
    // letters make the name depend on the UTF-8 URL encoding set below to arrive unchanged on
    // disk.
    String name = "b" + System.nanoTime() + " r\u00e9sum\u00e9.txt";
    DeliveryRequest req = request("dav", name, "basic", "xdopass");
    req.addProperty("URL_CHARACTER_ENCODING:String", "UTF-8");
    req.setDocument("basic put", "UTF-8");
    assertEquals(req.getStatusMessage(), 0, req.submit().getStatus());
    File arrived = new File(TestServers.DIR, "dav/" + name);
    assertEquals("basic put", new String(Files.readAllBytes(arrived.toPath()), StandardCharsets.UTF_8));

    DeliveryRequest refused = request("dav", "x.txt", "basic", "wrong");
    refused.setDocument("x", "UTF-8");
    assertEquals(17, refused.submit().getStatus());
  }

  @Test
  public void handlerPutsAStreamWithoutLengthWhole() throws Exception
  {
    TestServers.assume(8085);
    String name = "l" + System.nanoTime() + ".txt";
    DeliveryRequest req = request("dav", name, "basic", "xdopass");
    // A SequenceInputStream of two parts reports no total size up front, so the upload must read
    // the stream to its end; the expected file is both parts joined, "first,second".
    req.addProperty("CONTENT:InputStream", new SequenceInputStream(
      new ByteArrayInputStream("first,".getBytes(StandardCharsets.UTF_8)),
      new ByteArrayInputStream("second".getBytes(StandardCharsets.UTF_8))));
    // The handler is called directly, so the status is read from the request afterwards rather
    // than from a returned result.
    new WebDAVDeliveryRequestHandler().submitRequest(req);
    assertEquals(req.getStatusMessage(), 0, req.getStatus());
    File arrived = new File(TestServers.DIR, "dav/" + name);
    assertEquals("first,second", new String(Files.readAllBytes(arrived.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void putWithDigestAuth() throws Exception
  {
    TestServers.assume(8085);
    String name = "d" + System.nanoTime() + ".txt";
    // The slashes around the folder name must not change the target: the file is expected under
    // dav/, like the basic-auth upload.
    DeliveryRequest req = request("/digest/", name, "digest", "xdopass");
    req.setDocument("digest put", "UTF-8");
    assertEquals(req.getStatusMessage(), 0, req.submit().getStatus());
    File arrived = new File(TestServers.DIR, "dav/" + name);
    assertEquals("digest put", new String(Files.readAllBytes(arrived.toPath()), StandardCharsets.UTF_8));

    DeliveryRequest refused = request("/digest/", "y.txt", "digest", "wrong");
    refused.setDocument("y", "UTF-8");
    assertEquals(17, refused.submit().getStatus());
  }
}
