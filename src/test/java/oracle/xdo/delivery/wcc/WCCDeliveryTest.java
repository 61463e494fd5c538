package oracle.xdo.delivery.wcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryResponse;
import oracle.xdo.delivery.DeliveryTypeDefinitions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Check-in and browsing through a stand-in for the content server's HTTP service interface
 * (/cs/idcplg): it signs in user xdo/xdopass (basic), takes the form fields and primaryFile of
 * CHECKIN_UNIVERSAL and answers in HDA; security group "Secure" is refused with StatusCode -1.
 */
public class WCCDeliveryTest
{
  private HttpServer server;
  private final Map<String, String> fields = new HashMap<String, String>();

  @Before
  public void start() throws Exception
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/cs/idcplg", this::handle);
    server.start();
  }

  @After
  public void stop()
  {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws java.io.IOException
  {
    if (!("Basic " + Base64.getEncoder().encodeToString("xdo:xdopass".getBytes()))
        .equals(ex.getRequestHeaders().getFirst("Authorization")))
    {
      ex.sendResponseHeaders(401, -1);
      ex.close();
      return;
    }
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String boundary = ex.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
    Map<String, String> f = new HashMap<String, String>();
    for (String part : body.split("--" + Pattern.quote(boundary)))
    {
      int sep = part.indexOf("\r\n\r\n");
      if (sep >= 0)
      {
        f.put(part.replaceAll("(?s).*? name=\"([^\"]*)\".*", "$1").trim(),
              part.substring(sep + 4, part.length() - 2));
      }
    }
    synchronized (fields)
    {
      fields.putAll(f);
    }
    String service = f.get("IdcService");
    String hda = "<?hda version=\"1\" jcharset=UTF8 encoding=utf-8?>\n@Properties LocalData\n";
    if ("GET_FILE".equals(service))
    {
      byte[] out = ("file " + f.get("dID")).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/pdf");
      ex.sendResponseHeaders(200, out.length);
      ex.getResponseBody().write(out);
      ex.close();
      return;
    }
    if ("CHECKIN_UNIVERSAL".equals(service) && "Secure".equals(f.get("dSecurityGroup")))
    {
      hda += "StatusCode=-1\nStatusMessage=No write access to Secure\n@end\n";
    }
    else if ("CHECKIN_UNIVERSAL".equals(service))
    {
      hda += "dDocName=XDO000123\nStatusCode=0\nStatusMessage=Successfully checked in\n@end\n";
    }
    else
    {
      hda += "StatusCode=0\n@end\n@ResultSet SecurityGroups\n2\ndGroupName\nprivilege 6 2\n"
        + "Public\n15\nReadOnly\n1\nFinance\n3\n@end\n";
    }
    byte[] out = hda.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(200, out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }

  private String url()
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/cs/idcplg";
  }

  private DeliveryRequest checkin(String pGroup) throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_WCC);
    req.addProperty("URI:String", url());
    req.addProperty("USERNAME:String", "xdo");
    req.addProperty("PASSWORD:String", "xdopass");
    req.addProperty("dSecurityGroup", pGroup);
    req.addProperty("dDocType", "Document");
    req.addProperty("dDocTitle", "Quarterly report");
    req.addProperty("dRevLabel:String", "2");
    req.addProperty("fileName:String", "report.txt");
    req.setDocument(new ByteArrayInputStream("report body".getBytes(StandardCharsets.UTF_8)));
    return req;
  }

  @Test
  public void documentIsCheckedInAndItsContentIdKept() throws Exception
  {
    DeliveryRequest req = checkin("Public");
    DeliveryResponse res = req.submit();
    assertEquals(0, res.getStatus());
    assertEquals("XDO000123", req.getProperty("dDocName"));
    assertEquals("report body", fields.get("primaryFile"));
    assertEquals("Quarterly report", fields.get("dDocTitle"));
    assertEquals("xdo", fields.get("dDocAuthor"));
    assertEquals("2", fields.get("dRevLabel"));
    assertEquals("report.txt", fields.get("dOriginalName"));

    try
    {
      checkin("Secure").submit();
      fail("the server refused the check-in");
    }
    catch (DeliveryException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("No write access"));
    }
  }

  @Test
  public void connectionListsWritableGroupsAndFetchesFiles() throws Exception
  {
    WCCConnection con = new WCCConnection(url(), "xdo", "xdopass");
    assertEquals(Arrays.asList("Public", "Finance"), con.getSecurityGroups());
    InputStream in = con.getDocument("77");
    assertEquals("file 77", new String(in.readAllBytes(), StandardCharsets.UTF_8));

    WCCConnection intruder = new WCCConnection(url(), "xdo", "guess");
    try
    {
      intruder.getSecurityGroups();
      fail("signed in with a wrong password");
    }
    catch (oracle.stellent.ridc.IdcClientException e)
    {
      // expected
    }
  }
}
