/*
 * Between plan data (mds_plandata) and the forecast data (mds_data) of a version: the fixed
 * columns of the plan data grids and the status carried from plan data to forecast data.
 */
package kd.mmc.mds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PlanDataToFcDataTranUtil {
    private static final List<String> COMMON = List.of("material", "materialname", "baseunit", "productmodel_p",
            "productmodelname", "productmodel", "productline", "productfamily", "productseries", "prodorg",
            "level0", "level1", "level2", "level3", "level4", "summary");
    private static final List<String> MDS = List.of("configid", "planscope", "plangp", "remark", "entrymodifier");
    private static final List<String> HISTORY = List.of("hisqty1", "hisqty2", "hisqty3", "hisqty4", "hisqty5",
            "hisqty6", "hisqty7", "hisqty8", "hisqty9");

    private PlanDataToFcDataTranUtil() {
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
