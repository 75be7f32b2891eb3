/*
 * Operations on a week roll scheme (mds_weekroll) shared by its form and list: the settings
 * dialog, stopping a scheme and recording its scheduler job and plan.
 */
package kd.mmc.mds.formplugin.basedata.weekroll;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.MDSUtils;

final class WeekrollOp {
    private WeekrollOp() {
    }

    /** Opens the settings dialog seeded with setval; closing it calls back the named plugin. */
    static void showSetFrom(IFormView view, String pluginClassName, String setval) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mds_weekrolltime");
        p.setCustomParam("setval", setval);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(pluginClassName, "mds_weekrolltime"));
        view.showForm(p);
    }

    /** Stores the stopped status C and disables the scheme's schedule. */
    static void stop(Long billid) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billid, "mds_weekroll");
        bill.set("execstatus", "C");
        String planId = bill.getString("planid");
        if (StringUtils.isNotBlank(planId)) {
            MDSUtils.scheduler().disableSchedule(planId);
        }
        SaveServiceHelper.save(new DynamicObject[] { bill });
    }

    static void updatePlan(Long billid, String planId, String jobId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billid, "mds_weekroll");
        bill.set("planid", planId);
        bill.set("jobid", jobId);
        SaveServiceHelper.save(new DynamicObject[] { bill });
    }
}
