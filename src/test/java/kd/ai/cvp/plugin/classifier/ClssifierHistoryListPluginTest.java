/*
 * Tests the classifier history list. A saved test-run record is opened on the classifier test
 * page, and the page's init pushes the stored result under the record's id. After the record is
 * deleted, the same operation shows only a tip.
 */
package kd.ai.cvp.plugin.classifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import runner.Runner;

class ClssifierHistoryListPluginTest {
    @Test
    void historyOpensOneRunOnTheTestPage() {
        DataStore.reset();
        Runner runner = new Runner();
        ClassifierOperateBillPluginTest.testPageOfANewClassifier(runner);
        DynamicObject history = ORM.create().newDynamicObject("cvp_cls_history");
        // The record points at the classifier that testPageOfANewClassifier just saved, which is
        // the only cvp_cls_info row after the reset.
        history.set("clsinfo", DataStore.query("cvp_cls_info", null).get(0));
        history.set("istest", true);
        history.set("status", "success");
        history.set("result", "[{\"category\":\"身份证\"}]");
        DataStore.save(history);
        runner.run("{list:'cvp_cls_history'}");
        runner.run("{select:[0]}");
        List<String> shown = runner.run("{op:'operate_gethistory'}");
        // historyId is passed as a number, not a quoted string, so the id is appended without
        // quotes.
        assertTrue(shown.get(0).endsWith("\"operate_key\":\"operate_getOneHistory\",\"isTest\":\"true\",\"historyId\":" + history.getPkValue() + "}"), shown.get(0));
        runner.run("{child:true}");
        String init = runner.run("{custom:'customtda',event:'init'}").get(0);
        assertTrue(init.contains("\"taskId\":\"" + history.getPkValue() + "\"") && init.contains("\"claData\":[{\"category\":\"身份证\"}]"), init);
        DataStore.delete("cvp_cls_history", history.getPkValue());
        // Closing the test page returns to the list, so the operation can run again on the deleted
        // row.
        runner.run("{close:true}");
        assertEquals(Arrays.asList("tip: 查询失败，记录可能已经被删除。", "op operate_gethistory: done"), runner.run("{op:'operate_gethistory'}"));
    }
}
