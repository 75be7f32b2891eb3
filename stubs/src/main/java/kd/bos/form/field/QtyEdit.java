/*
 * Stand-in for the host platform's quantity field editor, whose column title can be set (kept
 * on the view's state).
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.mvc.form.FormView;

public class QtyEdit extends FieldEdit {
}
