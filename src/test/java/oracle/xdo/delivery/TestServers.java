package oracle.xdo.delivery;

import java.io.File;
import java.net.Socket;

import org.junit.Assume;

/**
 * The loopback test servers that .ci/delivery-servers.sh starts, and the folder their data
 * lands in.
 */
public class TestServers
{
  /**
   * The servers' data folder. The IMAP mailbox lives under imap/Maildir.
   */
  public static final File DIR = new File("/tmp/xdo-delivery");

  /** Skips the calling test when nothing listens on the port (servers not started). */
  public static void assume(int pPort)
  {
    boolean up;
    // Opening a connection is the probe. try-with-resources closes it at once.
    try (Socket s = new Socket("127.0.0.1", pPort))
    {
      up = true;
    }
    catch (Exception e)
    {
      up = false;
    }
    Assume.assumeTrue("no test server on 127.0.0.1:" + pPort + " (run .ci/setup)", up);
  }

  /** Waits up to 20 s for the file to exist with some content. */
  public static boolean waitFor(File pFile) throws InterruptedException
  {
    // 200 polls 100 ms apart make the 20 s. An empty file keeps the wait going.
    for (int i = 0; i < 200 && !(pFile.exists() && pFile.length() > 0); i++)
    {
      Thread.sleep(100);
    }
    return pFile.exists() && pFile.length() > 0;
  }
}
