/*
 * Stand-in for the host platform's transaction handle; the stand-in's statements commit at once.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
