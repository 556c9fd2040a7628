/*
 * Tests the getdetail operation of the IE history list. A finished record opens cvp_ie_extract in
 * history mode with its id, and that page's init pushes the stored field values, whether or not
 * the record names a plan. A cancelled record is refused with a tip instead.
 */
package kd.ai.cvp.plugin.ie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import runner.Runner;

class IeHistoryListPluginTest {
    @Test
    void historyOpensItsTaskOnTheIePageUnlessCancelled() {
        DataStore.reset();
        Runner runner = new Runner();
        DynamicObject history = ORM.create().newDynamicObject("cvp_ie_history");
        history.set("taskid", "42");
        // Linking the general plan adds more parameters to the opened form, so only the end of
        // that line is checked.
        history.set("mouldplan", InfoExtractPluginTest.generalPlan());
        history.set("extractstatus", "success");
        history.set("result", "{\"fields\":[{\"key\":\"partya\",\"value\":\"星河科技\"}]}");
        DataStore.save(history);
        runner.run("{list:'cvp_ie_history'}");
        runner.run("{select:[0]}");
        assertTrue(runner.run("{op:'getdetail'}").get(0).endsWith("\"operate_type\":\"history\",\"historyId\":" + history.getPkValue() + "}"));
        runner.run("{child:true}");
        assertTrue(runner.run("{custom:'customtda',event:'init'}").get(0).contains("\"value\":\"星河科技\""));
        // The status is changed in the store after the page was opened, and the next getdetail
        // reads the changed record.
        history.set("extractstatus", "cancel");
        DataStore.save(history);
        runner.run("{close:true}");
        assertEquals(Arrays.asList("tip: 无法查看已取消的任务。", "op getdetail: done"), runner.run("{op:'getdetail'}"));
    }

    @Test
    void aTaskWithoutStoredPlanOpensWithItsResult() {
        DataStore.reset();
        Runner runner = new Runner();
        DynamicObject history = ORM.create().newDynamicObject("cvp_ie_history");
        history.set("taskid", "43");
        history.set("extractstatus", "success");
        history.set("result", "{\"fields\":[{\"key\":\"partyb\",\"value\":\"远山贸易\"}]}");
        DataStore.save(history);
        runner.run("{list:'cvp_ie_history'}");
        runner.run("{select:[0]}");
        // Without a plan, the parameters hold only operate_type and historyId.
        assertEquals("open cvp_ie_extract {\"operate_type\":\"history\",\"historyId\":" + history.getPkValue() + "}", runner.run("{op:'getdetail'}").get(0));
        runner.run("{child:true}");
        assertTrue(runner.run("{custom:'customtda',event:'init'}").get(0).contains("\"value\":\"远山贸易\""));
    }
}
