/*
 * The calculation of a plan: the source's quantities added up per material and date node, up to
 * the outlook date (today plus the plan's outlookperiod days), written into the target version's
 * forecast data (mds_data, detail rows in detailentity). Sources: a version (its forecast data),
 * an integration rule (its entry versions' forecast data, each quantity times the entry's
 * weight), a delivery query set or a data configuration (their fetched rows), a setoff setting
 * (its report's forecasts with nothing set off, of the plan's setoff version when it names one).
 * With quotas (a demand plan's isquota), the plan's site (dummysite) keeps its share. Change way "0"
 * replaces the target's rows; any other keeps them, the computed material and date nodes taking
 * the place of the same ones. A split rule is the other way round: its target version's forecast
 * data is dealt out to its entry versions, each getting its share (propt percent) of the rows of
 * the materials its data range keeps. calculate does a whole plan; the batches of the local
 * pipeline use sourceRows and write for their materials.
 */
package kd.mmc.mds.common.plancalc;

import java.math.BigDecimal;
import java.math.MathContext;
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
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
    private static final Map<String, String[]> FIELDS = Map.of("mds_forecastcalplan", new String[] { "sourcetype", "forecast", "predversion" },
            "mds_rplancal", new String[] { "sourcetype", "sourcename", "predversion" });

    public void calculate(Object billPk, String entityNumber, String changeWay, boolean isquota) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPk, entityNumber);
        calculate(bill, FIELDS.get(entityNumber), DateUtil.dateAddDays(new Date(), bill.getInt("outlookperiod")), "0".equals(changeWay), isquota);
    }

    /** The calculation of a bill whose source type, source and target are the given fields; no cut-off when outlookDate is null. */
    void calculate(DynamicObject bill, String[] fields, Date outlookDate, boolean replace, boolean isquota) {
        String type = bill.getString(fields[0]);
        DynamicObject source = BusinessDataServiceHelper.loadSingle(bill.getDynamicObject(fields[1]).getPkValue(), type);
        List<DynamicObject> versions = new ArrayList<>();
        Map<Long, BigDecimal> weights = null;
        if ("mds_splitcorl".equals(type)) {
            versions.add(source.getDynamicObject("tgtvrnnum"));
            Map<String, Map<Date, BigDecimal>> rows = sourceRows("mds_vrds", source, dataOf(versions), null, outlookDate, null);
            for (DynamicObject entry : source.getDynamicObjectCollection("entryentity")) {
                if (entry.getDynamicObject("srcvrnnum") == null) {
                    continue;
                }
                Set<String> kept = range(entry);
                BigDecimal share = share(entry);
                Map<String, Map<Date, BigDecimal>> part = new TreeMap<>();
                rows.forEach((material, dates) -> {
                    if (kept == null || kept.contains(material)) {
                        dates.forEach((date, qty) -> part.computeIfAbsent(material, k -> new TreeMap<>()).put(date, qty.multiply(share)));
                    }
                });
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
                weights.put((Long) entry.getDynamicObject("srcvrnnum").getPkValue(), share(entry));
            }
        }
        List<String> pkList = dataOf(versions);
        if ("mds_setoffsetting".equals(type) && bill.getDynamicObject("setoffverid") != null) {
            pkList.add(bill.getString("setoffverid"));
        }
        Map<String, Map<Date, BigDecimal>> rows = sourceRows(type, source, pkList, weights, outlookDate, null);
        if (isquota) {
            quota(rows, quotas(), bill.getDynamicObject("dummysite"));
        }
        write(target(bill.getDynamicObject(fields[2]), bill), rows, replace);
    }

    /**
     * The source's quantities by material id and date node, up to outlookDate (if any), of the given
     * materials (all when null). pkList: the forecast data of a version or integration rule
     * source, the setoff versions (none: all) of a setoff setting; weights: by version id, for an
     * integration rule.
     */
    public static Map<String, Map<Date, BigDecimal>> sourceRows(String type, DynamicObject source, List<String> pkList,
            Map<Long, BigDecimal> weights, Date outlookDate, Collection<String> materials) {
        DataSet rows;
        if ("mds_deliveryqueryset".equals(type)) {
            rows = DeliveryQueryManger.create(source.getPkValue()).queryDeliverySet().select("materiel as materialid,deliverydate as datenode,qty");
        } else if ("mrp_resource_dataconf_rgt".equals(type)) {
            rows = new DataFetcher().getDataSet((Long) source.getPkValue())
                    .select("detailentity.materialid as materialid,detailentity.datenode as datenode,detailentity.qty as qty");
        } else if ("mds_setoffsetting".equals(type)) {
            List<QFilter> filters = new ArrayList<>(List.of(new QFilter("setid", "=", source.getPkValue()),
                    new QFilter("setoffqty", "=", 0), new QFilter("forecastqty", "!=", 0)));
            if (!pkList.isEmpty()) {
                filters.add(new QFilter("setoffverid", "in", pkList));
            }
            rows = QueryServiceHelper.queryDataSet("CalculateDataSetHandler", "mds_fnreport", "materialid,fordate datenode,forecastqty qty",
                    filters.toArray(new QFilter[0]), null);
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

    /**
     * The site's share of the quantities, by the quotas (material id to JSON array text of
     * QUOTATYPE, EFFECTDATE, LOSEDATE in ms, QUOTAMOD a rate, ALLOCATEORG): on each date, the
     * quantity times the rates of the site's entries among the material's quotas in force that day
     * (material quotas, else product ones). A material with none in force, or no site, keeps all.
     */
    public static void quota(Map<String, Map<Date, BigDecimal>> rows, Function<String, String> quotas, DynamicObject site) {
        rows.forEach((material, dates) -> {
            String text = site == null ? null : quotas.apply(material);
            List<JSONObject> all = text == null ? List.of() : JSON.parseArray(text, JSONObject.class);
            dates.replaceAll((date, qty) -> {
                List<JSONObject> inForce = all.stream()
                        .filter(q -> q.getLongValue("EFFECTDATE") <= date.getTime() && date.getTime() <= q.getLongValue("LOSEDATE")).toList();
                boolean byMaterial = inForce.stream().anyMatch(q -> "bd_material".equals(q.getString("QUOTATYPE")));
                return inForce.isEmpty() ? qty : qty.multiply(inForce.stream()
                        .filter(q -> (!byMaterial || "bd_material".equals(q.getString("QUOTATYPE"))) && String.valueOf(site.getPkValue()).equals(q.getString("ALLOCATEORG")))
                        .map(q -> q.getBigDecimal("QUOTAMOD")).reduce(BigDecimal.ZERO, BigDecimal::add));
            });
        });
    }

    /** The audited, enabled quotas by material id (a product's go to its materials), for quota. */
    private static Function<String, String> quotas() {
        Map<String, List<String>> byProduct = new HashMap<>();
        for (DynamicObject m : QueryServiceHelper.query("bd_material", "id,offeringcode", new QFilter[] { new QFilter("status", "=", "C") })) {
            byProduct.computeIfAbsent(m.getString("offeringcode"), k -> new ArrayList<>()).add(m.getString("id"));
        }
        Map<String, JSONArray> out = new HashMap<>();
        for (DynamicObject q : QueryServiceHelper.query("mds_quotadata", "quotatype,material.id m,effectdate,losedate,entryentity.quotamod r,entryentity.allocateorg o",
                new QFilter[] { new QFilter("status", "=", "C"), new QFilter("enable", "=", "1") })) {
            JSONObject entry = new JSONObject();
            entry.put("QUOTATYPE", q.getString("quotatype"));
            entry.put("EFFECTDATE", q.getDate("effectdate").getTime());
            entry.put("LOSEDATE", q.getDate("losedate").getTime());
            entry.put("QUOTAMOD", q.getBigDecimal("r").divide(BigDecimal.valueOf(100), new MathContext(12)));
            entry.put("ALLOCATEORG", q.getLong("o"));
            List<String> materials = "bd_productsummary".equals(q.getString("quotatype")) ? byProduct.getOrDefault(q.getString("m"), List.of()) : List.of(q.getString("m"));
            materials.forEach(m -> out.computeIfAbsent(m, k -> new JSONArray()).add(entry));
        }
        return m -> out.containsKey(m) ? out.get(m).toJSONString() : null;
    }

    /** A rule entry's share: its percent (propt) over 100, scale 10, half-up. */
    static BigDecimal share(DynamicObject entry) {
        return entry.getBigDecimal("propt").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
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
