// Stand-in for the host platform's thread pool factory: named pools of daemon threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String poolName, int size) {
        AtomicInteger count = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(size, runnable -> {
            Thread thread = new Thread(runnable, poolName + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        return executor::execute;
    }
}
