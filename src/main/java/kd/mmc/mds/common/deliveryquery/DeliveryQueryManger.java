/*
 * Runs a delivery query set (mds_deliveryqueryset): each of its resources is a data
 * configuration, fetched from its source bill (its columns named by the configuration's field
 * pairs: materiel, deliverydate, qty) and kept to the rows its stored condition allows.
 */
package kd.mmc.mds.common.deliveryquery;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;

public class DeliveryQueryManger {
    private final Object setPk;

    private DeliveryQueryManger(Object setPk) {
        this.setPk = setPk;
    }

    public static DeliveryQueryManger create(Object setPk) {
        return new DeliveryQueryManger(setPk);
    }

    /** The rows of all the set's resources, each cut by its condition. */
    public DataSet queryDeliverySet() {
        return queryDeliverySet(null);
    }

    /** As queryDeliverySet(), then cut by the filter expression when one is given. */
    public DataSet queryDeliverySet(String filter) {
        DynamicObject set = BusinessDataServiceHelper.loadSingle(setPk, "mds_deliveryqueryset");
        DataSet out = null;
        for (DynamicObject row : set.getDynamicObjectCollection("resourceentry")) {
            DataSet rows = new DataFetcher().getDataSet(row.getLong("resource"));
            String condition = row.getString("datafs_tag");
            if (!MDSUtils.isEmpty(condition)) {
                rows = rows.filter(SerializationUtils.fromJsonString(condition, CRCondition.class).getExprDesc());
            }
            out = out == null ? rows : out.union(rows);
        }
        if (out == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("发货查询方案：%s没有取数资源。", "DeliveryQueryManger_0", "mmc-mds-common"), set.getString("number")));
        }
        return filter == null ? out : out.filter(filter);
    }
}
