package oracle.xdo.delivery.ssh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryTypeDefinitions;
import oracle.xdo.delivery.TestServers;

import org.junit.Before;
import org.junit.Test;

/**
 * Uploads to the SFTP test server (sshd on 127.0.0.1:2222, user xdosftp, key
 * /tmp/xdo-delivery/ssh/client_rsa, files under /tmp/xdo-delivery/sftp).
 */
public class SFTPDeliveryTest
{
  private static final File ROOT = new File(TestServers.DIR, "sftp");
  private File mDir;

  @Before
  public void setUp() throws Exception
  {
    TestServers.assume(2222);
    mDir = new File(ROOT, "up" + System.nanoTime());
    assertTrue(mDir.mkdirs());
    assertTrue(mDir.setWritable(true, false));
  }

  private DeliveryRequest request(String pFileName) throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_SFTP);
    req.addProperty("SFTP_HOST:String", "127.0.0.1");
    req.addProperty("SFTP_PORT:Integer", "2222");
    req.addProperty("SSH_USERNAME:String", "xdosftp");
    req.addProperty("SFTP_REMOTE_DIRECTORY:String", mDir.getPath());
    req.addProperty("SFTP_REMOTE_FILENAME:String", pFileName);
    return req;
  }

  private String read(String pName) throws Exception
  {
    return new String(Files.readAllBytes(new File(mDir, pName).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void passwordUploadRenamesPartFileAndSetsMode() throws Exception
  {
    // larger than the channel window and several SFTP writes
    StringBuilder sb = new StringBuilder();
    for (int i = 0; sb.length() < 300000; i++)
    {
      sb.append("line ").append(i).append('\n');
    }
    DeliveryRequest req = request("report.txt");
    req.addProperty("SFTP_PASSWORD:String", "xdopass");
    req.addProperty("ADD_PARTEXT_IN_TRANSFER:String", "true");
    req.addProperty("SFTP_FILE_PERMISSION:Integer", "640");
    req.setDocument(sb.toString(), "UTF-8");
    req.submit();
    assertEquals(req.getStatusMessage(), 0, req.getStatus());
    assertEquals(sb.toString(), read("report.txt"));
    assertFalse(new File(mDir, "report.txt.part").exists());
    assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(mDir, "report.txt").toPath())));

    // the host key fingerprint is stored back and checked on the next connection
    String fingerprint = req.getStringProperty("SFTP_HOSTKEY_FINGERPRINT:String");
    assertTrue(fingerprint, fingerprint.matches("([0-9a-f]{2}:){15}[0-9a-f]{2}"));
    req = request("again.txt");
    req.addProperty("SFTP_PASSWORD:String", "xdopass");
    req.addProperty("SFTP_HOSTKEY_FINGERPRINT:String", fingerprint);
    req.setDocument("second", "UTF-8");
    req.submit();
    assertEquals(req.getStatusMessage(), 0, req.getStatus());
    assertEquals("second", read("again.txt"));
  }

  @Test
  public void privateKeyUpload() throws Exception
  {
    DeliveryRequest req = request("keyed.txt");
    req.addProperty("SFTP_AUTH_TYPE:Integer", "1");
    req.addProperty("SSH_PRIVATEKEY_FILE:String", new File(TestServers.DIR, "ssh/client_rsa").getPath());
    assertTrue(((SFTPDeliveryRequest) req).testConnection());
    req.setDocument("signed in with a key", "UTF-8");
    req.submit();
    assertEquals(req.getStatusMessage(), 0, req.getStatus());
    assertEquals("signed in with a key", read("keyed.txt"));
  }

  @Test
  public void hostbasedUpload() throws Exception
  {
    // the server trusts this host (the name the client sends) and the client key as its host key
    String host = InetAddress.getLocalHost().getCanonicalHostName();
    String key = new String(Files.readAllBytes(new File(TestServers.DIR, "ssh/client_rsa.pub").toPath()),
                            StandardCharsets.US_ASCII).trim();
    Files.write(new File(ROOT, ".shosts").toPath(), (host + " xdosftp\n").getBytes(StandardCharsets.US_ASCII));
    new File(ROOT, ".ssh").mkdir();
    Files.write(new File(ROOT, ".ssh/known_hosts").toPath(), (host + " " + key + "\n").getBytes(StandardCharsets.US_ASCII));
    DeliveryRequest req = request("hostbased.txt");
    req.addProperty("SFTP_AUTH_TYPE:Integer", "3");
    req.addProperty("SSH_PRIVATEKEY_FILE:String", new File(TestServers.DIR, "ssh/client_rsa").getPath());
    req.setDocument("host based", "UTF-8");
    req.submit();
    assertEquals(req.getStatusMessage(), 0, req.getStatus());
    assertEquals("host based", read("hostbased.txt"));
  }

  private static String fail(DeliveryRequest pRequest)
  {
    try
    {
      pRequest.submit();
    }
    catch (DeliveryException expected)
    {
      // a failed delivery ends in status 19 with the handler's message
      assertEquals(19, pRequest.getStatus());
      return pRequest.getStatusMessage() + " / " + expected.getMessage();
    }
    throw new AssertionError("delivered, status " + pRequest.getStatus());
  }

  @Test
  public void wrongPasswordWrongHostKeyAndMissingDirectoryFail() throws Exception
  {
    DeliveryRequest req = request("never.txt");
    req.addProperty("SFTP_PASSWORD:String", "wrong");
    req.setDocument("x", "UTF-8");
    String msg = fail(req);
    assertTrue(msg, msg.indexOf("Exception in authenticating") != -1);

    req = request("never.txt");
    req.addProperty("SFTP_PASSWORD:String", "xdopass");
    req.addProperty("SFTP_HOSTKEY_FINGERPRINT:String", "00:11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff");
    req.setDocument("x", "UTF-8");
    msg = fail(req);
    assertTrue(msg, msg.indexOf("does not match") != -1);

    req = request("never.txt");
    req.addProperty("SFTP_PASSWORD:String", "xdopass");
    req.addProperty("SFTP_REMOTE_DIRECTORY:String", mDir.getPath() + "/missing");
    req.setDocument("x", "UTF-8");
    msg = fail(req);
    assertTrue(msg, msg.indexOf("does not exist") != -1);
    assertFalse(new File(mDir, "never.txt").exists());
  }
}
