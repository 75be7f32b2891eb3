/*
 * Stand-in for the host platform's logger.
 */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Throwable t);

    void warn(Throwable t);

    void error(String msg, Throwable t);
}
