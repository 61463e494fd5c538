/*
 * Submits documents over IPP to a local CUPS server through DeliveryManager requests, and checks
 * job ids, printed output, status refresh and cancellation. Each test first calls
 * TestServers.assume(631), so it needs a server on that port. It then builds a request with the
 * shared request helper, sets the document and submits. The print test waits for the queue's
 * output file and then refreshes status through AbstractDeliveryRequest.updateStatus until it
 * leaves 14. The cancel test relies on the disabled queue keeping the job, so cancel has a waiting
 * job to act on.
 */
package oracle.xdo.delivery.ipp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.xdo.delivery.AbstractDeliveryRequest;
import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryTypeDefinitions;
import oracle.xdo.delivery.TestServers;

import org.junit.Test;

/**
 * IPP jobs to the CUPS test server (127.0.0.1:631): queue "xdotest" prints to
 * /tmp/xdo-delivery/cups/out, queue "xdohold" is disabled so its jobs wait.
 */
public class IPPDeliveryTest
{
  /**
   * Builds an IPP request for the given queue on localhost:631 with one copy and page ranges
   * 1-2,4. The caller must set the document before submit.
   */
  private DeliveryRequest request(String queue) throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_IPP_PRINTER);
    req.addProperty(IPPPropertyDefinitions.IPP_HOST, "localhost");
    req.addProperty(IPPPropertyDefinitions.IPP_PORT, "631");
    req.addProperty(IPPPropertyDefinitions.IPP_PRINTER_NAME, queue);
    req.addProperty(IPPPropertyDefinitions.IPP_DOCUMENT_FORMAT, "application/octet-stream");
    req.addProperty(IPPPropertyDefinitions.IPP_COPIES, "1");
    req.addProperty(IPPPropertyDefinitions.IPP_PAGE_RANGES, "1-2,4");
    return req;
  }

  @Test
  public void printJobIsPrintedAndReportedCompleted() throws Exception
  {
    TestServers.assume(631);
    // System.nanoTime makes the content differ on each run, so an output file left by an earlier
    // run cannot match.
    String doc = "ipp job " + System.nanoTime() + "\n";
    DeliveryRequest req = request("xdotest");
    req.setDocument(doc, "US-ASCII");
    // The status message is the assertion text, so a failure shows why submit did not return 0.
    assertEquals(req.getStatusMessage(), 0, req.submit().getStatus());
    assertNotNull(req.getProperty(IPPPropertyDefinitions.IPP_JOB_ID));
    File out = new File(TestServers.DIR, "cups/out");
    // Checks up to 200 times with 100 ms pauses, about 20 seconds, until the file exists and holds
    // exactly this document. A match ends the loop early, and the assertion below reports any
    // mismatch.
    for (int i = 0; i < 200 && !(out.exists() && new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII).equals(doc)); i++)
    {
      Thread.sleep(100);
    }
    assertEquals(doc, new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII));
    // Refreshes status up to 100 times, about 10 seconds, while it stays 14, the value the
    // held-queue test sees for a waiting job. Any other value ends the loop and must then be 0.
    for (int i = 0; i < 100; i++)
    {
      ((AbstractDeliveryRequest) req).updateStatus();
      if (req.getStatus() != 14)
      {
        break;
      }
      Thread.sleep(100);
    }
    assertEquals(req.getStatusMessage(), 0, req.getStatus());
  }

  @Test
  public void waitingJobIsCanceledByItsId() throws Exception
  {
    TestServers.assume(631);
    DeliveryRequest req = request("xdohold");
    req.setDocument("never printed", "US-ASCII");
    assertEquals(req.getStatusMessage(), 0, req.submit().getStatus());
    ((AbstractDeliveryRequest) req).updateStatus();
    assertEquals(req.getStatusMessage(), 14, req.getStatus());
    req.cancel();
    ((AbstractDeliveryRequest) req).updateStatus();
    assertEquals(req.getStatusMessage(), 12, req.getStatus());
    // 7 is the IPP job-state value for canceled, passed on through the status message.
    assertEquals("job-state=7", req.getStatusMessage());
  }

  @Test
  public void unknownQueueIsRefused() throws Exception
  {
    TestServers.assume(631);
    DeliveryRequest req = request("no-such-queue");
    req.setDocument("x", "US-ASCII");
    // A queue name the server does not know makes submit return status 16 rather than throw.
    assertEquals(16, req.submit().getStatus());
  }
}
