/*
 * One batch of the local forecast calculation: for its materials, the quantities of the source
 * the params carry (source; pkList, its forecast data; relations, the weights of an integration
 * rule's versions) up to the plan's outlook date, written into the target forecast data
 * (preData). The target's old rows were dropped beforehand when the change way is "0"; here the
 * computed material and date nodes take the place of the same ones.
 */
package kd.mmc.mds.formplugin.basedata.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;
import kd.mmc.mds.common.util.DateUtil;

public class ForecastCalRunTask implements Callable<Boolean> {
    private final List<String> materialIds;
    private final Map<String, Object> params;
    private final DynamicObject plan;

    public ForecastCalRunTask(List<String> materialIds, Map<String, Object> params, DynamicObject plan) {
        this.materialIds = materialIds;
        this.params = params;
        this.plan = plan;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Boolean call() {
        Date outlookDate = DateUtil.dateAddDays(new Date(), plan.getInt("outlookperiod"));
        Map<String, Map<Date, BigDecimal>> rows = CalculateDataSetHandler.sourceRows(plan.getString("sourcetype"),
                (DynamicObject) params.get("source"), (List<String>) params.get("pkList"),
                (Map<Long, BigDecimal>) params.get("relations"), outlookDate, new HashSet<>(materialIds));
        CalculateDataSetHandler.write(((DynamicObject) params.get("preData")).getPkValue(), rows, false);
        return true;
    }
}
