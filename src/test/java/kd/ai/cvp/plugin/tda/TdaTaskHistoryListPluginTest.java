/*
 * Checks the cvp_tda_task_history list. Opening it shows a confirmation and no rows, yet a row
 * selected by primary key still opens through taskhistoryview. That operation passes the plan id
 * and tda_show_task to cvp_tda_info, whose showTask event pushes the saved task id and result.
 * Once the row is saved as cancelled, the same operation answers a tip, and confirming it closes
 * the list.
 */
package kd.ai.cvp.plugin.tda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import runner.Runner;

class TdaTaskHistoryListPluginTest {
    @Test
    void licenceGateThenOneTaskOpensWithItsPlanUnlessCancelled() {
        DataStore.reset();
        Runner runner = new Runner();
        Object plan = TdaInfoPluginTest.contractPlan();
        DynamicObject history = ORM.create().newDynamicObject("cvp_tda_task_history");
        history.set("taskid", "t-1");
        history.set("tdaplan", plan);
        history.set("billstatus", "success");
        // The result is stored as JSON text. The pushed task carries it as an object, so difNumber
        // is read through getJSONObject.
        history.set("result", "{\"difNumber\":1}");
        DataStore.save(history);
        assertEquals(Arrays.asList("open list cvp_tda_task_history", "confirm (OK): 未获得视觉识别服务许可，请先购买。", "rows []"),
                runner.run("{list:'cvp_tda_task_history'}"));
        ((ListView) runner.current()).selectPks(Arrays.asList(history.getPkValue()));
        List<String> opened = runner.run("{op:'taskhistoryview'}");
        // The expected prefix pins the param order: tda_plan_id comes before tda_operate_type.
        assertTrue(opened.get(0).startsWith("open cvp_tda_info {\"tda_plan_id\":" + plan + ",\"tda_operate_type\":\"tda_show_task\""), opened.toString());
        runner.run("{child:true}");
        JSONObject task = TdaInfoPluginTest.pushed(runner.run("{custom:'customtda',event:'showTask'}"));
        assertEquals("t-1", task.getString("taskId"));
        assertEquals(1, task.getJSONObject("result").getIntValue("difNumber"));
        runner.run("{close:true}");
        history.set("billstatus", "cancel");
        DataStore.save(history);
        assertEquals("tip: 无法查看已取消的任务。", runner.run("{op:'taskhistoryview'}").get(0));
        assertEquals("close bos_list", runner.run("{confirm:'OK'}").get(0));
    }
}
