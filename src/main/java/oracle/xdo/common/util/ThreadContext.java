/*
 * Keeps a key/value map per thread, plus a list of cleanup actions to run when that thread's work
 * ends. Each thread's ThreadContext is stored twice: in a ThreadLocal for fast access from the
 * thread itself, and in a WeakHashMap keyed by Thread, so another thread can find it to clear or
 * cancel it. The static contextGet, contextPut and contextRemove calls act on the calling thread's
 * context, and contextPut creates one on demand. addCleaningTask appends to a list kept in the
 * context under CLEANING_TASK, and clear, clear(Thread) and clearForCancel run that list in
 * insertion order.
 */
package oracle.xdo.common.util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

import oracle.xdo.common.log.Logger;

public final class ThreadContext {
    public static final String XDO_DEBUG_KEY = "xdoDebug";
    public static final String XDO_LOG_LEVEL_KEY = "xdoLogLevel";
    public static final String XDO_DATA_MODEL    = "DataModel";
    public static final String XSLT_CONTEXT_HT = "XSLTContextHashTable";
    public static final String CLEANING_TASK = "cleaningDoTask";
    public static final String XDO_DIAG_KEY = "xdoDiag";

    public static final String TEMP_XML_DOCUMENT = "tempXmlDocument";

    public static final String TEMP_DIRECTORY = "tempDirectory";

    /**
     * Weak keys let an entry go once its Thread is unreachable; init, the clear methods and both
     * currentContext methods synchronize on this map.
     */
    private static WeakHashMap<Thread, ThreadContext> sThreadMap = new WeakHashMap<Thread, ThreadContext>(128);
    private HashTable mContext = new HashTable(13);
    /**
     * Mirror of the calling thread's entry in sThreadMap; contextGet(String) and
     * currentContext(boolean) look here first.
     */
    private static final ThreadLocal<ThreadContext> sTLContext = new ThreadLocal<ThreadContext>();

    public static ThreadContext init() {
        Thread t = Thread.currentThread();
        // Always installs a fresh context, replacing any earlier one for this thread without
        // running its cleaning tasks.
        ThreadContext obj = new ThreadContext();
        synchronized(sThreadMap) {
            sThreadMap.put(t, obj);
        }
        sTLContext.set(obj);
        return obj;
    }

    /**
     * cleanup the ThreadContext for current thread.
     */
    public static void clear() {
        Thread t = Thread.currentThread();
        // Tasks run before the entry is removed, because doCleaningTasks finds the list through
        // sThreadMap.
        doCleaningTasks(t, false);
        synchronized(sThreadMap) {
            sThreadMap.remove(t);
        }        
        sTLContext.remove();
    }

    /**
     * cleanup the ThreadContext for the supplied thread object
     */
    public static void clear(Thread t) {
        // Only the map entry is removed here; if t is not the caller, t's ThreadLocal still holds
        // the old context, and contextGet(String) on t keeps seeing it.
        if ( t != null ) {
            doCleaningTasks(t, false);
            synchronized(sThreadMap) {
                sThreadMap.remove(t);
            }
        }
    }

    public static void clearForCancel(Thread t) {
        if ( t != null ) {
            // Skips ContextCache tasks and keeps the context registered; the task list is not
            // emptied, so a later clear runs the other tasks again.
            doCleaningTasks(t, true);
        }
    }
    
    private static ThreadContext currentContext(boolean forPut) {
        ThreadContext obj = sTLContext.get();
        // Without forPut a missing ThreadLocal entry yields null; with forPut the map is checked
        // before a new context is made, and the result is cached in the ThreadLocal.
        if ( obj == null && forPut ) {
            synchronized(sThreadMap) {
                Thread t = Thread.currentThread();
                obj = sThreadMap.get(t);
                if ( obj == null ) {
                    obj = new ThreadContext();
                    sThreadMap.put(t, obj);
                }
            }
            sTLContext.set(obj);
        }
        return obj; 
    }

    private static ThreadContext currentContext(Thread t) {
        ThreadContext obj = null;
        synchronized(sThreadMap) {
            obj = sThreadMap.get(t);
        }
        return obj;
    }

    public Object get(Object key) {
        return mContext.get(key);
    }
    
    public Object remove(Object key) {
        return mContext.remove(key);
    }

    public Object put(Object key, Object obj) {
        return mContext.put(key, obj);
    }

    public static Object contextGet(String key) {
        Object val = null;
        // Reads only the ThreadLocal, so it returns null for a thread without a context and never
        // creates one.
        ThreadContext context = sTLContext.get();
        if ( context != null ) {
            val = context.get(key);
        }
        return val;
    }

    public static Object contextGet(Thread t, String key) {
        Object val = null;
        // Goes through the map, so it works for any thread, not only the caller.
        ThreadContext context = currentContext(t);
        if ( context != null ) {
            val = context.get(key);
        }
        return val;
    }

    public static void contextPut(String key, Object val) {
        ThreadContext context = currentContext(true);
        if ( context != null ) {
            context.put(key,val);
        }
    }

