/*
 * Holds two shared fixed-size pools, created once when the class loads: four threads for rule
 * calls and eight for common work.
 */
package kd.epm.eb.common.thread;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 应用的公共线程池
 */
public class EpmThreadPools {

    public static final ThreadPool RULE_CALL_EXECUTION_POOL = ThreadPools.newFixedThreadPool("epm-eb-rule-call", 4);

    public static final ThreadPool CommPools = ThreadPools.newFixedThreadPool("epm-eb-common", 8);
}
