/*
 * List plugin whose listener registration is empty and skips the superclass call.
 */
package kd.mmc.mds.formplugin.sop;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

public class SOPPlanExecListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
    }


}
