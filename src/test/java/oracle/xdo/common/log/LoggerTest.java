package oracle.xdo.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void levelsFilterMessagesToTheJdkLogger()
  {
    final List<LogRecord> records = new ArrayList<LogRecord>();
    Handler h = new Handler()
    {
      public void publish(LogRecord r) { records.add(r); }
      public void flush() { }
      public void close() { }
    };
    java.util.logging.Logger jul = java.util.logging.Logger.getLogger("oracle.xdo");
    jul.addHandler(h);
    try
    {
      Logger.setLevel(Logger.EVENT);
      assertEquals(Logger.EVENT, Logger.getCurrentLevel());
      assertFalse(Logger.isEnabled(Logger.STATEMENT));
      records.clear();
      Logger.log(this, "statement text", Logger.STATEMENT);
      Logger.log(this, "error text", Logger.ERROR);
      Logger.log(new IllegalStateException("boom"));
      assertEquals(2, records.size());
      assertEquals("error text", records.get(0).getMessage());
      assertEquals(Level.SEVERE, records.get(0).getLevel());
      assertEquals(getClass().getName(), records.get(0).getSourceClassName());
      assertEquals(Level.WARNING, records.get(1).getLevel());
      assertTrue(records.get(1).getMessage().startsWith("java.lang.IllegalStateException: boom"));
      assertTrue(Logger.hasExceptions());
    }
    finally
    {
      jul.removeHandler(h);
    }
  }

  @Test
  public void debugConfigFromConfigLocationWritesLogAndDumps() throws Exception
  {
    File top = tmp.newFolder("top");
    File logDir = tmp.newFolder("logs");
    File res = new File(top, "resource");
    res.mkdirs();
    Files.write(new File(res, "xdodebug.cfg").toPath(),
                ("LogLevel=EVENT\nLogDir=" + logDir.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
    System.setProperty("XDO_TOP", top.getPath());
    try
    {
      Logger.init();
      assertTrue(Logger.isDebugMode());
      assertEquals(logDir.getPath(), Logger.getLogDir());
      Logger.log(this, "event kept", Logger.EVENT);
      Logger.log(this, "statement dropped", Logger.STATEMENT);
      String log = read(new File(logDir, DebugUtil.LOG_FILE));
      assertTrue(log.contains("[" + getClass().getName() + "][EVENT] event kept"));
      assertFalse(log.contains("statement dropped"));

      InputStream in = Logger.logFile(new ByteArrayInputStream("<a/>".getBytes("UTF-8")), "data.xml");
      assertEquals("<a/>", new String(in.readAllBytes(), "UTF-8"));
      in.close();
      assertEquals("<a/>", read(new File(logDir, "data.xml")));
      in = Logger.logFile(new ByteArrayInputStream("x".getBytes("UTF-8")), "dump", ".txt");
      in.close();
      File[] dumps = logDir.listFiles((d, n) -> n.startsWith("dump") && n.endsWith(".txt"));
      assertEquals(1, dumps.length);
    }
    finally
    {
      System.clearProperty("XDO_TOP");
      Logger.init();
    }
    assertFalse(Logger.isDebugMode());
  }

  @Test
  public void threadDebugAndDiagnosticFiles() throws Exception
  {
    File dir = new File(tmp.getRoot(), "threaddebug");
    File diag = new File(tmp.getRoot(), "diag.log");
    Properties props = new Properties();
    props.setProperty("ENABLE_REPORT_DIAGNOSTIC", "true");
    props.setProperty("DIAGNOSTIC_FILE", diag.getPath());
    try
    {
      Logger.threadDebugInit(dir, " error ");
      Logger.threadDiagnosticInit(props);
      assertTrue(Logger.isDebugMode());
      final boolean[] other = new boolean[1];
      Thread t = new Thread(() -> other[0] = Logger.isDebugMode());
      t.start();
      t.join();
      assertFalse(other[0]);

      Logger.log(this, "thread error", Logger.ERROR);
      Logger.log(this, "thread event", Logger.EVENT);
      String log = read(new File(dir, DebugUtil.LOG_FILE));
      assertTrue(log.contains("thread error"));
      assertFalse(log.contains("thread event"));
      String diagText = read(diag);
      assertTrue(diagText.contains("thread error"));
      assertTrue(diagText.contains("thread event"));
    }
    finally
    {
      Logger.threadDebugClear();
    }
    assertFalse(Logger.isDebugMode());
  }
}
