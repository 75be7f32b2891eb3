/*
 * Fields of plan data rows: those that tell one row from another when history is matched to it.
 */
package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.List;

public class PlanDataFieldsSetter {
    private PlanDataFieldsSetter() {
    }

    /**
     * A row is its material (or sales model) and supply org; MDS ("1") and DPS ("2") rows are also
     * told apart by config id and plan scope.
     */
    public static List<String> getHisDataKey(String vertype) {
        List<String> keys = new ArrayList<>(List.of("material", "productmodel_p", "prodorg"));
        if ("1".equals(vertype) || "2".equals(vertype)) {
            keys.addAll(List.of("configid", "planscope"));
        }
        return keys;
    }
}
