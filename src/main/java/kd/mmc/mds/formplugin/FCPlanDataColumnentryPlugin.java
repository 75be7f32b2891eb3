/*
 * Backs a plan-data bill whose entry grid draws on a fixed pool of quantity fields (qty1..qty150
 * and the "receive" fields). The date entry maps each period date to one of those field keys.
 * Picking a version either loads the saved bill for that version or clears the grid. When it
 * clears the grid, it derives the period dates from the version, assigns a free field key to each
 * date (plus past delivery dates), and then re-renders the grid with date captions and history
 * columns. Material rows and history quantities are read for the bill shown into ThreadLocal maps
 * that the level and history setters read later. The plugin also drives the add/delete column
 * dialogs, snapshot and week-roll runs, save/submit checks, default plan scopes and F7 filters.
 */
package kd.mmc.mds.formplugin;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MaterielEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.gridconfig.GridConfigRenderUtils;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.plandata.MDSHistoryDataHelper;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.FastPhotoUtils;
import kd.mmc.mds.common.util.MdsLoadOfferingUtil;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mmc.mds.common.weekroll.WeekrollExecUtil;

/**
 * Registers itself as the after-F7 listener on the version field, the bind listener on the entry
 * grid, and the before-F7 listener on config id and plan scope.
 */
public class FCPlanDataColumnentryPlugin extends AbstractFormPlugin implements AfterF7SelectListener, EntryGridBindDataListener, BeforeF7SelectListener {

	
	/**
	 * Matched as a substring against metadata field keys when columns are hidden, so every key
	 * containing "qty" is hidden, hisqty fields included; the free date-column pool takes only the
	 * keys that start with it.
	 */
	private static String CO_QTY = "qty";
	private static String CO_RECEIVE = "receive";
	/**
	 * Number of past periods for which delivery columns are created: daily versions start 4 days
	 * before yesterday; weekly versions look back (4 + 1) * 7 = 35 days.
	 */
	private static int CO_RECEIVECOUNT = 4;
	
	/**
	 * Each row of this entry links a target date to the field key that holds that date's
	 * quantities, plus a flag marking delivery columns.
	 */
	private static String CO_DATEENTITY = "dateentity";
	/**
	 * Entity whose runtime metadata supplies the full list of qty and receive field keys.
	 */
	private static String CO_MDS_PLANDATA = "mds_plandata";
	private static String CO_ENTRYENTITY = "entryentity";
	//fieldkey 
	private static String CO_FIELDKEY = "fieldkey";
	//目标日期
	private static String CO_TARGETDATE = "targetdate";
	private static String CO_SEQ = "seq";
	
	//交货列
	private static String CO_DELIVERYCOLUMN = "deliverycolumn";

	/**
	 * Version field; its cytype, dayofweek, planobject, defaultorg and number drive most of the
	 * logic below.
	 */
	private static String CO_FCVRNNUM = "fcvrnnum";
	
	private static String CO_CYTYPE = "cytype";
	
	private static String CO_PERIODS = "periods";
	
	private static String CO_PLANDATACALENDAR = "mds_plandatacalendar";
	
	/**
	 * Operation keys of the column buttons; CO_DELCOLUMN is reused as the close-callback action
	 * id, while adds come back as CO_NEWCOLUMN.
	 */
	private static String CO_ADDCOLUMN = "addcolumn";
	private static String CO_DELCOLUMN = "delcolumn";
	
	private static String CO_NEWCOLUMN = "newcolumn";
	
	/**
	 * Route used for the raw SQL that reads material ids of a saved bill.
	 */
	private static DBRoute pur = new DBRoute("pur");
	
	private static final String CO_PRODUCTMODEL_P = "productmodel_p";
	private static final String CO_MATERIALNAME="materialname";
	private static final String CO_BASEUNIT = "baseunit";
	// 物料
	private static final String PLANOBJECT_MATERIAL = "1";
	// 销售型谱
	private static final String PLANOBJECT_PRODUCTMODEL = "productmodel";
	
	/**
	 * Summary order for the row total; because addition is order-independent, the descending order
	 * has no effect on the result.
	 */
	private static String[] qtycolumns = {"qty150", "qty149", "qty148", "qty147", "qty146", "qty145", "qty144",
			"qty143", "qty142", "qty141", "qty140", "qty139", "qty138", "qty137", "qty136", "qty135", "qty134",
			"qty133", "qty132", "qty131", "qty130", "qty129", "qty128", "qty127", "qty126", "qty125", "qty124",
			"qty123", "qty122", "qty121", "qty120", "qty119", "qty118", "qty117", "qty116", "qty115", "qty114",
			"qty113", "qty112", "qty111", "qty110", "qty109", "qty108", "qty107", "qty106", "qty105", "qty104",
			"qty103", "qty102", "qty101", "qty100", "qty99", "qty98", "qty97", "qty96", "qty95", "qty94", "qty93",
			"qty92", "qty91", "qty90", "qty89", "qty88", "qty87", "qty86", "qty85", "qty84", "qty83", "qty82", "qty81",
			"qty80", "qty79", "qty78", "qty77", "qty76", "qty75", "qty74", "qty73", "qty72", "qty71", "qty70", "qty69",
			"qty68", "qty67", "qty66", "qty65", "qty64", "qty63", "qty62", "qty61", "qty60", "qty59", "qty58", "qty57",
			"qty56", "qty55", "qty54", "qty53", "qty52", "qty51", "qty50", "qty49", "qty48", "qty47", "qty46", "qty45",
			"qty44", "qty43", "qty42", "qty41", "qty40", "qty39", "qty38", "qty37", "qty36", "qty35", "qty34", "qty33",
			"qty32", "qty31", "qty30", "qty29", "qty28", "qty27", "qty26", "qty25", "qty24", "qty23", "qty22", "qty21",
			"qty20", "qty19", "qty18", "qty17", "qty16", "qty15", "qty14", "qty13", "qty12", "qty11", "qty10", "qty9",
			"qty8", "qty7", "qty6", "qty5", "qty4", "qty3", "qty2", "qty1"};
	
	private static Log log = LogFactory.getLog(FCPlanDataColumnentryPlugin.class);
	
	//用于缓存节点数据
 	private static ThreadLocal<Map<String,Object>> materialCacheThreadLocal = new ThreadLocal<Map<String,Object>>();
 	
 	//用于缓存历史数据
	private static ThreadLocal<Map<String,List<BigDecimal>>> nodeHisDataThreadLocal = new ThreadLocal<Map<String,List<BigDecimal>>>();
 	
	private static ThreadLocal<List<EntityItem<?>>> itemSpanListThreadLocal = new ThreadLocal<List<EntityItem<?>>>();
	
