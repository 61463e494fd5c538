/*
 * Covers HttpsInputStream from two sides. One test runs an end-to-end GET through HTTPClient to a
 * local HttpsServer with a freshly generated self-signed certificate. Two unit tests use streams
 * whose available() stays 0 until a read happens. The wrapper is expected to read ahead so
 * available() turns positive once bytes arrive, to hand those bytes out in order, to report end of
 * stream, and to rethrow a read-ahead IOException on the next read.
 */
package oracle.xdo.common.security.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import oracle.xdo.delivery.http.HTTPClient;
import oracle.xdo.delivery.http.HTTPRequest;
import oracle.xdo.delivery.http.HTTPResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpsInputStreamTest
{
  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  /**
   * Runs the keytool of the running JDK with the given arguments. The test fails, printing the
   * tool's merged output, when the exit code is not 0.
   */
  private void keytool(String... args) throws Exception
  {
    String[] cmd = new String[args.length + 1];
    cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    System.arraycopy(args, 0, cmd, 1, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    byte[] out = p.getInputStream().readAllBytes();
    assertEquals(new String(out), 0, p.waitFor());
  }

  @Test
  public void responseArrivesOverHttpsFromASelfSignedServer() throws Exception
  {
    // a self-signed certificate for 127.0.0.1, and the same certificate as the client's CA file
    File ks = new File(mTmp.getRoot(), "server.p12");
    File pem = new File(mTmp.getRoot(), "ca.pem");
    keytool("-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
            "-alias", "srv", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1");
    // Exports the same certificate in PEM form; the client later reads it as its CA file.
    keytool("-exportcert", "-rfc", "-keystore", ks.getPath(), "-storepass", "secret", "-alias", "srv",
            "-file", pem.getPath());

    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(ks))
    {
      store.load(in, "secret".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "secret".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    // Only key managers are set, so the server presents its key. Null trust managers and random
    // source leave the platform defaults.
    ssl.init(kmf.getKeyManagers(), null, null);

    final byte[] body = "report over tls\n".getBytes(StandardCharsets.US_ASCII);
    // Port 0 lets the system pick a free port, which is read back from getAddress() to build the
    // URL.
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/doc", exchange -> {
      try
      {
        Thread.sleep(300);   // the client polls available() while it waits
      }
      catch (InterruptedException e)
      {
      }
      // The exact body length is sent as the content length before the body is written.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
    try
    {
      HTTPRequest req = new HTTPRequest("https://127.0.0.1:" + server.getAddress().getPort() + "/doc", "GET");
      req.setCACertFile(pem.getPath());
      req.setTimeout(10000);
      HTTPClient client = new HTTPClient();
      client.openRequest(req);
      HTTPResponse res = client.submitRequest();
      // The request is closed before the response is inspected, so the body must already be held
      // in the response by submitRequest.
      client.closeRequest();
      assertEquals(200, res.getStatusCode());
      assertEquals("report over tls\n", new String(res.getBody(), StandardCharsets.US_ASCII));
    }
    finally
    {
      server.stop(0);
    }
  }

  @Test
  public void availableReportsDataThatAStreamOnlyGivesOnRead() throws Exception
  {
    PipedOutputStream feed = new PipedOutputStream();
    // like an SSL socket's stream: nothing is available before a read decrypts a record
    InputStream ssl = new FilterInputStream(new PipedInputStream(feed))
    {
      public int available()
      {
        return 0;
      }
    };
    // Before data is fed, available() must be 0. After three bytes are written, the loop polls
    // every 10 ms for up to 5 s until the wrapper's read-ahead reports them.
    HttpsInputStream in = new HttpsInputStream(ssl);
    assertEquals(0, in.available());
    feed.write("xyz".getBytes(StandardCharsets.US_ASCII));
    long end = System.currentTimeMillis() + 5000;
    while (in.available() == 0)
    {
      assertTrue("no data seen", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
    assertEquals('x', in.read());
    byte[] buf = new byte[8];
    int n = 0;
    // A block read may return fewer bytes than asked for, so the loop collects the two remaining
    // bytes, 'y' and 'z'.
    while (n < 2)
    {
      n += in.read(buf, n, 8 - n);
    }
    assertEquals("yz", new String(buf, 0, n, StandardCharsets.US_ASCII));
    feed.close();
    // Closing the writing end of the pipe ends the stream, so read returns -1.
    assertEquals(-1, in.read());
  }

  @Test
  public void aFailedReadAheadIsReported() throws Exception
  {
    InputStream broken = new InputStream()
    {
      public int read() throws IOException
      {
        throw new IOException("connection reset");
      }
    };
    // available() still answers 0 although the read-ahead fails. The failure, with its message,
    // must surface on the next read().
    HttpsInputStream in = new HttpsInputStream(broken);
    assertEquals(0, in.available());
    try
    {
      in.read();
      fail("the read-ahead's failure must reach the reader");
    }
    catch (IOException e)
    {
      assertEquals("connection reset", e.getMessage());
    }
  }
}
