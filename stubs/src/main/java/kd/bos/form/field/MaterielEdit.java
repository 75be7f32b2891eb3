/*
 * Stand-in for the host platform's material field editor: a base-data field over materials.
 */
package kd.bos.form.field;

public class MaterielEdit extends BasedataEdit {
}
