/*
 * Stand-in for the host platform's listener to a pick in a field's lookup.
 */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
