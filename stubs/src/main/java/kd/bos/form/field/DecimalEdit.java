/*
 * Stand-in for the host platform's decimal field editor.
 */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
