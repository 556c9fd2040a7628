/*
 * Tests the IE extraction page, opened from the plan list with the general plan selected. pushed
 * parses the last line that customtda received, and generalPlan looks that plan up by its number.
 * The first test uploads a contract and polls queryResult until the task leaves running. It then
 * checks the fields and an unknown-task error. Last, it checks that closing the page leaves a
 * finished task's history alone but cancels a running one. The second test checks that a value
 * picked in an F7 list reaches the control.
 */
package kd.ai.cvp.plugin.ie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.plugin.Templates;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import runner.Runner;

class InfoExtractPluginTest {
    private final Runner runner = new Runner();

    /** The data the IE control got for an event. */
    static JSONObject pushed(List<String> shown) {
        String last = shown.get(shown.size() - 1);
        // The whole message is returned, so callers read its data member themselves.
        return JSON.parseObject(last.substring("custom customtda: ".length()));
    }

    static Object generalPlan() {
        // get(0) throws if the store holds no plan with that number.
        return DataStore.query("cvp_ie_mouldplan", new QFilter[]{new QFilter("number", "=", "ie_mp_A39B74A5")}).get(0).getPkValue();
    }

    @BeforeEach
    void reset() {
        DataStore.reset();
        openTestPageFromThePlanList();
    }

    private void openTestPageFromThePlanList() {
        runner.run("{list:'cvp_ie_mouldplan'}");
        ((ListView) runner.current()).selectPks(Arrays.asList(generalPlan()));
        runner.run("{op:'testinfoextract'}");
        runner.run("{child:true}");
    }

    @Test
    void documentIsExtractedWithThePlanFieldsAndClosingCancelsOnlyARunningTask() throws Exception {
        JSONObject init = pushed(runner.run("{custom:'customtda',event:'init'}"));
        // The general plan has four fields.
        assertEquals(4, init.getJSONObject("data").getJSONObject("plan").getJSONArray("fields").size());
        runner.run(Templates.step("upload", TestFiles.file("contract.pdf", TestFiles.pdf(new String[]{"合同编号：HT-2024-07", "甲方：星河科技", "乙方：远山贸易"})), "into", "customtda"));
        runner.run("{custom:'customtda',event:'startExtract',args:{url:'$url'}}");
        JSONObject result = null;
        // Makes up to 100 queries, 100 ms apart, and stops as soon as the status is anything other
        // than running.
        for (int i = 0; i < 100 && (result == null || "running".equals(result.getString("status"))); i++) {
            runner.run("{wait:100}");
            result = pushed(runner.run("{custom:'customtda',event:'queryResult',args:{taskId:'$taskId'}}")).getJSONObject("data");
        }
        String fields = result.getString("fields");
        assertTrue(fields.contains("\"key\":\"contractno\"") && fields.contains("HT-2024-07") && fields.contains("星河科技"), fields);
        // Task 0 was never started, so the error names it as unknown.
        assertEquals("queryResult信息提取异常:unknown task: 0",
                pushed(runner.run("{custom:'customtda',event:'queryResult',args:{taskId:'0'}}")).getJSONObject("data").getString("message"));
        runner.run("{close:true}");
        // The wait gives closing time to act before the history is read.
        runner.run("{wait:500}");
        QFilter byTask = new QFilter("taskid", "=", result.getString("taskId"));
        assertEquals("success", DataStore.query("cvp_ie_history", new QFilter[]{byTask}).get(0).getString("extractstatus"));
        openTestPageFromThePlanList();
        // The new page starts a task and is closed straight away, before the task can finish.
        String running = pushed(runner.run("{custom:'customtda',event:'startExtract',args:{url:'$url'}}")).getJSONObject("data").getString("taskId");
        runner.run("{close:true}");
        byTask = new QFilter("taskid", "=", running);
        // The cancellation reaches the history later, so its status is polled up to 50 times.
        for (int i = 0; i < 50 && !"cancel".equals(DataStore.query("cvp_ie_history", new QFilter[]{byTask}).get(0).getString("extractstatus")); i++) {
            runner.run("{wait:100}");
        }
        assertEquals("cancel", DataStore.query("cvp_ie_history", new QFilter[]{byTask}).get(0).getString("extractstatus"));
    }

    @Test
    void pickedF7ValueReachesTheControl() {
        DynamicObject currency = ORM.create().newDynamicObject("cvp_proxy_config");
        currency.set("name", "人民币");
        DataStore.save(currency);
        runner.run("{custom:'customtda',event:'showF7',args:{billFormId:'cvp_proxy_config',fieldKey:'currency'}}");
        runner.run("{child:true}");
        runner.run("{select:[0]}");
        List<String> shown = runner.run("{pick:true}");
        // The pushed data member is itself a JSON string, so it is parsed a second time to read
        // value and fieldKey.
        JSONObject value = JSON.parseObject(pushed(shown).getString("data"));
        assertEquals("人民币", value.getString("value"));
        assertEquals("currency", value.getString("fieldKey"));
    }
}
