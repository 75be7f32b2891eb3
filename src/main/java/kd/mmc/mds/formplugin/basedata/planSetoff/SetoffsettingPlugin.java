/*
 * Before save or submit, rebuilds entryentity from entryentityg and entryentitys so each row
 * carries plain copies of their ids, sequence and multi-select strategy numbers. New bills start
 * with isnewcalc and isnewpmcalc set to true.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class SetoffsettingPlugin extends AbstractBasePlugIn {
	private final static String ENTRYENTITY="entryentity";
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		BaseShowParameter formShowParameter = (BaseShowParameter) getView().getFormShowParameter();
		BillOperationStatus billStatus = formShowParameter.getBillStatus();
		String name = billStatus.name();
		// The status is compared by enum name, so only the add-new status sets these defaults;
		// other statuses keep the stored values.
		if("ADDNEW".equals(name)) {
			getModel().setValue("isnewcalc",true);
			getModel().setValue("isnewpmcalc",true);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		if(e.getSource() instanceof Save||e.getSource() instanceof Submit){
			// jobid is blanked on every save or submit, before the entry check.
			getModel().setValue("jobid", "");
			int gcount=getModel().getEntryRowCount("entryentityg");
			int scount=getModel().getEntryRowCount("entryentitys");
			int rowcount;
			if(gcount>scount)
				rowcount=gcount;
			else
				rowcount=scount;
			// entryentity gets as many rows as the longer source entry, so 3 and 5 rows give 5,
			// with the shorter side's columns blank in the extra rows. When both are empty,
			// entryentity is only cleared.
			if(rowcount<=0) {
				getModel().deleteEntryData(ENTRYENTITY);
				return;
			}
			// entryentity is rebuilt from scratch each time, so anything entered directly in it is
			// replaced.
			getModel().deleteEntryData(ENTRYENTITY);
			getModel().batchCreateNewEntryRow(ENTRYENTITY, rowcount);
			for(int i=0;i<gcount;i++) {
				getModel().setValue("gfdataid",getModel().getValue("providersetid",i),i);
				DynamicObjectCollection lstentsup=(DynamicObjectCollection)getModel().getValue("manustrategysup",i);
				List<String> lstnumsup =new ArrayList<>();
				// Each multi-select value is flattened to a comma-joined list of base data
				// numbers, so numbers S1 and S2 give "S1,S2"; an empty selection gives an empty
				// string.
				for(DynamicObject dobj:lstentsup) {
					DynamicObject baseobj=dobj.getDynamicObject("fbasedataid");
					lstnumsup.add(baseobj.getString("number"));
				}
				getModel().setValue("tmanustrategysup", String.join(",", lstnumsup),i);
			}
			for(int i=0;i<scount;i++) {
				DynamicObjectCollection lstent=(DynamicObjectCollection)getModel().getValue("manustrategy",i);
				List<String> lstnum =new ArrayList<>();
				for(DynamicObject dobj:lstent) {
					DynamicObject baseobj=dobj.getDynamicObject("fbasedataid");
					lstnum.add(baseobj.getString("number"));
				}
				getModel().setValue("xfdataid",getModel().getValue("salesetid",i),i);
				getModel().setValue("tmanustrategy", String.join(",", lstnum),i);
				getModel().setValue("sxhcopy", getModel().getValue("sxh",i),i);
			}
			
			getView().updateView(ENTRYENTITY);
		}
	}
}
