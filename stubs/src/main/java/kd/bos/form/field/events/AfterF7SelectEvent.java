/*
 * Stand-in for the host platform's after-lookup event: its source is the field editor whose
 * lookup a person picked from.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
