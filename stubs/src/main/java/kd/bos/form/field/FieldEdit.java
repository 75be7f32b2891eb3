/*
 * Stand-in for the host platform's field editor: the control of one field, which can be made
 * required and captioned (kept on the view's state).
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).state(getKey()).put("mustInput", mustInput);
    }

    public void setCaption(LocaleString caption) {
        ((FormView) getView()).state(getKey()).put("caption", caption.getLocaleValue());
    }

    public String getFieldKey() {
        return getKey();
    }

    public IDataEntityProperty getProperty() {
        return ((FormView) getView()).getModel().getProperty(getKey());
    }
}
