/*
 * Exercises the product model material ratio bill over a shared fixture: an audited hierarchy with
 * one unaudited node, line, family and series records tied to nodes, models, materials of mixed
 * status, and two ratio records. Each test feeds DATA plus its own script into one runner and
 * reads field values with base data reduced to primary keys. The tests cover the material lookup,
 * the fill from the model's hierarchy, the expiry check, the computed effect status, the
 * fetch-all-materials button and the save and submit checks.
 */
package kd.mmc.mds.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;

class ProductModelMatRatioPluginTest {
    /** Hierarchy 01 > 01.02 (and 03 not audited), 04; models 5 (on 01.02), 6 (on 04), 7 (none). */
    static final String DATA = """
            data bd_producthierarchy {"id": 1, "name": "电子", "longnumber": "01", "status": "C"}
            data bd_producthierarchy {"id": 2, "name": "手机", "parent": 1, "longnumber": "01.02", "status": "C"}
            data bd_producthierarchy {"id": 3, "name": "草稿", "parent": 1, "longnumber": "01.03"}
            data bd_producthierarchy {"id": 4, "name": "家电", "longnumber": "04", "status": "C"}
            data bd_productline {"id": 31, "producthierarchy": 1}
            data bd_productfamily {"id": 32, "producthierarchy": 2}
            data bd_productmodel {"id": 5, "name": "M5", "producthierarchy": 2}
            data bd_productmodel {"id": 6, "name": "M6", "producthierarchy": 4}
            data bd_productmodel {"id": 7, "name": "M7"}
            data bd_material {"id": 51, "productmodel": 5, "status": "C"}
            data bd_material {"id": 52, "productmodel": 5, "status": "C"}
            data bd_material {"id": 53, "productmodel": 5}
            data bd_material {"id": 54, "productmodel": 5, "status": "C", "enable": "0"}
            data bd_material {"id": 61, "productmodel": 6, "status": "C"}
            data mds_productmodel_matratio {"id": 70, "productmodel": 5, "effectdate": "2024-01-10", "expiredate": "2024-01-20"}
            data mds_productmodel_matratio {"id": 71, "productmodel": 6, "effectdate": "2000-01-01", "expiredate": "2999-01-01", "billstatus": "C"}
            """;

    /**
     * Feeds DATA and then the script, line by line, into a new runner, so a script can add records
     * before it opens a form.
     */
    static Runner runner(String script) {
        Runner r = new Runner();
        (DATA + script).lines().forEach(r::run);
        return r;
    }

