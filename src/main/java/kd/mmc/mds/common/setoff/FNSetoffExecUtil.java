/*
 * The setoff run of a setoff log (mds_setofflog). It nets the forecast of the log's setting's
 * version against the actual bills the setting names and stores the result as setoff report
 * rows (mds_fnreport, table t_mds_fnreport).
 * - Forecast: the detail rows (t_mds_fcdatadtlent) of the version's forecast data (mds_data),
 *   summed by material and date node.
 * - Actual bills: the setting's rows name field mappings (supply side gfdataid, sales side
 *   xfdataid); each mapping row pairs a field of a source bill type with a report field. Every
 *   named bill type is read once, through the fields mapped to materialid, fordate and actualqty.
 * - Netting: an actual row counts for the latest forecast node of its material on or before its
 *   date (none: not counted). A node's setoff quantity is the lesser of its forecast and its
 *   actual quantity. The setting's and version's earlier report rows are replaced.
 * The log is saved after each step with an entry and its percent, and ends at 100 (status A)
 * with its end date and the minutes taken.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FNSetoffExecUtil {
    private static final DBRoute ROUTE = new DBRoute("pur");
    private static final String[] MAPPED = {"materialid", "fordate", "actualqty"};

    private FNSetoffExecUtil() {
    }

    public static void exec(DynamicObject setofflog) {
        Date start = new Date();
        setofflog.set("startdate", start);
        DynamicObject setting = setofflog.getDynamicObject("setoffsetting");
        DynamicObject version = setting == null ? null : setting.getDynamicObject("setoffverid");
        if (version == null) {
            finish(setofflog, start, "冲减设置或其冲减版本为空，请检查。");
            return;
        }
        step(setofflog, 10, "开始冲减计算。");
        // material -> date node -> {forecast, actual}
        Map<Long, TreeMap<Date, BigDecimal[]>> nodes = new TreeMap<>();
        QFilter ofVersion = new QFilter("fcvrnnum", "=", version.getPkValue());
        DataSet rows = QueryServiceHelper.queryDataSet("setoffForecast", "mds_data",
                "detailentity.materialid materialid,detailentity.datenode datenode,detailentity.qty qty", new QFilter[] {ofVersion}, null);
        for (Row row : rows.filter("materialid is not null")) {
            BigDecimal[] node = nodes.computeIfAbsent(row.getLong("materialid"), k -> new TreeMap<>())
                    .computeIfAbsent(row.getDate("datenode"), k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            node[0] = node[0].add(row.getBigDecimal("qty"));
        }
        rows.close();
        step(setofflog, 30, String.format("读取预测数据：%s个物料。", nodes.size()));
        Map<String, Map<String, String>> billTypes = mappings(setting);
        int done = 0;
        for (Map.Entry<String, Map<String, String>> billType : billTypes.entrySet()) {
            String message = net(billType.getKey(), billType.getValue(), nodes);
            step(setofflog, 30 + 60 * ++done / billTypes.size(), message);
        }
        DB.execute(ROUTE, "delete from t_mds_fnreport where fsetid = ? and fsetoffverid = ?",
                new Object[] {setting.getPkValue(), version.getPkValue()});
        List<DynamicObject> report = new ArrayList<>();
        nodes.forEach((material, dates) -> dates.forEach((date, qty) -> {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("mds_fnreport");
            row.set("setid", setting);
            row.set("setoffverid", version);
            row.set("materialid", material);
            row.set("fordate", date);
            row.set("forecastqty", qty[0]);
            row.set("actualqty", qty[1]);
            row.set("setoffqty", qty[0].min(qty[1]).max(BigDecimal.ZERO));
            report.add(row);
        }));
        SaveServiceHelper.save(report.toArray(new DynamicObject[0]));
        finish(setofflog, start, String.format("冲减计算完成，写入冲减报表%s行。", report.size()));
    }

    /** The bill types the setting's mappings name, each with its report field -> bill field. */
    private static Map<String, Map<String, String>> mappings(DynamicObject setting) {
        Map<String, Map<String, String>> billTypes = new LinkedHashMap<>();
        for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
            for (String side : new String[] {"gfdataid", "xfdataid"}) {
                DynamicObject fieldSet = row.getDynamicObject(side);
                for (DynamicObject map : fieldSet == null ? List.<DynamicObject>of() : fieldSet.getDynamicObjectCollection("entryentity")) {
                    DynamicObject sourceType = map.getDynamicObject("sourcetype");
                    if (sourceType != null) {
                        billTypes.computeIfAbsent((String) sourceType.getPkValue(), k -> new HashMap<>())
                                .put(map.getString("targetfieldkey"), map.getString("srcfieldkey"));
                    }
                }
            }
        }
        return billTypes;
    }

    /** Adds the bill type's actual quantities to the forecast nodes; says what it read. */
    private static String net(String entity, Map<String, String> fields, Map<Long, TreeMap<Date, BigDecimal[]>> nodes) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        StringBuilder select = new StringBuilder();
        for (String target : MAPPED) {
            String key = fields.get(target);
            if (key == null) {
                return String.format("来源单据“%s”缺少物料、预测日期或实际数量的字段映射，已跳过。", type.getDisplayName());
            }
            IDataEntityProperty prop = type.findProperty(key);
            String path = prop.getParent() == type ? key : prop.getParent().getName() + "." + key;
            select.append(select.length() == 0 ? "" : ",").append(path).append(' ').append(target);
        }
        int counted = 0;
        for (DynamicObject bill : QueryServiceHelper.query(entity, select.toString(), null)) {
            TreeMap<Date, BigDecimal[]> dates = nodes.get(bill.getLong("materialid"));
            Date date = bill.getDate("fordate");
            Map.Entry<Date, BigDecimal[]> node = dates == null || date == null ? null : dates.floorEntry(date);
            if (node != null) {
                node.getValue()[1] = node.getValue()[1].add(bill.getBigDecimal("actualqty"));
                counted++;
            }
        }
        return String.format("读取来源单据“%s”：%s行计入冲减。", type.getDisplayName(), counted);
    }

    private static void step(DynamicObject setofflog, int percent, String message) {
        DynamicObject entry = setofflog.getDynamicObjectCollection("logentry").addNew();
        entry.set("logtime", new Date());
        entry.set("loginfo", message);
        setofflog.set("calculatepro", new BigDecimal(percent));
        SaveServiceHelper.save(new DynamicObject[] {setofflog});
    }

    private static void finish(DynamicObject setofflog, Date start, String message) {
        Date end = new Date();
        setofflog.set("enddate", end);
        setofflog.set("summin", BigDecimal.valueOf(end.getTime() - start.getTime()).divide(BigDecimal.valueOf(60000), 2, RoundingMode.HALF_UP));
        setofflog.set("execstat", "A");
        step(setofflog, 100, message);
    }
}
