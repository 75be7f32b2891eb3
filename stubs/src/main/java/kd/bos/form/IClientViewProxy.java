/*
 * Stand-in for the host platform's client proxy of a view: the actions it sends to the client.
 */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object value);

    void removeAction(String name);
}
