/*
 * Stand-in for the host platform's label: its text is kept on the view.
 */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Label extends Control {
    public void setText(String text) {
        ((FormView) getView()).state(getKey()).put("text", text);
    }
}