    public static Object contextRemove(String key) {
        // Does not create a context just to remove from it.
        ThreadContext context = currentContext(false);
        if ( context != null ) {
            return context.remove(key);
        }
        return null;
    }

    public static void addCleaningTask(Object obj, String methodName, Object[] params) {
        ClosingTask ct = new ClosingTask(obj, methodName, params);
        @SuppressWarnings("unchecked") ArrayList<ClosingTask> al =
                (ArrayList<ClosingTask>)contextGet(CLEANING_TASK);
        // On the first task there may be no context yet; contextPut creates it and stores the new
        // list.
        if ( al == null ) {
            al = new ArrayList<ClosingTask>();
            al.add(ct);
            contextPut(CLEANING_TASK, al);
        } else {
            al.add(ct);
        }
    }

    private static void doCleaningTasks(Thread t, boolean excludeContext) {
        @SuppressWarnings("unchecked") ArrayList<ClosingTask> al =
                (ArrayList<ClosingTask>)contextGet(t, CLEANING_TASK);
        if ( al != null ) {
            for(ClosingTask ct : al) {
                // When cancelling, tasks whose target is the string "ContextCache" are left out.
                if (   excludeContext
                    && "ContextCache".equals(ct.mObj) )
                  continue;
                ct.doTask();
            }
        }
    }

    /**
     * One deferred cleanup action; doTask picks the action from the target's type, the method name
     * and the parameters.
     */
    private static class ClosingTask {
        private Object mObj;
        private String mMethodName;
        private Object[] mParams;

        public ClosingTask(Object obj, String methodName, Object[] params) {
            mObj = obj;
            mMethodName = methodName;
            mParams = params;
        }
        private void closeMethod(Object obj) {
            if ( obj != null ) {
                try {
                    // Only a public no-argument close is found; failures are logged and not
                    // rethrown, so the remaining tasks still run.
                    Method m = obj.getClass().getMethod("close");
                    m.invoke(obj);
                } catch (Exception e) {
                    Logger.log(e, Logger.ERROR);
                }
            }
        }

        private void ccRemoveAllContexts(String key) {          
            ContextCache.removeAllContexts(key);
        }

        public void doTask() {
            // A File target is always deleted whatever method name was given; combinations
            // matching no branch do nothing.
            if ( mObj != null && mObj instanceof File ) {
                File f = (File)mObj;
                f.delete();
            } else if ( mObj != null && "close".equals(mMethodName) ) {
                closeMethod(mObj);
            } else if (   "ContextCache".equals(mObj)
                       && "removeAllContexts".equals(mMethodName)
                       && mParams != null 
                       && mParams.length == 1
                       && mParams[0] instanceof String ) {
                // Reached only with exactly one String parameter, which is passed as the key.
                ccRemoveAllContexts((String)mParams[0]);
            }
        }
    }


   /**
    * FOR DEBUG ONLY
    */
    public static void printAll() {
        // Prints each thread in the map and the class name of its value to standard output.
        if (sThreadMap.size() > 0 ) {
            System.out.println("ThreadContext.printAll: size=" + sThreadMap.size() +", main thread=" + Thread.currentThread());
            Iterator<Thread> iter = sThreadMap.keySet().iterator();
            while(iter.hasNext()) {
                Thread t = iter.next();
                Object v = sThreadMap.get(t);
                String simpleName = (v == null)?"null":v.getClass().getSimpleName();
                System.out.println("ThreadContext.printAll: key'"+ t + "', value=" + simpleName );
            }
        } else {
            System.out.println("ThreadContext.printAll: it is empty!");
        }
    }

    private static void p(String key, String val) {
        System.out.println("Context put(" + key + ", " + val + ")");
        ThreadContext context = currentContext(true);
        context.put(key, val);
    }

    private static void g(String key) {
        // Unlike p, g does not create a context, so init or p must have run on this thread first.
        ThreadContext context = currentContext(false);
        String val = (String)context.get(key);
        System.out.println("Context get(" + key + ", " + val + ")");
    }

    public static void main(String[] argc) {
        // Manual check: init, puts that reuse keys, gets that read them back, then clear to run
        // tasks and drop the context.
        ThreadContext.init();
        p("Key1", "hello11");
        p("Key2", "hello21");
        p("Key2", "hello22");
        p("Key3", "hello32");
        p("Key3", "hello33");
        p("Key4", "hello43");

        g("Key4");
        g("Key3");
        g("Key2");
        g("Key1");

        p("KeyA", "helloA2");
        p("KeyB", "helloB2");

        g("Key4");
        g("Key3");
        g("Key2");
        g("Key1");
        g("KeyA");
        g("KeyB");

        p("KeyA", "helloA1");
        p("KeyB", "helloB1");


        g("Key4");
        g("Key3");
        g("Key2");
        g("Key1");
        g("KeyA");
        g("KeyB");
        g("KeyA");


        p("KeyA", "helloA0");
        p("KeyB", "helloB0");


        g("Key4");
        g("Key3");
        g("Key2");
        g("Key1");
        g("KeyA");
        g("KeyB");

        ThreadContext.clear();
    }
}
