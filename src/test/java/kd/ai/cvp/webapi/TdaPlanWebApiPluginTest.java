/*
 * Checks the tdaPlan web API and the compare task behind it. Each test starts from one saved plan,
 * TDA-1, for cvp_sample_bill. The first test walks the parameter checks of createTdaPlan and
 * updateTdaPlan, which answer 40002 with their own messages. It then shows that bodies passing
 * those checks, and every other tdaPlan call, answer the 40012 refusal and leave the plan count at
 * one. The second test goes behind the refusal with TdaUtils.tdaCreateTaskForMservice and polls
 * the task through IeCommonUtil.queryTask until it ends.
 */
package kd.ai.cvp.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.plugin.Templates;
import kd.ai.cvp.plugin.tda.TdaInfoPluginTest;
import kd.ai.cvp.task.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import runner.Runner;

class TdaPlanWebApiPluginTest {
    private static final String REFUSED = "{\"errorCode\":\"40012\",\"message\":\"用户没有接口调用权限，请检查权限配置。\",\"status\":false}";
    private final Runner runner = new Runner();

    @BeforeEach
    void aPlan() {
        DataStore.reset();
        TdaInfoPluginTest.contractPlan();
    }

    private String call(String path, String body) {
        // The body is parsed with fastjson, which accepts single quotes and unquoted keys. It is
        // sent as a POST under /tdaPlan/, and the first output line is returned.
        return runner.run(Templates.step("api", "POST /tdaPlan/" + path, "body", JSON.parseObject(body))).get(0);
    }

    private String message(String path, String body) {
        // Strips the "api " prefix, then fails unless errorCode reads as the text 40002.
        JSONObject answer = JSON.parseObject(call(path, body).substring("api ".length()));
        assertEquals("40002", answer.getString("errorCode"), answer.toJSONString());
        return answer.getString("message");
    }

    @Test
    void parametersAreCheckedBeforeTheLicenceThatRefusesEveryCall() {
        // The checks run in order. An empty body fails on the name first, and a taken number is
        // reported before the business object is looked at.
        assertEquals("方案名称不能为空，请检查调用信息。", message("createTdaPlan", "{}"));
        assertEquals("方案编码已存在，请更换编码。", message("createTdaPlan", "{name:'a',number:'TDA-1'}"));
        assertEquals("方案编码不能为空，请检查调用信息。", message("updateTdaPlan", "{}"));
        assertEquals("未找到该编码的差异分析方案，请核实后再试。", message("updateTdaPlan", "{number:'TDA-9'}"));
        // An absent businessObjectNumber passes, as in the second call, but an empty one is
        // refused.
        assertEquals("业务对象编码不能为空，请检查调用信息。", message("createTdaPlan", "{name:'a',businessObjectNumber:''}"));
        assertEquals("业务对象不存在，请核实后再试。", message("createTdaPlan", "{name:'a',businessObjectNumber:'no_such_bill'}"));
        // cvp_sample_bill already has TDA-1, so a second plan for it is refused.
        assertEquals("该业务对象已存在差异分析方案，请重新选择。", message("createTdaPlan", "{name:'a',businessObjectNumber:'cvp_sample_bill'}"));
        // Update checks field values only after finding the plan by its number.
        assertEquals("field只能为A或B。", message("updateTdaPlan", "{number:'TDA-1',field:'C'}"));
        assertEquals("isSys只能为0或1。", message("updateTdaPlan", "{number:'TDA-1',isSys:'2'}"));
        // supportEntity wants 0 or 1 as text, so 'true' fails.
        assertEquals("supportEntity只能为0或1。", message("updateTdaPlan", "{number:'TDA-1',supportEntity:'true'}"));
        assertEquals("showLevel2只能为0或1。", message("updateTdaPlan", "{number:'TDA-1',showLevel2:'2'}"));
        assertEquals("entryEntity不是标准的JSON格式。", message("updateTdaPlan", "{number:'TDA-1',entryEntity:'[{'}"));
        // 4 lies outside 0 to 3, so "1,4" fails, while "1,3" in the next call passes.
        assertEquals("mulignore只能为逗号分隔的0、1、2、3。", message("updateTdaPlan", "{number:'TDA-1',mulignore:'1,4'}"));
        // This body passes every check, so only the refusal is left. deleteTdaPlan and
        // createTdaTask reach the refusal even with empty bodies.
        assertEquals("api " + REFUSED, call("createTdaPlan", "{name:'a',mulignore:'1,3',supportEntity:'1'}"));
        assertEquals("api " + REFUSED, call("updateTdaPlan", "{number:'TDA-1',name:'b'}"));
        assertEquals("api " + REFUSED, call("deleteTdaPlan", "{}"));
        assertEquals("api " + REFUSED, call("createTdaTask", "{}"));
        for (String get : new String[]{"queryTdaPlan", "queryTdaCompareTask", "queryTdaCompareTaskResult"}) {
            // The GET calls carry paging and taskId params and are refused all the same.
            assertEquals(Arrays.asList("api " + REFUSED), runner.run("{api:'GET /tdaPlan/" + get + "',params:{pageIndex:1,pageSize:10,taskId:'1'}}"));
        }
        // No call above added or removed a plan.
        assertEquals(1, DataStore.query("cvp_tda_plan", null).size());
    }

    @Test
    void behindTheLicenceTheCompareTaskIsWhatTheBodiesHandOnTo() throws Exception {
        DynamicObject plan = DataStore.query("cvp_tda_plan", null).get(0);
        // The two files differ only in the colon of the first line and the full stop after the
        // amount. With mulignore "3," the task must count no difference.
        plan.set("mulignore", "3,");
        DataStore.save(plan);
        String base = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "v1.pdf", TestFiles.pdf(new String[]{"合同编号：HT-1", "金额：1000元。"}));
        String compare = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "v2.pdf", TestFiles.pdf(new String[]{"合同编号:HT-1", "金额：1000元"}));
        // The last argument is the bill id, passed as text, which the history row keeps as the
        // long 7.
        String taskId = TdaUtils.tdaCreateTaskForMservice(base, compare, "TDA-1", "7");
        JSONObject data = null;
        // Polls at most 100 times, 100 ms apart, on the test thread itself rather than through the
        // runner.
        for (int i = 0; i < 100 && (data == null || "running".equals(data.getString("status"))); i++) {
            Thread.sleep(100);
            data = JSON.parseObject(IeCommonUtil.queryTask(new TdaMserviceQuery(), taskId));
        }
        assertEquals(0, data.getJSONObject("result").getIntValue("difNumber"), data.toJSONString());
        DynamicObject history = DataStore.query("cvp_tda_task_history", null).get(0);
        assertEquals("success", history.getString("billstatus"));
        assertEquals(7L, history.getLong("billid"));
        assertEquals("合同比对", history.getString("planname"));
        // An unknown plan number throws KDBizException, whose message contains the number, instead
        // of starting a task.
        assertTrue(assertThrows(KDBizException.class, () -> TdaUtils.tdaCreateTaskForMservice(base, compare, "TDA-9", null)).getMessage().contains("TDA-9"));
    }
}
