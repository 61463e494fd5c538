package oracle.xdo.delivery.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.xdo.delivery.AbstractDeliveryRequest;
import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryResponse;
import oracle.xdo.delivery.DeliveryResponseListener;
import oracle.xdo.delivery.DeliveryTypeDefinitions;
import oracle.xdo.delivery.TestServers;

import org.junit.Before;
import org.junit.Test;

/**
 * Uploads to the FTP test server (127.0.0.1:2121, user xdo, root /tmp/xdo-delivery/ftp).
 */
public class FTPDeliveryTest
{
  private static final File ROOT = new File(TestServers.DIR, "ftp");
  private File mDir;

  @Before
  public void setUp()
  {
    TestServers.assume(2121);
    mDir = new File(ROOT, "up" + System.nanoTime());
    assertTrue(mDir.mkdirs());
  }

  private DeliveryRequest request(String password) throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_FTP);
    req.addProperty("HOST:String", "127.0.0.1");
    req.addProperty("PORT:Integer", "2121");
    req.addProperty("USERNAME:String", "xdo");
    req.addProperty("PASSWORD:String", password);
    req.addProperty("FTP_REMOTE_DIRECTORY:String", "/" + mDir.getName());
    return req;
  }

  @Test
  public void passiveUploadUnderDatedNameAndAsyncCheck() throws Exception
  {
    DeliveryRequest req = request("xdopass");
    req.addProperty("FTP_REMOTE_FILENAME:String", "report.txt");
    req.addProperty("FTP_PASSIVE_MODE:String", "true");
    req.addProperty("ADD_PARTEXT_IN_TRANSFER:String", "true");
    req.setDocument("line 1\nline 2\n", "US-ASCII");
    final BlockingQueue<DeliveryResponse> got = new ArrayBlockingQueue<DeliveryResponse>(1);
    req.submit(new DeliveryResponseListener()
    {
      public void responseReceived(DeliveryResponse pResponse)
      {
        got.add(pResponse);
      }
    });
    assertEquals(0, got.poll(30, TimeUnit.SECONDS).getStatus());
    File arrived = new File(mDir, "report.txt");
    assertEquals("line 1\nline 2\n", new String(Files.readAllBytes(arrived.toPath()), StandardCharsets.US_ASCII));
    assertFalse(new File(mDir, "report.txt.part").exists());

    // the status check asks the server for the file's size
    ((AbstractDeliveryRequest) req).updateStatus();
    assertEquals(0, req.getStatus());
    assertTrue(req.getStatusMessage(), req.getStatusMessage().indexOf("14 bytes") != -1);
    assertTrue(arrived.delete());
    ((AbstractDeliveryRequest) req).updateStatus();
    assertEquals(12, req.getStatus());
  }

  @Test
  public void activeUploadFormatsTheRemoteName() throws Exception
  {
    DeliveryRequest req = request("xdopass");
    req.addProperty("FTP_REMOTE_FILENAME:String", "out-%y%m%d.bin");
    byte[] data = new byte[70000];
    for (int i = 0; i < data.length; i++)
    {
      data[i] = (byte) (i * 7);
    }
    req.setDocument(new java.io.ByteArrayInputStream(data));
    assertEquals(req.getStatusMessage(), 0, req.submit().getStatus());
    File arrived = new File(mDir, "out-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".bin");
    assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(arrived.toPath())));
    // the status check looks for the formatted name
    ((AbstractDeliveryRequest) req).updateStatus();
    assertEquals(req.getStatusMessage(), 0, req.getStatus());
  }

  @Test
  public void testConnectionRefusesWrongPassword() throws Exception
  {
    FTPDeliveryRequest good = (FTPDeliveryRequest) request("xdopass");
    assertTrue(good.testConnection());
    FTPDeliveryRequest bad = (FTPDeliveryRequest) request("wrong");
    assertFalse(bad.testConnection());
    assertEquals(16, bad.getStatus());
  }
}
