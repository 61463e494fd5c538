/*
 * Tests the per-thread store of ThreadContext. Values put on one thread are seen by a plain get
 * only on that thread. Another thread can read them by passing the owning Thread. clear runs
 * registered cleaning tasks and drops the values.
 */
package oracle.xdo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThreadContextTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void perThreadValuesAndCleaningTasks() throws Exception
  {
    ThreadContext.init();
    try
    {
      // as in the main: the last put of a key wins
      ThreadContext.contextPut("Key2", "hello21");
      ThreadContext.contextPut("Key2", "hello22");
      ThreadContext.contextPut("KeyA", "helloA2");
      ThreadContext.contextPut("KeyA", "helloA1");
      assertEquals("hello22", ThreadContext.contextGet("Key2"));
      assertEquals("helloA1", ThreadContext.contextGet("KeyA"));

      final Thread me = Thread.currentThread();
      final Object[] seen = new Object[2];
      // The new thread has no entry of its own, so a plain get returns null. The two-argument get
      // reads the main thread's entry.
      Thread t = new Thread(() -> {
        seen[0] = ThreadContext.contextGet("Key2");
        seen[1] = ThreadContext.contextGet(me, "Key2");
      });
      t.start();
      t.join();
      assertNull(seen[0]);
      assertEquals("hello22", seen[1]);

      File f = tmp.newFile("scratch.tmp");
      // The task names the method "delete" on f with no arguments; clear is expected to run it and
      // remove the file.
      ThreadContext.addCleaningTask(f, "delete", null);
      assertTrue(f.exists());
      ThreadContext.clear();
      assertFalse(f.exists());
      assertNull(ThreadContext.contextGet("Key2"));
    }
    finally
    {
      // Clears again when an assertion fails, so values and tasks do not stay on the test thread.
      ThreadContext.clear();
    }
  }
}
