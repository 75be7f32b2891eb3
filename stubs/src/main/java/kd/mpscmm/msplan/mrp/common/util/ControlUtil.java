/*
 * Stand-in for the other planning module's control helper: colours the cells of one field of
 * an entry grid, one pair of colours where the value matches, the other pair elsewhere.
 */
package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class ControlUtil {
    private ControlUtil() {
    }

    public static <T> void setCellColor(IFormView view, String entryKey, String fieldKey, T value, String foreColor,
            String backColor, String otherForeColor, String otherBackColor) {
        EntryGrid grid = view.getControl(entryKey);
        if (grid == null) {
            return;
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            boolean match = String.valueOf(value).equals(rows.get(i).getString(fieldKey));
            grid.setCellColor(i, fieldKey, match ? foreColor : otherForeColor, match ? backColor : otherBackColor);
        }
    }
}
