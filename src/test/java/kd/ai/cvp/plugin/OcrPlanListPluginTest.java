/*
 * Tests the OCR plan list. Before each test one plan is built through the bill from a bound custom
 * template, saved, and selected in the list. The tests then check that new, modify and copy open
 * the bill with the right parameters, and that delete removes the plan with its configs and sync
 * records while keeping the sync that a link of another plan still needs.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import runner.Runner;

class OcrPlanListPluginTest {
    private final Runner runner = new Runner();
    private DynamicObject plan;

    @BeforeEach
    void aSavedPlan() throws Exception {
        DataStore.reset();
        Templates.create(runner, "采购合同");
        // isvalid 0 with bindingdata 1 picks the created template that can be bound to a plan.
        Object template = DataStore.query("cvp_template", new QFilter[]{new QFilter("isvalid", "=", "0").and("bindingdata", "=", "1")}).get(0).getPkValue();
        runner.run("{open:'cvp_plan'}");
        runner.run("{set:'businessobject',value:'cvp_sample_bill'}");
        runner.run(Templates.step("set", "choosetemplatebase", "value", Arrays.asList(template)));
        runner.run(Templates.step("set", "businessfiled", "value", "billno", "row", 0));
        runner.run("{item:'saveplan'}");
        // The sync link appears some time after the save, so setup polls up to 50 times every 20
        // ms, one second in all, before reading the plan.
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
        // Modify passes the plan's key twice, as the opened pk and as billId, together with an
        // ismodify flag.
        assertEquals("open cvp_plan pk=" + plan.getPkValue() + " {\"ismodify\":true,\"billId\":" + plan.getPkValue() + "}", modify.get(1));
        List<String> copy = runner.run("{op:'copy'}");
        assertEquals("open cvp_plan pk=" + plan.getPkValue() + " {\"iscopy\":true}", copy.get(1));
        String number = copy.stream().filter(l -> l.startsWith("value number = ")).findFirst().get();
        // The copy gets a new number in the same format, not the copied plan's number.
        assertTrue(number.matches("value number = OCRPLAN-\\d{13}") && !number.endsWith(plan.getString("number")), number);
        runner.run("{child:true}");
        // The copied bill is not saved yet, so its key is 0.
        assertEquals(0L, runner.current().getModel().getDataEntity().getPkValue());
    }

    @Test
    void deleteRemovesThePlanWithItsConfigsAndSync() {
        // With the seeded plan selected, delete clears the plan, its config rows, its sync links
        // and the sync config.
        runner.run("{op:'delete'}");
        assertEquals(0, DataStore.query("cvp_plan", null).size());
        assertEquals(0, DataStore.query("cvp_plan_config", null).size());
        assertEquals(0, DataStore.query("cvp_plan_syn_business", null).size());
        assertEquals(0, DataStore.query("data_sync_config", null).size());
    }

    private static void link(Object plan, String entity) {
        DynamicObject link = ORM.create().newDynamicObject("cvp_plan_syn_business");
        link.set("plannumber", plan);
        link.set("entitynumber", entity);
        DataStore.save(link);
    }

    @Test
    void deleteKeepsTheSyncOfABusinessObjectThatAKeptPlanUses() {
        DynamicObject other = ORM.create().newDynamicObject("cvp_plan");
        other.set("number", "OCRPLAN-2");
        DataStore.save(other);
        link(other.getPkValue(), "bos_user");
        // 4242 is not among the deleted plans, so its link to cvp_sample_bill must stay and keep
        // that object's sync config.
        link(4242L, "cvp_sample_bill");
        runner.run("{list:'cvp_plan'}");
        runner.run("{select:[0,1]}");
        runner.run("{op:'delete'}");
        // Only the 4242 link remains; the links of both deleted plans are gone, and one sync
        // config is left.
        assertEquals(Arrays.asList(4242L), DataStore.query("cvp_plan_syn_business", null).stream().map(l -> l.get("plannumber")).collect(Collectors.toList()));
        assertEquals(1, DataStore.query("data_sync_config", null).size());
    }
}
