/*
 * Checks the integration rule bill across its three show modes. The mode sets corltype and the
 * state of the vrntype field, and the enable and disable buttons track the enable flag. The target
 * and per-row source version lookups leave out unaudited or disabled versions and each other's
 * picks. The static versions() fixture and the lookup() helper are shared with the split rule and
 * rule list tests.
 */
package kd.mmc.mds.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;

public class FcCorlFormPluginTest {
    /** Version groups 0 (forecast), 1 (MDS), 3 (SOP) and their versions; V4 is not audited, V5 disabled. */
    public static Runner versions() {
        Runner r = new Runner();
        r.run("data mds_vrdsgroup {\"id\": 1, \"number\": \"1\", \"status\": \"C\"}");
        r.run("data mds_vrdsgroup {\"id\": 2, \"number\": \"0\", \"status\": \"C\"}");
        r.run("data mds_vrdsgroup {\"id\": 3, \"number\": \"3\", \"status\": \"C\"}");
        r.run("data mds_vrds {\"id\": 11, \"number\": \"V1\", \"group\": 1, \"status\": \"C\"}");
        r.run("data mds_vrds {\"id\": 12, \"number\": \"V2\", \"group\": 1, \"status\": \"C\"}");
        r.run("data mds_vrds {\"id\": 13, \"number\": \"V3\", \"group\": 1, \"status\": \"C\"}");
        r.run("data mds_vrds {\"id\": 14, \"number\": \"V4\", \"group\": 1, \"status\": \"A\"}");
        r.run("data mds_vrds {\"id\": 15, \"number\": \"V5\", \"group\": 1, \"status\": \"C\", \"enable\": \"0\"}");
        r.run("data mds_vrds {\"id\": 21, \"number\": \"F1\", \"group\": 2, \"status\": \"C\"}");
        r.run("data mds_vrds {\"id\": 31, \"number\": \"S1\", \"group\": 3, \"status\": \"C\"}");
        return r;
    }

    /**
     * Runs an F7 on the field and returns the primary keys the lookup offered. It casts the top
     * form to FormView, so it works only while a bill, not a list, is on top.
     */
    public static List<Object> lookup(Runner r, String field) {
        r.run("f7 " + field);
        return ((FormView) r.top()).lookupRows().stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void showModeSetsTypeAndVersionTypeField() {
        Runner r = versions();
        // Forecast fixes the rule to one version group, so vrntype is hidden; MDS and SOP keep the
        // field and make it required.
        r.run("open mds_corl showMode=Forecast");
        assertEquals("Forecast", r.top().getModel().getValue("corltype"));
        assertEquals(false, r.top().state("vrntype").get("visible"));
        for (String mode : new String[] { "MDS", "SOP" }) {
            r.run("open mds_corl showMode=" + mode);
            assertEquals(mode, r.top().getModel().getValue("corltype"));
            assertEquals(true, r.top().state("vrntype").get("mustInput"));
        }
        // An explicit empty showMode counts as a lost session and yields the timeout error.
        // Omitting the parameter opens quietly, with corltype left null.
        r.run("open mds_corl showMode=\"\"");
        assertEquals(List.of("error: 当前表单会话已超时，请重新打开列表后再进入单据。"), r.top().getMessages());
        r.run("open mds_corl");
        assertNull(r.top().getModel().getValue("corltype"));
        assertTrue(r.top().getMessages().isEmpty());
    }

    @Test
    void enableButtonsFollowEnableAfterBindAndOperations() {
        Runner r = versions();
        r.run("data mds_corl {\"id\": 50, \"number\": \"C1\", \"tgtvrnnum\": 11, \"enable\": \"0\"}");
        // Rule 50 is stored with enable 0, so after binding only the enable button is live. Each
        // click writes the flag to the store and swaps which button is enabled.
        r.run("open mds_corl 50 showMode=MDS");
        assertEquals(true, r.top().state("bar_enable").get("enabled"));
        assertEquals(false, r.top().state("bar_disable").get("enabled"));
        r.run("click bar_enable");
        assertEquals(false, r.top().state("bar_enable").get("enabled"));
        assertEquals(true, r.top().state("bar_disable").get("enabled"));
        assertTrue(r.run("dump mds_corl").contains("\"enable\":\"1\""));
        r.run("click bar_disable");
        assertEquals(true, r.top().state("bar_enable").get("enabled"));
    }

    @Test
    void targetLookupListsUsableVersionsOfTheModeGroupNotUsedAsSource() {
        Runner r = versions();
        r.run("open mds_corl showMode=MDS");
        r.run("addrow entryentity");
        r.run("set srcvrnnum 12");
        // In the MDS group, 12 is excluded as this row's source, 14 as not audited and 15 as
        // disabled, leaving 11 and 13. The SOP and Forecast modes offer only their own group's
        // version.
        assertEquals(List.of(11L, 13L), lookup(r, "tgtvrnnum"));
        r.run("open mds_corl showMode=SOP");
        assertEquals(List.of(31L), lookup(r, "tgtvrnnum"));
        r.run("open mds_corl showMode=Forecast");
        assertEquals(List.of(21L), lookup(r, "tgtvrnnum"));
    }

    @Test
    void sourceLookupLeavesOutTargetAndOtherRowsSources() {
        Runner r = versions();
        r.run("open mds_corl showMode=MDS");
        r.run("set tgtvrnnum 11");
        r.run("addrow entryentity");
        r.run("set vrntype 1");
        r.run("set srcvrnnum 12");
        r.run("addrow entryentity");
        r.run("set vrntype 1");
        r.run("set srcvrnnum 13");
        // The second row is current. 11 is the target, 12 is the first row's source, and 14 and 15
        // are unusable, so only 13 remains; selecting row 0 turns the result into 12.
        assertEquals(List.of(13L), lookup(r, "srcvrnnum"));
        r.run("select 0");
        assertEquals(List.of(12L), lookup(r, "srcvrnnum"));
        // A fresh row has no vrntype, so the source lookup is refused with an error instead of a
        // list.
        r.run("addrow entryentity");
        lookup(r, "srcvrnnum");
        assertEquals(List.of("error: 请选择一个版本类别。"), r.top().getMessages());
    }

    @Test
    void changingVersionTypeClearsTheRowsSource() {
        Runner r = versions();
        r.run("open mds_corl showMode=MDS");
        r.run("addrow entryentity");
        r.run("set vrntype 1");
        r.run("set srcvrnnum 12");
        // Changing row 0's type from 1 to 3 clears its source, since version 12 belongs to group
        // 1.
        r.run("set vrntype 3");
        assertNull(r.top().getModel().getValue("srcvrnnum", 0));
        r.run("set srcvrnnum 12 0");
        r.run("addrow entryentity");
        r.run("set srcvrnnum 13 1");
        // The trailing numbers address rows, and setting vrntype on rows 0 and 1 in one command
        // leaves both sources cleared.
        r.run("set vrntype 1 0 1");
        assertEquals(Arrays.asList(null, null), r.top().getModel().getEntryEntity("entryentity").stream().map(o -> o.get("srcvrnnum")).toList());
    }
}
