/*
 * Drives the mds_weekroll bill form, covering version selection, execution control and live
 * progress. The "verid" rows of entryentityg must all share one vertype and one cytype.
 * beforeF7Select narrows the picker to match the other rows already filled. propertyChanged rejects
 * a mismatching choice by restoring the old value, with isReverting stopping that restore from
 * being validated again. afterDoOperation and closedCallBack check the stored execstatus through
 * checkStat, then open settings, run or schedule the calculation, or stop it; each resets the
 * progress fields first where needed. onProgress then polls the stored bill on every progress tick
 * and copies its log rows, percent and status into the form until the bar is stopped.
 */
package kd.mmc.mds.formplugin.basedata.weekroll;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.weekroll.WeekrollExecUtil;

/**
 * 周滚动计划
 *
 */
public class WeekrollPlugin extends AbstractFormPlugin implements ProgresssListener, BeforeF7SelectListener{
    /**
     * Field key of a status that onProgress copies from the stored bill into the model on every
     * tick.
     */
    private static final String CON_STATUS = "accstatus";
   /** 日志. */
   private static final Log logger = LogFactory.getLog(WeekrollPlugin.class);
   /**
    * Set only inside revertVerid, so the propertyChanged fired by the restore is ignored instead
    * of being validated again.
    */
   private boolean isReverting = false; // 是否正在回滚版本号

   @Override
   public void registerListener(EventObject e) {
       super.registerListener(e);

       // Both controls are null-checked, so a layout lacking the progress bar or the verid field
       // still registers without error.
       final ProgressBar progressBar = this.getControl("progressbarap");
       if(progressBar != null) {
           progressBar.addProgressListener(this);
       }
       
       final BasedataEdit veridEdit = this.getControl("verid");
       if (veridEdit != null) {
           veridEdit.addBeforeF7SelectListener(this);
       }
   }

   /*
    * 数据绑定后启动进度条
    */
   @Override
   public void afterBindData(EventObject e) {
       final ProgressBar progressBar = this.getControl("progressbarap");
       // Starting the bar after every data bind makes onProgress poll the stored bill whenever the
       // form is opened or reloaded.
       progressBar.start();
   }

   @Override
   public void beforeDoOperation(BeforeDoOperationEventArgs args) {
       super.beforeDoOperation(args);
       FormOperate formOperate = (FormOperate)args.getSource();
       String operateKey = formOperate.getOperateKey();
       // Adding or copying a row in entryentityg is cancelled while any row still lacks a version.
       // This keeps empty rows from piling up before version consistency can be checked.
       if ("newentryrow".equals(operateKey) || "copyentryrow".equals(operateKey)) {
           if (hasEmptyVeridRow()) {
               this.getView().showTipNotification(ResManager.loadKDString("请先填写已有行的需求版本后再新增行。", "WeekrollPlugin_5", "mmc-mds-formplugin", new Object[0]));
               args.setCancel(true);
           }
       }
   }

   /**
    * Returns true as soon as a row's verid is null or has id 0. For example, rows [v1, empty, v2]
    * give true at index 1.
    */
   private boolean hasEmptyVeridRow() {
       int rowCount = getModel().getEntryRowCount("entryentityg");
       for (int i = 0; i < rowCount; i++) {
           DynamicObject verObj = (DynamicObject) getModel().getValue("verid", i);
           if (verObj == null || verObj.getLong("id") == 0) {
               return true;
           }
       }
       return false;
   }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 如果正在回滚，直接返回，避免递归
        if (isReverting) {
            return;
        }

        final String propName = e.getProperty().getName();

