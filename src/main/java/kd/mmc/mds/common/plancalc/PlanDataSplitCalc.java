/*
 * The split of plan data (计划数据分解). The split relation (mds_splitcorl, enabled) of the
 * version (its tgtvrnnum) names the target version in an entry (srcvrnnum) with its share in
 * percent (propt) and data range. The version's plan data (mds_plandata records, whose
 * dateentity rows name the qty column of each date) go to the target version's plan data of
 * the same org (made when there is none): each row of a material the range keeps, per material
 * and supply org, takes every date's quantity times the share, in the target's column of that
 * date (a new column when it has none). operationKey "0" replaces the target's plan data; any
 * other keeps it, the split quantities taking the place of the same rows' on those dates.
 */
package kd.mmc.mds.common.plancalc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PlanDataSplitCalc {
    public void doSplit(Long fcvrnnum, Long splittarget, String operationKey) {
        DynamicObject rule = rule(fcvrnnum, splittarget);
        BigDecimal share = CalculateDataSetHandler.share(rule);
        Set<String> kept = CalculateDataSetHandler.range(rule);
        Map<String, DynamicObject> targets = new LinkedHashMap<>();
        for (DynamicObject source : BusinessDataServiceHelper.load("mds_plandata", "id", new QFilter[] { new QFilter("fcvrnnum", "=", fcvrnnum) })) {
            DynamicObject target = targets.computeIfAbsent(source.getString("org"), org -> target(source, splittarget, "0".equals(operationKey)));
            Map<String, String> columns = columns(source, target);
            DynamicObjectCollection rows = target.getDynamicObjectCollection("entryentity");
            Map<String, DynamicObject> byKey = new HashMap<>();
            rows.forEach(r -> byKey.put(key(r), r));
            for (DynamicObject row : source.getDynamicObjectCollection("entryentity")) {
                if (kept != null && !kept.contains(row.getString("material"))) {
                    continue;
                }
                DynamicObject to = byKey.computeIfAbsent(key(row), k -> copy(row, rows.addNew()));
                columns.forEach((from, column) -> to.set(column, row.getBigDecimal(from).multiply(share)));
                to.set("summary", target.getDynamicObjectCollection("dateentity").stream().map(d -> d.getString("fieldkey"))
                        .filter(f -> f.startsWith("qty")).map(to::getBigDecimal).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
        }
        SaveServiceHelper.save(targets.values().toArray(new DynamicObject[0]));
    }

    /** The entry of the version's split relation that names the target. */
    private static DynamicObject rule(Long fcvrnnum, Long splittarget) {
        QFilter[] filters = { new QFilter("tgtvrnnum", "=", fcvrnnum), new QFilter("enable", "=", "1") };
        for (DynamicObject relation : BusinessDataServiceHelper.load("mds_splitcorl", "id,entryentity", filters)) {
            for (DynamicObject entry : relation.getDynamicObjectCollection("entryentity")) {
                if (entry.getLong("srcvrnnum") == splittarget) {
                    return entry;
                }
            }
        }
        throw new KDBizException(ResManager.loadKDString("没有该版本分解到目标版本的拆分规则。", "PlanDataSplitCalc_0", "mmc-mds-common"));
    }

    /** The target version's plan data of the source's org, emptied when replace. */
    private static DynamicObject target(DynamicObject source, Long splittarget, boolean replace) {
        for (DynamicObject t : BusinessDataServiceHelper.load("mds_plandata", "id", new QFilter[] { new QFilter("fcvrnnum", "=", splittarget) })) {
            if (Objects.equals(t.getString("org"), source.getString("org"))) {
                if (replace) {
                    t.getDynamicObjectCollection("entryentity").clear();
                    t.getDynamicObjectCollection("dateentity").clear();
                }
                return t;
            }
        }
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject(source.getDataEntityType().getName());
        t.set("fcvrnnum", BusinessDataServiceHelper.loadSingle(splittarget, "mds_vrds"));
        t.set("org", source.get("org"));
        return t;
    }

    /** The target's column of each source column's date, by the source column. */
    private static Map<String, String> columns(DynamicObject source, DynamicObject target) {
        DynamicObjectCollection dates = target.getDynamicObjectCollection("dateentity");
        Map<Long, String> byDate = new HashMap<>();
        dates.forEach(d -> byDate.put(d.getDate("targetdate").getTime(), d.getString("fieldkey")));
        Map<String, String> out = new LinkedHashMap<>();
        for (DynamicObject d : source.getDynamicObjectCollection("dateentity")) {
            String column = byDate.get(d.getDate("targetdate").getTime());
            if (column == null) {
                column = byDate.containsValue(d.getString("fieldkey")) ? IntStream.rangeClosed(1, 150).mapToObj(i -> "qty" + i)
                        .filter(k -> !byDate.containsValue(k)).findFirst().orElseThrow() : d.getString("fieldkey");
                DynamicObject added = dates.addNew();
                added.set("fieldkey", column);
                added.set("targetdate", d.getDate("targetdate"));
                added.set("deliverycolumn", d.get("deliverycolumn"));
                byDate.put(d.getDate("targetdate").getTime(), column);
            }
            out.put(d.getString("fieldkey"), column);
        }
        return out;
    }

    private static String key(DynamicObject row) {
        return row.getString("material") + "|" + row.getString("prodorg");
    }

    /** A new row with the row's material and other fields, its quantities left empty. */
    private static DynamicObject copy(DynamicObject row, DynamicObject to) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.get(p.getName());
            if (!(v instanceof BigDecimal) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                to.set(p.getName(), v);
            }
        }
        return to;
    }
}
