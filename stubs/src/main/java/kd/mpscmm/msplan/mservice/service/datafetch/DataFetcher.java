/*
 * Stand-in for the other planning module's data fetcher: a data configuration's fetch from its
 * source bill. Each field pair of the configuration's bill field transfer gives one column, the
 * source bill's field named as the target bill's (e.g. "billentry.material" as
 * "detailentity.materialid"); one row per entry row of the source bills.
 */
package kd.mpscmm.msplan.mservice.service.datafetch;

import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataFetcher {
    public DataSet getDataSet(Long dataConfId) {
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(dataConfId, "mrp_resource_dataconf_rgt");
        DynamicObject transfer = conf.getDynamicObject("billfieldtransfer");
        StringJoiner select = new StringJoiner(",");
        for (DynamicObject pair : transfer.getDynamicObjectCollection("entryentity")) {
            select.add(pair.getString("srcfield") + " " + pair.getString("destfield"));
        }
        return QueryServiceHelper.queryDataSet("DataFetcher", transfer.getString("srcbill"), select.toString(), null, null);
    }
}
