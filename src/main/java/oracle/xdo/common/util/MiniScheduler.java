package oracle.xdo.common.util;

import java.util.LinkedList;
import java.util.Properties;

/**
 * simplistic thread scheduler that is supposed to allow only up to a fixed
 * number of jobs ("slots") run at the same time.
 * The first <code>sMaxNoJobsRun</code> calls to 'enter()'
 * will proceed immediately, the following calls will be put in a waiting
 * queue and 'thread.wait()':ed until woken by 'leave()' or by timeout.
 *
 * Timeout is <code>sAvgTimePerJob</code> milliseconds per job in the queue.
 * The Timeout is to avoid blocking threads indefinetly
 * due to threads being killed.
 */

public final class MiniScheduler extends Thread
{
  /**
   * Threads waiting in enter(), oldest first. sScheduleRun counts the slots in use, and a thread
   * handed a slot by leave() keeps that count unchanged.
   */
  private static final LinkedList<Thread> sQueue = new LinkedList<Thread>();
  private static int sMaxNoJobsRun = 25;
  private static volatile int sScheduleRun = 0;
  private static int sAvgTimePerJob = 100000;

  public static void setup(Properties props)
  {
    if ( props != null )
    {
      sMaxNoJobsRun = stringToInt( props.getProperty( "mini-scheduler-max-job-count" ), 25);
      // The default here (1000ms) differs from the field's initial value (100000ms) that applies
      // when setup is never called.
      sAvgTimePerJob = stringToInt( props.getProperty( "mini-scheduler-avg-job-time" ), 1000);
    }
  }

  public static int getQueueSize()
  {
    return sQueue.size();
  }

  /** blocking until the job can run. may wait up to sAvgTimePerJob milliseconds per job in queue.
  */

  public static void enter()
  {
    Thread t = Thread.currentThread();
    long delay = -1;
    // The lock on the thread is taken before it joins the queue, so a leave() that wakes this
    // thread cannot notify before the wait begins.
    synchronized( t )
    {
       synchronized( sQueue )
       {
         if ( sScheduleRun >= sMaxNoJobsRun )
         {
           sQueue.add( t );
           // all entered to queue will wake up after being queued
           // sAvgTimePerJob milliseconds per job in the queue.
           delay = ( sAvgTimePerJob * sQueue.size() );
         }
         else
         {
           // Run it!
           sScheduleRun++;
         }
       }
       if ( delay > 0 )
       {
         try
         {
           long t1 = System.currentTimeMillis();
           t.wait( delay );  // timeout wait
           long t2 = System.currentTimeMillis();
           // A wake-up more than 100ms before the deadline counts as a real handoff. Otherwise the
           // thread removes itself from the queue and runs anyway, taking no slot of its own.
           if ( t2 - t1 +100 < delay )  // did wakeup before timeout?
           {
             t = null;  // indicate success
           }
         }
         catch ( InterruptedException ex )
         {
         }
       }
    }
    if ( t != null )
    {
      // didn't run. timed out first. assume someone just killed the thread.
      // if wakeup was clean, we also get here anyway, but then we clear t.
      synchronized( sQueue )
      {
        sQueue.remove( t );
      }
    }
  }
/** Make way for next job. If anybody is waiting, one of them will be released.
*/

  public static void leave()
  {
    Thread t = null;
    synchronized( sQueue )
    {
      if ( !sQueue.isEmpty() )
      {
         // The freed slot passes directly to the oldest waiter, so sScheduleRun is not decremented
         // in this branch.
         t = sQueue.removeFirst();
      }
      else
      {
        // no one's fighting for remaining share
        if ( sScheduleRun > 0 )
        {
          sScheduleRun--;
        }
      }
    }
    if ( t != null )
    {
      synchronized( t )
      {
         t.notifyAll();  // this one might get in some milliseconds later:
      }
    }
  }

  /** call this when thread t is aborted. t is a thread possibly blocked in enter().
  */

  public static void cancelJob( Thread tc )
  {
    if ( tc == null ) return;
    synchronized( sQueue )
    {
      sQueue.remove( tc );
    }    
    if ( tc != null )
    {
      synchronized( tc )
      {
         tc.notifyAll();  // this one might get in some milliseconds later:
      }
    }
  }

  /**
   * Null or unparsable input falls back to defVal.
   */
  private static int stringToInt( String s, int defVal )
  {
    if ( s == null ) return defVal;
    int val = defVal;
    try
    {
      val = Integer.parseInt( s );
    }
    catch ( Exception e )
    {
    }
    return val;
  }
}