        if ("verid".equals(propName)) {
            // Each changed row (a fill or paste changes several) is checked with its own old value.
            for (ChangeData change : e.getChangeSet()) {
                final int rowIndex = change.getRowIndex();
                final Object oldValue = change.getOldValue();
                validateVersionConsistency(rowIndex, oldValue);
            }
        }
    }

    /**
     * Limits the version picker to versions whose vertype and cytype equal those of the versions
     * already chosen in other rows. When no other row has a version yet, the picker is left
     * unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (!"verid".equals(fieldKey)) {
            return;
        }

        // 获取其他行的版本 (the row being picked for is left out)
        int rowCount = getModel().getEntryRowCount("entryentityg");
        Set<Long> existingVerIds = new HashSet<>();
        for (int i = 0; i < rowCount; i++) {
            if (i == e.getRow()) {
                continue;
            }
            DynamicObject verObj = (DynamicObject) getModel().getValue("verid", i);
            if (verObj != null && verObj.getLong("id") != 0) {
                existingVerIds.add(verObj.getLong("id"));
            }
        }

        if (existingVerIds.isEmpty()) {
            return;
        }

        // 获取基准信息
        QFilter qFilter = new QFilter("id", "in", existingVerIds.toArray(new Long[0]));
        DynamicObject[] versions = BusinessDataServiceHelper.load("mds_vrds",
            "id,vertype,cytype", new QFilter[]{qFilter});

        if (versions == null || versions.length == 0) {
            return;
        }

        // The first loaded version is taken as the base. Because propertyChanged rejects mixed
        // types, the chosen rows normally share these values, so any one of them can serve.
        String baseVerType = versions[0].getString("vertype");
        String baseCyType = versions[0].getString("cytype");

        // 加版本类型和周期类型过滤条件
        QFilter verTypeFilter = new QFilter("vertype", "=", baseVerType);
        QFilter cyTypeFilter = new QFilter("cytype", "=", baseCyType);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(verTypeFilter);
        showParameter.getListFilterParameter().getQFilters().add(cyTypeFilter);
    }

    /**
     * 校验当前行选择的版本是否与其他行版本一致
     * @param currentRowIndex 当前操作的行索引
     * @param oldValue 修改前的值（用于回滚）
     */
	private void validateVersionConsistency(int currentRowIndex, Object oldValue) {
		// Duplicate and empty versions collapse in the set, so the version table is queried only
		// when at least two distinct versions are present. Two rows holding the same version
		// return early. With rows v1, v1, v2 where v2 has another vertype, a notice is shown and
		// the current row gets its old value back.
		int rowCount = getModel().getEntryRowCount("entryentityg");
		if (rowCount <= 1) {
			return; // 只有一行不需要校验
		}

		// 获取所有行的版本ID
		Set<Long> verIdSet = new HashSet<>();
		for (int i = 0; i < rowCount; i++) {
			DynamicObject verObj = (DynamicObject) getModel().getValue("verid", i);
			if (verObj != null) {
				long verId = verObj.getLong("id");
				if (verId != 0) {
					verIdSet.add(verId);
				}
			}
		}

		if (verIdSet.size() <= 1) {
			return; // 没有选择版本或只有一个版本
		}

		// 查询这些版本的信息
		QFilter qFilter = new QFilter("id", "in", verIdSet.toArray(new Long[0]));
		DynamicObject[] versions = BusinessDataServiceHelper.load("mds_vrds", "id,vertype,cytype",
				new QFilter[] { qFilter });

		if (versions == null || versions.length == 0) {
			return;
		}

		// 收集所有的vertype和cytype
		Set<String> verTypes = new HashSet<>(16);
		Set<String> cyTypes = new HashSet<>(16);
		for (DynamicObject ver : versions) {
			verTypes.add(ver.getString("vertype"));
			cyTypes.add(ver.getString("cytype"));
		}

		// 校验vertype是否一致
		if (verTypes.size() > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前所选的需求版本的版本类型不同，请检查并重新选择。", "WeekrollPlugin_3", "mmc-mds-formplugin", new Object[0]));
			revertVerid(currentRowIndex, oldValue);
			return;
		}

		// 校验cytype是否一致
		if (cyTypes.size() > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前所选的需求版本对应的周期类型不一致，请检查后重新选择。", "WeekrollPlugin_4", "mmc-mds-formplugin", new Object[0]));
			revertVerid(currentRowIndex, oldValue);
		}
	}

    /**
     * 回滚版本到之前的值
     * @param currentRowIndex 当前操作的行索引
     * @param oldValue 修改前的值
     */
    private void revertVerid(int currentRowIndex, Object oldValue) {
        // The try/finally clears the flag even if setValue throws; otherwise every later verid
        // change would skip validation.
        isReverting = true;
        try {
            getModel().setValue("verid", oldValue, currentRowIndex);
        } finally {
            isReverting = false;
        }
    }


	/**
	 * 操作处理
	 * 
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
		final String operatekey = afterDoOperationEventArgs.getOperateKey();
		// The id is read from the form model, so an unsaved bill arrives here with an id of 0 or
		// less.
		final Long billid = (Long) this.getModel().getValue("id");

		if ("set".equals(operatekey)) {
			if (!checkStat()) {
				return;
			}
			// The settings form is seeded with the "setval" currently held in the model.
			WeekrollOp.showSetFrom(getView(), this.getClass().getName(), (String) this.getModel().getValue("setval"));

		} else if ("exec".equals(operatekey) || "rexec".equals(operatekey)) {

			if (!checkStat()) {
				return;
			}

			// The bar is restarted and both the bar and calculatepro are zeroed before executing,
			// so onProgress starts counting from 0. The rexec flag is true only for "rexec".
			final ProgressBar progressBar = this.getControl("progressbarap");
			progressBar.start();
			progressBar.setPercent(0);
			this.getModel().setValue("calculatepro", 0);
			// 执行计算
			WeekrollExecUtil.exec(billid, "rexec".equals(operatekey));
			// The bill is reloaded after exec so the stored calculatepro can be compared.
			// compareTo ignores scale, so a stored 100.00 also counts as complete.
			final DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(billid, "mds_weekroll");
			// 显示日志
			openMdsweekrolllog(billid);

			if (new BigDecimal(100).compareTo(thisBill.getBigDecimal("calculatepro")) == 0) {
				this.getModel().setValue("calculatepro", 100);
			}
			this.getView().updateView();
			// The values set by code above are not user edits, so the dirty flag is cleared after
			// refreshing the view.
			this.getModel().setDataChanged(false);


		} else if ("stop".equals(operatekey)) {

			// The model's execstatus is set to "C" before WeekrollOp.stop runs. The dirty flag is
			// cleared afterward so this programmatic change does not count as a user edit.
			if (billid <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先保存数据。", "WeekrollPlugin_0", "mmc-mds-formplugin", new Object[0]));
				return;
			}
			this.getModel().setValue("execstatus", "C");
			WeekrollOp.stop(billid);
			this.getModel().setDataChanged(false);

		}
	}

	/**
	 * 打开日志
	 * 
	 * @param billid 业务标识
	 */
	private void openMdsweekrolllog(final Long billid) {
		// The log bill is opened with the weekroll bill's own id as its primary key, in a new main
		// tab.
		final BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("mds_weekrolllog");
		billShowParameter.setPkId(billid);
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		billShowParameter.setCaption(ResManager.loadKDString("滚动计划日志", "WeekrollPlugin_6", "mmc-mds-formplugin", new Object[0]));
		this.getView().showForm(billShowParameter);

	}

	/**
	 * 校验运行状态
	 * 
	 * @return
	 */
	private boolean checkStat() {
		// Returns false with a notice for an unsaved bill (id 0 or less) or a stored execstatus of
		// "E". The status is read from the stored bill rather than the model, so a status changed
		// outside this form is seen.
		final Long billid = (Long) this.getModel().getValue("id");

		if (billid <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先保存数据。", "WeekrollPlugin_0", "mmc-mds-formplugin", new Object[0]));
			return false;
		}

		final DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(billid, "mds_weekroll");
		if ("E".equals(thisBill.getString("execstatus"))) {
			this.getView().showTipNotification(ResManager.loadKDString("正在执行中，请稍后再试。",  "WeekrollPlugin_1", "mmc-mds-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/*
	 * 执行设置界面关闭回调
	 */
	@Override
	public void closedCallBack(final ClosedCallBackEvent e) {
		if ("mds_weekrolltime".equals(e.getActionId())) {
			if (null == e.getReturnData()) {
				return;
			}
			final String resval = e.getReturnData().toString();
			final Long billid = (Long) this.getModel().getValue("id");

			// 保存配置到主表
			final DynamicObject bill = BusinessDataServiceHelper.loadSingle(billid, "mds_weekroll", "setval");
			this.getModel().setValue("setval", resval);
			bill.set("setval", resval);
			SaveServiceHelper.save(new DynamicObject[] { bill });

			final JSONObject setval = JSONArray.parseObject(resval);
			final int ordinal = getModel().getProperty("setval").getOrdinal();

			// The "setval" property's biz-changed mark is cleared, so saving the settings does not
			// leave the form flagged as edited by the user.
			this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);

			if (setval.getBoolean("isExec")) {
				if ("0".equals(setval.getString("runningtype"))) {
					// An immediate run resets the bar and calculatepro to 0 the same way "exec"
					// does, again clearing the change mark on calculatepro.
					final ProgressBar progressBar = this.getControl("progressbarap");
					progressBar.start();
					progressBar.setPercent(0);
					this.getModel().setValue("calculatepro", 0);
					final int calculateproOrdinal = getModel().getProperty("calculatepro").getOrdinal();
					this.getModel().getDataEntity().getDataEntityState().setBizChanged(calculateproOrdinal, false);

					// 执行计算
					WeekrollExecUtil.exec(billid, false);
				} else {
					// 创建任务，参与任务调度
					final String jobId = WeekrollExecUtil.createJob(billid, setval);
					final String planId = WeekrollExecUtil.createPlan(jobId, setval);

					// 启用方案
					final ScheduleManager manage = (ScheduleManager) ServiceFactory
							.getService(ScheduleManager.class);
					manage.enableSchedule(planId);

					WeekrollOp.updatePlan(billid, planId, jobId);

					this.getView().showMessage(ResManager.loadKDString("周滚动任务已分发成功。",  "WeekrollPlugin_2", "mmc-mds-formplugin", new Object[0]));

				}
			}
		}
	}

	@Override
	public void onProgress(final ProgressEvent progressEvent) {
		// The id defaults to 0 and any failure while reading it is only logged. An unsaved bill
		// returns before any load, so ticks on a new form do nothing.
		Long id = 0L;
		try {
			id = (Long) this.getModel().getValue("id");
		} catch (final Exception e) {
			logger.warn(e);
		}

		if (Long.valueOf(0L).compareTo(id) == 0) {
			return;
		}

		final DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(id, "mds_weekroll");

		// 日志表
		this.getModel().updateEntryCache(thisBill.getDynamicObjectCollection("logentry"));
		getView().updateView("logentry");

		final String stats = thisBill.getString("execstatus");
		this.getModel().setValue(WeekrollPlugin.CON_STATUS, thisBill.getString(WeekrollPlugin.CON_STATUS));

		// The stored percent is truncated by intValue and capped at 100. For example, 99.7 shows
		// 99 and 130 shows 100.
		int percent = thisBill.getBigDecimal("calculatepro").intValue();
		if (percent > 100) {
			percent = 100;
		}

		progressEvent.setProgress(percent);

		// For any stored status other than "A", "B" or "C", tracking continues. At 100 the bar
		// stops, the timing fields (stime, etime, summin) are copied and execstatus becomes "D";
		// below 100 execstatus is set to "E".
		if (!"A".equals(stats) && !"B".equals(stats) && !"C".equals(stats)) {
			this.getModel().setValue("calculatepro", percent);

			if (percent == 100) {

				final ProgressBar progressBar = this.getControl("progressbarap");
				progressBar.stop();
				this.getModel().setValue("stime", thisBill.getDate("stime"));
				this.getModel().setValue("etime", thisBill.getDate("etime"));
				this.getModel().setValue("summin", thisBill.getBigDecimal("summin"));
				this.getModel().setValue("execstatus", "D");
				this.getModel().setValue("calculatepro", percent);
				getView().updateView("calculatepro");

			} else {
				this.getModel().setValue("execstatus", "E");
			}
			this.getModel().setDataChanged(false);
		} else {
			// For "A", "B" or "C" the bar stops and the stored status and percent are copied as
			// they are. Clearing the dirty flag keeps these polled values from prompting a save.
			final ProgressBar progressBar = this.getControl("progressbarap");
			progressEvent.setProgress(percent);
			progressBar.stop();
			this.getModel().setValue("calculatepro", percent);
			this.getModel().setValue("execstatus", stats);
			this.getModel().setDataChanged(false);
		}

	}
}
