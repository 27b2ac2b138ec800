// Stand-in for the host platform's thread pool: a named pool that runs submitted tasks.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {

    void execute(Runnable runnable);

    <T> Future<T> submit(Callable<T> task);
}
