/*
 * One batch of the old-mode plan calculation: for its materials, the quantities of the source the
 * params carry (INTYPE; SOURCES, its forecast data, or for a setoff setting its id then its setoff
 * version; RATS, the weights of a relation's versions) up to the bill's outlook date, with quotas
 * (ISQUOTA) the site's share by the cached quotas (basecalcrun_quota), written into the target
 * forecast data (destVrdsId). The target's old rows were dropped beforehand when the change way
 * is "0"; here the computed material and date nodes take the place of the same ones.
 */
package kd.mmc.mds.formplugin.basedata.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.MDSCacheManager;

public class BaseCalcRunTask implements Callable<Boolean> {
    private final List<String> materialIds;
    private final Map<String, Object> params;
    private final DynamicObject bill;

    public BaseCalcRunTask(List<String> materialIds, Map<String, Object> params, DynamicObject bill, int type) {
        this.materialIds = materialIds;
        this.params = params;
        this.bill = bill;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Boolean call() {
        String type = (String) params.get("INTYPE");
        Object[] sources = (Object[]) params.get("SOURCES");
        List<String> pkList = new ArrayList<>();
        for (int i = "mds_setoffsetting".equals(type) ? 1 : 0; i < sources.length; i++) {
            if (sources[i] != null) {
                pkList.add(String.valueOf(sources[i]));
            }
        }
        Date outlookDate = DateUtil.dateAddDays(new Date(), bill.getInt("outlookperiod"));
        Map<String, Map<Date, BigDecimal>> rows = CalculateDataSetHandler.sourceRows(type, bill.getDynamicObject("sourcename"), pkList,
                (Map<Long, BigDecimal>) params.get("RATS"), outlookDate, new HashSet<>(materialIds));
        if (Boolean.TRUE.equals(params.get("ISQUOTA"))) {
            CalculateDataSetHandler.quota(rows, m -> MDSCacheManager.getInst().getData("basecalcrun_quota", m), bill.getDynamicObject("dummysite"));
        }
        CalculateDataSetHandler.write(params.get("destVrdsId"), rows, false);
        return true;
    }
}
