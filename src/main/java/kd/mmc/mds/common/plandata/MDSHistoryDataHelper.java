/*
 * History of plan data: copies of a version's plan data (mds_mdsplandatahistory records, made by
 * history initialisation and snapshots) and what they hold for the nine periods before the
 * current one, by row key.
 */
package kd.mmc.mds.common.plandata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.DateUtil;

public class MDSHistoryDataHelper {
    private static final Log LOG = LogFactory.getLog(MDSHistoryDataHelper.class);
    private static final int PERIODS = 9;

    private MDSHistoryDataHelper() {
    }

    /**
     * Per row key, the quantity of each history date (in the order of getHistoryDateByCytype;
     * null where no snapshot has the date); a later snapshot wins over an earlier one.
     */
    public static Map<String, List<BigDecimal>> getHistoryDataByVersionId(Object versionPk, String cytype, String dayofweek) {
        Map<String, List<BigDecimal>> values = new HashMap<>();
        DynamicObject version = BusinessDataServiceHelper.loadSingle(versionPk, "mds_vrds");
        if (version == null) {
            return values;
        }
        List<String> keyFields = PlanDataFieldsSetter.getHisDataKey(version.getString("vertype"));
        List<Date> dates = getHistoryDateByCytype(cytype, new Date(), dayofweek);
        QFilter ofVersion = new QFilter("fcvrnnum", "=", versionPk);
        for (DynamicObject his : BusinessDataServiceHelper.load("mds_mdsplandatahistory", "id", new QFilter[] { ofVersion })) {
            for (DynamicObject column : his.getDynamicObjectCollection("dateentity")) {
                int at = dates.indexOf(column.getDate("targetdate"));
                for (DynamicObject row : at < 0 ? List.<DynamicObject>of() : his.getDynamicObjectCollection("entryentity")) {
                    values.computeIfAbsent(buildHistoryKey(keyFields, row), k -> new ArrayList<>(Collections.nCopies(dates.size(), null)))
                            .set(at, row.getBigDecimal(column.getString("fieldkey")));
                }
            }
        }
        return values;
    }

    /**
     * Copies every plan data bill of the version, with its rows and date columns, into a new
     * history record; with keep false the version's earlier history is dropped first (history
     * starts over). False when the version has no plan data row to move or the move fails.
     */
    public static boolean movePlanData2HisData(Object versionPk, boolean keep) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("mds_plandata", "id", new QFilter[] { new QFilter("fcvrnnum", "=", versionPk) });
        if (Arrays.stream(bills).allMatch(b -> b.getDynamicObjectCollection("entryentity").isEmpty())) {
            return false;
        }
        try {
            if (!keep) {
                DBRoute route = new DBRoute("pur");
                DB.execute(route, "delete from t_mds_fcdatatsentry_kz where fid in (select fid from t_mds_fcdatats_kz where ffcvrnnum = ?)", new Object[] { versionPk });
                DB.execute(route, "delete from t_mds_fcdatats_kz where ffcvrnnum = ?", new Object[] { versionPk });
            }
            DynamicObject[] history = new DynamicObject[bills.length];
            for (int i = 0; i < bills.length; i++) {
                history[i] = copy(bills[i], BusinessDataServiceHelper.newDynamicObject("mds_mdsplandatahistory"));
            }
            SaveServiceHelper.save(history);
            return true;
        } catch (RuntimeException e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
    }

    /** The values of from (entry rows too, ids left out) written into to. */
    private static DynamicObject copy(DynamicObject from, DynamicObject to) {
        from.getValues().forEach((name, v) -> {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(row -> copy(row, to.getDynamicObjectCollection(name).addNew()));
            } else if (!"id".equals(name)) {
                to.set(name, v);
            }
        });
        return to;
    }

    /** The row's values of the key fields (ids for references), joined. */
    public static String buildHistoryKey(List<String> keyFields, DynamicObject row) {
        return keyFields.stream().map(f -> {
            Object v = row.get(f);
            return String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }).collect(Collectors.joining("|"));
    }

    /**
     * The period dates of the nine periods before the current one, newest first: days ("0"),
     * weeks on the week day ("1") or months ("3"); none for another cycle.
     */
    public static List<Date> getHistoryDateByCytype(String cytype, Date now, String dayofweek) {
        List<Date> dates = new ArrayList<>();
        for (int i = 1; i <= PERIODS; i++) {
            Date d = DateUtil.periodDate(now, cytype, dayofweek, -i);
            if (d == null) {
                break;
            }
            dates.add(d);
        }
        return dates;
    }
}
