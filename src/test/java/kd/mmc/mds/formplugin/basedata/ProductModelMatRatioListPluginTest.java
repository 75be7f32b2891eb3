/*
 * Opens the product model material ratio list over the shared hierarchy fixture. The new and
 * delete buttons are hidden, and the tree holds only audited hierarchy nodes under an opened root.
 * Clicking a node filters the rows to models under that node, and a refresh reapplies the last
 * clicked node to newly stored records.
 */
package kd.mmc.mds.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeView;
import kd.bos.host.Runner;
import kd.bos.mvc.list.ListView;

class ProductModelMatRatioListPluginTest {
    private static List<Object> rows(Runner r) {
        return ((ListView) r.top()).getRows().stream().map(d -> d.getPkValue()).toList();
    }

    @Test
    void treeOfAuditedHierarchyFiltersTheListByNodeAndRefreshReplaysIt() {
        Runner r = ProductModelMatRatioPluginTest.runner("list mds_productmodel_matratio");
        assertEquals(false, r.top().state("btnnew").get("visible"));
        assertEquals(false, r.top().state("btndel").get("visible"));
        Map<?, ?> tree = (Map<?, ?>) ((TreeView) r.top().getControl("treeview")).seen();
        assertEquals("0", tree.get("focus"));
        // Node 3 is missing because it is not audited; nodes 1 > 2 and 4 remain, and only the root
        // is opened.
        assertEquals("[{id=0, parent=, text=全部, opened=true}, {id=1, parent=0, text=电子, opened=false}, "
                + "{id=2, parent=1, text=手机, opened=false}, {id=4, parent=0, text=家电, opened=false}]",
                tree.get("nodes").toString());
        assertEquals(List.of(70L, 71L), rows(r));
        r.run("click treeview 1");
        // Row 70's model 5 sits on node 2 under node 1, so node 1 shows it, while row 71's model 6
        // sits on node 4.
        assertEquals(List.of(70L), rows(r));
        r.run("click treeview 4");
        assertEquals(List.of(71L), rows(r));
        r.run("data mds_productmodel_matratio {\"id\": 72, \"productmodel\": 6}");
        r.run("data mds_productmodel_matratio {\"id\": 73, \"productmodel\": 5}");
        // Of the two new rows, 72 (model 6) falls under the still-focused node 4 and 73 (model 5)
        // does not, so the refresh kept the node filter. Node 0 then shows all four rows.
        r.run("click tblrefresh");
        assertEquals(List.of(71L, 72L), rows(r));
        r.run("click treeview 0");
        assertEquals(4, rows(r).size());
    }

    @Test
    void nodeFilterKeepsOutASiblingWhoseLongnumberStartsTheSame() {
        // Node 9's longnumber 010 begins with node 1's 01 but is not below it. So row 75, on model
        // 9, must stay out, while 74, on model 8 at node 1 itself, comes in.
        Runner r = ProductModelMatRatioPluginTest.runner("""
                data bd_producthierarchy {"id": 9, "name": "X", "longnumber": "010", "status": "C"}
                data bd_productmodel {"id": 8, "producthierarchy": 1}
                data bd_productmodel {"id": 9, "producthierarchy": 9}
                data mds_productmodel_matratio {"id": 74, "productmodel": 8}
                data mds_productmodel_matratio {"id": 75, "productmodel": 9}
                list mds_productmodel_matratio
                click treeview 1""");
        assertEquals(List.of(70L, 74L), rows(r));
    }
}
