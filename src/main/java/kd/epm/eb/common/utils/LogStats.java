/*
 * Accumulates a space-separated log line in a builder and keeps the time of the last step.
 */
package kd.epm.eb.common.utils;

/**
 * 耗时日志：按步骤记录信息和自上一步以来的耗时，toString 输出整条日志
 */
public class LogStats {

    private final StringBuilder log;
    /**
     * Set at construction, so the first step is timed from then.
     */
    private long last = System.currentTimeMillis();

    public LogStats(String tag) {
        this.log = new StringBuilder(tag == null ? "" : tag);
    }

    /**
     * 记录一步及其耗时（毫秒）
     */
    public LogStats add(String step) {
        long now = System.currentTimeMillis();
        // Example: a step "load" recorded 12 ms after the last one appends " load(12ms)".
        log.append(' ').append(step).append('(').append(now - last).append("ms)");
        // Only add moves the clock forward; addInfo leaves it as it is.
        last = now;
        return this;
    }

    /**
     * 记录一条信息
     */
    public LogStats addInfo(String info) {
        log.append(' ').append(info);
        return this;
    }

    @Override
    public String toString() {
        return log.toString();
    }
}
