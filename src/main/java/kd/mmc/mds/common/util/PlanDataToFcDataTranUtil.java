/*
 * Carries forecast data (mds_data) over to the plan data bill (mds_plandata) of its version, in
 * the layout the plan data forms read: one dateentity row a date node naming its quantity column
 * (qty1, qty2, ... in date order), one entryentity row a material holding its quantity in each
 * column. A weekly version (cytype "1") has a column a week, its first day a Monday, holding the
 * sum of the week's date nodes. It also gives the fixed columns of the plan data grids and carries
 * the plan data's status back to the forecast data.
 */
package kd.mmc.mds.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PlanDataToFcDataTranUtil {
    private static final int COLUMNS = 150;
    private static final List<String> COMMON = List.of("material", "materialname", "baseunit", "productmodel_p",
            "productmodelname", "productmodel", "productline", "productfamily", "productseries", "prodorg",
            "level0", "level1", "level2", "level3", "level4", "summary");
    private static final List<String> MDS = List.of("configid", "planscope", "plangp", "remark", "entrymodifier");
    private static final List<String> HISTORY = List.of("hisqty1", "hisqty2", "hisqty3", "hisqty4", "hisqty5",
            "hisqty6", "hisqty7", "hisqty8", "hisqty9");

    private PlanDataToFcDataTranUtil() {
    }

    /** Rewrites the version's plan data from its forecast data and names that bill on the sync log. */
    public static void tranFcDataToPlanDataByTask(String versionNumber, Object syncLogPk) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mds_data", "fcvrnnum,detailentity",
                new QFilter[] { new QFilter("fcvrnnum.number", "=", versionNumber) });
        if (data == null) {
            return;
        }
        DynamicObject version = data.getDynamicObject("fcvrnnum");
        boolean weekly = "1".equals(version.getString("cytype"));
        Map<Object, DynamicObject> materials = new LinkedHashMap<>();
        Map<Object, Map<Date, BigDecimal>> qtys = new LinkedHashMap<>();
        TreeSet<Date> dates = new TreeSet<>();
        for (DynamicObject row : data.getDynamicObjectCollection("detailentity")) {
            Date date = row.getDate("datenode");
            DynamicObject material = row.getDynamicObject("materialid");
            if (date != null && material != null) {
                date = weekly ? DateUtil.getTheWeekStart(date, Calendar.MONDAY) : date;
                dates.add(date);
                materials.put(material.getPkValue(), material);
                qtys.computeIfAbsent(material.getPkValue(), k -> new TreeMap<>()).merge(date, row.getBigDecimal("qty"), BigDecimal::add);
            }
        }
        if (dates.size() > COLUMNS) {
            throw new KDBizException(ResManager.loadKDString("分录时间节点超过150列。", "PlanDataToFcDataTranUtil_0", "mmc-mds-common"));
        }
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("mds_plandata", "id",
                new QFilter[] { new QFilter("fcvrnnum", "=", version.getPkValue()) });
        if (plan == null) {
            plan = BusinessDataServiceHelper.newDynamicObject("mds_plandata");
            plan.set("fcvrnnum", version);
            plan.set("billno", versionNumber);
        }
        DynamicObjectCollection columns = plan.getDynamicObjectCollection("dateentity");
        DynamicObjectCollection entry = plan.getDynamicObjectCollection("entryentity");
        columns.clear();
        entry.clear();
        List<Date> order = new ArrayList<>(dates);
        for (Date date : order) {
            DynamicObject column = columns.addNew();
            column.set("fieldkey", "qty" + (order.indexOf(date) + 1));
            column.set("targetdate", date);
            column.set("deliverycolumn", Boolean.FALSE);
        }
        qtys.forEach((material, byDate) -> {
            DynamicObject row = entry.addNew();
            row.set("material", materials.get(material));
            byDate.forEach((date, qty) -> row.set("qty" + (order.indexOf(date) + 1), qty));
        });
        SaveServiceHelper.save(new DynamicObject[] { plan });
        DynamicObject syncLog = BusinessDataServiceHelper.loadSingle(syncLogPk, "mds_syncplanlog");
        syncLog.set("plandata", plan);
        SaveServiceHelper.update(syncLog);
    }

    /**
     * The grid columns before the date columns: the row's material or sales model, supply org,
     * product levels and total; the MDS and DPS forms add config id, plan scope, plan group,
     * remark and modifier; the forecast and MDS forms add the history columns.
     */
    public static List<GridConfigurationRow> getFixColumn(String formId) {
        List<String> keys = new ArrayList<>(COMMON);
        if (!"mds_forecastplandata".equals(formId)) {
            keys.addAll(MDS);
        }
        if ("mds_forecastplandata".equals(formId) || "mds_mdsplandata".equals(formId)) {
            keys.addAll(HISTORY);
        }
        List<GridConfigurationRow> columns = new ArrayList<>();
        for (String key : keys) {
            GridConfigurationRow column = new GridConfigurationRow();
            column.setFieldKey(key);
            column.setFieldName(new LocaleString(key));
            columns.add(column);
        }
        return columns;
    }

    /** The forecast data of the version take the status of its plan data. */
    public static void tranPlanDataToFcDataStatus(String versionNumber) {
        QFilter[] ofVersion = { new QFilter("fcvrnnum.number", "=", versionNumber) };
        DynamicObject plan = QueryServiceHelper.queryOne("mds_plandata", "billstatus", ofVersion);
        if (plan == null) {
            return;
        }
        DynamicObject[] fcData = BusinessDataServiceHelper.load("mds_data", "billstatus", ofVersion);
        for (DynamicObject data : fcData) {
            data.set("billstatus", plan.getString("billstatus"));
        }
        SaveServiceHelper.save(fcData);
    }
}
