package kd.epm.eb.common.thread;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class EpmThreadPools {

    /** The shared pool for the application's background work. */
    public static final ThreadPool CommPools = ThreadPools.newFixedThreadPool("epm-eb-comm", 8);
}
