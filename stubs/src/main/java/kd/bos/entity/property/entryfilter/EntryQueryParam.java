/*
 * Stand-in for the host platform's entry query parameter: the filter items an entry grid's rows
 * must all pass.
 */
package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryQueryParam {
    private List<EntryFilterItemInfo> filterItems = new ArrayList<>();

    public void setFilterItems(List<EntryFilterItemInfo> filterItems) {
        this.filterItems = filterItems;
    }

    public List<EntryFilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public boolean matches(DynamicObject row) {
        return filterItems.stream().allMatch(i -> i.matches(row));
    }
}