	/**
	 * The config id and plan scope edits are null-checked because a form using this plugin may
	 * lack them; the version field and entry grid are used without a check.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit fcvrnnum =this.getView().getControl("fcvrnnum");
		fcvrnnum.addAfterF7SelectListener(this);
		
		EntryGrid entry = this.getControl(CO_ENTRYENTITY);
		entry.addDataBindListener(this);

		//配置ID按物料过滤
		BasedataEdit configId = this.getControl("configid");
		if (configId != null) {
			configId.addBeforeF7SelectListener(this);
		}

		//计划范围过滤
		BasedataEdit planscope = this.getControl("planscope");
		if (planscope != null) {
			planscope.addBeforeF7SelectListener(this);
		}
	}
	
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		// The header org falls back to the current request org when empty; if the value is not a
		// DynamicObject, the id stays 0 and the org lookup is skipped.
		Object org = getModel().getValue("org");
		long orgid = 0;
		String orgNumber = "";

		log.info("FCPlanDataColumnentryPlugin afterImportData org:"+org);
		if(org == null){
			log.info("FCPlanDataColumnentryPlugin:org==null");
			log.info("RequestContext.get().getOrgId()):'"+RequestContext.get().getOrgId()+"'");
			orgid = RequestContext.get().getOrgId();
		}else{
			if(org instanceof DynamicObject){
				orgid = ((DynamicObject)org).getLong("id");
			}
		}
		
		if(orgid>0){
			DynamicObject bos_org = BusinessDataServiceHelper.loadSingleFromCache(orgid,
					"bos_org");
			if (bos_org != null) {
				orgNumber = bos_org.getString("number");
			}
		}

		// Imported rows often lack plan scope and config id, so both get defaults from the helper
		// logic here.
		this.setDefaultPlanScope();

		// 设置默认配置ID
		FCPlanDataHelper.setMaterialDefaultConfig(getView());

	}

	/**
	 *  如果计划范围为空，根据供应组织设置默认的计划范围。
	 */
	private void setDefaultPlanScope() {
		// Runs only for the three listed form ids; any other form using the plugin gets no default
		// plan scope.
		String formId = ((BillView) this.getView()).getFormId();
		if ("mds_mdsplandata".equals(formId) ||
				"mds_mdsplandatamulti".equals(formId) ||
                "mds_dpsplandata".equals(formId)) {
			DynamicObjectCollection detailentry = this.getModel().getEntryEntity(CO_ENTRYENTITY);
            Set<Long> orgIds = new HashSet<>();
			// First pass gathers the supply orgs of rows that have no plan scope, so the helper
			// resolves all of them in a single batch call.
			for (DynamicObject dyn : detailentry) {
				DynamicObject planscope = dyn.getDynamicObject("planscope");
				if (planscope == null && dyn.getDynamicObject("prodorg") != null) {
                    orgIds.add(dyn.getLong("prodorg.id"));
				}
			}

			// Nothing to fill, so the batch lookup is skipped.
			if (orgIds.isEmpty()) {
				return;
			}

			Map<Long, Long> orgPlanScopeMap = FCPlanDataHelper.batchGetDefaultPlanScopeId(orgIds);

			// m counts every row, including skipped ones, so it always equals the entry row index
			// that setValue expects.
			int m = 0;
			for (DynamicObject dyn : detailentry) {
				// 判断供应组织是否为空,计划范围为空，根据供应组织设置默认的计划范围。
				DynamicObject planscope = dyn.getDynamicObject("planscope");

				if (planscope == null) {
					DynamicObject prodorg = dyn.getDynamicObject("prodorg");
					if (prodorg != null) {
						// If the helper returned no scope for that org, the map yields null and
						// the row's plan scope stays empty.
						Long defaultPlanScopeId = orgPlanScopeMap.get(dyn.getLong("prodorg.id"));
						this.getModel().setValue("planscope", defaultPlanScopeId, m);
					}
				}
				m++;

			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The branches are exclusive and checked in order, so a qty change only refreshes the
		// summary and never stamps the modifier below.
		String formId = ((BillView) this.getView()).getFormId();
		IDataEntityProperty prop = e.getProperty();
		if ("material".equals(prop.getName())) {
			// Builds the material cache for the entry's materials, the new ones included.
			buildCacheMaterial(buildCacheMaterialFilter());
			// Every change in the change set is handled, so a material pasted or filled into
			// several rows updates each of them.
			for (ChangeData data : e.getChangeSet()) {
				DynamicObject newMaterial = (DynamicObject) data.getNewValue();
				if (newMaterial != null) {
					this.setMaterialLevel(newMaterial, data);
				} else {
					// Clearing the material wipes every value that was derived from it.
					this.clearDynamicObjectEntryData(data.getDataEntity());
				}
				this.getView().updateView(CO_ENTRYENTITY, data.getRowIndex());

				// Config id and plan scope depend on the material, so they are reset after any
				// material change.
				this.getModel().setValue("configid", null, data.getRowIndex());
				this.getModel().setValue("planscope", null, data.getRowIndex());
			}
		} else if ("prodorg".equals(prop.getName())) {
			//供应组织改变，清空计划范围字段。
			for (ChangeData data : e.getChangeSet()) {
				this.getModel().setValue("planscope", null, data.getRowIndex());
			}
		} else if (CO_PRODUCTMODEL_P.equals(prop.getName())) {
			for (ChangeData data : e.getChangeSet()) {
				this.getView().updateView(CO_ENTRYENTITY, data.getRowIndex());
			}
		} else if (prop.getName().indexOf("qty") >= 0) {
			for (ChangeData data : e.getChangeSet()) {
				// Recomputes the row total from all 150 quantity fields of the changed row.
				this.getModel().setValue("summary", countEntrySummary(data.getRowIndex()), data.getRowIndex());
			}
		} else if ("mds_mdsplandata".equals(formId) && !"fcvrnnum".equals(prop.getName())) {
			//分录字段变更时记录修改人和修改日期
			DynamicObjectCollection dynObjColl = this.getModel().getEntryEntity("entryentity");
			String key = prop.getName();
			// Stamps the modifier only when the changed property belongs to the entry row type,
			// checked against the first row's type; with an empty entry nothing is stamped.
			if(!dynObjColl.isEmpty() &&
					dynObjColl.get(0).getDynamicObjectType().getProperties().get(key) != null){
				for (ChangeData data : e.getChangeSet()) {
					int rowIndex = data.getRowIndex();
					if (rowIndex > -1) {
						this.getModel().setValue("entrymodifier", RequestContext.get().getUserId(), data.getRowIndex());
						// The edit date is a header value, so it is set without a row index.
						this.getModel().setValue("editdate", new Date());
					}
				}
			}

		}
	}

	/**
	 * Writes directly on the row object rather than through the model, so these resets raise no
	 * propertyChanged events and cannot loop back into this plugin.
	 */
	private void clearDynamicObjectEntryData(DynamicObject entryObj) {
		entryObj.set(CO_BASEUNIT, null);
		entryObj.set("prodorg", null);
		entryObj.set("plangp", null);
		entryObj.set("remark", null);
		entryObj.set("summary", null);
		// Clears level0..level4, matching the index < 5 bound used when the levels are filled.
		for (int n = 0; n < 5; n++) {
			entryObj.set("level"+n, null);
		}
		for(int n = 1; n <= 150; n++){
			entryObj.set("qty"+n, null);
		}
	}

	/**
	 * Reads each qty field of the row through the model and adds them up; for example, qty1 = 5,
	 * qty2 = 3 and all others 0 give 8.
	 */
	private BigDecimal countEntrySummary(int index) {
		BigDecimal summary = BigDecimal.ZERO;
		for (String item : qtycolumns) {
			if (item.indexOf("qty") >= 0) {
				BigDecimal value = (BigDecimal)this.getModel().getValue(item,index);
				// A qty cleared by a material change reads back null and counts as 0.
				summary = summary.add(value == null ? BigDecimal.ZERO : value);
			}
		}
		return summary;
	}
	
	/**
	 * Same total as countEntrySummary, but read from a row object rather than the model, for rows
	 * updated outside the model events.
	 */
	private BigDecimal countDynamicSummary(DynamicObject entry) {
		BigDecimal summary = BigDecimal.ZERO;
		for (String item : qtycolumns) {
			if (item.indexOf("qty") >= 0) {
				BigDecimal value = entry.getBigDecimal(item);
				summary = summary.add(value);
			}
		}
		return summary;
	}

	/**
	 * Queries one material and returns maps in the same shape as the thread cache: "material" maps
	 * the material id to a unit object holding the base unit id and name, and "materialnumber"
	 * maps the number to the queried row.
	 */
	private Map<String, Object> queryMaterialInfo(Long mid) {
		Map<String, Object> valueMap = new HashMap<>();
		Map<Long, DynamicObject> materialMap = new HashMap<>();
		Map<String, DynamicObject> materialNumMap = new HashMap<>();

		QFilter qfilter = new QFilter("id", QCP.equals, mid);

		DynamicObject dynobj = QueryServiceHelper.queryOne("bd_material",
				"id,number,baseunit.id,baseunit.name,offeringcode.number,offeringcode.group,offeringcode.name",
				new QFilter[] { qfilter });

		// queryOne's result is used without a null check, so the id passed in must exist in
		// bd_material.
		String number = dynobj.getString("number");
		Long materialid = dynobj.getLong("id");
		Long baseunitid = dynobj.getLong("baseunit.id");
		String baseunitname = dynobj.getString("baseunit.name");

		DynamicObject tmpObj = ORM.create().newDynamicObject("bd_measureunits");
		tmpObj.set("id", baseunitid);
		tmpObj.set("name", baseunitname);

		 materialNumMap.put(number, dynobj);
		 materialMap.put(materialid, tmpObj);

		valueMap.put("material", materialMap);
		valueMap.put("materialnumber", materialNumMap);

		return valueMap;
	}

	private void setMaterialLevel(DynamicObject material, ChangeData data) {
		// Wipes the row first so values from the previous material never survive into the new one.
		this.clearDynamicObjectEntryData(data.getDataEntity());

		Map<String, Object> materialInfo = queryMaterialInfo(material.getLong("id"));

		// The base unit is looked up by the material's primary key, which matches the Long id key
		// used when the map was built.
		DynamicObject baseunit = ((Map<Long, DynamicObject>) materialInfo.get("material")).get(material.getPkValue());
		this.getModel().setValue("baseunit", baseunit, data.getRowIndex());

		String number = material.getString("number");

		Map<String, DynamicObject> materialMap = new HashMap<>();

		DynamicObject materialrs = ((Map<String, DynamicObject>) materialInfo.get("materialnumber")).get(number);

		materialMap.put(number, materialrs);

		// Resolves the product-group level chain for this material; the stack for its offering
		// group lists names from top to bottom.
		Map<String, Stack<String>> flmap = MdsLoadOfferingUtil.loadMaterialRelProductGroup(materialMap);
		Stack<String> stack = flmap.get(materialrs.getString("offeringcode.group"));

		if (stack != null) {
			int rowsIn = 0;
			// Stack element 0 gets the highest index; with a stack of 3, element 0 goes to level2,
			// element 1 to level1 and element 2 to level0.
			int index = stack.size() - 1;
			while (stack != null && stack.size() > rowsIn) {
				String level = stack.get(rowsIn);
				log.info("需求计划查询Officing层级" + level);
				// Only level0..level4 exist; with a stack of 7, elements 0 and 1 (indexes 6 and 5)
				// are dropped and elements 2..6 fill level4..level0.
				if (index < 5) {
					this.getModel().setValue("level" + index, level, data.getRowIndex());
				}
				rowsIn++;
				index--;
			}
		}
	}

	/**
	 * Same level walk as setMaterialLevel, but it reads the material row from the ThreadLocal
	 * cache and writes straight to the row object, so buildCacheMaterial must have run earlier on
	 * this thread.
	 */
	private void setEntryLevel(DynamicObject entry) {

		DynamicObject material = entry.getDynamicObject("material");

		if(material == null){
			return;
		}


		String number = material.getString("number");

		Map<String, DynamicObject> materialMap = new HashMap<>();

		// The cache holds every material of the entry, saved or not (see buildCacheMaterialFilter).
		DynamicObject materialrs = ((Map<String, DynamicObject>) materialCacheThreadLocal.get().get("materialnumber")).get(number);

		materialMap.put(number, materialrs);

		Map<String, Stack<String>> flmap = MdsLoadOfferingUtil.loadMaterialRelProductGroup(materialMap);
		Stack<String> stack = flmap.get(materialrs.getString("offeringcode.group"));

		if (stack != null) {
			int rowsIn = 0;
			int index = stack.size() - 1;
			while (stack != null && stack.size() > rowsIn) {
				String level = stack.get(rowsIn);
				log.info("需求计划查询Officing层级" + level);
				if (index < 5) {
					entry.set("level" + index, level);
				}
				rowsIn++;
				index--;
			}
		}
	}

	/**
	 * Writes the total directly, bypassing the model, so it raises no change event.
	 */
	private void setSummaryQty(DynamicObject entry){
		entry.set("summary",countDynamicSummary(entry));
	}


	private void buildCacheMaterial( QFilter[] qfilter ){
		// Runs the read in its own new transaction, separate from any transaction already open.
		try (TXHandle txHandle = TX.requiresNew()) {
			log.info("mds_plandata开始缓存 nodeSpanListThreadLocal....");
			// Each call fills the cache anew from its filter (the bill's stored and entry materials),
			// as a pooled thread may still hold the materials of another bill or an earlier edit.
			DynamicObjectCollection colls = QueryServiceHelper.query("bd_material",
					"id,number,baseunit.id,baseunit.name,offeringcode.number,offeringcode.group,offeringcode.name",
					qfilter);

			Map<String, Object> valueMap = new HashMap<>();

			Map<Long, Object> materialMap = new HashMap<>();
			Map<String, Object> materialNumMap = new HashMap<>();

			for (DynamicObject obj : colls) {
				String number = obj.getString("number");
				Long materialid = obj.getLong("id");
				Long baseunitid = obj.getLong("baseunit.id");
				String baseunitname = obj.getString("baseunit.name");

				// A blank measure-unit object carries just the base unit id and name for later
				// setValue calls.
				DynamicObject tmpObj = createobj();
				tmpObj.set("id", baseunitid);
				tmpObj.set("name", baseunitname);

				materialNumMap.put(number, obj);
				materialMap.put(materialid, tmpObj);
			}

			valueMap.put("material", materialMap);
			valueMap.put("materialnumber", materialNumMap);


			materialCacheThreadLocal.set(valueMap);
			log.info("mds_plandata开始缓存 nodeSpanListThreadLocal....");
		}


	}

	private DynamicObject createobj(){
		return ORM.create().newDynamicObject("bd_measureunits");
	}

	/**
	 * 根据当前单据分录中的物料构建物料查询条件
	 *
	 * @return
	 */
	private QFilter[] buildCacheMaterialFilter() {
		// Builds an id-IN filter from the materials stored in the database for this bill and from
		// the entry's own rows, so rows that have not been saved yet are included too.
		Set<Object> idSet = new HashSet<>();

		log.info("mds_plandata开始缓存 nodeSpanListThreadLocal  entryentity加载....");

		// A new bill has no primary key, leaving the set empty.
		if (this.getModel().getDataEntity() != null && this.getModel().getDataEntity().getPkValue() != null) {
			Long pk = this.getModel().getDataEntity().getLong("id");
			String materialidsql = "select fmaterialid from t_mds_fcdatatsentry where fid = ?";
			String entityId = ((BillView) this.getView()).getEntityId();

			//判断是历史还是当前
            if ("mds_mdsplandatahistory".equals(entityId)){materialidsql = "select fmaterialid from t_mds_fcdatatsentry_kz where fid = ?";}

			DataSet ds = DB.queryDataSet("queryFcData", pur, materialidsql, new Object[] { pk });
			Iterator<Row> iteratorfc = ds.iterator();
			try {
				while (iteratorfc.hasNext()) {
					Row row = iteratorfc.next();
					Long materialid = row.getLong("fmaterialid");
					idSet.add(materialid);
				}
			} finally {
				// Closing in finally releases the DataSet even if reading a row throws.
				ds.close();
			}
		}

		for (DynamicObject row : this.getModel().getEntryEntity(CO_ENTRYENTITY)) {
			if (row.getDynamicObject("material") != null) {
				idSet.add(row.getDynamicObject("material").getPkValue());
			}
		}

		log.info("mds_plandata开始缓存 nodeSpanListThreadLocal  entryentity加载完毕  长度 ...."+idSet.size());
		// An empty IN list is avoided by adding a single fixed id, so the query runs with one
		// value.
		if (idSet.size() == 0) {
			idSet.add(new Long(999999999));
		}

		QFilter filter = new QFilter("id", QCP.in, idSet);

		return new QFilter[] { filter };
	}

	/**
	 * 新增数据成功后触发
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// A new bill has nothing to reopen, so the modify button is hidden.
		getView().setVisible(Boolean.FALSE, new String[] { "bar_modify" });// 隐藏修改按钮
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String operatekey = source.getOperateKey();

		// Both column buttons open the same date-range dialog; only the callback action id tells
		// closedCallBack whether to add or delete.
		if (CO_ADDCOLUMN.equals(operatekey)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(CO_PLANDATACALENDAR);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);

			// 设置返回值回调函数
			CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), CO_NEWCOLUMN);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		} else if (CO_DELCOLUMN.equals(operatekey)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(CO_PLANDATACALENDAR);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);

			// 设置返回值回调函数
			CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), CO_DELCOLUMN);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		} else if (StringUtils.equals("modify", operatekey)) {
			// A bill in status C is set back to A and written straight to the database, then the
			// view refreshes without the "fcvrnopen" parameter.
			DynamicObject dynamicObject = this.getModel().getDataEntity(true);
			String billstatus = dynamicObject.getString("billstatus");
			if (StringUtils.equals(billstatus, "C")) {
				dynamicObject.set("billstatus", "A");
				SaveServiceHelper.update(dynamicObject);
				this.getView().getFormShowParameter().getCustomParams().remove("fcvrnopen");
				this.getView().invokeOperation("refresh");
			}
			// Runs for every modify of a bill with a version, whatever the status.
			if (dynamicObject.getDynamicObject("fcvrnnum") != null) {
				String dataNumber = dynamicObject.getDynamicObject("fcvrnnum").getString("number");
				PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(dataNumber);
			}
		} else if (StringUtils.equals("submit", operatekey)) {

			// After a submit that leaves the bill in status C, the modify button becomes visible.
			DynamicObject dynamicObject = this.getModel().getDataEntity();
			String billstatus = dynamicObject.getString("billstatus");
			if (StringUtils.equals(billstatus, "C")) {
				getView().setVisible(Boolean.TRUE, new String[] { "bar_modify" });// 显示修改按钮
			}
		}else if ("fastphotoset".equals(operatekey)) {
			// The snapshot dialog receives the form id, the version id (when set) and edit mode;
			// its result comes back under action "fastphotoset".
			FormShowParameter form = new FormShowParameter();
			form.setFormId("mds_fastphotoset");
			form.getOpenStyle().setShowType(ShowType.Modal);
			form.setCloseCallBack(new CloseCallBack(this, "fastphotoset"));

			BillShowParameter bsp = (BillShowParameter)this.getView().getFormShowParameter();

			form.setCustomParam("entityNumber", bsp.getFormId());

			DynamicObject  fcvrnnum = (DynamicObject)this.getModel().getValue("fcvrnnum");
			if(fcvrnnum != null) {
				form.setCustomParam("fcvrnnumId", (Long)fcvrnnum.getPkValue());
			}
			form.setCustomParam("openType", "edit");

			getView().showForm(form);

		}else if (StringUtils.equals(operatekey, "enableversion") || StringUtils.equals(operatekey, "cancleversion")) {

			// Refreshes only when the version operation reports success, so a failed attempt keeps
			// the user's screen intact.
			if(args.getOperationResult() != null && args.getOperationResult().isSuccess()){
				this.getView().invokeOperation("refresh");
			}

		} else if (StringUtils.equals(operatekey, "weekroll")) {
			// Week roll needs a version; the number of schemes linked to it decides the path: none
			// shows a tip, one runs at once, several open a picker.
			DynamicObject fcvrnnum = (DynamicObject)this.getModel().getValue(CO_FCVRNNUM);

			if (fcvrnnum == null) {
				this.getView().showTipNotification(ResManager.loadKDString("版本号为空，请先选择版本定义。", "FCPlanDataColumnentryPlugin_7", "mmc-mds-formplugin", new Object[0]));

				return;
			}

			Long fcvrnnumId = fcvrnnum.getLong("id");

			// Audited (status C) and enabled (enable 1) schemes are linked to a version through their
			// entryentityg.verid entry field.
			DynamicObjectCollection weekrollColl = QueryServiceHelper.query("mds_weekroll", "id,number,name", new QFilter[] { new QFilter("entryentityg.verid", QCP.equals, fcvrnnumId),
					new QFilter("status", QCP.equals, "C"), new QFilter("enable", QCP.equals, "1") });
			if (weekrollColl == null || weekrollColl.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("该版本下没有审核且可用的滚动计划方案，请先配置并审核滚动计划方案。", "FCPlanDataColumnentryPlugin_8", "mmc-mds-formplugin", new Object[0]));
				return;
			} else if (weekrollColl.size() == 1) {
				Long weekrollId = weekrollColl.get(0).getLong("id");

				WeekrollExecUtil.exec(weekrollId, false);
				this.getView()
						.showSuccessNotification(ResManager.loadKDString("滚动计算任务已成功分发，请去滚动计划日志查看相关结果。", "FCPlanDataColumnentryPlugin_6", "mmc-mds-formplugin", new Object[0]));

			} else {
				// Single-select lookup list filtered to this version's schemes; the chosen row
				// comes back in closedCallBack under "weekroll".
				ListShowParameter listShowParameter = new ListShowParameter();
				listShowParameter.setFormId("bos_listf7");
				listShowParameter.setBillFormId("mds_weekroll");

				listShowParameter.setCaption(ResManager.loadKDString("滚动计划方案选择", "FCPlanDataColumnentryPlugin_9", "mmc-mds-formplugin", new Object[0]));
				// 设置打开样式
				listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				StyleCss inlineStyleCss = new StyleCss();
				inlineStyleCss.setHeight("580");
				inlineStyleCss.setWidth("960");
				listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
				listShowParameter.setLookUp(true);

				// 设置过滤条件
				QFilter combinedFilter = new QFilter("entryentityg.verid", QCP.equals, fcvrnnumId).and(new QFilter("status", QCP.equals, "C"))
						.and(new QFilter("enable", QCP.equals, "1"));
				listShowParameter.setMultiSelect(false);
				listShowParameter.setShowTitle(false);
				listShowParameter.getListFilterParameter().setFilter(combinedFilter);

				// 设置返回值回调函数
				CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "weekroll");
				listShowParameter.setCloseCallBack(closeCallBack);

				this.getView().showForm(listShowParameter);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closed) {

		// Action ids are checked in order: snapshot, week roll, then the column dialogs, which are
		// the only ones needing a version.
		String actionid = closed.getActionId();

		if ("fastphotoset".equals(actionid)) {
			Map<String, Object> csettings = (Map<String, Object>) closed.getReturnData();
			if (csettings == null || csettings.get("op") == null) {
				return;
			}

			// The snapshot dialog returns "op" as an Integer: 1 runs the snapshot and 0 does
			// nothing.
			Integer action = (Integer) csettings.get("op");
			switch (action.intValue()) {
			case 0:
				break;
			case 1:
				this.runfp(csettings, this.getView());
				break;
			}
		}else if ("weekroll".equals(actionid)) {
			Object returnData = closed.getReturnData();

			if (returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;

				if (!rows.isEmpty()) {
					// Only the first selected row is used, in line with the single-select list.
					Long weekrollId = (Long) rows.get(0).getPrimaryKeyValue();

					WeekrollExecUtil.exec(weekrollId, false);
					this.getView().showSuccessNotification(
							ResManager.loadKDString("滚动计算任务已成功分发，请去滚动计划日志查看相关结果。",
									"FCPlanDataColumnentryPlugin_6", "mmc-mds-formplugin", new Object[0]));
				}
			}
		} else {

			String cycle = null;
			// The "Mon" default is always replaced by the version's dayofweek once a version is
			// present.
			String dayOfWeek = "Mon";

			DynamicObject cvrnnum = this.getModel().getDataEntity().getDynamicObject(CO_FCVRNNUM);

			if (cvrnnum == null) {
				return;
			}

			cycle = cvrnnum.getString("cytype");
			dayOfWeek = cvrnnum.getString("dayofweek");

			if (CO_NEWCOLUMN.equals(actionid)) {
				Map<String, Object> csettings = (Map<String, Object>) closed.getReturnData();

				if (csettings != null) {
					// The date dialog returns "op" as a String, unlike the snapshot dialog, and
					// only "ok" acts.
					String operate = (String) csettings.get("op");

					if (operate.equals("ok")) {
						Date start = (Date) csettings.get("starttime");
						Date end = (Date) csettings.get("endtime");

						List<Date> betweendates = DateUtil.getBetweenDates(start, end);
						// For adds, the raw day range is reduced to the dates that match the
						// version's cycle before columns are assigned.
						betweendates = this.getDetailDate(betweendates, cycle, dayOfWeek);

						this.distributionLocation(betweendates, false, false);
					}
				}
			} else if (CO_DELCOLUMN.equals(actionid)) {
				Map<String, Object> csettings = (Map<String, Object>) closed.getReturnData();

				if (csettings != null) {
					String operate = (String) csettings.get("op");

					if (operate.equals("ok")) {
						Date start = (Date) csettings.get("starttime");
						Date end = (Date) csettings.get("endtime");

						// Deletes use every day in the range unfiltered; delDistributionLocation
						// removes only the dates that actually exist in the date entry.
						List<Date> betweendates = DateUtil.getBetweenDates(start, end);

						this.distributionLocation(betweendates, true, false);
					}
				}
            }
        }
    }
	
	/**
	 * Runs the snapshot at once when runningtype is "0"; otherwise it creates a job and a schedule
	 * and enables the schedule. It always returns null.
	 */
	private String runfp(Map<String, Object> csetting, IFormView fv) {
		String rt = (String) csetting.get("runningtype");
		if ("0".equals(rt)) {
			FastPhotoUtils.runFastPhotoImediatly(csetting);

		} else {
			String jobId = FastPhotoUtils.createJob(csetting);

			String scheduleId = FastPhotoUtils.createPlan(jobId, csetting);

			ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
			scheduleManager.enableSchedule(scheduleId);
		}

		// Without a view, the run still happens but no notification is shown.
		if (fv != null)
			fv.showSuccessNotification(ResManager.loadKDString("快照任务已成功分发。", "FCPlanDataColumnentryPlugin_0",
					"mmc-mds-formplugin", new Object[0]));

		return null;
	}
	
	/**
	 * A new bill starts with every qty and receive column hidden until dates are assigned.
	 */
	public void createNewData(BizDataEventArgs e) {
		this.hideAllQtyColumn();
	}

	/**
	 * Reads the runtime metadata of mds_plandata on every call and turns any failure into a
	 * KDBizException with a localized message.
	 */
	private List<EntityItem<?>> getMetaCategoryField() {
		try {
			String entityId = MetadataDao.getIdByNumber(CO_MDS_PLANDATA, MetaCategory.Entity);
			EntityMetadata entityMetadata = MetadataDao.readRuntimeMeta(entityId,
					MetaCategory.Entity);

			return entityMetadata.getItems();
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("该实体对象的元数据已失效或弃用，系统无法读取该元数据。",
					"FCPlanDataColumnentryPlugin_1", "mmc-mds-formplugin", new Object[0]));
		}
	}
	
	/**
	 * Hides every field whose key contains "qty" or "receive"; that also hides the hisqty fields,
	 * which showHisData shows again afterwards.
	 */
	private void hideAllQtyColumn() {
		List<EntityItem<?>> items = getMetaCategoryField();
		for (EntityItem<?> item : items) {
			String key = item.getKey();

			if (key.contains(CO_QTY)) {
				this.getView().setVisible(Boolean.FALSE, new String[] { key });
			}
			if (key.contains(CO_RECEIVE)) {
				this.getView().setVisible(Boolean.FALSE, new String[] { key });
			}
		}
	}

	public void afterF7Select(AfterF7SelectEvent event) {

		if (event.getSource() instanceof MaterielEdit) {
		}

		// Nothing happens when the version is cleared.
		DynamicObject cvrnnum = this.getModel().getDataEntity().getDynamicObject(CO_FCVRNNUM);
		if (cvrnnum == null) {
			return;
		}

		// Copies the version number into billno, then clears the field's biz-changed flag so the
		// copy does not count as a user edit.
		getModel().getDataEntity().set("billno", cvrnnum.getString("number"));
		int ordinal = getModel().getProperty("billno").getOrdinal();
		getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);

		QFilter filter = new QFilter("fcvrnnum", QCP.equals, cvrnnum.getPkValue());
		QFilter[] filters = new QFilter[] { filter };
		// Old date mappings are dropped, because the dates are rebuilt for the newly chosen
		// version.
		this.getModel().deleteEntryData("dateentity");

		DynamicObjectCollection colls = QueryServiceHelper.query("mds_plandata", "id", filters);
		// If a bill already exists for this version, it is loaded and the method returns early,
		// skipping the column allocation below.
		if (colls.size() > 0) {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(colls.get(0).getLong("id"), "mds_plandata");
			if (this.getView() instanceof BillView) {
				((BillView) this.getView()).load(bill.getPkValue());
				this.getView().updateView(CO_ENTRYENTITY);
				this.togglePlanObjectFields();
				return;
			}

		} else {

			// No bill exists yet, so the entry rows are cleared before fresh columns are laid out.
			this.clearEntryRows();

		}

		List<Date> dates = this.getDateByVersionInfo();
		// isAuto true is the only path that also creates delivery (receive) columns.
		this.distributionLocation(dates, false, true);

		this.showHisData();

		this.togglePlanObjectFields();
	}

