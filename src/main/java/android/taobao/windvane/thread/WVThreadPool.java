/*
 * Eagerly created singleton over a fixed pool of four daemon threads; execute passes each task
 * straight to the executor.
 */
package android.taobao.windvane.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 后台线程池
 */
public class WVThreadPool {

    private static final int POOL_SIZE = 4;

    private static WVThreadPool instance = new WVThreadPool();

    /**
     * A fixed pool queues tasks without bound, so execute does not block when all four threads are
     * busy; every thread carries the same name.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "WVThreadPool");
            // 不阻止宿主进程退出
            thread.setDaemon(true);
            return thread;
        }
    });

    public static WVThreadPool getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
