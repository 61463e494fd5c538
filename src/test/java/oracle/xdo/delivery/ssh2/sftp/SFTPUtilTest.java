package oracle.xdo.delivery.ssh2.sftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import oracle.xdo.delivery.TestServers;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.sftp.messages.SshFxpAttributes;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

import org.junit.Test;

/**
 * The SFTPUtil file operations against the SFTP test server (sshd on 127.0.0.1:2222).
 */
public class SFTPUtilTest
{
  private static final File KEY = new File(TestServers.DIR, "ssh/client_rsa");

  @Test
  public void fileOperationsWithKeyLogin() throws Exception
  {
    TestServers.assume(2222);
    File root = new File(TestServers.DIR, "sftp");
    String dir = root.getPath() + "/util" + System.nanoTime();
    SFTPUtil sftp = new SFTPUtil();
    assertTrue(sftp.connect("127.0.0.1", 2222, 1, "xdosftp", KEY.getPath(), null));
    try
    {
      FileAttributes attrs = new FileAttributes();
      attrs.setPermissions(new UnsignedInteger32(0750));
      sftp.mkdir(dir, attrs);
      assertTrue(new File(dir).isDirectory());

      sftp.put(dir + "/a.txt", new ByteArrayInputStream("first file".getBytes(StandardCharsets.UTF_8)));
      assertEquals(100.0, sftp.getProgress(), 0.0);
      sftp.rename(dir + "/a.txt", dir + "/b.txt", new UnsignedInteger32(0));
      assertTrue(sftp.ln(dir + "/link.txt", dir + "/b.txt"));
      assertEquals(dir + "/b.txt", Files.readSymbolicLink(new File(dir, "link.txt").toPath()).toString());

      SSHMessage stat = sftp.stat(dir + "/link.txt", new UnsignedInteger32(0));
      assertEquals(105, stat.getMessageType());
      assertEquals(10, ((SshFxpAttributes) stat).getAttributes().getSize().longValue());
      assertEquals(101, sftp.stat(dir + "/none.txt", new UnsignedInteger32(0)).getMessageType());

      List names = sftp.ls(dir);
      assertEquals(names.toString(), 4, names.size()); // ., .., b.txt, link.txt
      assertTrue(names.toString(), names.toString().indexOf("b.txt") != -1);

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      sftp.get(dir + "/link.txt", out);
      assertEquals("first file", out.toString("UTF-8"));

      assertTrue(sftp.rm(dir + "/link.txt"));
      assertTrue(sftp.rm(dir + "/b.txt"));
      assertFalse(sftp.rm(dir + "/b.txt"));
      sftp.rmdir(dir);
      assertFalse(new File(dir).exists());
    }
    finally
    {
      sftp.close();
    }
  }

  @Test
  public void refusedLoginAndKeyFileCheck() throws Exception
  {
    TestServers.assume(2222);
    SFTPUtil sftp = new SFTPUtil();
    assertFalse(sftp.connect("127.0.0.1", 2222, "xdosftp", "wrong"));
    sftp.close();
    // nothing listens on the port: the connect reports failure
    int closed;
    try (java.net.ServerSocket free = new java.net.ServerSocket(0))
    {
      closed = free.getLocalPort();
    }
    assertFalse(new SFTPUtil().connect("127.0.0.1", closed, "xdosftp", "xdopass"));
    assertTrue(SFTPUtil.validatePrivateKeyFile(KEY));
    assertFalse(SFTPUtil.validatePrivateKeyFile(new File(TestServers.DIR, "ssh/client_rsa.pub")));
  }
}
