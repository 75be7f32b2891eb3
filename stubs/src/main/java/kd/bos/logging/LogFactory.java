/*
 * Stand-in for the host platform's log factory: plain logging to standard error.
 */
package kd.bos.logging;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg) {
                System.err.println("INFO " + name + ": " + msg);
            }

            @Override
            public void info(String msg, Throwable t) {
                System.err.println("INFO " + name + ": " + msg + " " + t);
            }

            @Override
            public void warn(Throwable t) {
                System.err.println("WARN " + name + ": " + t);
            }

            @Override
            public void error(String msg, Throwable t) {
                // This prints only the throwable's toString, without the stack trace that the
                // platform logger writes.
                System.err.println("ERROR " + name + ": " + msg + " " + t);
            }
        };
    }
}
