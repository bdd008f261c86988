/*
 * Holds a process-wide set of executors: a bounded pingback pool, an unbounded cached parser pool,
 * and a cached common pool that is created only when the pingback pool rejects work. initPools
 * must run before the getters, which otherwise return null.
 */
package org.velreren.c.pingback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.velreren.net2.NetLog;

public class PingbackThreadPool {

    /**
     * The queue holds at most 20 waiting tasks, and the pingback pool grows past its core size
     * only once the queue is full.
     */
    private static final BlockingQueue<Runnable> workQueue =
            new LinkedBlockingQueue<>(20);

    private static final ThreadFactory pingbackThreadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "PingBackThreadPool#" + counter.getAndIncrement());
        }
    };

    /**
     * Reuse and no limit for parser pool.
     */
    private static final ThreadFactory parserThreadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "ParserThreadPool" +
                    "#" + counter.getAndIncrement());
        }
    };

    private ThreadPoolExecutor pingbackExecutor = null;
    private ThreadPoolExecutor commonExecutor = null;
    private ThreadPoolExecutor parserExecutor = null;

    private PingbackThreadPool() {
    }

    public static PingbackThreadPool getInstance() {
        return SingletonHolder.instance;
    }

    private void createPingbackPool(int coreSize, int maxSize) {
        // ThreadPoolExecutor starts threads up to coreSize, then queues tasks, then grows to
        // maxSize, then rejects. With coreSize 2 and maxSize 4, tasks 1 and 2 get new threads,
        // tasks 3 to 22 wait in the queue, tasks 23 and 24 start threads 3 and 4, and task 25 goes
        // to the handler below. Idle threads above the core size exit after 30 seconds.
        pingbackExecutor = new ThreadPoolExecutor(coreSize, maxSize, 30, TimeUnit.SECONDS,
                workQueue, pingbackThreadFactory, new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable runnable, ThreadPoolExecutor exe) {
                if (NetLog.DEBUG) {
                    NetLog.warn("pingback thread pool rejected exception");
                }
                if (commonExecutor == null) {
                    if (NetLog.DEBUG) {
                        NetLog.info("create common thread pool for rejected tasks");
                    }
                    createCommonPool();
                }
                if (commonExecutor != null) {
                    // The rejected task runs on the cached common pool, which has no thread limit,
                    // so the task is not dropped.
                    commonExecutor.execute(runnable);
                }
                // Once a task has been rejected, core threads may also time out, so the pool can
                // shrink to zero threads after 30 idle seconds.
                pingbackExecutor.allowCoreThreadTimeOut(true);
            }
        });
    }

    private void createCommonPool() {
        commonExecutor = (ThreadPoolExecutor) Executors
                .newCachedThreadPool(new ThreadFactory() {
                    private final AtomicInteger counter = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable runnable) {
                        return new Thread(runnable, "CommonThreadPool #" + counter.getAndIncrement());
                    }
                });
    }

    public void initPools(int coreSize, int maxSize) {
        // newCachedThreadPool returns a ThreadPoolExecutor, so the cast holds; its threads are
        // created as needed and end after 60 idle seconds.
        parserExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool(parserThreadFactory);
        createPingbackPool(coreSize, maxSize);
    }

    public ThreadPoolExecutor getPingbackExecutor() {
        return pingbackExecutor;
    }

    public ThreadPoolExecutor getParserExecutor() {
        return parserExecutor;
    }

    /**
     * The holder is initialised on the first getInstance call, and JVM class initialisation makes
     * this happen only once, even across threads.
     */
    private static class SingletonHolder {
        private static PingbackThreadPool instance = new PingbackThreadPool();
    }

}