    /**
     * Base data fields come back as DynamicObject, so they are reduced to their primary key to
     * compare with plain ids.
     */
    private static Object value(Runner r, String field) {
        Object v = r.top().getModel().getValue(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * Returns null when no message was raised, so an assertion can tell silence from a wrong tip.
     */
    private static String lastMessage(Runner r) {
        List<String> m = r.top().getMessages();
        return m.isEmpty() ? null : m.get(m.size() - 1);
    }

    @Test
    void materialLookupListsOnlyTheModelsMaterials() {
        Runner r = runner("open mds_productmodel_matratio");
        // Without a model the lookup offers all five materials. With model 5 it narrows to 51 to
        // 54, keeping the unaudited 53 and the disabled 54, so it filters by model only.
        assertEquals(5, JSON.parseObject(r.run("f7 material")).getJSONArray("result").size());
        r.run("set productmodel 5");
        assertEquals(List.of(51, 52, 53, 54), JSON.parseObject(r.run("f7 material")).getJSONArray("result")
                .stream().map(o -> ((java.util.Map<?, ?>) o).get("id")).toList());
    }

    @Test
    void modelFillsSeriesFamilyAndLineFromTheHierarchy() {
        Runner r = runner("""
                data bd_producthierarchy {"id": 8, "parent": 9}
                data bd_producthierarchy {"id": 9, "parent": 8}
                data bd_productseries {"id": 33, "producthierarchy": 9}
                data bd_productmodel {"id": 10, "producthierarchy": 8}
                open mds_productmodel_matratio
                set productmodel 5""");
        assertEquals(List.of(32L, 31L), List.of(value(r, "productfamily"), value(r, "productline")));
        assertNull(value(r, "productseries"));
        // Model 7 has no hierarchy and family 32 stays, so a model without one leaves the filled
        // fields as they were.
        r.run("set productmodel 7");
        assertEquals(32L, value(r, "productfamily"));
        // Nodes 8 and 9 are each other's parents, yet model 10 still gets series 33 from node 9
        // and the call returns. The family left over from model 5 is cleared.
        r.run("set productmodel 10");
        assertEquals(33L, value(r, "productseries"));
        assertNull(value(r, "productfamily"));
        r.run("set productmodel 5");
        // Clearing the model clears all three filled fields.
        r.run("set productmodel null");
        assertEquals(java.util.Arrays.asList(null, null, null),
                java.util.Arrays.asList(value(r, "productseries"), value(r, "productfamily"), value(r, "productline")));
    }

    @Test
    void expiryBeforeEffectDateIsCleared() {
        // An expiry date before the effect date is wiped with a tip. An equal date is then
        // accepted with no further message and kept.
        Runner r = runner("open mds_productmodel_matratio\nset effectdate 2024-05-10\nset expiredate 2024-05-01");
        assertNull(value(r, "expiredate"));
        assertEquals("tip: 失效日期不能小于生效日期。", lastMessage(r));
        r.run("set expiredate 2024-05-10");
        assertEquals(1, r.top().getMessages().size());
        assertEquals("2024-05-10", JSON.parseObject(r.run("show")).getJSONObject("result").getJSONObject("values").get("expiredate"));
    }

    @Test
    void effectStatusFollowsStatusAndDates() {
        // Record 71 is audited and spans 2000 to 2999, so it opens as effective, and computing the
        // status on load does not mark the data as changed.
        Runner r = runner("open mds_productmodel_matratio 71");
        assertEquals("effective", value(r, "effectstatus"));
        assertEquals(false, r.top().getModel().getDataChanged());
        r.run("set expiredate 2001-01-01");
        assertEquals("expired", value(r, "effectstatus"));
        // An expiry date of today still counts as effective, so the expiry date is inclusive.
        r.run("set expiredate " + java.time.LocalDate.now());
        assertEquals("effective", value(r, "effectstatus"));
        r.run("set expiredate null");
        r.run("set effectdate 2999-01-01");
        assertEquals("noteffective", value(r, "effectstatus"));
        r.run("set effectdate 2000-01-01");
        // Even with dates covering today, an unavailable record is not effective. Record 70 is not
        // audited and reads noteffective although its 2024 dates have passed, so status is checked
        // before dates.
        r.run("set availablestatus unavailable");
        assertEquals("noteffective", value(r, "effectstatus"));
        r.run("open mds_productmodel_matratio 70");
        assertEquals("noteffective", value(r, "effectstatus"));
    }

    @Test
    void getAllMaterialsAppendsMissingAuditedEnabledMaterials() {
        Runner r = runner("open mds_productmodel_matratio\nclick getallmaterials");
        assertEquals("tip: 请先选择产品型号", lastMessage(r));
        r.run("set productmodel 7");
        r.run("click getallmaterials");
        assertEquals("tip: 未找到符合条件的物料", lastMessage(r));
        // Row 0 already holds 52, 53 is unaudited and 54 is disabled, so only 51 is appended, as
        // row 1. A second click adds nothing and the row count stays 2.
        r.run("set productmodel 5");
        r.run("addrow entryentity");
        r.run("set material 52 0");
        r.run("click getallmaterials");
        assertEquals("tip: 已新增1条物料", lastMessage(r));
        assertEquals(51L, ((DynamicObject) r.top().getModel().getValue("material", 1)).getPkValue());
        r.run("click getallmaterials");
        assertEquals("tip: 所有物料均已在分录中", lastMessage(r));
        assertEquals(2, r.top().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void saveAndSubmitRefuseOverlapRepeatedMaterialAndBadRatioSum() {
        // The dates 2024-01-15 to 2024-01-30 overlap record 70 on the same model. Rows 1 and 4
        // both hold material 51, row 3 stays empty, and the ratios sum to 0.3 + 0.6 = 0.9.
        Runner r = runner("""
                open mds_productmodel_matratio
                set productmodel 5
                set effectdate 2024-01-15
                set expiredate 2024-01-30
                addrow entryentity
                set material 51
                set ratio 0.3
                addrow entryentity
                set material 52
                set ratio 0.6
                addrow entryentity
                addrow entryentity
                set material 51""");
        assertEquals("cancelled", JSON.parseObject(r.run("op submit")).getString("result"));
        assertEquals("tip: 产品型号M5存在重复时间段的数据", r.top().getMessages().get(0));
        r.run("set effectdate 2024-01-21");
        r.run("op save");
        // Each refused operation adds two messages, so the next tip lands at index 2 and then at
        // index 4.
        assertEquals("tip: 第1行和第4行重复，请检查", r.top().getMessages().get(2));
        r.run("set material 53 3");
        r.run("op save");
        assertEquals("tip: 当前总比例不为1，请检查", r.top().getMessages().get(4));
        // Raising the second row's ratio to 0.70 gives 0.3 + 0.7 = 1. Both saves then add no
        // message, and the store holds 70, 71 and only one new record, so the second save does not
        // insert again.
        r.run("set ratio 0.70 1");
        r.run("op save");
        r.run("op save");
        assertEquals(6, r.top().getMessages().size());
        assertEquals(3, JSON.parseObject(r.run("dump mds_productmodel_matratio")).getJSONArray("result").size());
    }
}
