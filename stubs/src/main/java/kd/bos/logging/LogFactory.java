/* Stand-in of the kd.bos platform: loggers that write to standard error. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String msg, Object... args) {
                System.err.println("INFO " + name + ": " + format(msg, args));
            }

            public void error(String msg, Object... args) {
                System.err.println("ERROR " + name + ": " + format(msg, args));
            }

            // Only the throwable's toString is appended to the message, so no stack trace is
            // written, unlike the platform's logger.
            public void error(String msg, Throwable t) {
                error(msg + " (" + t + ")");
            }

            public void warn(String msg, Object... args) {
                System.err.println("WARN " + name + ": " + format(msg, args));
            }
        };
    }

    private static String format(String msg, Object[] args) {
        StringBuilder out = new StringBuilder(String.valueOf(msg));
        for (Object arg : args) {
            int at = out.indexOf("{}");
            if (at < 0) {
                break;
            }
            out.replace(at, at + 2, String.valueOf(arg));
        }
        return out.toString();
    }
}
