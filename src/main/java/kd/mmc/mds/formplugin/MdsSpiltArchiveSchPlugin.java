/*
 * Backs a scheduling dialog for a plan-data split. It fills the form from a saved record passed by
 * id and number, and keeps the repeat, day-checkbox, reservation-time and expiry fields consistent
 * as the user edits them. On OK it validates the cron plan and the required fields, then hands a
 * parameter map with op 0 back to the parent view; cancel hands back only op 2. Day checkboxes map
 * to stored day numbers by stripping the key prefix, so initData and getDays must stay in step.
 */
package kd.mmc.mds.formplugin;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.schedule.utils.CalSetingUtils;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

public class MdsSpiltArchiveSchPlugin extends AbstractBillPlugIn{
	private static final String BTNCANCEL = "btncancel";

	private static final String BTNOK = "btnok";

	private static final String BTNRUNNING = "btnrunning";
	
	/**
	 * Checkbox keys for days 1 to 31; getDays strips the leading "m", so "m15" becomes "15", the
	 * same number initData rebuilds the key from.
	 */
	private static final String[] MONTHDAY ={"m1","m2","m3","m4","m5","m6","m7","m8","m9","m10","m11",
			"m12","m13","m14","m15","m16","m17","m18","m19","m20","m21","m22","m23","m24","m25","m26",
			"m27","m28","m29","m30","m31"};
	
	/**
	 * Week checkbox keys with the "day" prefix; getDays strips three characters, so "day7" yields
	 * "7", and this order only sets the order of the returned day numbers.
	 */
	private static final String[] WEEKDAY={"day7","day1","day2","day3",
			"day4","day5","day6"};

	private static final String RUNNINGTYPE="runningtype";
	
	private static final String PREDTIME="predtime";
	
	private static final String REPEAT="repeat";
	
	private static final String LOSEDATE="losedate";


