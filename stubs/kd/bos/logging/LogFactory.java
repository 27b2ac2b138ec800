// Stand-in for the host platform's log factory: logs to standard error.
package kd.bos.logging;

/**
 * Each {} in a format takes the next argument in order, and leftover placeholders stay literal.
 * Only warn(Throwable) and error(message, Throwable) print a stack trace.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            private void print(String level, String message, Throwable t) {
                System.err.println(level + " " + name + ": " + message);
                if (t != null) {
                    t.printStackTrace();
                }
            }

            private String format(String format, Object... args) {
                String result = format;
                for (Object arg : args) {
                    result = result.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                return result;
            }

            public void info(String message) { print("INFO", message, null); }
            public void info(String format, Object... args) { print("INFO", format(format, args), null); }
            public void warn(String message) { print("WARN", message, null); }
            public void warn(Throwable t) { print("WARN", String.valueOf(t), t); }
            public void warn(String format, Object... args) { print("WARN", format(format, args), null); }
            public void error(String message) { print("ERROR", message, null); }
            public void error(String message, Throwable t) { print("ERROR", message, t); }
            public void error(String format, Object... args) { print("ERROR", format(format, args), null); }
        };
    }
}
