/*
 * Stand-in for the host platform's before-import event: the data about to be imported into a
 * form.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforeImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeImportDataEventArgs(Object source) {
        super(source);
    }
}
