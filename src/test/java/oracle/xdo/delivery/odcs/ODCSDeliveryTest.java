/*
 * Runs an in-process HTTP server for the document cloud REST paths. It checks that delivery turns
 * a slash-separated folder path into a folder id and uploads the file there as multipart. The
 * handler requires basic auth on every request and answers two folder listings. Any other path
 * counts as an upload, and its content is recorded under parentID/filename in the stored map.
 * Tests then read that map and the response status.
 */
package oracle.xdo.delivery.odcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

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
 * Upload to a folder through a stand-in for the document cloud REST service: it signs in user
 * xdo/xdopass (basic), lists folder "Reports" (F1) at the top and "2026" (F2) inside it, and
 * stores an uploaded primaryFile under the parentID of the jsonInputParameters part.
 */
public class ODCSDeliveryTest
{
  private HttpServer server;
  /**
   * Keyed by parent folder id, a slash and the uploaded file name.
   */
  private final Map<String, String> stored = new HashMap<String, String>();

  @Before
  public void start() throws Exception
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/documents/api/1.1/", this::handle);
    server.start();
  }

  @After
  public void stop()
  {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws java.io.IOException
  {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    String path = ex.getRequestURI().getPath();
    String reply;
    int code = 200;
    // Every request, listings included, must carry exactly the basic header for xdo:xdopass.
    // Anything else gets 401 with a JSON error body.
    if (!("Basic " + Base64.getEncoder().encodeToString("xdo:xdopass".getBytes())).equals(auth))
    {
      code = 401;
      reply = "{\"errorCode\":\"401\"}";
    }
    else if (path.endsWith("/folders/items"))
    {
      // The top level holds a file and a folder, both named Reports, so resolving Reports must
      // pick the folder entry F1 to reach the F1 listing below.
      reply = "{\"items\":[{\"type\":\"file\",\"id\":\"D1\",\"name\":\"Reports\"},"
        + "{\"type\":\"folder\",\"id\":\"F1\",\"name\":\"Reports\"}]}";
    }
    else if (path.endsWith("/folders/F1/items"))
    {
      // F1 holds only 2026, so Reports/1999 finds no match.
      reply = "{\"items\":[{\"type\":\"folder\",\"id\":\"F2\",\"name\":\"2026\"}]}";
    }
    else
    {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // The boundary comes from the Content-Type header and is quoted so the split treats it
      // literally.
      String boundary = ex.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
      String parent = null, name = null, data = null;
      for (String part : body.split("--" + Pattern.quote(boundary)))
      {
        // Pieces with no blank line after headers, such as the preamble and the closing dashes,
        // are skipped.
        int sep = part.indexOf("\r\n\r\n");
        if (sep < 0)
        {
          continue;
        }
        String head = part.substring(0, sep);
        // Drops the four-character header separator at the front and the CRLF before the next
        // boundary at the end.
        String content = part.substring(sep + 4, part.length() - 2);
        if (head.contains("name=\"jsonInputParameters\""))
        {
          // Takes the parentID value, written with one space after the colon, out of the JSON
          // part.
          parent = content.replaceAll(".*\"parentID\": \"([^\"]*)\".*", "$1");
        }
        else if (head.contains("name=\"primaryFile\""))
        {
          // (?s) lets the match run across the header lines to reach filename.
          name = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
          data = content;
        }
      }
      stored.put(parent + "/" + name, data);
      code = 201;
      // The reply names document id D9, which the upload test expects to find in the status
      // message.
      reply = "{\"type\":\"file\",\"id\":\"D9\",\"name\":\"" + name + "\",\"parentID\":\"" + parent
        + "\",\"version\":\"1\",\"size\":\"" + data.length() + "\"}";
    }
    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }

  /**
   * Builds an upload of the text quarterly figures, with a non-ASCII file name, to the given
   * folder path with the given password.
   */
  private DeliveryRequest upload(String pFolder, String pPassword) throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_ODCS);
    req.addProperty("URI:String", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    req.addProperty("USERNAME:String", "xdo");
    req.addProperty("PASSWORD:String", pPassword);
    req.addProperty("ODCS_FOLDER_NAME:String", pFolder);
    // The umlaut checks that the name reaches the multipart header intact, since the test looks it
    // up by that exact name.
    req.addProperty("ODCS_FILE_NAME:String", "Bericht-März.txt");
    req.setDocument(new ByteArrayInputStream("quarterly figures".getBytes(StandardCharsets.UTF_8)));
    return req;
  }

  @Test
  public void documentIsUploadedIntoTheNamedFolder() throws Exception
  {
    DeliveryResponse res = upload("Reports/2026", "xdopass").submit();
    assertEquals(res.getStatusMessage(), 0, res.getStatus());
    // Reports/2026 resolves through F1 to F2, so the file is stored under F2.
    assertEquals("quarterly figures", stored.get("F2/Bericht-März.txt"));
    assertTrue(res.getStatusMessage(), res.getStatusMessage().contains("D9"));
  }

  @Test
  public void unknownFolderAndRefusedSignInFail() throws Exception
  {
    // A folder missing from the listing gives status 16 and a refused sign-in gives 12. Neither
    // stores anything.
    assertEquals(16, upload("Reports/1999", "xdopass").submit().getStatus());
    assertEquals(12, upload("Reports", "wrong").submit().getStatus());
    assertTrue(stored.isEmpty());
  }
}
