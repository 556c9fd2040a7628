/*
 * Tests the extraction mapping form, which links the fields of an IE plan to fields of a business
 * object. Each test starts from a saved LLM plan with three fields, one of them in table items,
 * and a new form for cvp_sample_bill. Picking plans fills in the current plan and its recognised
 * fields. The businessfield rows are then set in the same order and the form is saved. The tests
 * cover a good save and its stored config, each refusal on save, edits kept across a plan switch,
 * and a save whose config cannot be built.
 */
package kd.ai.cvp.plugin.ie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.plugin.Templates;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import runner.Runner;

class IeRelateConfigPluginTest {
    private final Runner runner = new Runner();
    private Object llmPlan;

    @BeforeEach
    void aPlanWithATable() {
        DataStore.reset();
        DynamicObject plan = ORM.create().newDynamicObject("cvp_ie_mouldplan");
        plan.set("number", "IE-LLM");
        plan.set("name", "合同提取");
        plan.set("status", "C");
        plan.set("usellmextract", true);
        DynamicObjectCollection fields = plan.getDynamicObjectCollection("llmentryentity");
        // The columns are display name, key, table key and table name; a field whose table columns
        // are empty belongs to the header.
        String[][] rows = {{"付款方", "payer", "", ""}, {"金额", "amount", "", ""}, {"品名", "goods", "items", "明细"}};
        for (String[] row : rows) {
            DynamicObject field = fields.addNew();
            field.set("llmextractfield", row[0]);
            field.set("llmextractnum", row[1]);
            field.set("llmtabnum", row[2]);
            field.set("llmtabname", row[3]);
        }
        DataStore.save(plan);
        llmPlan = plan.getPkValue();
        runner.run("{open:'cvp_ie_relateconfig'}");
        runner.run("{set:'billno',value:'RC-1'}");
        runner.run("{set:'businessobj',value:'cvp_sample_bill'}");
    }

    private List<String> map(String... businessFields) {
        for (int i = 0; i < businessFields.length; i++) {
            // Row i of businessfield gets the i-th argument, so the arguments follow the order of
            // the plan's fields.
            runner.run(Templates.step("set", "businessfield", "value", businessFields[i], "row", i));
        }
        return runner.run("{op:'save'}");
    }

    @Test
    void mappingIsBuiltFromThePlanAndSaved() {
        List<String> shown = runner.run(Templates.step("set", "mulieplan", "value", Arrays.asList(llmPlan)));
        assertTrue(shown.contains("combo currentmould: [" + llmPlan + "=合同提取]"), shown.toString());
        // A table field is listed as table key and field key joined by a dot, and its name is
        // built the same way.
        assertTrue(shown.contains("combo recfield: [payer=付款方（大模型提取）, amount=金额（大模型提取）, items.goods=明细.品名（大模型提取）]"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("combo businessfield: [billno=单据编号, payer=付款方, amount=金额,") && l.contains("items.itemname=明细.品名")), shown.toString());
        assertTrue(map("payer", "amount", "items.itemname").contains("op save: done"));
        DynamicObject saved = DataStore.query("cvp_ie_relateconfig", null).get(0);
        assertEquals(1, saved.getInt("relateplannum"));
        // The table field's mapping is stored as its own object, keyed by items.goods.
        assertTrue(saved.getString("relateconfig").contains("{\"items.goods\":\"items.itemname\"}"), saved.getString("relateconfig"));
        // Once the saved config is marked preset, reopening it by pk comes up in view status.
        saved.set("preset", true);
        DataStore.save(saved);
        runner.run(Templates.step("open", "cvp_ie_relateconfig", "pk", saved.getPkValue()));
        assertEquals(OperationStatus.VIEW, runner.current().getFormShowParameter().getStatus());
    }

    @Test
    void saveRefusesEachBrokenRule() {
        // With no plan picked, the tip falls back to the name 【未知名称】.
        assertEquals("tip: 【未知名称】方案未配置任何关联配置，请关联配置。", runner.run("{op:'save'}").get(0));
        runner.run(Templates.step("set", "mulieplan", "value", Arrays.asList(llmPlan)));
        assertEquals("tip: 【合同提取】方案未配置任何业务字段，请关联配置。", runner.run("{op:'save'}").get(0));
        // payer on two rows is a duplicate business field, and the tip names it by its display
        // name 付款方.
        assertEquals("tip: 检测到【合同提取】方案中存在业务字段【付款方】对应多条识别字段，请进行修改后保存", map("payer", "payer").get(0));
        // Here row 2, the table field 品名, is mapped to amount, a header field, which is refused.
        assertEquals("tip: 表格字段[明细.品名（大模型提取）]不能映射到单据头字段[金额]，请修改映射关系", map("payer", "", "amount").get(0));
        map("payer", "amount", "items.itemname");
        // A second form for the same business object is refused at save, because RC-1 already maps
        // it.
        runner.run("{open:'cvp_ie_relateconfig'}");
        runner.run("{set:'businessobj',value:'cvp_sample_bill'}");
        runner.run(Templates.step("set", "mulieplan", "value", Arrays.asList(llmPlan)));
        assertEquals("tip: 该业务对象【样例单据】已配置提取关联设置,请重新选择", map("payer").get(0));
    }

    @Test
    void switchingPlansWithARowLackingAnExtractFieldKeepsTheEdits() {
        DynamicObject plan = ORM.create().newDynamicObject("cvp_ie_mouldplan");
        plan.set("name", "发票提取");
        plan.set("usellmextract", true);
        // This plan's only field has a key but no llmextractfield name.
        plan.getDynamicObjectCollection("llmentryentity").addNew().set("llmextractnum", "amount");
        DataStore.save(plan);
        runner.run(Templates.step("set", "mulieplan", "value", Arrays.asList(llmPlan, plan.getPkValue())));
        Object first = runner.current().getModel().getValue("currentmould");
        // The form decides which picked plan is current, so the other plan is worked out from that
        // choice.
        Object second = String.valueOf(first).equals(String.valueOf(llmPlan)) ? plan.getPkValue() : llmPlan;
        runner.run("{set:'businessfield',value:'amount',row:0}");
        runner.run("{set:'businessfield',value:'billno',row:3}");
        runner.run(Templates.step("set", "currentmould", "value", String.valueOf(second)));
        // Switching away and back must restore the businessfield value set on row 0.
        runner.run(Templates.step("set", "currentmould", "value", String.valueOf(first)));
        assertEquals("amount", runner.current().getModel().getEntryEntity("entryentity").get(0).get("businessfield"));
    }

    @Test
    void saveStopsWhenTheConfigCannotBeBuilt() {
        runner.run(Templates.step("set", "mulieplan", "value", Arrays.asList(llmPlan)));
        runner.run("{set:'businessfield',value:'payer',row:0}");
        // The plan is deleted meanwhile, so its config cannot be built at save.
        DataStore.delete("cvp_ie_mouldplan", llmPlan);
        // Only the absence of the done line is checked; the empty table that follows shows nothing
        // was written.
        assertTrue(runner.run("{op:'save'}").stream().noneMatch(l -> l.startsWith("op save: done")));
        assertEquals(0, DataStore.query("cvp_ie_relateconfig", null).size());
    }
}
