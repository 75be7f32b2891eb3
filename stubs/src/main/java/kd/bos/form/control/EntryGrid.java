/*
 * Stand-in for the host platform's entry grid: the control that shows an entry's rows, with
 * the colours of its cells kept on the view ("row.field": fore colour [on back colour]).
 */
package kd.bos.form.control;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {
    @SuppressWarnings("unchecked")
    public void setCellColor(int row, String fieldKey, String foreColor, String backColor) {
        Map<String, Object> cells = (Map<String, Object>) ((FormView) getView()).state(getKey())
                .computeIfAbsent("cellColors", k -> new TreeMap<>());
        cells.put(row + "." + fieldKey, backColor == null || backColor.isEmpty() ? foreColor : foreColor + " on " + backColor);
    }
}
