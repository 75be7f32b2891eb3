/*
 * Stand-in for the host platform's bill plugin base: a form plugin on a bill's edit form.
 */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
