/*
 * Runs an in-process HTTPS object store on a free loopback port. It checks that object storage
 * delivery fetches a token and uploads an object, that ObjectStorageClient can list, download and
 * delete it, and that bad credentials are refused. Before each test a fresh self-signed
 * certificate is made with keytool, loaded as the server key and exported as PEM for the client's
 * CA_CERT_FILE. After each test the server is stopped. The handler and the tests share the objects
 * map, keyed by raw request path, so tests read stored bytes straight from it.
 */
package oracle.xdo.delivery.objectstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryResponse;
import oracle.xdo.delivery.DeliveryTypeDefinitions;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Upload through an HTTPS stand-in for the token-API object store: GET /auth/v1.0 gives token
 * "tk1" for X-Storage-User "acct:xdo" with password "xdopass"; PUT /v1/acct/CONTAINER/OBJECT with
 * that token stores the object, GET /v1/acct lists the containers. Its certificate (localhost) is
 * made by keytool for the test and handed to the client as CA_CERT_FILE.
 */
public class ObjectStorageDeliveryTest
{
  /**
   * TemporaryFolder gives each test its own keystore and PEM file and deletes them afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpsServer server;
  private File caPem;
  /**
   * A concurrent map, because the server's thread writes it while the test thread reads it.
   */
  private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();

  /**
   * Runs the keytool of the running JDK with the given arguments. It merges stderr into stdout and
   * drains that output so the process cannot block on a full pipe. A nonzero exit fails the test.
   */
  private void keytool(String... pArgs) throws Exception
  {
    String[] cmd = new String[pArgs.length + 1];
    cmd[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(pArgs, 0, cmd, 1, pArgs.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
  }

  @Before
  public void start() throws Exception
  {
    File ks = new File(tmp.getRoot(), "server.p12");
    caPem = new File(tmp.getRoot(), "ca.pem");
    // The certificate names localhost in both CN and SAN, matching the host in the upload URI. It
    // is valid for two days.
    keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "s", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", ks.getPath(), "-storepass", "changeit");
    // Exports that same certificate as RFC PEM. Being self-signed, it acts as its own CA for the
    // client.
    keytool("-exportcert", "-rfc", "-alias", "s", "-keystore", ks.getPath(), "-storepass", "changeit",
            "-file", caPem.getPath());
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new FileInputStream(ks), "changeit".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "changeit".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    // Only key managers are given, so the server asks for no client certificate. A null random
    // source uses the default.
    ctx.init(kmf.getKeyManagers(), null, null);
    // Port 0 lets the system pick a free port, which upload reads back through getAddress.
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ctx));
    server.createContext("/", this::handle);
    server.start();
  }

  @After
  public void stop()
  {
    server.stop(0);
  }

  /**
   * Checks path, token and method in a fixed order. Auth comes first, then any request without
   * token tk1 gets 401, then PUT, DELETE, a read of a stored object, the container listing, and
   * last the account listing.
   */
  private void handle(HttpExchange ex) throws java.io.IOException
  {
    // Reads the whole body before answering, even for requests that ignore it.
    byte[] body = ex.getRequestBody().readAllBytes();
    String path = ex.getRequestURI().getPath();
    int code;
    byte[] out = new byte[0];
    if (path.equals("/auth/v1.0"))
    {
      boolean ok = "acct:xdo".equals(ex.getRequestHeaders().getFirst("X-Storage-User"))
        && "xdopass".equals(ex.getRequestHeaders().getFirst("X-Storage-Pass"));
      if (ok)
      {
        ex.getResponseHeaders().set("X-Auth-Token", "tk1");
      }
      code = ok ? 200 : 401;
    }
    else if (!"tk1".equals(ex.getRequestHeaders().getFirst("X-Auth-Token")))
    {
      code = 401;
    }
    else if ("PUT".equals(ex.getRequestMethod()))
    {
      // Keys use the raw, still percent-encoded path, so a name with a space is stored as
      // sales%201.txt.
      objects.put(ex.getRequestURI().getRawPath(), body);
      // The ETag is e plus the body length, for example e18 for the 18-byte test document.
      ex.getResponseHeaders().set("ETag", "e" + body.length);
      code = 201;
    }
    else if ("DELETE".equals(ex.getRequestMethod()))
    {
      code = objects.remove(ex.getRequestURI().getRawPath()) != null ? 204 : 404;
    }
    else if (objects.containsKey(ex.getRequestURI().getRawPath()))
    {
      code = 200;
      // HEAD gets the status with no body; other methods get the stored bytes.
      out = "HEAD".equals(ex.getRequestMethod()) ? out : objects.get(ex.getRequestURI().getRawPath());
    }
    else if (path.equals("/v1/acct/reports"))
    {
      // plain listing: one object name per line
      StringBuilder names = new StringBuilder();
      // Sorted keys give a stable order. Each key loses the /v1/acct/reports/ prefix and is
      // percent-decoded, so /v1/acct/reports/daily/sales%201.txt lists as daily/sales 1.txt.
      for (String key : new java.util.TreeSet<String>(objects.keySet()))
      {
        names.append(java.net.URLDecoder.decode(key.substring("/v1/acct/reports/".length()), "UTF-8")).append('\n');
      }
      code = 200;
      out = names.toString().getBytes(StandardCharsets.UTF_8);
    }
    else
    {
      // Any other authorized path, such as GET /v1/acct, lists the single container reports.
      code = 200;
      out = "reports\n".getBytes(StandardCharsets.UTF_8);
    }
    // A length of -1 tells HttpServer there is no body; a positive length sends exactly that many
    // bytes.
    ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
    if (out.length > 0)
    {
      ex.getResponseBody().write(out);
    }
    ex.close();
  }

