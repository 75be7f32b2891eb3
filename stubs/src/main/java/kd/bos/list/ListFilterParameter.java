/*
 * Stand-in for the host platform's list filter parameter: the filters a list or lookup applies
 * (its main filter and the others).
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The main filter, applied with the others. */
    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
