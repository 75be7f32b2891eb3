/*
 * The calculation of a plan: the source's quantities added up per material and date node, up to
 * the outlook date (today plus the plan's outlookperiod days), written into the target version's
 * forecast data (mds_data, detail rows in detailentity). Sources: a version (its forecast data),
 * an integration rule (its entry versions' forecast data, each quantity times the entry's
 * weight), a delivery query set or a data configuration (their fetched rows). Change way "0"
 * replaces the target's rows; any other keeps them, the computed material and date nodes taking
 * the place of the same ones. A split rule is the other way round: its target version's forecast
 * data is dealt out to its entry versions, each getting the rows of the materials its data range
 * keeps. calculate does a whole plan; the batches of the local pipeline use sourceRows and write
 * for their materials.
 */
package kd.mmc.mds.common.plancalc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.deliveryquery.DeliveryQueryManger;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;

public class CalculateDataSetHandler {
    /** Per calculating entity, its fields of: the source type, the source, the target version. */
    private static final Map<String, String[]> FIELDS = Map.of("mds_forecastcalplan", new String[] { "sourcetype", "forecast", "predversion" });

    public void calculate(Object billPk, String entityNumber, String changeWay, boolean isquota) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPk, entityNumber);
        calculate(bill, FIELDS.get(entityNumber), DateUtil.dateAddDays(new Date(), bill.getInt("outlookperiod")), "0".equals(changeWay));
    }

    /** The calculation of a bill whose source type, source and target are the given fields; no cut-off when outlookDate is null. */
    void calculate(DynamicObject bill, String[] fields, Date outlookDate, boolean replace) {
        String type = bill.getString(fields[0]);
        DynamicObject source = BusinessDataServiceHelper.loadSingle(bill.getDynamicObject(fields[1]).getPkValue(), type);
        List<DynamicObject> versions = new ArrayList<>();
        Map<Long, BigDecimal> weights = null;
        if ("mds_splitcorl".equals(type)) {
            versions.add(source.getDynamicObject("tgtvrnnum"));
            Map<String, Map<Date, BigDecimal>> rows = sourceRows("mds_vrds", source, dataOf(versions), null, outlookDate, null);
            for (DynamicObject entry : source.getDynamicObjectCollection("entryentity")) {
                Set<String> kept = range(entry);
                Map<String, Map<Date, BigDecimal>> part = new TreeMap<>(rows);
                if (kept != null) {
                    part.keySet().retainAll(kept);
                }
                write(target(entry.getDynamicObject("srcvrnnum"), bill), part, replace);
            }
            return;
        }
        if ("mds_vrds".equals(type)) {
            versions.add(source);
        } else if ("mds_corl".equals(type)) {
            weights = new HashMap<>();
            for (DynamicObject entry : source.getDynamicObjectCollection("entryentity")) {
                versions.add(entry.getDynamicObject("srcvrnnum"));
                weights.put((Long) entry.getDynamicObject("srcvrnnum").getPkValue(),
                        entry.getBigDecimal("propt").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP));
            }
        }
        write(target(bill.getDynamicObject(fields[2]), bill), sourceRows(type, source, dataOf(versions), weights, outlookDate, null), replace);
    }

    /**
     * The source's quantities by material id and date node, up to outlookDate (if any), of the given
     * materials (all when null). pkList: the forecast data of a version or integration rule
     * source; weights: by version id, for an integration rule.
     */
    public static Map<String, Map<Date, BigDecimal>> sourceRows(String type, DynamicObject source, List<String> pkList,
            Map<Long, BigDecimal> weights, Date outlookDate, Collection<String> materials) {
        DataSet rows;
        if ("mds_deliveryqueryset".equals(type)) {
            rows = DeliveryQueryManger.create(source.getPkValue()).queryDeliverySet().select("materiel as materialid,deliverydate as datenode,qty");
        } else if ("mrp_resource_dataconf_rgt".equals(type)) {
            rows = new DataFetcher().getDataSet((Long) source.getPkValue())
                    .select("detailentity.materialid as materialid,detailentity.datenode as datenode,detailentity.qty as qty");
        } else {
            rows = QueryServiceHelper.queryDataSet("CalculateDataSetHandler", "mds_data",
                    "fcvrnnum.id vrds,detailentity.materialid materialid,detailentity.datenode datenode,detailentity.qty qty",
                    new QFilter[] { new QFilter("id", "in", pkList == null ? List.of() : pkList) }, null);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("outlookDate", outlookDate);
        Map<String, Map<Date, BigDecimal>> out = new TreeMap<>();
        try {
            for (Row row : rows.filter(outlookDate == null ? "datenode is not null" : "datenode is not null and datenode <= outlookDate", params)) {
                String material = row.getString("materialid");
                BigDecimal qty = row.getBigDecimal("qty");
                if (material != null && qty != null && (materials == null || materials.contains(material))) {
                    BigDecimal weight = weights == null ? BigDecimal.ONE : weights.getOrDefault(row.getLong("vrds"), BigDecimal.ZERO);
                    out.computeIfAbsent(material, k -> new TreeMap<>()).merge(row.getDate("datenode"), qty.multiply(weight), BigDecimal::add);
                }
            }
        } finally {
            rows.close();
        }
        return out;
    }

    /** Writes the rows into the forecast data: all its rows replaced, or only the same material and date nodes. */
    public static void write(Object dataPk, Map<String, Map<Date, BigDecimal>> rows, boolean replace) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(dataPk, "mds_data");
        DynamicObjectCollection detail = data.getDynamicObjectCollection("detailentity");
        detail.removeIf(r -> replace || rows.getOrDefault(r.getString("materialid"), Map.of()).containsKey(r.getDate("datenode")));
        rows.forEach((material, dates) -> dates.forEach((date, qty) -> {
            DynamicObject row = detail.addNew();
            row.set("materialid", Long.valueOf(material));
            row.set("datenode", date);
            row.set("qty", qty.setScale(10, RoundingMode.HALF_UP));
        }));
        SaveServiceHelper.save(new DynamicObject[] { data });
    }

    /** The ids of the versions' forecast data. */
    private static List<String> dataOf(List<DynamicObject> versions) {
        List<Object> ids = new ArrayList<>();
        versions.forEach(v -> ids.add(v.getPkValue()));
        List<String> pks = new ArrayList<>();
        for (DynamicObject data : QueryServiceHelper.query("mds_data", "id", new QFilter[] { new QFilter("fcvrnnum", "in", ids) })) {
            pks.add(data.getString("id"));
        }
        return pks;
    }

    /** The id of the version's forecast data, made (pending confirmation) when it has none. */
    private static Object target(DynamicObject version, DynamicObject bill) {
        List<String> pks = dataOf(List.of(version));
        if (!pks.isEmpty()) {
            return pks.get(0);
        }
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mds_data");
        data.set("fcvrnnum", version);
        data.set("billno", version.getString("number"));
        data.set("billstatus", "A");
        data.set("enablestatus", "A");
        data.set("org", bill.get("org"));
        data.set("creator", bill.get("creator"));
        data.set("createtime", new Date());
        return SaveServiceHelper.save(new DynamicObject[] { data })[0];
    }

    /** The ids of the records of the split entry's entity that its data range keeps; null keeps all. */
    static Set<String> range(DynamicObject entry) {
        DynamicObject entity = entry.getDynamicObject("srcentity");
        String condition = entry.getString("datafs_tag");
        if (entity == null || MDSUtils.isEmpty(condition)) {
            return null;
        }
        String number = String.valueOf(entity.getPkValue());
        String fields = String.join(",", EntityMetadataCache.getDataEntityType(number).getAllFields().keySet());
        Set<String> ids = new HashSet<>();
        DataSet rows = QueryServiceHelper.queryDataSet("CalculateDataSetHandler", number, fields, null, null);
        for (Row row : rows.filter(SerializationUtils.fromJsonString(condition, CRCondition.class).getExprDesc())) {
            ids.add(row.getString("id"));
        }
        rows.close();
        return ids;
    }
}
