/*
 * Tests the static queue of MiniScheduler with one slot and a 1500 ms average job time. A second
 * thread calling enter waits in the queue until the first leaves. If no slot frees, it returns
 * from enter after about the average time, and the queue is then empty.
 */
package oracle.xdo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class MiniSchedulerTest
{
  /**
   * Runs before each test, so every test starts with one slot and the 1500 ms figure.
   */
  @Before
  public void oneSlot()
  {
    Properties p = new Properties();
    p.setProperty("mini-scheduler-max-job-count", "1");
    p.setProperty("mini-scheduler-avg-job-time", "1500");
    MiniScheduler.setup(p);
  }

  private static Thread waitingJob(final long[] waited)
  {
    Thread t = new Thread(() -> {
      long t0 = System.currentTimeMillis();
      MiniScheduler.enter();
      waited[0] = System.currentTimeMillis() - t0;
      MiniScheduler.leave();
    });
    t.start();
    return t;
  }

  /**
   * Polls up to 200 times at 10 ms, about 2 s, for the waiting thread to join the queue, then
   * requires exactly one queued job.
   */
  private static void awaitQueued() throws InterruptedException
  {
    for (int i = 0; i < 200 && MiniScheduler.getQueueSize() == 0; i++)
      Thread.sleep(10);
    assertEquals(1, MiniScheduler.getQueueSize());
  }

  @Test
  public void secondJobWaitsForTheSlot() throws Exception
  {
    MiniScheduler.enter();
    long[] waited = new long[1];
    Thread t = waitingJob(waited);
    awaitQueued();
    Thread.sleep(200);
    MiniScheduler.leave();
    t.join();
    // The wait covers the 200 ms sleep but stays under 1200 ms, well below the 1500 ms limit, so
    // the waiter got the slot when leave freed it.
    assertTrue("waited " + waited[0], waited[0] >= 200 && waited[0] < 1200);
    assertEquals(0, MiniScheduler.getQueueSize());
  }

  @Test
  public void timedOutJobLeavesTheQueue() throws Exception
  {
    MiniScheduler.enter();
    long[] waited = new long[1];
    Thread t = waitingJob(waited);
    awaitQueued();
    t.join();
    assertTrue("waited " + waited[0], waited[0] >= 1400);
    assertEquals(0, MiniScheduler.getQueueSize());
    // Releases the slot the main thread took at the start of this test.
    MiniScheduler.leave();
  }
}
