/*
 * Defaults and choices for plan data rows: the default config id of a material
 * (mds_configid marked default), the default plan scope of a supply org and the plan scopes that
 * hold a material (mds_planscope, its materials in its entry). A material's old and new products
 * (mds_materialchange). For the MDS plan data bill: its confirmation status, the users' child
 * records (mds_mdsplandatamulti) and the host's locks on records (bos_mutexlock).
 */
package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class FCPlanDataHelper {
    /** The permission item of the administrator update. */
    private static final String ADMIN_UPDATE = "1GW3227G5+6G";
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

    /**
     * Marks the stored plan data record as confirmed by an administrator ("1"), when the current user
     * holds the administrator update permission on the view's form in his org, else by an inputter
     * ("2"). A record not stored is left alone.
     */
    public static void changeConfirmationStatus(Object pk, IFormView view) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, view.getEntityId());
        if (data == null) {
            return;
        }
        RequestContext ctx = RequestContext.get();
        int admin = PermissionServiceHelper.checkPermission(ctx.getCurrUserId(), "DIM_ORG", ctx.getOrgId(),
                ((BillShowParameter) view.getFormShowParameter()).getAppId(), view.getEntityId(), ADMIN_UPDATE);
        data.set("confirmstatus", admin != 0 ? "1" : "2");
        SaveServiceHelper.save(new DynamicObject[] { data });
    }

    /** Stores a new child record of the version for the user and returns its pk. */
    public static Object createChildPlanData(Object fcvrnnumPk, String userId) {
        DynamicObject child = BusinessDataServiceHelper.newDynamicObject("mds_mdsplandatamulti");
        child.set("fcvrnnum", fcvrnnumPk);
        child.set("creator", Long.valueOf(userId));
        SaveServiceHelper.save(new DynamicObject[] { child });
        return child.getPkValue();
    }

    /** The locks held on those records of the entity for the operation, each with its user. */
    public static DynamicObject[] getDatasLocks(List<Object> ids, String entityNumber, String opKey) {
        List<String> pks = ids.stream().map(String::valueOf).collect(Collectors.toList());
        return BusinessDataServiceHelper.load("bos_mutexlock", "user", new QFilter[] { new QFilter("entitykey", "=", entityNumber),
                new QFilter("datapk", "in", pks), new QFilter("opkey", "=", opKey) });
    }

    /** The material's pre-release date, old materials, delist date and new materials (all null without a record). */
    public static Object[] getMaterialChangeInfo(Long materialId) {
        return getMaterialChangeInfo(Collections.singletonList(materialId)).getOrDefault(materialId, new Object[4]);
    }

    /** The same for each material that has a record. */
    public static Map<Long, Object[]> getMaterialChangeInfo(List<Long> materialIds) {
        Map<Long, Object[]> infos = new HashMap<>();
        for (DynamicObject c : BusinessDataServiceHelper.load("mds_materialchange", "material,prereleasedate,oldmaterial,predelistdate,newmaterial",
                new QFilter[] { new QFilter("material", "in", materialIds) })) {
            infos.put(c.getLong("material.id"), new Object[] { c.getDate("prereleasedate"), materials(c, "oldmaterial"),
                    c.getDate("predelistdate"), materials(c, "newmaterial") });
        }
        return infos;
    }

    private static List<DynamicObject> materials(DynamicObject change, String field) {
        return change.getDynamicObjectCollection(field).stream().map(r -> r.getDynamicObject("fbasedataid")).collect(Collectors.toList());
    }
}
