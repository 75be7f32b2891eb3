/*
 * Stand-in for the host platform's base-data form plugin base: a form plugin of a base-data form.
 */
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