	private static final String REPEATTYPE="repeattype";
	
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
		 Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		 // A form opened without an id keeps its defaults; only an existing record is loaded.
		 if(params.get("id")==null) return;
		 initData(params);
    }

	/**
	 * Expects custom params "id" and "number", the key and entity name used by loadSingle;
	 * "number" must be present whenever "id" is, or toString throws.
	 */
	private void initData(Map<String, Object> params) {
		 Object pk = params.get("id");
		 String billNumber = params.get("number").toString();
		 DynamicObject bill =BusinessDataServiceHelper.loadSingle(pk,billNumber);
		 IDataModel model=this.getModel();
		model.setValue("predtime", bill.get("predtime"));
		model.setValue("repeat", bill.get("repeat"));
		model.setValue("losedate",bill.get("losedate"));
		model.setValue("losedate", bill.get("losedate"));
		model.setValue("fcvrnnum", bill.get("fcvrnnum"));
		model.setValue("splittarget", bill.get("splittarget"));
		model.setValue("spilttype", bill.get("spilttype"));
		// Day and plan fields are restored only when repeat is set: repeattype "0" is weekly, "1"
		// is monthly, and any other value is a cron plan.
		if(bill.getBoolean("repeat")) {
			model.setValue("repeattype",bill.getString("repeattype"));
			if("0".equals(bill.getString("repeattype"))) {
				String daysStr= bill.getString("daysofweek");
				// Stored days are a comma list such as "1,3", which ticks day1 and day3; each
				// entry must name an existing checkbox key.
				String[] daysArr=daysStr.split(",");
				for(int i=0;i<daysArr.length;i++) {
					model.setValue("day"+daysArr[i], Boolean.TRUE);
				}
			}else if("1".equals(bill.getString("repeattype"))) {
				String daysStr= bill.getString("daysofmon");
				String[] daysArr=daysStr.split(",");
				for(int i=0;i<daysArr.length;i++) {
					model.setValue("m"+daysArr[i], Boolean.TRUE);
				}
			}else {
				model.setValue("plan", bill.getString("plan"));
			}
		}
	}

	private void clearMonthData() {
		for (String monthKey : MONTHDAY) {
    		 getModel().setValue(monthKey,Boolean.FALSE);
		}
	}
	
	private void clearWeekData() {
		for (String weekKey : WEEKDAY) {
    		 getModel().setValue(weekKey,Boolean.FALSE);
		}
	}

    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        Map<String, Object> params = new HashMap<>();
        switch (btn.getKey()) {
        case BTNOK:
        	// The cron check runs first and passes straight through unless repeattype is "2".
        	if(!checkCron(getModel().getValue("plan").toString())) {
        		return;
        	}
            // On failure a notification has already been shown, and the dialog stays open for
            // correction.
            if (validOp(params, 0)) {
                this.getView().returnDataToParent(params);
                this.getView().close();
            }
            break;
        case BTNCANCEL:
            // Op 2 tells the parent the dialog was cancelled; no form values are sent.
            params.put("op", 2);
            this.getView().returnDataToParent(params);
            this.getView().close();
            break;
        default:
            break;
        }
    }

    private List<String> getDays(String[] names, boolean isWeek) {
        List<String> days = new ArrayList<>();
        int sub = isWeek ? 3 : 1;
        for (String element : names) {
            // Unboxing assumes each checkbox value is a non-null Boolean.
            boolean selected = (boolean)getModel().getValue(element);
            if (selected) {
                days.add(element.substring(sub));
            }
        }
        return days;
    }

    private List<String> getDaysOfMonth() {
        boolean isWeek = false;
        return getDays(MONTHDAY, isWeek);
    }

    private List<String> getDaysOfWeek() {
        boolean isWeek = true;
        return getDays(WEEKDAY, isWeek);
    }

    private boolean isMust(String value) {
		// A non-numeric runningtype throws NumberFormatException; only the value 1 makes the
		// reservation time mandatory.
		return Integer.parseInt(value)==1;
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
		switch(propName) {
			case RUNNINGTYPE:
				String runningType=(String)e.getChangeSet()[0].getNewValue();
		    	boolean isMust=isMust(runningType);
		    	setCustomState(isMust);
		    	break;
			case REPEAT:
				boolean repeated =(boolean)e.getChangeSet()[0].getNewValue();
				repeatedChanged(repeated);
				break;
			case REPEATTYPE:
				repeattypechg();
				break;
			case LOSEDATE:
				//失效日期不晚于当前时间时清空
				Date lost=(Date)e.getChangeSet()[0].getNewValue();
				if(null != lost) {
					if(CalSetingUtils.compare(lost, new Date()) <= 0) {
						// Setting the field to null fires this handler again, and the null check
						// above ends that second call without further work.
						getModel().setValue(LOSEDATE, null);
					}
				}
				break;
			case "plan":
				// The result is ignored here; the notification only warns the user, and OK reruns
				// the check to block submission.
				checkCron(e.getChangeSet()[0].getNewValue().toString());
				break;
			default:
				break;
			
		}
	}

    /**
     * 校验cron表达式是否正确，时间间隔有没有大于1分钟<br>
     * 只验证前两次触发时间之间的间隔
     * @param plan cron
     * @return 校验是否通过
     */
	private boolean checkCron(String plan) {
		if (getModel().getValue(REPEATTYPE) == null) 	return true;
		if (!"2".equals(getModel().getValue(REPEATTYPE).toString())) return true;
		
        try {
            // The cron-utils parse with the Quartz definition rejects malformed syntax by
            // throwing; the Quartz trigger then computes the next two fire times with no calendar.
            CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
            parser.parse(plan);
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(plan);
            List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);
            // 本周期与上个周期相差多少毫秒
            long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
            // For example, "0/30 * * * * ?" fires every 30000 ms and is rejected, while "0 0/5 * *
            // * ?" gives 300000 ms and passes.
            if (leadTime < 60 * 1000) {
                getView().showErrorNotification(ResManager.loadKDString("cron表达式的周期设置有误，只支持分钟级别的周期。",
                		"CalSettingUIPlugin_6", "mmc-mrp-formplugin"));
                return false;
            }
        } catch (Exception ex) {
            // Any failure lands here, including an expression with fewer than two future fire
            // times, where dates.get(1) throws.
            getView().showErrorNotification(
            		ResManager.loadKDString("cron表达式设置错误，请修改。", "CalSettingUIPlugin_7", "mmc-mrp-formplugin"));
            return false;
        }
        return true;
	}

	@Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {BTNOK,BTNRUNNING,BTNCANCEL});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    private void repeatedChanged(boolean repeated) {
		ComboEdit repeatTypeEdit=this.getView().getControl(REPEATTYPE);
		// Toggling repeat resets every day checkbox, so selections from the previous mode are not
		// submitted.
		repeatTypeEdit.setMustInput(repeated);
		clearWeekData();
		clearMonthData();
	}
    
    private void repeattypechg() {
    	clearWeekData();
		clearMonthData();
		// Switching repeat type discards both day selections and the cron plan, since each type
		// uses only one of them.
		getModel().setValue("plan", "");
	}
    
    private void setCustomState(boolean isMust) {
    	TimeEdit predTimeEdit=this.getView().getControl(PREDTIME);
    	predTimeEdit.setMustInput(isMust);
    	// -1 is not a positive time, so when runningtype is 1, validAndInit refuses the form until
    	// the user enters one.
    	this.getModel().setValue(PREDTIME, -1);
    	this.getView().setEnable(isMust, PREDTIME);
    }
    
    
    private boolean validAndInit(Map<String, Object> result) {
        IDataModel model = this.getModel();
        String runningType=(String)model.getValue(RUNNINGTYPE);
        Integer predTime=(Integer)model.getValue(PREDTIME);
        // Proceeds when a positive reservation time is set or runningtype is not "1"; for example,
        // runningtype "1" with predtime -1 falls to the error branch.
        if((predTime!=null&&predTime>0)||!"1".equals(runningType)) {    	
        	Object splittarget=model.getValue("splittarget");
        	if(splittarget==null) {
        		getView().showErrorNotification(ResManager.loadKDString("分解目标版本不能为空，请选择目标版本。", "CalSettingUIPlugin_8", "mmc-mrp-formplugin"));
        		return false;
        	}
        	if (!validDays()) return false;
    		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        	// Custom params such as id and number are copied first, and form values then overwrite
        	// any keys with the same name.
        	result.putAll(params);
        	// The target is sent as its id, not as the whole object.
        	result.put("splittarget", model.getDataEntity().getLong("splittarget.id"));
        	result.put("runningtype", runningType);
        	result.put("spilttype", model.getValue("spilttype"));
        	result.put("losedate", model.getValue("losedate"));
        	result.put("repeattype", model.getValue("repeattype"));
        	result.put("predtime", model.getValue("predtime"));
        	result.put(REPEAT, model.getValue(REPEAT));
        	result.put("plan", model.getValue("plan"));
        	// Day lists hold the stripped numbers, for example ["7","1"] when day7 and day1 are
        	// ticked.
        	result.put("daysofweek", getDaysOfWeek());
            result.put("daysofmon", getDaysOfMonth());
            return true;
        }else {
        	getView().showErrorNotification(ResManager.loadKDString("预约时间不能为空，请输入预约时间。", "CalSettingUIPlugin_12", "mmc-mrp-formplugin"));
        	return false;
        }
	}

    /**
     * 校验运行时间
     * 
     * @return 校验是否通过
     */
    private boolean validDays() {
    	IDataModel model = this.getModel();
        boolean repeat=(boolean)model.getValue(REPEAT);
        // Day checks apply only to repeating schedules; a cron plan, type "2", is checked by
        // checkCron instead.
        if(repeat) {
        	String repeattype=(String)model.getValue(REPEATTYPE);
        	if(repeattype==null||"".equals(repeattype)) {
        		getView().showErrorNotification(ResManager.loadKDString("重复运算选择时，时间重复类型不能为空。", "CalSettingUIPlugin_9", "mmc-mrp-formplugin"));
        		return false;
        	}
        	if("0".equals(repeattype)&&getDaysOfWeek().isEmpty()) {
        		getView().showErrorNotification(ResManager.loadKDString("时间重复类型为周时，请选择周内的计划执行时间。", "CalSettingUIPlugin_10", "mmc-mrp-formplugin"));
        		return false;
        	}
        	if("1".equals(repeattype)&&getDaysOfMonth().isEmpty()) {
        		getView().showErrorNotification(ResManager.loadKDString("时间重复类型为月时，请选择月内的计划执行时间。", "CalSettingUIPlugin_11", "mmc-mrp-formplugin"));
        		return false;
        	}
        	
        }
        return true;
    }


	private boolean validOp(Map<String, Object> params, int op) {
        if (!validAndInit(params)) {
            return false;
        }
        // Op 0 marks confirmation; validAndInit fills the map only after every check passes, so a
        // failed check leaves params empty.
        params.put("op", op);
        return true;
    }
}
