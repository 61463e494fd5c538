/*
 * Records heap usage around full garbage collections to a CSV file while tracking named sections
 * of work. start opens the CSV and has one daemon thread run GCTask repeatedly; GCTask forces a
 * collection and, only when the old-generation collector's count rose, passes the used heap before
 * and after to GCStat, which writes a row and keeps the largest after-GC size. setSection and stop
 * force one GCTask on the caller's thread and log the section's time and peak; stop also shuts the
 * thread down and closes the CSV. stop uses the executor created by start, so start must come
 * first.
 */
package oracle.xdo.common.util;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import oracle.xdo.common.log.Logger;

/**
 * Monitors JVM Heap Memory Usage, creates CSV on it. 
 * 
 */
public class MemoryMonitor {
    public static final MemoryMonitor INSTANCE = new MemoryMonitor();

    private ScheduledExecutorService mScheduledExecutor;
    private GCTask mGcTask;
    
    /**
     * Null until the first setSection, so that call logs no section end.
     */
    private String mSection;
    private long mStartTime;
    private long mSectionStartTime;
    
    private MemoryMonitor() {
        
    }
    
    public static void start(String log) {
        INSTANCE._start(log);
    }
    
    private synchronized void _start(String log) {
        try {
            GCStat.INSTANCE.setLog(new PrintStream(log));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        mGcTask = new GCTask();
        mScheduledExecutor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "MemoryMonitor");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Fixed delay means each run starts 1000 ms after the previous one ends, so time spent in
        // gc() stretches the period; the initial delay of 0 takes a first sample at once.
        mScheduledExecutor.scheduleWithFixedDelay(mGcTask, 0, 1000, TimeUnit.MILLISECONDS);
        
        mStartTime = mSectionStartTime = System.currentTimeMillis();
        Logger.log("[MemoryMonitor] monitor started.", Logger.EVENT);
    }

    public static void setSection(String section) {
        INSTANCE._setSection(section);
    }
    
    private synchronized void _setSection(String section) {
        if (mSection != null) {
            // Runs synchronously so the closing section's peak includes the heap as of now, before
            // GCStat is cleared for the next section.
            new GCTask().run();
            // Elapsed ms over 1000f gives seconds, e.g. 1500 ms prints 1.500sec; sizes are divided
            // by 1024 as longs before the float division, so 52428800 bytes becomes 51200 and then
            // 50.000MB.
            Logger.log(String.format("[MemoryMonitor] section \"%s\" end, SectionTime=%.3fsec, MaxUsed=%.3fMB",
                    mSection,
                    (System.currentTimeMillis() - mSectionStartTime) / 1000f,
                    GCStat.INSTANCE.mMaxUsed / 1024 / 1024f), Logger.EVENT);
        }
        mSection = section;
        GCStat.INSTANCE.setSection(mSection);
        mSectionStartTime = System.currentTimeMillis();
        Logger.log(String.format("[MemoryMonitor] section \"%s\" begin.", mSection), Logger.EVENT);
    }
    
    public static void stop() {
        INSTANCE._stop();
    }
    
    private synchronized void _stop() {
        new GCTask().run(); // force to update
        Logger.log(String.format("[MemoryMonitor] section \"%s\" end, SectionTime=%.3fsec, MaxUsed=%.3fMB",
                mSection,
                (System.currentTimeMillis() - mSectionStartTime) / 1000f,
                GCStat.INSTANCE.mMaxUsed / 1024 / 1024f), Logger.EVENT);
        mScheduledExecutor.shutdown();
        try {
            // Waits at most one second for a running GCTask before the CSV is closed.
            mScheduledExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        GCStat.INSTANCE.close();
        Logger.log(String.format("[MemoryMonitor] monitor stopped, Time=%.3fsec",
                (System.currentTimeMillis() - mStartTime) / 1000f), Logger.EVENT);
    }
    
    private static class GCTask implements Runnable {
        
        private static List<GarbageCollectorMXBean> sMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
        private static GarbageCollectorMXBean sOldGcMxBean = null;
        static {
            for (GarbageCollectorMXBean mxBean : sMxBeans) {
                for (String pool : mxBean.getMemoryPoolNames() ) {
                    if (pool.contains("Old Gen")) {
                        sOldGcMxBean = mxBean;
                    }
                }
            }
        }
        
        public void run() {
            try {
                Runtime rt = Runtime.getRuntime();
                long beforeFullGcCnt = sOldGcMxBean.getCollectionCount();
                long beforeGC = rt.totalMemory() - rt.freeMemory();
                rt.gc();
                long afterGC = rt.totalMemory() - rt.freeMemory();
                long afterFullGcCnt = sOldGcMxBean.getCollectionCount();
                
                // A rise in the old-generation count between the two readings gates the row;
                // otherwise the sample is dropped.
                if (afterFullGcCnt > beforeFullGcCnt) {
                    GCStat.INSTANCE.update(beforeGC, afterGC);
                }
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
        }
    }
    
    private static class GCStat {
        static final GCStat INSTANCE = new GCStat();

        private long mStartTime = System.currentTimeMillis();
        private long mBeforeGC;
        private long mAfterGC;
        private long mMaxUsed;
        private PrintStream mLog;

        private String mSection;

        synchronized void setLog(PrintStream log) {
            // The Time column counts from this moment, and the header row is written before any
            // data row.
            mStartTime = System.currentTimeMillis();
            mLog = log;
            mLog.println("Time(sec),BeforeGC(MB),AfterGC(MB),MaxUsed(MB),Section");
        }

        synchronized void setSection(String section) {
            // Resetting mMaxUsed limits each section's reported peak to that section.
            clear();
            mSection = section;
        }

        synchronized void update(long beforeGC, long afterGC) {
            mBeforeGC = beforeGC;
            mAfterGC = afterGC;
            if (mAfterGC > mMaxUsed) {
                mMaxUsed = mAfterGC;
            }
            mLog.format("%.3f,%.3f,%.3f,%.3f,%s\n",
                    (System.currentTimeMillis() - mStartTime) / 1000f,
                    mBeforeGC / 1024 / 1024f,
                    mAfterGC / 1024 / 1024f,
                    mMaxUsed / 1024 / 1024f,
                    mSection);

        }

        void clear() {
            mBeforeGC = 0;
            mAfterGC = 0;
            mMaxUsed = 0;
        }
        
        void close() {
            mLog.close();
        }
    }
}
