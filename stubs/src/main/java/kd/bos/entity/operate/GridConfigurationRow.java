/*
 * Stand-in for the host platform's grid configuration row: one column (or column group) of an
 * entry grid, its field key, title and child columns.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class GridConfigurationRow {
    private String fieldKey;
    private LocaleString fieldName;
    private List<GridConfigurationRow> children = new ArrayList<>();

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public void setChildren(List<GridConfigurationRow> children) {
        this.children = children;
    }

    /** The column as a person sees it: key, title and child columns. */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", fieldKey);
        m.put("name", String.valueOf(fieldName));
        if (!children.isEmpty()) {
            m.put("children", children.stream().map(GridConfigurationRow::toMap).toList());
        }
        return m;
    }
}
