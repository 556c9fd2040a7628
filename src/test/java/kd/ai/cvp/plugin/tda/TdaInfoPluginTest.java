package kd.ai.cvp.plugin.tda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.plugin.Templates;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import runner.Runner;

public class TdaInfoPluginTest {
    private final Runner runner = new Runner();

    /** The data the TDA control got for its last event. */
    static JSONObject pushed(List<String> shown) {
        String last = shown.get(shown.size() - 1);
        return JSON.parseObject(last.substring("custom customtda: ".length())).getJSONObject("data");
    }

    public static Object contractPlan() {
        DynamicObject plan = ORM.create().newDynamicObject("cvp_tda_plan");
        plan.set("number", "TDA-1");
        plan.set("name", "合同比对");
        plan.set("businessobject", "cvp_sample_bill");
        return DataStore.save(plan);
    }

    /** Uploads two versions of a contract into the control and compares them; returns the task id. */
    static String compare(Runner runner) throws Exception {
        String base = url(runner.run(Templates.upload("v1.pdf", TestFiles.pdf(new String[]{"合同编号：HT-1", "金额：1000元", "交付日期：5月1日"}))));
        String compare = url(runner.run(Templates.upload("v2.pdf", TestFiles.pdf(new String[]{"合同编号：HT-1", "金额：1500元", "交付日期：5月1日", "违约金：百分之五"}))));
        return pushed(runner.run(Templates.step("custom", "customtda", "event", "startCompare", "args",
                "{\"baseUrl\":\"" + base + "\",\"compareUrl\":\"" + compare + "\"}"))).getString("taskId");
    }

    private static String url(List<String> shown) {
        return shown.get(shown.size() - 1).substring("upload customtda: ".length());
    }

    static JSONObject result(Runner runner, String taskId) throws InterruptedException {
        JSONObject data = null;
        for (int i = 0; i < 100 && (data == null || "running".equals(data.getString("status"))); i++) {
            Thread.sleep(100);
            data = pushed(runner.run(Templates.step("custom", "customtda", "event", "queryResult", "args", "{\"taskId\":\"" + taskId + "\"}")));
        }
        return data;
    }

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void twoVersionsAreComparedAndClosingCancelsTheRunningTask() throws Exception {
        Object plan = contractPlan();
        JSONObject init = pushed(runner.run(Templates.step("open", "cvp_tda_info", "params", Templates.step("tda_plan_id", plan, "tda_operate_type", "tda_test"))));
        assertEquals(plan, init.getLong("planId"));
        assertTrue(init.getString("uploadUrl").endsWith("/attachment/upload.do"), init.toJSONString());
        JSONObject data = result(runner, compare(runner));
        String differences = data.getJSONObject("result").getString("differences");
        assertTrue(differences.contains("\"type\":\"change\"") && differences.contains("金额：1500元"), differences);
        assertTrue(differences.contains("\"type\":\"add\"") && differences.contains("违约金：百分之五"), differences);
        DynamicObject history = DataStore.query("cvp_tda_task_history", null).get(0);
        assertEquals("success", history.getString("billstatus"));
        assertEquals(2, history.getInt("billdifnumber"));
        String running = compare(runner);
        runner.run("{close:true}");
        QFilter byTask = new QFilter("taskid", "=", running);
        for (int i = 0; i < 50 && !"cancel".equals(DataStore.query("cvp_tda_task_history", new QFilter[]{byTask}).get(0).getString("billstatus")); i++) {
            Thread.sleep(100);
        }
        assertEquals("cancel", DataStore.query("cvp_tda_task_history", new QFilter[]{byTask}).get(0).getString("billstatus"));
    }

    @Test
    void aPageWithoutPlanOrWithAnUnknownEventSaysSo() {
        assertEquals("error: 请求失败，检测到没有选择差异比对方案，请检查bos-ext-ai版本是否正常。", runner.run("{open:'cvp_tda_info'}").get(1));
        assertEquals("showF7差异分析异常:差异分析-非法指令操作", pushed(runner.run("{custom:'customtda',event:'showF7'}")).getString("message"));
    }
}
