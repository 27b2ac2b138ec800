package kd.epm.eb.common.utils;

/**
 * Collects the steps of one operation for a single log line: each add records the time since the
 * previous step, addInfo records the text alone.
 */
public class LogStats {

    private final StringBuilder text;
    private long last = System.currentTimeMillis();

    public LogStats(String title) {
        text = new StringBuilder(title);
    }

    public void add(String step) {
        long now = System.currentTimeMillis();
        text.append(' ').append(step).append(" (").append(now - last).append("ms);");
        last = now;
    }

    public void addInfo(String info) {
        text.append(' ').append(info);
        last = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
