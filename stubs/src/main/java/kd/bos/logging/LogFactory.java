/* Stand-in of the kd.bos platform: loggers that write to standard error. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String msg) {
                System.err.println("INFO " + name + ": " + msg);
            }

            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            public void error(String msg, Throwable t) {
                error(msg + " (" + t + ")");
            }
        };
    }
}
