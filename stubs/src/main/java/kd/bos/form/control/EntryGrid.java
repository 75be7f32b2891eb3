/*
 * Stand-in for the host platform's entry grid: the control that shows an entry's rows.
 */
package kd.bos.form.control;

public class EntryGrid extends Control {
}
