package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import runner.Runner;

class OcrPlanListPluginTest {
    private final Runner runner = new Runner();
    private DynamicObject plan;

    @BeforeEach
    void aSavedPlan() throws Exception {
        DataStore.reset();
        Templates.create(runner, "采购合同");
        Object template = DataStore.query("cvp_template", new QFilter[]{new QFilter("isvalid", "=", "0").and("bindingdata", "=", "1")}).get(0).getPkValue();
        runner.run("{open:'cvp_plan'}");
        runner.run("{set:'businessobject',value:'cvp_sample_bill'}");
        runner.run(Templates.step("set", "choosetemplatebase", "value", Arrays.asList(template)));
        runner.run(Templates.step("set", "businessfiled", "value", "billno", "row", 0));
        runner.run("{item:'saveplan'}");
        for (int i = 0; i < 50 && DataStore.query("cvp_plan_syn_business", null).isEmpty(); i++) {
            Thread.sleep(20);
        }
        plan = DataStore.query("cvp_plan", null).get(0);
        runner.run("{list:'cvp_plan'}");
        runner.run("{select:[0]}");
    }

    @Test
    void newModifyAndCopyOpenThePlanBill() {
        assertTrue(runner.run("{op:'new'}").get(1).startsWith("open cvp_plan"));
        List<String> modify = runner.run("{op:'modify'}");
        assertEquals("open cvp_plan pk=" + plan.getPkValue() + " {\"ismodify\":true,\"billId\":" + plan.getPkValue() + "}", modify.get(1));
        List<String> copy = runner.run("{op:'copy'}");
        assertEquals("open cvp_plan pk=" + plan.getPkValue() + " {\"iscopy\":true}", copy.get(1));
        String number = copy.stream().filter(l -> l.startsWith("value number = ")).findFirst().get();
        assertTrue(number.matches("value number = OCRPLAN-\\d{13}") && !number.endsWith(plan.getString("number")), number);
        runner.run("{child:true}");
        assertEquals(0L, runner.current().getModel().getDataEntity().getPkValue());
    }

    @Test
    void deleteRemovesThePlanWithItsConfigsAndSync() {
        runner.run("{op:'delete'}");
        assertEquals(0, DataStore.query("cvp_plan", null).size());
        assertEquals(0, DataStore.query("cvp_plan_config", null).size());
        assertEquals(0, DataStore.query("cvp_plan_syn_business", null).size());
        assertEquals(0, DataStore.query("data_sync_config", null).size());
    }
}