	/**
	 * Clears only the entry rows; header fields are left as they are.
	 */
	private void clearEntryRows() {
		this.getModel().deleteEntryData(CO_ENTRYENTITY);
	}

	private void delDistributionLocation(List<Date> dates) {
		DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_DATEENTITY);
		DynamicObjectCollection collfields = this.getModel().getEntryEntity(CO_ENTRYENTITY);

		List<Integer> resultInt = new ArrayList<>();
		List<String> delfield = new ArrayList<>();

		// A date matches only on an exact Date comparison, so a time-of-day difference means no
		// match.
		for (Date date : dates) {
			for (int n = 0; n < colls.size(); n++) {
				Date targetdate = colls.get(n).getDate(CO_TARGETDATE);
				String fieldkey = colls.get(n).getString(CO_FIELDKEY);

				if (date.compareTo(targetdate) == 0) {
					resultInt.add(n);
					delfield.add(fieldkey);
				}
			}
		}

		// Zeroes the freed column on every row and refreshes its total; the key returns to the
		// free pool, so a later date using it starts from zero instead of old quantities.
		for (String key : delfield) {
			for (DynamicObject obj : collfields) {
				
				obj.set(key, BigDecimal.ZERO);
				this.setSummaryQty(obj);
			}
		}

		// All matched date rows are removed in a single call, after the values have been zeroed.
		this.getModel().deleteEntryRows(CO_DATEENTITY, resultInt.stream().mapToInt(Integer::valueOf).toArray());
		
