/*
 * Stand-in for the host platform's entry grid: the control that shows an entry's rows, with
 * the colours of its cells kept on the view ("row.field": fore colour [on back colour]); it tells
 * its bind listeners when it binds its rows, and keeps the rows a person selected.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public void setCellColor(int row, String fieldKey, String foreColor, String backColor) {
        Map<String, Object> cells = (Map<String, Object>) ((FormView) getView()).state(getKey())
                .computeIfAbsent("cellColors", k -> new TreeMap<>());
        cells.put(row + "." + fieldKey, backColor == null || backColor.isEmpty() ? foreColor : foreColor + " on " + backColor);
    }

    /** A person selects rows of the grid (kept on the view as "selectedRows"). */
    public void selectRows(int... rows) {
        ((FormView) getView()).state(getKey()).put("selectedRows", rows);
    }

    public int[] getSelectRows() {
        Object rows = ((FormView) getView()).state(getKey()).get("selectedRows");
        return rows == null ? new int[0] : (int[]) rows;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    /** The grid binds its rows (when the view updates it). */
    public void bindData() {
        for (EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(new EntryGridBindDataEvent(this));
        }
    }
}
