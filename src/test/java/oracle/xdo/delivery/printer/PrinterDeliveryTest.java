/*
 * Prints through javax.print to a local CUPS queue. It checks that the document reaches the
 * queue's output file and that an unknown printer ends with status 19. It also checks that
 * PrinterUtil and PrinterDeliveryRequestHandler list the queue and its formats. Both tests are
 * skipped unless TestServers.assume(631) finds the server.
 */
package oracle.xdo.delivery.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryTypeDefinitions;
import oracle.xdo.delivery.TestServers;

import org.junit.Test;

/**
 * Printing through javax.print to the CUPS test queue "xdotest", a raw queue that writes
 * each job to /tmp/xdo-delivery/cups/out.
 */
public class PrinterDeliveryTest
{
  @Test
  public void documentReachesTheQueue() throws Exception
  {
    TestServers.assume(631);
    File out = new File(TestServers.DIR, "cups/out");
    String doc = "printed " + System.nanoTime() + "\n";
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_PRINTER);
    // Here PRINTER_HOST holds the queue name.
    req.addProperty(PrinterPropertyDefinitions.PRINTER_HOST, "xdotest");
    req.addProperty(PrinterPropertyDefinitions.PRINTER_COPIES, "1");
    req.addProperty(PrinterPropertyDefinitions.PRINTER_ORIENTATIONS, PrinterPropertyDefinitions.PRINTER_ORIENTATIONS_PORTRAIT);
    req.setDocument(doc, "US-ASCII");
    req.submit();
    // Only status 19 is ruled out, the value the missing-printer case below must produce.
    assertTrue(req.getStatusMessage(), req.getStatus() != 19);
    // Waits up to 200 pauses of 100 ms for the output file to hold exactly this run's text.
    for (int i = 0; i < 200 && !(out.exists() && new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII).equals(doc)); i++)
    {
      Thread.sleep(100);
    }
    assertEquals(doc, new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII));

    DeliveryRequest missing = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_PRINTER);
    missing.addProperty(PrinterPropertyDefinitions.PRINTER_HOST, "no-such-printer");
    missing.setDocument(doc, "US-ASCII");
    // For an unknown printer, submit may either throw or return. In both cases the request status
    // must be 19 afterwards.
    try
    {
      missing.submit();
    }
    catch (oracle.xdo.delivery.DeliveryException e)
    {
      // expected: printer not found
    }
    assertEquals(19, missing.getStatus());
  }

  @Test
  public void queuesAndTheirFormatsAreListed() throws Exception
  {
    TestServers.assume(631);
    boolean listed = false;
    Printer[] printers = PrinterUtil.getPrinters();
    for (int i = 0; i < printers.length; i++)
    {
      // The queue counts only if its status is idle or processing.
      listed |= "xdotest".equals(printers[i].getName()) && (printers[i].getStatus() == Printer.STATUS_IDLE || printers[i].getStatus() == Printer.STATUS_PROCESSING);
    }
    assertTrue("xdotest not listed as ready", listed);
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_PRINTER);
    req.addProperty(PrinterPropertyDefinitions.PRINTER_HOST, "xdotest");
    assertTrue(java.util.Arrays.asList(new PrinterDeliveryRequestHandler().getSupportedOutputFormats(req))
               .contains("application/octet-stream"));
    // Setting the host again to an unknown printer must yield an empty format list rather than an
    // exception.
    req.addProperty(PrinterPropertyDefinitions.PRINTER_HOST, "no-such-printer");
    assertEquals(0, new PrinterDeliveryRequestHandler().getSupportedOutputFormats(req).length);
  }
}