  /**
   * Builds an upload of an 18-byte UTF-8 document to container reports, directory /daily/ and file
   * name sales 1.txt, using the PEM file made in start. Only the password varies.
   */
  private DeliveryRequest upload(String pPassword) throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_OBJECT_STORAGE);
    // The host localhost matches the name in the certificate made in start.
    req.addProperty("URI:String", "https://localhost:" + server.getAddress().getPort() + "/v1/acct");
    req.addProperty("USERNAME:String", "xdo");
    req.addProperty("PASSWORD:String", pPassword);
    req.addProperty("CA_CERT_FILE:String", caPem.getPath());
    req.addProperty("OSC_CONTAINER:String", "reports");
    req.addProperty("OSC_REMOTE_DIRECTORY:String", "/daily/");
    req.addProperty("OSC_REMOTE_FILENAME:String", "sales 1.txt");
    req.setDocument(new ByteArrayInputStream("north 10\nsouth 12\n".getBytes(StandardCharsets.UTF_8)));
    return req;
  }

  @Test
  public void objectIsStoredWithAFetchedToken() throws Exception
  {
    DeliveryRequest req = upload("xdopass");
    DeliveryResponse res = req.submit();
    assertEquals(res.getStatusMessage(), 0, res.getStatus());
    // The directory and file name are joined under the container, and the space arrives
    // percent-encoded.
    assertEquals("north 10\nsouth 12\n",
                 new String(objects.get("/v1/acct/reports/daily/sales%201.txt"), StandardCharsets.UTF_8));
    // After submit, the request holds the token it fetched as OSC_AUTH_TOKEN.
    assertEquals("tk1", req.getProperty("OSC_AUTH_TOKEN:String"));
    // A fresh request with no token set must also pass testConnection.
    assertTrue(((ObjectStorageDeliveryRequest) upload("xdopass")).testConnection());
  }

  @Test
  public void storeIsBrowsedWithTheClient() throws Exception
  {
    assertEquals(0, upload("xdopass").submit().getStatus());
    ObjectStorageClient client = new ObjectStorageClient(upload("xdopass"));
    // The client is given the server's token directly before any listing.
    client.setToken("tk1");
    assertEquals("reports", client.listContainers()[0]);
    assertEquals("daily/sales 1.txt", client.listObjects("reports")[0]);
    java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
    client.downloadObject("reports", "daily/sales 1.txt", got);
    assertEquals("north 10\nsouth 12\n", got.toString("UTF-8"));
    client.deleteObject("reports", "daily/sales 1.txt");
    // Deleting the only object leaves the shared map empty.
    assertTrue(objects.isEmpty());
  }

  @Test
  public void wrongPasswordAndStaleTokenAreRefused() throws Exception
  {
    try
    {
      upload("guess").submit();
      fail("signed in with a wrong password");
    }
    catch (DeliveryException e)
    {
      // A refused sign-in must surface as DeliveryException before anything is stored.
      assertTrue(objects.isEmpty());
    }
    DeliveryRequest stale = upload("xdopass");
    // With a token already set, the server's 401 must surface as UnauthorizedException carrying
    // that code, and nothing must be stored.
    stale.addProperty("OSC_AUTH_TOKEN:String", "expired");
    try
    {
      stale.submit();
      fail("stored with a stale token");
    }
    catch (UnauthorizedException e)
    {
      assertEquals(401, e.getStatusCode());
      assertTrue(objects.isEmpty());
    }
  }
}
