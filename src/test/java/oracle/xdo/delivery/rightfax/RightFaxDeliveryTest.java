/*
 * Runs an in-process HTTP server for the fax XML interface and checks asynchronous submission with
 * status checks, and a refused submit. A submit request is split at its multipart boundary, and
 * the XML and decoded document are kept in volatile fields. The reply carries job id RF42 with
 * status code submitCode. Status queries for RF42 get 5 the first time and 6 after that, counted
 * in queries; any other id gets 9. Tests set submitCode before submitting and read the fields
 * afterwards.
 */
package oracle.xdo.delivery.rightfax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryResponse;
import oracle.xdo.delivery.DeliveryResponseListener;
import oracle.xdo.delivery.DeliveryTypeDefinitions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Fax submission through a stand-in for the fax server's XML-over-HTTP interface: it takes the
 * multipart submit (XML + base64 document), answers with a job id, and reports the job in
 * progress on the first status query and done on the next.
 */
public class RightFaxDeliveryTest
{
  private HttpServer server;
  /**
   * Volatile, because the server thread writes these fields and the test thread reads them.
   */
  private volatile String submitXml;
  private volatile byte[] faxed;
  private final AtomicInteger queries = new AtomicInteger();
  /**
   * Status code sent in the submit reply. It stays 1 unless a test changes it before submitting.
   */
  private volatile int submitCode = 1;

  @Before
  public void start() throws Exception
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/rfxml/RFWebCon.dll", this::handle);
    server.start();
  }

  @After
  public void stop()
  {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws java.io.IOException
  {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String reply;
    // The X-AVT-Method header tells a submit from a status query; anything other than submit is
    // handled as a query.
    if ("submit".equals(ex.getRequestHeaders().getFirst("X-AVT-Method")))
    {
      String boundary = ex.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
      String[] parts = body.split("--" + java.util.regex.Pattern.quote(boundary));
      // Part 1 holds the XML and part 2 the base64 document. Each body starts after the first pair
      // of newlines in its part.
      submitXml = parts[1].substring(parts[1].indexOf("\n\n") + 2);
      String doc = parts[2].substring(parts[2].indexOf("\n\n") + 2);
      // The MIME decoder accepts line breaks inside the base64 text, and trim drops the whitespace
      // left before the next boundary.
      faxed = Base64.getMimeDecoder().decode(doc.trim());
      reply = "<XML_FAX_SUBMIT_RESPONSE><FAX unique_id=\"RF42\"><STATUS_CODE>" + submitCode
        + "</STATUS_CODE><STATUS_MSG>accepted</STATUS_MSG></FAX></XML_FAX_SUBMIT_RESPONSE>";
    }
    else
    {
      // Only queries for RF42 are counted, so the first of them gets 5 and every later one 6.
      int state = body.contains("<UNIQUE_ID>RF42</UNIQUE_ID>") ? (queries.incrementAndGet() == 1 ? 5 : 6) : 9;
      reply = "<XML_FAX_QUERY_RESPONSE><FAXSTATUS><STATUS_CODE>" + state
        + "</STATUS_CODE><STATUS_MSG>state " + state + "</STATUS_MSG></FAXSTATUS></XML_FAX_QUERY_RESPONSE>";
    }
    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/xml");
    ex.sendResponseHeaders(200, out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }

  /**
   * Builds a fax of the given bytes to 555-0100 for Accounts, sent as user xdo to this server's
   * port.
   */
  private DeliveryRequest fax(byte[] pDoc) throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_RIGHTFAX);
    req.addProperty("HOST:String", "127.0.0.1");
    req.addProperty("PORT:Integer", Integer.toString(server.getAddress().getPort()));
    req.addProperty("RIGHTFAX_SENDER_RFUSER:String", "xdo");
    req.addProperty("RIGHTFAX_FAX_TO_NUMBER:String", "555-0100");
    req.addProperty("RIGHTFAX_FAX_TO_NAME:String", "Accounts");
    req.setDocument(new ByteArrayInputStream(pDoc));
    return req;
  }

  @Test
  public void faxIsSubmittedAndPolledUntilSent() throws Exception
  {
    byte[] doc = "%PDF-1.4 fax me\n".getBytes(StandardCharsets.US_ASCII);
    DeliveryRequest req = fax(doc);
    // ASYNC_CHECK_INTERVAL of 100 sets the gap between status queries, keeping the two needed
    // checks well inside the 30-second wait.
    req.addProperty("ASYNC_CHECK_INTERVAL:Integer", "100");
    final BlockingQueue<DeliveryResponse> got = new ArrayBlockingQueue<DeliveryResponse>(1);
    req.submit(new DeliveryResponseListener()
    {
      public void responseReceived(DeliveryResponse pResponse)
      {
        // The queue holds one response, so add would throw if a second one arrived.
        got.add(pResponse);
      }
    });
    // poll returns null after 30 seconds, and the next line then throws.
    DeliveryResponse res = got.poll(30, TimeUnit.SECONDS);
    assertEquals(0, res.getStatus());
    // Exactly two queries are expected: one answered 5, then one answered 6, after which checking
    // stops.
    assertEquals(2, queries.get());
    assertArrayEquals(doc, faxed);
    assertTrue(submitXml, submitXml.contains("555-0100") && submitXml.contains("Accounts"));
    assertEquals("RF42", req.getProperty("RIGHTFAX_REQUEST_UNIQUE_ID:String"));
  }

  @Test
  public void refusedSubmitIsAServerError() throws Exception
  {
    // A negative code in the submit reply must give status 12, with no status query sent.
    submitCode = -2;
    DeliveryRequest req = fax("x".getBytes(StandardCharsets.US_ASCII));
    assertEquals(12, req.submit().getStatus());
    assertEquals(0, queries.get());
  }
}
