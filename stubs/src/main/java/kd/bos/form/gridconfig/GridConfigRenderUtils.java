/*
 * Stand-in for the host platform's grid configuration renderer: lays out an entry grid's
 * columns (kept on the view's state as "columns" of the grid's key).
 */
package kd.bos.form.gridconfig;

import java.util.List;

import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class GridConfigRenderUtils {
    private GridConfigRenderUtils() {
    }

    public static void renderGridConfig(IFormView view, String gridKey, List<GridConfigurationRow> rows) {
        ((FormView) view).state(gridKey).put("columns", rows.stream().map(GridConfigurationRow::toMap).toList());
    }
}
