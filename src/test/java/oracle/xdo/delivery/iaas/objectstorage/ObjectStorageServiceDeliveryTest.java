package oracle.xdo.delivery.iaas.objectstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
 * Upload through an HTTPS stand-in for the signed-request object storage API: every request must
 * carry an "Authorization: Signature" header whose rsa-sha256 signature over the listed headers
 * verifies with the test user's public key (keyId "tenancy/user/fingerprint"); GET /n/ names the
 * namespace "testns", PUT /n/testns/b/BUCKET/o/OBJECT stores the object. The client trusts the
 * JVM's default certificates, so the test installs a default SSL context that trusts the
 * stand-in's keytool-made certificate for localhost.
 */
public class ObjectStorageServiceDeliveryTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpsServer server;
  private SSLContext oldDefault;
  private PublicKey userKey;
  private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();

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
    keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "s", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", ks.getPath(), "-storepass", "changeit");
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new FileInputStream(ks), "changeit".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "changeit".toCharArray());
    SSLContext serverCtx = SSLContext.getInstance("TLS");
    serverCtx.init(kmf.getKeyManagers(), null, null);
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("s", store.getCertificate("s"));
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trust);
    SSLContext clientCtx = SSLContext.getInstance("TLS");
    clientCtx.init(null, tmf.getTrustManagers(), null);
    oldDefault = SSLContext.getDefault();
    SSLContext.setDefault(clientCtx);

    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(serverCtx));
    server.createContext("/", this::handle);
    server.start();
  }

  @After
  public void stop()
  {
    server.stop(0);
    SSLContext.setDefault(oldDefault);
  }

  private boolean signedByUser(HttpExchange ex) throws Exception
  {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (auth == null || !auth.startsWith("Signature "))
    {
      return false;
    }
    Map<String, String> params = new HashMap<String, String>();
    for (String kv : auth.substring(10).split(","))
    {
      int eq = kv.indexOf('=');
      params.put(kv.substring(0, eq), kv.substring(eq + 2, kv.length() - 1));
    }
    if (!"tenancy1/user1/aa:bb".equals(params.get("keyId")))
    {
      return false;
    }
    StringBuilder signed = new StringBuilder();
    for (String h : params.get("headers").split(" "))
    {
      String target = ex.getRequestURI().getRawPath()
        + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
      signed.append(signed.length() == 0 ? "" : "\n").append(h).append(": ").append(
        h.equals("(request-target)") ? ex.getRequestMethod().toLowerCase() + " " + target
                                     : ex.getRequestHeaders().getFirst(h));
    }
    Signature sig = Signature.getInstance("SHA256withRSA");
    sig.initVerify(userKey);
    sig.update(signed.toString().getBytes(StandardCharsets.UTF_8));
    return sig.verify(Base64.getDecoder().decode(params.get("signature")));
  }

  private void handle(HttpExchange ex) throws java.io.IOException
  {
    byte[] body = ex.getRequestBody().readAllBytes();
    byte[] out = new byte[0];
    int code;
    try
    {
      code = signedByUser(ex) ? 200 : 401;
    }
    catch (Exception e)
    {
      code = 401;
    }
    if (code == 401)
    {
      out = "{\"code\":\"NotAuthenticated\",\"message\":\"signature does not verify\"}".getBytes();
    }
    else if (ex.getRequestURI().getPath().equals("/n/"))
    {
      out = "\"testns\"".getBytes(StandardCharsets.UTF_8);
    }
    else if ("PUT".equals(ex.getRequestMethod()))
    {
      objects.put(ex.getRequestURI().getRawPath(), body);
    }
    else if ("DELETE".equals(ex.getRequestMethod()))
    {
      code = objects.remove(ex.getRequestURI().getRawPath()) != null ? 204 : 404;
    }
    else if (objects.containsKey(ex.getRequestURI().getRawPath()))
    {
      out = objects.get(ex.getRequestURI().getRawPath());
    }
    else if (ex.getRequestURI().getPath().equals("/n/testns/b/reports/o"))
    {
      // one level of names: all the stand-in holds lies in daily/
      StringBuilder list = new StringBuilder("{\"objects\":[");
      for (String key : new java.util.TreeSet<String>(objects.keySet()))
      {
        list.append(list.charAt(list.length() - 1) == '[' ? "" : ",").append("{\"name\":\"")
          .append(java.net.URLDecoder.decode(key.substring("/n/testns/b/reports/o/".length()), "UTF-8")).append("\"}");
      }
      out = list.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }
    ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
    if (out.length > 0)
    {
      ex.getResponseBody().write(out);
    }
    ex.close();
  }

  private DeliveryRequest upload(KeyPair pSigner) throws Exception
  {
    File keyFile = tmp.newFile();
    Files.write(keyFile.toPath(), ("-----BEGIN PRIVATE KEY-----\n"
      + Base64.getMimeEncoder().encodeToString(pSigner.getPrivate().getEncoded())
      + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_IAAS_OBJECT_STORAGE);
    req.addProperty("URI:String", "https://localhost:" + server.getAddress().getPort() + "/");
    req.addProperty("OSS_TENENCY_OCID:String", "tenancy1");
    req.addProperty("OSS_USER_OCID:String", "user1");
    req.addProperty("OSS_PUBLICKEY_FINGERPRINT:String", "aa:bb");
    req.addProperty("OSS_PRIVATEKEY_FILE:String", keyFile.getPath());
    req.addProperty("OSS_BUCKET_NAME:String", "reports");
    req.addProperty("OSS_REMOTE_DIRECTORY:String", "/daily");
    req.addProperty("OSS_REMOTE_FILENAME:String", "sales.csv");
    req.setDocument(new ByteArrayInputStream("north,10\nsouth,12\n".getBytes(StandardCharsets.UTF_8)));
    return req;
  }

  private static KeyPair rsa() throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    return gen.generateKeyPair();
  }

  @Test
  public void objectIsStoredWithSignedRequests() throws Exception
  {
    KeyPair user = rsa();
    userKey = user.getPublic();
    DeliveryRequest req = upload(user);
    DeliveryResponse res = req.submit();
    assertEquals(res.getStatusMessage(), 0, res.getStatus());
    assertEquals("testns", req.getProperty("OSS_NAMESPACE_NAME:String"));
    assertEquals("north,10\nsouth,12\n",
                 new String(objects.get("/n/testns/b/reports/o/daily%2Fsales.csv"), StandardCharsets.UTF_8));
    assertTrue(((ObjectStorageServiceDeliveryRequest) upload(user)).testConnection());

    // a space in the name stays a space, not a plus sign
    req = upload(user);
    req.addProperty("OSS_REMOTE_FILENAME:String", "sales 1.csv");
    assertEquals(0, req.submit().getStatus());
    assertTrue(objects.keySet().toString(), objects.containsKey("/n/testns/b/reports/o/daily%2Fsales%201.csv"));
  }

  @Test
  public void streamWithoutLengthIsStoredWhole() throws Exception
  {
    KeyPair user = rsa();
    userKey = user.getPublic();
    DeliveryRequest req = upload(user);
    req.addProperty("CONTENT:InputStream", new java.io.SequenceInputStream(
      new ByteArrayInputStream("north,10\n".getBytes(StandardCharsets.UTF_8)),
      new ByteArrayInputStream("south,12\n".getBytes(StandardCharsets.UTF_8))));
    new ObjectStorageServiceDeliveryRequestHandler().submitRequest(req);
    assertEquals(0, req.getStatus());
    assertEquals("north,10\nsouth,12\n",
                 new String(objects.get("/n/testns/b/reports/o/daily%2Fsales.csv"), StandardCharsets.UTF_8));
  }

  @Test
  public void bucketIsBrowsedWithTheClient() throws Exception
  {
    KeyPair user = rsa();
    userKey = user.getPublic();
    assertEquals(0, upload(user).submit().getStatus());
    ObjectStorageServiceClient client = new ObjectStorageServiceClient(upload(user));
    assertEquals("daily/sales.csv", client.listObjects("testns", "reports", "daily/")[0]);
    java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
    client.getObject("testns", "reports", "daily/sales.csv", got);
    assertEquals("north,10\nsouth,12\n", got.toString("UTF-8"));
    client.deleteObject("testns", "reports", "daily/sales.csv");
    assertTrue(objects.isEmpty());
  }

  @Test
  public void requestSignedWithAnotherKeyIsRefused() throws Exception
  {
    userKey = rsa().getPublic();
    DeliveryRequest req = upload(rsa());
    try
    {
      req.submit();
      fail("the stand-in accepted a foreign signature");
    }
    catch (ObjectStorageServiceException e)
    {
      assertEquals(401, e.getStatusCode());
      assertEquals("NotAuthenticated", e.getCode());
      assertTrue(objects.isEmpty());
    }
  }
}
