/*
 * Product levels of materials: a material's offering (bd_productsummary) sits in a product group
 * (bd_productsummarygroup), and the groups nest by their parent.
 */
package kd.mmc.mds.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MdsLoadOfferingUtil {
    private MdsLoadOfferingUtil() {
    }

    /**
     * For the offering group of each material row (key: the row's "offeringcode.group"), the
     * names of that group and the groups above it, pushed from the group up, so that the top of
     * the stack is the top group.
     */
    public static Map<String, Stack<String>> loadMaterialRelProductGroup(Map<String, DynamicObject> materials) {
        Map<String, Stack<String>> levels = new HashMap<>();
        for (DynamicObject material : materials.values()) {
            Object groupId = material == null ? null : material.get("offeringcode.group");
            if (groupId == null || levels.containsKey(String.valueOf(groupId))) {
                continue;
            }
            Stack<String> names = new Stack<>();
            Set<Object> seen = new HashSet<>();
            DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "bd_productsummarygroup");
            while (group != null && seen.add(group.getPkValue())) {
                names.push(group.getString("name"));
                DynamicObject parent = group.getDynamicObject("parent");
                group = parent == null ? null : BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bd_productsummarygroup");
            }
            levels.put(String.valueOf(groupId), names);
        }
        return levels;
    }
}
