/*
 * Form plugin that adds nothing beyond the inherited AbstractFormPlugin behaviour.
 */
package kd.mmc.mds.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class FCPlanDataAdjustPlugin extends AbstractFormPlugin {

}
