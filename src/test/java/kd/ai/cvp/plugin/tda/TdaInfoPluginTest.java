/*
 * Drives the cvp_tda_info page through a Runner to check the comparison of two uploaded contract
 * versions: opening it with a saved plan, uploading and comparing, polling for the result, and
 * what closing the page does to the task history row. The static helpers contractPlan, openPage,
 * compare, pushed and result are also used by the other TDA and web API tests, so their steps form
 * a shared setup. A plan must be saved before openPage. compare must run after the page is open,
 * because its event names $url1 and $url2 after the two uploads. DataStore.reset runs before each
 * test.
 */
package kd.ai.cvp.plugin.tda;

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
import runner.Runner;

public class TdaInfoPluginTest {
    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own Runner and page state does not carry over.
     */
    private final Runner runner = new Runner();

    /** The data the TDA control got for its last event. */
    static JSONObject pushed(List<String> shown) {
        // Takes the last output line, which must start with "custom customtda: " followed by JSON.
        // An empty list throws, and a last line of another kind fails to parse.
        String last = shown.get(shown.size() - 1);
        return JSON.parseObject(last.substring("custom customtda: ".length())).getJSONObject("data");
    }

    public static Object contractPlan() {
        DynamicObject plan = ORM.create().newDynamicObject("cvp_tda_plan");
        plan.set("number", "TDA-1");
        plan.set("name", "合同比对");
        plan.set("businessobject", "cvp_sample_bill");
        // Tests pass the value returned here on as the plan id, and compare it with the planId the
        // page pushes.
        return DataStore.save(plan);
    }

    public static JSONObject openPage(Object plan) {
        // The page's params carry the plan under tda_plan_id and the operate type tda_test.
        return Templates.step("open", "cvp_tda_info", "params", Templates.step("tda_plan_id", plan, "tda_operate_type", "tda_test"));
    }

    /** Uploads two versions of a contract into the control and compares them, as the first uploads of the runner. */
    public static void compare(Runner runner) throws Exception {
        runner.run(Templates.upload("v1.pdf", TestFiles.pdf(new String[]{"合同编号：HT-1", "金额：1000元", "交付日期：5月1日"})));
        // Compared with the first file, the second changes the amount line and adds a fourth line.
        // That gives one change and one addition, which is the 2 that the history row records.
        runner.run(Templates.upload("v2.pdf", TestFiles.pdf(new String[]{"合同编号：HT-1", "金额：1500元", "交付日期：5月1日", "违约金：百分之五"})));
        // $url1 and $url2 follow the upload order, so these must stay the runner's first two
        // uploads.
        runner.run("{custom:'customtda',event:'startCompare',args:{baseUrl:'$url1',compareUrl:'$url2'}}");
    }

    /** Waits and queries the task the page started until it has ended. */
    static JSONObject result(Runner runner) {
        JSONObject data = null;
        // Polls at most 100 times, 100 ms apart (about 10 seconds), and stops once the status is
        // no longer running. After the last try it returns whatever was pushed, which may still be
        // running.
        for (int i = 0; i < 100 && (data == null || "running".equals(data.getString("status"))); i++) {
            runner.run("{wait:100}");
            data = pushed(runner.run("{custom:'customtda',event:'queryResult',args:{taskId:'$taskId'}}"));
        }
        return data;
    }

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void twoVersionsAreComparedAndClosingKeepsTheFinishedResult() throws Exception {
        Object plan = contractPlan();
        JSONObject init = pushed(runner.run(openPage(plan)));
        // getLong gives a Long, so this passes only if DataStore.save returned a Long of the same
        // value.
        assertEquals(plan, init.getLong("planId"));
        assertTrue(init.getString("uploadUrl").endsWith("/attachment/upload.do"), init.toJSONString());
        compare(runner);
        String differences = result(runner).getJSONObject("result").getString("differences");
        // differences is JSON text that is only searched for substrings, so the order of its
        // entries does not matter.
        assertTrue(differences.contains("\"type\":\"change\"") && differences.contains("金额：1500元"), differences);
        assertTrue(differences.contains("\"type\":\"add\"") && differences.contains("违约金：百分之五"), differences);
        DynamicObject history = DataStore.query("cvp_tda_task_history", null).get(0);
        assertEquals(2, history.getInt("billdifnumber"));
        // Closing after the task has finished, then waiting 500 ms, must leave the status success.
        // In the next test, closing while the task runs cancels it instead.
        runner.run("{close:true}");
        runner.run("{wait:500}");
        assertEquals("success", DataStore.get("cvp_tda_task_history", history.getPkValue()).getString("billstatus"));
        runner.run("{list:'cvp_tda_task_history'}");
        ((ListView) runner.current()).selectPks(Arrays.asList(history.getPkValue()));
        assertTrue(runner.run("{op:'taskhistoryview'}").get(0).startsWith("open cvp_tda_info"));
    }

    @Test
    void closingCancelsTheRunningTask() throws Exception {
        runner.run(openPage(contractPlan()));
        compare(runner);
        // The page is closed right after startCompare, while the task is still expected to be
        // running.
        runner.run("{close:true}");
        // Waits up to 50 × 100 ms (about 5 seconds) for the cancel to reach the history row. The
        // assertion after the loop fails if it never does.
        for (int i = 0; i < 50 && !"cancel".equals(DataStore.query("cvp_tda_task_history", null).get(0).getString("billstatus")); i++) {
            runner.run("{wait:100}");
        }
        assertEquals("cancel", DataStore.query("cvp_tda_task_history", null).get(0).getString("billstatus"));
    }

    @Test
    void aPageWithoutPlanOrWithAnUnknownEventSaysSo() {
        // Without params, the second output line is the error about no plan being chosen. The
        // first line is not checked.
        assertEquals("error: 请求失败，检测到没有选择差异比对方案，请检查bos-ext-ai版本是否正常。", runner.run("{open:'cvp_tda_info'}").get(1));
        // An event the page does not handle comes back as a message pushed to the control, not as
        // an error line.
        assertEquals("showF7差异分析异常:差异分析-非法指令操作", pushed(runner.run("{custom:'customtda',event:'showF7'}")).getString("message"));
    }
}
