// Stand-in for the host platform's thread pool.
package kd.bos.threads;

public interface ThreadPool {

    void execute(Runnable runnable);
}
