/*
 * Runs the delivery API end to end with no network server. Each test builds a request from a
 * DeliveryManager, sets typed properties written as "NAME:Type" strings, gives it a document,
 * submits it, and checks the response status and the bytes that reach a file in the temporary
 * folder. External commands and filters are shell scripts written by script(), so the tests need a
 * POSIX shell with cp, tr, head and false. reloadConfig changes the configuration that later
 * managers see, so the test that calls it restores an empty configuration in a finally block.
 */
package oracle.xdo.delivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.xdo.delivery.filter.Filter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The channels that need no server (local copy, external command), the document filters,
 * configuration files and the asynchronous submit with retries.
 */
public class DeliveryManagerTest
{
  /**
   * A fresh folder for each test, deleted afterwards, holds every destination, script,
   * configuration file and TEMP_DIR.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The expected bytes; destinations are compared byte for byte, so the trailing newline must
   * survive each channel unchanged.
   */
  private static final byte[] DOC = "hello delivery\n".getBytes(StandardCharsets.US_ASCII);

  /**
   * Returns a local-copy request with only the destination set; the caller still has to set the
   * document before submit.
   */
  private DeliveryRequest localRequest(File dest) throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_LOCAL);
    req.addProperty("LOCAL_DESTINATION:String", dest.getAbsolutePath());
    return req;
  }

  /**
   * Writes the body after a #!/bin/sh line and marks the file executable; the tests still launch
   * these scripts through sh.
   */
  private File script(String name, String body) throws Exception
  {
    File f = tmp.newFile(name);
    Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.US_ASCII));
    f.setExecutable(true);
    return f;
  }

  @Test
  public void localCopySavesTheDocument() throws Exception
  {
    File dest = new File(tmp.getRoot(), "copy.txt");
    DeliveryRequest req = localRequest(dest);
    req.setDocument(new java.io.ByteArrayInputStream(DOC));
    DeliveryResponse res = req.submit();
    assertEquals(0, res.getStatus());
    assertArrayEquals(DOC, Files.readAllBytes(dest.toPath()));

    // The parent directories do not exist, so the copy fails; submit reports this as status 11
    // rather than throwing.
    DeliveryRequest bad = localRequest(new File(tmp.getRoot(), "no/such/dir/copy.txt"));
    bad.setDocument(new java.io.ByteArrayInputStream(DOC));
    assertEquals(11, bad.submit().getStatus());
  }

  @Test
  public void externalCommandGetsTheDocumentFile() throws Exception
  {
    File dest = new File(tmp.getRoot(), "ext.txt");
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_EXTERNAL);
    // {file} is replaced by the path of the document written to disk, which is why a plain cp to
    // dest reproduces DOC exactly.
    req.addProperty("EXTERNAL_DELIVERY_COMMAND:String", "cp {file} " + dest.getAbsolutePath());
    req.setDocument("hello delivery\n", "US-ASCII");
    assertEquals(0, req.submit().getStatus());
    assertArrayEquals(DOC, Files.readAllBytes(dest.toPath()));

    DeliveryRequest failing = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_EXTERNAL);
    // false exits non-zero whatever its arguments are, and that exit code becomes status 12.
    failing.addProperty("EXTERNAL_DELIVERY_COMMAND:String", "false {file}");
    failing.setDocument("x", "US-ASCII");
    assertEquals(12, failing.submit().getStatus());
  }

  /**
   * head writes 1,000,000 bytes to its stdout. The run can only finish inside the timeout if that
   * output is read while the command runs, because a process blocks once its pipe buffer is full.
   */
  @Test(timeout = 10000)
  public void externalCommandWithLargeOutputCompletes() throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_EXTERNAL);
    req.addProperty("EXTERNAL_DELIVERY_COMMAND:String", "head -c 1000000 {file}");
    req.setDocument(new java.io.ByteArrayInputStream(new byte[1000000]));
    assertEquals(0, req.submit().getStatus());
  }

  @Test
  public void missingMandatoryPropertyIsRefused() throws Exception
  {
    // No LOCAL_DESTINATION is set; the check happens at submit, and the exception message names
    // the missing property.
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_LOCAL);
    req.setDocument("x", "US-ASCII");
    try
    {
      req.submit();
      fail("submitted without LOCAL_DESTINATION");
    }
    catch (MissingRequiredPropertyException e)
    {
      assertTrue(e.getMessage().indexOf("LOCAL_DESTINATION") != -1);
    }
    DeliveryRequest ftp = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_FTP);
    ftp.addProperty("HOST:String", "127.0.0.1");
    // addProperty accepts any string; the non-numeric Integer value is only rejected at submit,
    // before any connection to the host is made.
    ftp.addProperty("PORT:Integer", "twenty-one");
    ftp.addProperty("USERNAME:String", "u");
    ftp.addProperty("PASSWORD:String", "p");
    ftp.addProperty("FTP_REMOTE_DIRECTORY:String", "/");
    ftp.addProperty("FTP_REMOTE_FILENAME:String", "a");
    ftp.setDocument("x", "US-ASCII");
    try
    {
      ftp.submit();
      fail("accepted a non-numeric PORT");
    }
    catch (InvalidPropertyValueException e)
    {
      // expected
    }
    try
    {
      // An unknown type fails as early as createRequest, not later at submit.
      new DeliveryManager().createRequest("pigeon");
      fail("created an unknown request type");
    }
    catch (UndefinedRequestTypeException e)
    {
      // expected
    }
  }

  @Test
  public void nativeFilterCommandConvertsTheDocument() throws Exception
  {
    // tr reads the file given as $1 and writes the upper-cased text to $2; the FILTER command
    // fills these from {infile} and {outfile}.
    File upper = script("upper.sh", "tr a-z A-Z < \"$1\" > \"$2\"");
    File dest = new File(tmp.getRoot(), "filtered.txt");
    DeliveryRequest req = localRequest(dest);
    req.addProperty("BUFFERING_MODE:Boolean", "true");
    req.addProperty("TEMP_DIR:String", tmp.getRoot().getAbsolutePath());
    req.addProperty("FILTER:String", "sh " + upper.getAbsolutePath() + " {infile} {outfile}");
    req.setDocument(new java.io.ByteArrayInputStream(DOC));
    assertEquals(0, req.submit().getStatus());
    assertEquals("HELLO DELIVERY\n", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.US_ASCII));
  }

  /** Reverses the document; takes the print settings the request hands to it. */
  public static class ReverseFilter implements Filter
  {
    /**
     * Static, because the request builds its own filter from the class name; the test never holds
     * that instance and reads the settings from here.
     */
    static int copies;
    static int orientation;

    public boolean isInputFormatSupported(String pMimeType)
    {
      // Only text/ types are accepted, so the application/pdf request below is refused.
      return pMimeType.startsWith("text/");
    }

    public void setCopies(int pCopies)
    {
      copies = pCopies;
    }

    public void setSides(String pSides)
    {
    }

    public void setPageRanges(String pPageRanges)
    {
    }

    public void setOrientations(int pOrientation)
    {
      orientation = pOrientation;
    }

    public void setMedia(String pMedia)
    {
    }

    /**
     * Reverses the whole byte array, so "abc" is written as "cba".
     */
    public void generate(String pInputFile, String pOutputFile) throws Exception
    {
      byte[] b = Files.readAllBytes(new File(pInputFile).toPath());
      byte[] r = new byte[b.length];
      for (int i = 0; i < b.length; i++)
      {
        r[i] = b[b.length - 1 - i];
      }
      Files.write(new File(pOutputFile).toPath(), r);
    }
  }

  @Test
  public void filterClassConvertsTheDocument() throws Exception
  {
    File dest = new File(tmp.getRoot(), "reversed.txt");
    DeliveryRequest req = localRequest(dest);
    req.addProperty("BUFFERING_MODE:Boolean", "true");
    req.addProperty("TEMP_DIR:String", tmp.getRoot().getAbsolutePath());
    req.addProperty("FILTER:String", ReverseFilter.class.getName());
    req.addProperty("CONTENT_TYPE:String", "text/plain");
    req.addProperty("COPIES:Integer", "3");
    // Although ORIENTATIONS is typed String, it still reaches setOrientations as the int 4.
    req.addProperty("ORIENTATIONS:String", "4");
    req.setDocument("abc", "US-ASCII");
    assertEquals(0, req.submit().getStatus());
    assertEquals("cba", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.US_ASCII));
    assertEquals(3, ReverseFilter.copies);
    assertEquals(4, ReverseFilter.orientation);

    // The filter refuses application/pdf, so submit throws and the destination file is never
    // created.
    DeliveryRequest pdf = localRequest(new File(tmp.getRoot(), "never.txt"));
    pdf.addProperty("BUFFERING_MODE:Boolean", "true");
    pdf.addProperty("TEMP_DIR:String", tmp.getRoot().getAbsolutePath());
    pdf.addProperty("FILTER:String", ReverseFilter.class.getName());
    pdf.addProperty("CONTENT_TYPE:String", "application/pdf");
    pdf.setDocument("abc", "US-ASCII");
    try
    {
      pdf.submit();
      fail("the filter does not take PDF");
    }
    catch (DeliveryException e)
    {
      assertTrue(!new File(tmp.getRoot(), "never.txt").exists());
    }
  }

  @Test
  public void serverFromConfigFile() throws Exception
  {
    File dest = new File(tmp.getRoot(), "configured.txt");
    File cfg = tmp.newFile("delivery.xml");
    // Declares one external server, marked as default, that carries its own copy command, and sets
    // the ds-buffering property to false.
    String xml = "<?xml version=\"1.0\"?>\n<config>\n <servers>\n"
      + "  <server name=\"copier\" type=\"external\" default=\"true\">\n"
      + "   <command>cp {file} " + dest.getAbsolutePath() + "</command>\n"
      + "  </server>\n </servers>\n <properties>\n"
      + "  <property name=\"ds-buffering\">false</property>\n </properties>\n</config>\n";
    Files.write(cfg.toPath(), xml.getBytes(StandardCharsets.UTF_8));

    DeliveryConfig config = DeliveryConfig.load(cfg.getAbsolutePath());
    DeliveryManager dm = new DeliveryManager(config);
    // The server name from the XML is the only one listed, and it becomes the default for the
    // external type.
    assertEquals(Arrays.asList("copier"), Arrays.asList(dm.getServerNames()));
    assertEquals("copier", dm.getDefaultServerName("external"));
    DeliveryRequest req = dm.createRequest(DeliveryTypeDefinitions.TYPE_EXTERNAL);
    req.setServer("copier");
    req.setDocument(new java.io.ByteArrayInputStream(DOC));
    assertEquals(0, req.submit().getStatus());
    assertArrayEquals(DOC, Files.readAllBytes(dest.toPath()));
  }

  @Test
  public void reloadedConfigAddsCustomChannelAndDefaultServer() throws Exception
  {
    File dest = new File(tmp.getRoot(), "custom.txt");
    // Maps a new channel name, archive, to the local-copy factory, so archive requests take
    // LOCAL_DESTINATION; each type also gets a default server.
    String xml = "<?xml version=\"1.0\"?>\n<config>\n <servers>\n"
      + "  <server name=\"saver\" type=\"archive\" default=\"true\"/>\n"
      + "  <server name=\"copier\" type=\"external\" default=\"true\">\n"
      + "   <command>cp {file} " + dest.getAbsolutePath() + "</command>\n"
      + "  </server>\n </servers>\n <channels>\n"
      + "  <channel name=\"archive\">oracle.xdo.delivery.local.LocalDeliveryRequestFactory</channel>\n"
      + " </channels>\n</config>\n";
    try
    {
      // reloadConfig is static: managers created after it, even with the no-argument constructor,
      // see the new servers and channels.
      DeliveryManager.reloadConfig(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
      DeliveryManager dm = new DeliveryManager();
      assertEquals("saver", dm.getDefaultServerName("archive"));
      DeliveryRequest archive = dm.createRequest("archive");
      File saved = new File(tmp.getRoot(), "archived.txt");
      archive.addProperty("LOCAL_DESTINATION:String", saved.getAbsolutePath());
      archive.setDocument(new java.io.ByteArrayInputStream(DOC));
      assertEquals(0, archive.submit().getStatus());
      assertArrayEquals(DOC, Files.readAllBytes(saved.toPath()));
      // the default external server gives the command without setServer
      DeliveryRequest req = dm.createRequest(DeliveryTypeDefinitions.TYPE_EXTERNAL);
      req.setDocument(new java.io.ByteArrayInputStream(DOC));
      assertEquals(0, req.submit().getStatus());
      assertArrayEquals(DOC, Files.readAllBytes(dest.toPath()));
    }
    finally
    {
      // Putting back an empty configuration removes the archive channel again; the check after the
      // finally block depends on this.
      DeliveryManager.reloadConfig(new java.io.ByteArrayInputStream("<config/>".getBytes(StandardCharsets.UTF_8)));
    }
    try
    {
      new DeliveryManager().createRequest("archive");
      fail("the channel went with its configuration");
    }
    catch (UndefinedRequestTypeException e)
    {
      // expected
    }
  }

  @Test
  public void asyncSubmitRetriesUntilTheCommandSucceeds() throws Exception
  {
    // flaky.sh appends one line to count on every run and exits 1 while count has fewer than 2
    // lines. With RETRY 2 the first run fails and the second copies, which leaves exactly 2 lines.
    File count = new File(tmp.getRoot(), "count");
    File dest = new File(tmp.getRoot(), "async.txt");
    // fails on the first run, copies on the second
    File flaky = script("flaky.sh", "echo x >> " + count.getAbsolutePath() + "\n"
                        + "[ $(wc -l < " + count.getAbsolutePath() + ") -ge 2 ] || exit 1\n"
                        + "cp \"$1\" " + dest.getAbsolutePath());
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_EXTERNAL);
    req.addProperty("EXTERNAL_DELIVERY_COMMAND:String", "sh " + flaky.getAbsolutePath() + " {file}");
    req.addProperty("BUFFERING_MODE:Boolean", "true");
    req.addProperty("TEMP_DIR:String", tmp.getRoot().getAbsolutePath());
    req.addProperty("RETRY:Integer", "2");
    req.addProperty("RETRY_INTERVAL:Integer", "100");
    req.setDocument(new java.io.ByteArrayInputStream(DOC));
    // The listener runs on a delivery thread. Capacity 1 holds the single expected response, and
    // poll waits up to 30 seconds for it; if it times out, poll returns null and the status check
    // fails.
    final BlockingQueue<DeliveryResponse> got = new ArrayBlockingQueue<DeliveryResponse>(1);
    req.submit(new DeliveryResponseListener()
    {
      public void responseReceived(DeliveryResponse pResponse)
      {
        got.add(pResponse);
      }
    });
    DeliveryResponse res = got.poll(30, TimeUnit.SECONDS);
    assertEquals(0, res.getStatus());
    assertEquals(2, Files.readAllLines(count.toPath()).size());
    assertArrayEquals(DOC, Files.readAllBytes(dest.toPath()));
  }
}
