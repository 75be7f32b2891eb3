/*
 * Defaults and choices for plan data rows: the default config id of a material
 * (mds_configid marked default), the default plan scope of a supply org and the plan scopes that
 * hold a material (mds_planscope, its materials in its entry).
 */
package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FCPlanDataHelper {
    private FCPlanDataHelper() {
    }

    /** Rows with a material and no config id take the material's default config id, if it has one. */
    public static void setMaterialDefaultConfig(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        Set<Object> materials = new LinkedHashSet<>();
        rows.stream().filter(r -> r.get("material") != null).forEach(r -> materials.add(r.getLong("material.id")));
        Map<Long, Long> configs = new HashMap<>();
        for (DynamicObject c : QueryServiceHelper.query("mds_configid", "id,material.id",
                new QFilter[] { new QFilter("material", "in", materials), new QFilter("isdefault", "=", true) })) {
            configs.put(c.getLong("material.id"), c.getLong("id"));
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Long config = configs.get(row.getLong("material.id"));
            if (row.get("configid") == null && config != null) {
                model.setValue("configid", config, i);
            }
        }
    }

    /** Supply org id to the id of its default plan scope; orgs without one are left out. */
    public static Map<Long, Long> batchGetDefaultPlanScopeId(Set<Long> orgIds) {
        Map<Long, Long> scopes = new HashMap<>();
        for (DynamicObject s : QueryServiceHelper.query("mds_planscope", "id,org.id",
                new QFilter[] { new QFilter("org", "in", orgIds), new QFilter("isdefault", "=", true) })) {
            scopes.put(s.getLong("org.id"), s.getLong("id"));
        }
        return scopes;
    }

    /** The plan scopes of the org that hold the material. */
    public static List<Long> getPlanScopeIds(long orgId, long materialId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject s : QueryServiceHelper.query("mds_planscope", "id",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("entryentity.material", "=", materialId) })) {
            ids.add(s.getLong("id"));
        }
        return new ArrayList<>(ids);
    }
}