		this.getView().updateView(CO_ENTRYENTITY);

	}

	/**
	 * 若日期存在，则不处理，若不存在，新增到新的行中
	 * 
	 * @param dates
	 */
	private void updateDistributionLocation(List<Date> dates) {
		// Free keys are the metadata keys starting with "qty" minus those already in the date entry,
		// kept in metadata order.
		List<EntityItem<?>> items = getMetaCategoryField();

		List<String> metaQtyField = new ArrayList<>();
		Map<Date, Object[]> dateEntityMap = new HashMap<>();

		List<Date> resultDate = new ArrayList<>();

		for (EntityItem<?> item : items) {
			String key = item.getKey();

			// Only qty1..qty150 hold plan quantities; the hisqty keys belong to the history.
			if (key.startsWith(CO_QTY)) {
				metaQtyField.add(key);
			}
		}

		DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_DATEENTITY);
		for (DynamicObject obj : colls) {
			String fieldkey = obj.getString(CO_FIELDKEY);
			Date targetdate = obj.getDate(CO_TARGETDATE);
			Integer seq = obj.getInt(CO_SEQ);

			Object[] value = { fieldkey, seq };
			dateEntityMap.put(targetdate, value);

			metaQtyField.remove(fieldkey);
		}

		// Sorts the new dates ascending so earlier dates take the earlier free keys.
		Collections.sort(dates, new Comparator<Date>() {

			@Override
			public int compare(Date o1, Date o2) {
				return o1.compareTo(o2);
			}
		});

		// Dates already present in the date entry are skipped, so re-adding a range never
		// duplicates a column.
		for (Date date : dates) {
			if (!dateEntityMap.containsKey(date)) {
				resultDate.add(date);
			}
		}

		TableValueSetter vs = new TableValueSetter();
		int row = 0;
		// Each new date takes the first free key, which is then removed from the pool; for
		// example, free keys A, B and new dates d1 < d2 give d1 → A and d2 → B. When the qty keys
		// run out, the remaining (latest) dates get no column.
		for (Date date : resultDate) {
			if (metaQtyField.isEmpty()) {
				break;
			}
			String fieldkey = metaQtyField.get(0);
			vs.set(CO_FIELDKEY, fieldkey, row);
			vs.set(CO_TARGETDATE, date, row);
			vs.set(CO_DELIVERYCOLUMN, Boolean.FALSE, row);
			metaQtyField.remove(fieldkey);
			row++;
		}
		// 批量新增行
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(CO_DATEENTITY, vs);
	}

	/**
	 * 创建交货期，不影响原有日期位置信息
	 */
	private void createReceiveLocation() {
		// The version is dereferenced without a check; callers reach this method only after a
		// version is known.
		String cycle = this.getModel().getDataEntity().getDynamicObject("fcvrnnum").getString("cytype");

		int preday = 0;

		List<Date> listdate = new ArrayList<>();

		// Daily cycle: ends yesterday and starts CO_RECEIVECOUNT days before that.
		if ("0".equals(cycle)) {
			preday = CO_RECEIVECOUNT * -1;

			Calendar startcal = Calendar.getInstance();
			startcal.add(Calendar.DAY_OF_YEAR, -1);
			Date endtime = startcal.getTime();

			startcal.add(Calendar.DAY_OF_YEAR, preday);
			Date starttime = startcal.getTime();

			listdate = DateUtil.getBetweenDates(starttime, endtime);

		} else if ("1".equals(cycle)) {
			// Weekly cycle: looks back (4 + 1) * 7 = 35 days from now and keeps each week's start
			// date.
			preday = (CO_RECEIVECOUNT + 1) * -7;

			Calendar startcal = Calendar.getInstance();
			Date endtime = startcal.getTime();

			startcal.add(Calendar.DAY_OF_YEAR, preday);
			Date starttime = startcal.getTime();

			List<Map<String, Object>> historyDate = DateUtil.getBetweenWeeks(starttime, endtime);

			for (Map<String, Object> map : historyDate) {
				Date startdate = (Date) map.get("startDate");

				Date currWeekMonday = DateUtil.findMondayCurrentWeek(endtime);

				// The current week's Monday is excluded, so only past weeks get delivery columns.
				if (currWeekMonday.compareTo(startdate) != 0) {
					listdate.add(startdate);
				}
			}
		}

		List<EntityItem<?>> items = getMetaCategoryField();

		List<String> metaQtyField = new ArrayList<>();
		Map<Date, Object[]> dateEntityMap = new HashMap<>();

		List<Date> resultDate = new ArrayList<>();

		// Same free-pool logic as updateDistributionLocation, but over the "receive" keys; other
		// cycles leave listdate empty and add nothing.
		for (EntityItem<?> item : items) {
			String key = item.getKey();

			if (key.contains(CO_RECEIVE)) {
				metaQtyField.add(key);
			}
		}

		DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_DATEENTITY);
		for (DynamicObject obj : colls) {
			String fieldkey = obj.getString(CO_FIELDKEY);
			Date targetdate = obj.getDate(CO_TARGETDATE);
			Integer seq = obj.getInt(CO_SEQ);

			Object[] value = { fieldkey, seq };
			dateEntityMap.put(targetdate, value);

			metaQtyField.remove(fieldkey);
		}

		Collections.sort(listdate, new Comparator<Date>() {

			@Override
			public int compare(Date o1, Date o2) {
				return o1.compareTo(o2);
			}
		});

		for (Date date : listdate) {
			if (!dateEntityMap.containsKey(date)) {
				resultDate.add(date);
			}
		}

		TableValueSetter vs = new TableValueSetter();
		int row = 0;

		for (Date date : resultDate) {
			// When the receive keys run out, the remaining dates are skipped without an error.
			if (metaQtyField.size() > 0) {
				String fieldkey = metaQtyField.get(0);
				vs.set(CO_FIELDKEY, fieldkey, row);
				vs.set(CO_TARGETDATE, date, row);
				// Delivery columns are flagged so sortDateCompartTable keeps them hidden.
				vs.set(CO_DELIVERYCOLUMN, Boolean.TRUE, row);
				metaQtyField.remove(fieldkey);
				row++;
			}
		}

		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(CO_DATEENTITY, vs);
	}

	/**
	 * 增加或删除日期列
	 * 
	 * @param dates
	 */
	private void distributionLocation(List<Date> dates, boolean isDel, boolean isAuto) {
		// Changes the date entry first, then pushes the batch-created rows into the model cache,
		// then re-renders the columns and history captions, which read that entry.
		if (isDel) {
			this.delDistributionLocation(dates);
		} else {
			this.updateDistributionLocation(dates);
			if (isAuto)
				this.createReceiveLocation();
		}

		((AbstractFormDataModel) this.getModel()).updateCache();

		sortDateCompartTable();
		this.showHisData();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Uses the entity id here, while setDefaultPlanScope checks the form id.
		String entityId = ((BillView) this.getView()).getEntityId();
		FormOperate operate = (FormOperate) args.getSource();
        if (("mds_mdsplandata".equals(entityId) || "mds_dpsplandata".equals(entityId)) && ("save".equals(operate.getOperateKey()) || "submit".equals(operate.getOperateKey()))) {
			DynamicObject version = (DynamicObject) this.getModel().getValue("fcvrnnum");
			// Save and submit are cancelled without a version.
			if (version == null) {
				getView().showTipNotification(ResManager.loadKDString("“版本号”为空，请给其赋值。",
						"FCPlanDataColumnentryPlugin_4", "mmc-mds-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			} else {
				DynamicObjectCollection detailentry = this.getModel().getEntryEntity(CO_ENTRYENTITY);

				if (detailentry == null) {
					return;
				}

				// 判断供应组织是否为空
				Iterator<DynamicObject> detailentryIts = detailentry.iterator();
				int m = 0;
				while (detailentryIts.hasNext()) {

					DynamicObject dyn = detailentryIts.next();

					// A row missing its supply org gets the version's default org; if there is no
					// default, the operation is cancelled at the first such row.
					if (version.get("defaultorg") != null && dyn.get("prodorg") == null) {
						this.getModel().setValue("prodorg", version.getLong("defaultorg.id"), m);
					} else if (dyn.get("prodorg") == null) {
						this.getView()
								.showTipNotification(ResManager.loadKDString("需求明细中存在“供应组织”为空，请给其赋值。",
										"FCPlanDataColumnentryPlugin_2", "mmc-mds-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}

					m++;
				}

				// Runs after the org fill-in so the newly set orgs also get default plan scopes.
				this.setDefaultPlanScope();
			}
		} else if ("modify".equals(operate.getOperateKey())) {
			String billstatus = String.valueOf(this.getModel().getValue("billstatus"));
			// A bill in status B (submitted) cannot be modified.
			if (StringUtils.equals(billstatus, "B")) {
				this.getView().showTipNotification(ResManager.loadKDString("已提交不能进行修改操作。",
						"FCPlanDataColumnentryPlugin_3", "mmc-mds-formplugin", new Object[0]));
				args.setCancel(true);
			}

		}

		// Reached only when no check above returned early, so a cancelled save/submit skips the
		// save-first step.
		if ("submit".equals(operate.getOperateKey())) {
			this.saveBeforeSubmit(args);
		}

		if("save".equals(operate.getOperateKey())){
			// 设置默认配置ID
			FCPlanDataHelper.setMaterialDefaultConfig(getView());
		}

	}

	/**
	 * With unsaved changes, this submit is always cancelled and a save is run first; when the save
	 * succeeds, submit is invoked again with ignoreValidation set.
	 */
	private void saveBeforeSubmit(BeforeDoOperationEventArgs args) {
		if (this.getModel().getDataChanged()) {

			OperationResult re = this.getView().invokeOperation("save");// 先保存
			if (!re.isSuccess()) {
				args.setCancel(true);
			} else {
				args.setCancel(true);
				OperateOption submitOption = OperateOption.create();
				submitOption.setVariableValue("ignoreValidation", String.valueOf(true));
				this.getView().invokeOperation("submit", submitOption);
			}
		}
	}

	private void sortDateCompartTable() {
		// Hides every qty and receive column first, so only columns mapped in the date entry end
		// up visible.
		this.hideAllQtyColumn();
		DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_DATEENTITY);

		// Sorts the date entry in place by target date, which fixes the left-to-right column
		// order.
		Collections.sort(colls, new Comparator<DynamicObject>() {

			@Override
			public int compare(DynamicObject obj1, DynamicObject obj2) {
				Date o1 = obj1.getDate(CO_TARGETDATE);
				Date o2 = obj2.getDate(CO_TARGETDATE);
				return o1.compareTo(o2);
			}
		});

		List<GridConfigurationRow> coltype = new ArrayList<GridConfigurationRow>();
		coltype.addAll(PlanDataToFcDataTranUtil.getFixColumn(getView().getFormShowParameter().getFormId()));
		String signNumber = this.getModel().getDataEntityType().getName();
		// These two entity names get an "actual" column plus a group column whose children are the
		// date columns; any other entity gets the date columns appended flat.
		if ("mds_forecastplandata".equals(signNumber) || "mds_mdsplandata".equals(signNumber)) {
			// 日期列放入分组中
			List<GridConfigurationRow> coltypeGroup = new ArrayList<GridConfigurationRow>();
			for (DynamicObject obj : colls) {
				GridConfigurationRow gridrow = new GridConfigurationRow();
				gridrow.setFieldKey(obj.getString(CO_FIELDKEY));
				gridrow.setFieldName(new LocaleString(obj.getString(CO_TARGETDATE)));
				coltypeGroup.add(gridrow);
			}
			GridConfigurationRow gridrow = new GridConfigurationRow();
			gridrow.setFieldKey("actual");
			gridrow.setFieldName(new LocaleString(""));
			coltype.add(gridrow);
			gridrow = new GridConfigurationRow();
			gridrow.setFieldKey("entryfieldgroupap");
			gridrow.setFieldName(new LocaleString(""));
			gridrow.setChildren(coltypeGroup);
			coltype.add(gridrow);
		} else {
			for (DynamicObject obj : colls) {
				GridConfigurationRow gridrow = new GridConfigurationRow();
				gridrow.setFieldKey(obj.getString(CO_FIELDKEY));
				gridrow.setFieldName(new LocaleString(obj.getString(CO_TARGETDATE)));
				coltype.add(gridrow);
			}
		}

		// The configuration must be rendered before the captions below, which then overwrite each
		// date column's title.
		GridConfigRenderUtils.renderGridConfig(getView(), CO_ENTRYENTITY, coltype);
        for (DynamicObject obj : colls) {
            String fieldkey = obj.getString(CO_FIELDKEY);
            Date targetdate = obj.getDate(CO_TARGETDATE);

			// Every key in the date entry must resolve to a QtyEdit control for this assignment to hold.
			QtyEdit qty = this.getControl(fieldkey);
			DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
			String formatDateStr = dFormat.format(targetdate);
			// Delivery columns get a caption but stay hidden; plan quantity columns are shown.
			if (fieldkey.indexOf("receive") >= 0) {
				qty.setCaption(new LocaleString(formatDateStr));
				getView().setVisible(Boolean.FALSE, new String[] { fieldkey });
			} else {
				qty.setCaption(new LocaleString(formatDateStr));
				getView().setVisible(Boolean.TRUE, new String[] { fieldkey });
			}
		}

	}


	/**
	 * 取周期段日期
	 * 
	 * @return
	 */
	private List<Date> getDateByVersionInfo() {
		DynamicObject cvrnnum = this.getModel().getDataEntity().getDynamicObject(CO_FCVRNNUM);

		// Delegates the period calculation to DateUtil using the version object.
		return DateUtil.getDateByVersionInfo(cvrnnum);
	}

	private List<Date> getDetailDate(List<Date> workdates, String cycletype, String dayOfWeek) {

		// "0" keeps every day; "1" and "3" keep the days that appear in DateUtil's week or month
		// offsets for the given dayOfWeek, in input order; "2" and any other type have no period
		// dates (as DateUtil gives none for them), so they keep no day.
		switch (cycletype) {
		case "0":

			return workdates;
		case "1":

			List<Date> mondaysOffset = DateUtil.getMondaysOffset(workdates, dayOfWeek);

			return workdates.stream().filter(mondaysOffset::contains).collect(Collectors.toList());
		case "2":

			return new ArrayList<>();
		case "3":

			List<Date> monthOffset = DateUtil.getMonthOffset(workdates, dayOfWeek);

			return workdates.stream().filter(monthOffset::contains).collect(Collectors.toList());

		default:

			return new ArrayList<>();
		}
	}

	public void beforeBindData(EventObject e) {

		// Hides every qty and receive column before binding, so none flashes up before the date
		// mapping is applied.
		this.hideAllQtyColumn();
	}

	@Override
	public void afterBindData(EventObject e) {
		// A version passed in as a custom parameter is applied through setValue, so the usual
		// change handling runs.
		Object vrn = this.getView().getFormShowParameter().getCustomParam("fcvrnnum");
		if (vrn != null) {
			this.getModel().setValue("fcvrnnum", vrn);
		}

		sortDateCompartTable();

		// The material cache must exist before setEntryLevel, which reads it without querying.
		buildCacheMaterial(buildCacheMaterialFilter());


		DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_ENTRYENTITY);
		for (DynamicObject obj : colls) {
			this.setEntryLevel(obj);
		}

		for (DynamicObject obj : colls) {
			this.setSummaryQty(obj);
		}

		// Only status A hides the modify button; any other status shows it.
		String billstatus = this.getModel().getDataEntity().getString("billstatus");
		if ("A".equals(billstatus)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "bar_modify" });// 隐藏修改按钮
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { "bar_modify" });// 显示修改按钮
		}
		this.showHisData();

		// Levels and totals written above are computed, not user input, so the dirty flag is
		// cleared to stop them triggering save prompts or the save-first step in saveBeforeSubmit.
		this.getModel().setDataChanged(false);

		this.getView().updateView(CO_ENTRYENTITY);

		this.togglePlanObjectFields();

		// 查看状态下，根据场景隐藏或锁定新增行和删除行
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// In view mode, audit-flow scenes keep the row buttons visible but disabled; other scenes
		// hide the row and column buttons altogether.
		if (OperationStatus.VIEW.equals(status)) {
			String scene = this.getView().getFormShowParameter().getCustomParam("SCENE");
			Container container = this.getView().getControl("tabpageap");
			if ("AUDITFLOW".equals(scene)) {
				container.getView().setEnable(Boolean.FALSE, new String[] { "newentry" });
				container.getView().setEnable(Boolean.FALSE, new String[] { "delentry" });
			} else {
				container.getView().setVisible(Boolean.FALSE, new String[] { "newentry" });
				container.getView().setVisible(Boolean.FALSE, new String[] { "delentry" });
				container.getView().setVisible(Boolean.FALSE, new String[] { "delcolumn" });
				container.getView().setVisible(Boolean.FALSE, new String[] { "newcolumn" });
			}
		}
	}
	
	private void setMaterialHisData(DynamicObject entry) {
			DynamicObject dy = getModel().getDataEntity(true);
			// The key fields for history lookup depend on the version type, so rows are matched by
			// those fields rather than by row id.
			String vertype = dy.getString("fcvrnnum.vertype");
			List<String> uniqueKeyList = PlanDataFieldsSetter.getHisDataKey(vertype);
			String historyKey = MDSHistoryDataHelper.buildHistoryKey(uniqueKeyList, entry);
			Map<String, List<BigDecimal>> valueMap = nodeHisDataThreadLocal.get();
			List<BigDecimal> valList = null;
			if (valueMap != null) {
				valList = valueMap.get(historyKey);
			}
			// With no history for the key, hisqty9..hisqty1 are set to 0.0.
			if (valList == null || valList.isEmpty()) {
				for (int i = 9;  i > 0; i--) {
					entry.set("hisqty" + i, 0.0);
				}
			} else {
				Iterator<BigDecimal> it = valList.iterator();				
				// Values fill from hisqty9 downward and anything past the ninth is ignored; a null
				// value skips its slot and leaves it as is, so [10, null, 7] gives hisqty9 = 10,
				// hisqty8 untouched and hisqty7 = 7.
				int index = 9;
				while(it.hasNext()) {
					BigDecimal v = it.next();
					if (v != null) {
						if (index > 0) {
							entry.set("hisqty" + index, v);
						}	
					}
					index--;
				}
			}

	}		

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// Each grid bind re-applies the column layout and history captions, which a rebind would
		// otherwise reset.
		this.sortDateCompartTable();
		this.showHisData();
	}

    private void buildCacheHisData(Object vrnPk, String cytype, String dayofweek) {
        try (TXHandle txHandle = TX.requiresNew()) {
            log.info("mds_plandata开始缓存 nodeHisDataThreadLocal....");
            // Loads history only when the ThreadLocal is empty; showHisData empties it first.
            if (nodeHisDataThreadLocal.get() == null) {
                nodeHisDataThreadLocal.set(MDSHistoryDataHelper.getHistoryDataByVersionId(vrnPk, cytype, dayofweek));
            }
            log.info("mds_plandata开始缓存 nodeHisDataThreadLocal....");
        }
    }
	
	private void showHisData() {
		String formId = ((BillView) this.getView()).getFormId();
		// History columns apply only to these two form ids.
		if ("mds_forecastplandata".equals(formId) || "mds_mdsplandata".equals(formId)) {
			DynamicObject dy = getModel().getDataEntity(true);
			String cytype = dy.getString("fcvrnnum.cytype");
			Object vrnPk = dy.getLong("fcvrnnum.id");
			String dayofweek = dy.getString("fcvrnnum.dayofweek");
			DynamicObjectCollection colls = this.getModel().getEntryEntity(CO_ENTRYENTITY);

            // Read anew for the bill's current version: a pooled thread may still hold the history
            // of another version.
            nodeHisDataThreadLocal.remove();
            if (vrnPk != null) {
                buildCacheHisData(vrnPk, cytype, dayofweek);
            }

            for (DynamicObject obj : colls) {
                this.setMaterialHisData(obj);
            }
            
            // History dates come from the cycle type, today and the week day.
            List<Date> hisDateList = MDSHistoryDataHelper.getHistoryDateByCytype(cytype, new Date(), dayofweek);

            Iterator<Date> it = hisDateList.iterator();
			// Captions run in reverse: with 3 dates a, b, c, a labels hisqty3, b labels hisqty2
			// and c labels hisqty1, while the values fill from hisqty9 downward.
			int index = hisDateList.size();
			StringBuilder fieldKeySb = new StringBuilder();
			while(it.hasNext()) {
				fieldKeySb.setLength(0);
				fieldKeySb.append("hisqty").append(index);
				Date targetdate = it.next();
				String fieldkey = fieldKeySb.toString();
				QtyEdit qty = this.getControl(fieldkey);
				DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
				String formatDateStr = dFormat.format(targetdate);
				qty.setCaption(new LocaleString(formatDateStr));
				getView().setVisible(Boolean.TRUE, new String[] { fieldkey });
				index--;
			}
		}
	}

    /**
     * 是否按选择的"计划对象"隐藏/显示相关字段
     */
    private void togglePlanObjectFields() {
        // Nothing changes without a version.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject fcvrnObj = dataEntity.getDynamicObject(CO_FCVRNNUM);

		if (fcvrnObj == null) {
			return;
        }

        String planobject = fcvrnObj.getString("planobject");
        // Only "productmodel" switches to sales-model mode; any other plan object keeps the
        // material fields.
        boolean isProductModel = PLANOBJECT_PRODUCTMODEL.equals(planobject);

        // 隐藏物料相关字段
        this.getView().setVisible(!isProductModel, "material", CO_MATERIALNAME, CO_BASEUNIT, "productmodel", "productline", "productfamily", "productseries");
        // 显示销售型谱
        this.getView().setVisible(isProductModel, CO_PRODUCTMODEL_P, "productmodelname");
		// 销售型谱必录
		this.setFieldMustInput(isProductModel, CO_PRODUCTMODEL_P);
		// 物料必录
		this.setFieldMustInput(!isProductModel, "material");
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
		// Config ids are limited to the current row's material; with no material, the list is
		// shown unfiltered.
		if ("configid".equals(name)) {
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			int rowIndex = this.getModel().getEntryCurrentRowIndex(CO_ENTRYENTITY);
			DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
			if (material != null) {
				QFilter filter = new QFilter("material", QCP.equals, material.getPkValue());
				showParameter.getListFilterParameter().setFilter(filter);
			}
		} else if ("planscope".equals(name)) {
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			int rowIndex = this.getModel().getEntryCurrentRowIndex(CO_ENTRYENTITY);
			DynamicObject prodorg = (DynamicObject) getModel().getValue("prodorg", rowIndex);
			DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
			// Starts from a filter that matches no records, so plan scopes can be picked only once
			// both supply org and material are set.
			QFilter filter = new QFilter("1", QCP.equals, 2);
			if (prodorg != null && material != null) {
				// The helper returns the scope ids valid for this org and material pair.
				List<Long> planScopeIds = FCPlanDataHelper.getPlanScopeIds(prodorg.getLong("id"), material.getLong("id"));

				filter = new QFilter("id", QCP.in, planScopeIds);
			}
			showParameter.getListFilterParameter().setFilter(filter);
		}
	}

	/**
	 * 字段必录
	 * @param mustInput 是否必录
	 * @param keys 字段key列表
	 */
	private void setFieldMustInput(boolean mustInput, String ... keys) {
		for (String key : keys) {
			Control control = this.getControl(key);
			if (control instanceof FieldEdit) {
				FieldEdit fieldEdit = (FieldEdit) control;
				fieldEdit.setMustInput(mustInput);
				IDataEntityProperty property = fieldEdit.getProperty();
				if (property instanceof BasedataProp) {
					((BasedataProp) property).setMustInput(mustInput);
				} else if (property instanceof FieldProp) {
					((FieldProp) property).setMustInput(mustInput);
				}
			}
		}
	}
}
