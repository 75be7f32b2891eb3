/*
 * Stand-in for the host platform's time field editor (a time of day held as seconds).
 */
package kd.bos.form.field;

public class TimeEdit extends FieldEdit {
}
