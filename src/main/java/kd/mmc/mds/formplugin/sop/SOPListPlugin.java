/*
 * List plugin for the SOP list that adds no behaviour of its own.
 */
package kd.mmc.mds.formplugin.sop;

import kd.bos.list.plugin.AbstractListPlugin;

public class SOPListPlugin  extends AbstractListPlugin {
}
