/*
 * Tests the OCR plan bill plugin end to end through the Runner. Before each test two custom
 * templates are created, their keys kept in purchase and sale, and a new plan is opened for
 * cvp_sample_bill. Tests choose templates, switch currenttemplatenum to map each template's
 * recognised fields to business fields row by row, and save. The plugin keeps each template's
 * mapping while another is shown, checks its rules both on change and on save, and writes the
 * plan, one config row per template and, a little later, the sync records.
 */
package kd.ai.cvp.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import runner.Runner;

class OcrPlanPluginTest {
    private final Runner runner = new Runner();
    /**
     * Primary keys of the two bound templates, in the order the store returns them.
     */
    private Object purchase;
    private Object sale;

    @BeforeEach
    void templatesAndANewPlan() throws Exception {
        DataStore.reset();
        Templates.create(runner, "采购合同");
        Templates.create(runner, "销售合同");
        // The first bound template is taken as the purchase contract and the second as the sale
        // contract; the name checks below depend on this order.
        List<DynamicObject> bound = DataStore.query("cvp_template", new QFilter[]{new QFilter("isvalid", "=", "0").and("bindingdata", "=", "1")});
        purchase = bound.get(0).getPkValue();
        sale = bound.get(1).getPkValue();
        runner.run("{open:'cvp_plan'}");
        runner.run("{set:'businessobject',value:'cvp_sample_bill'}");
    }

    private List<String> choose(Object... templates) {
        return runner.run(Templates.step("set", "choosetemplatebase", "value", Arrays.asList(templates)));
    }

    private void map(String... businessFields) {
        for (int i = 0; i < businessFields.length; i++) {
            // Row i of the current template's grid gets businessFields[i], starting from row 0.
            runner.run(Templates.step("set", "businessfiled", "value", businessFields[i], "row", i));
        }
    }

    @Test
    void planIsBuiltFromItsTemplatesAndSaved() throws Exception {
        List<String> shown = choose(purchase, sale);
        // Choosing templates must not raise the empty recognised field tip while the rows are
        // first filled.
        assertFalse(shown.toString().contains("识别字段不允许为空"), shown.toString());
        // Recognised fields come from the template's tag info, with entry fields prefixed by their
        // entry name.
        assertTrue(shown.contains("combo recfiled: [合同编号=合同编号, 甲方=甲方, 明细.品名=明细.品名, 明细.数量=明细.数量]"), shown.toString());
        // Business fields list the header fields of cvp_sample_bill first, then the fields of its
        // items entry.
        assertTrue(shown.contains("combo businessfiled: [billno=单据编号, payer=付款方, amount=金额, billdate=日期, qty=数量, items.itemname=品名, items.price=单价]"), shown.toString());
        runner.run(Templates.step("set", "currenttemplatenum", "value", purchase.toString()));
        map("billno", "payer");
        runner.run(Templates.step("set", "currenttemplatenum", "value", sale.toString()));
        map("amount");
        // Switching back restores the purchase rows mapped earlier, so each template keeps its
        // mapping while another is shown.
        List<String> back = runner.run(Templates.step("set", "currenttemplatenum", "value", purchase.toString()));
        assertTrue(back.contains("value businessfiled[1] = payer"), back.toString());
        assertTrue(runner.run("{item:'saveplan'}").contains("success: 保存成功"));
        DynamicObject plan = DataStore.query("cvp_plan", null).get(0);
        // templatenumber counts the chosen templates, two here, and each has one cvp_plan_config
        // row.
        assertEquals(2, plan.getInt("templatenumber"));
        assertEquals(2, DataStore.query("cvp_plan_config", new QFilter[]{new QFilter("plannumber", "=", plan.getPkValue())}).size());
        // Sync records appear some time after the save, so the test polls for up to a second
        // before checking them.
        for (int i = 0; i < 50 && DataStore.query("data_sync_config", null).isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("cvp_sample_bill", DataStore.query("cvp_plan_syn_business", null).get(0).getString("entitynumber"));
        assertEquals("cvp_sample_bill", DataStore.query("data_sync_config", null).get(0).getString("entitynumber"));
    }

    @Test
    void reopenedPlanKeepsOnlyTheTemplatesCurrentFields() throws Exception {
        choose(purchase, sale);
        map("billno");
        runner.run(Templates.step("set", "currenttemplatenum", "value", sale.toString()));
        map("billno", "payer");
        runner.run("{item:'saveplan'}");
        DynamicObject template = DataStore.get("cvp_template", sale);
        // Removing 甲方 from the sale template's tag info after the save leaves a stale field in the
        // stored plan.
        template.set("temptageinfo", Templates.TAGINFO.replace(",{\"fieldName\":\"甲方\",\"x\":40,\"y\":110,\"width\":900,\"height\":80}", ""));
        DataStore.save(template);
        // Reopening loads the saved config against the template's current fields.
        runner.run(Templates.step("open", "cvp_plan", "pk", DataStore.query("cvp_plan", null).get(0).getPkValue()));
        List<String> shown = runner.run(Templates.step("set", "currenttemplatenum", "value", sale.toString()));
        assertTrue(shown.contains("combo recfiled: [合同编号=合同编号, 明细.品名=明细.品名, 明细.数量=明细.数量]"), shown.toString());
        // The stale 甲方 row is dropped, while the 合同编号 mapping to billno survives.
        assertTrue(shown.contains("value recfiled[0] = 合同编号") && shown.contains("value businessfiled[0] = billno") && !shown.contains("value recfiled[1] = 甲方"), shown.toString());
        runner.run("{item:'saveplan'}");
        // Saving again writes the config without the dropped mapping.
        assertFalse(DataStore.query("cvp_plan", null).get(0).getString("templateconfig").contains("甲方\":\"payer"));
    }

    @Test
    void aPlanOfTwoPresetsIsListedByTheUploadDialog() {
        Object id = DataStore.query("cvp_template", new QFilter[]{new QFilter("number", "=", "OPM-IDCardFront")}).get(0).getPkValue();
        Object bank = DataStore.query("cvp_template", new QFilter[]{new QFilter("number", "=", "OPM-BankReceipt")}).get(0).getPkValue();
        choose(id, bank);
        runner.run(Templates.step("set", "currenttemplatenum", "value", id.toString()));
        map("billno");
        List<String> shown = runner.run(Templates.step("set", "currenttemplatenum", "value", bank.toString()));
        assertTrue(shown.contains("combo recfiled: [付款人名称=付款人名称, 付款人账号=付款人账号, 收款人名称=收款人名称, 收款人账号=收款人账号, 金额=金额, 交易日期=交易日期, 用途=用途]"), shown.toString());
        map("payer");
        assertTrue(runner.run("{item:'saveplan'}").contains("success: 保存成功"));
        String config = DataStore.query("cvp_plan", null).get(0).getString("templateconfig");
        // The config stores each template's fields as recognised-name to business-field pairs, and
        // unmapped fields keep an empty string.
        assertTrue(config.contains("{\"姓名\":\"billno\"}") && config.contains("{\"公民身份号码\":\"\"}") && config.contains("{\"付款人名称\":\"payer\"}"), config);
        // The upload dialog for the same business object lists both presets by id and name.
        String combo = runner.run("{open:'cvp_ocr_upload',params:{businessobject:'cvp_sample_bill'}}").get(1);
        assertTrue(combo.contains(id + "=身份证正面") && combo.contains(bank + "=银行回单"), combo);
    }

    @Test
    void anUnpublishedClassifierOffersItsTemplates() {
        // Builds and saves a classifier that includes both templates but does not publish it.
        runner.run("{open:'cvp_cls_info'}");
        runner.run("{set:'name',value:'合同分类'}");
        runner.run(Templates.step("set", "included_template", "row", 0, "value", purchase));
        runner.run(Templates.step("set", "included_template", "row", 1, "value", sale));
        runner.run("{item:'bar_save'}");
        runner.run("{open:'cvp_plan'}");
        runner.run("{set:'businessobject',value:'cvp_sample_bill'}");
        runner.run("{set:'useclassifier',value:true}");
        // Picking the classifier fills the template combo from its included templates.
        List<String> shown = runner.run(Templates.step("set", "classifier", "value", DataStore.query("cvp_cls_info", null).get(0).getPkValue()));
        String combo = shown.stream().filter(line -> line.startsWith("combo currenttemplatenum")).findFirst().orElse("");
        assertTrue(combo.contains(purchase + "=采购合同") && combo.contains(sale + "=销售合同"), shown.toString());
        assertFalse(shown.toString().contains("识别字段不允许为空"), shown.toString());
    }

    @Test
    void aBlankRowWarnsButLetsTheTemplateSwitch() {
        choose(purchase, sale);
        runner.run(Templates.step("set", "currenttemplatenum", "value", purchase.toString()));
        // Five business fields against the four recognised fields of the purchase template leave a
        // row with no recognised field.
        map("billno", "payer", "amount", "qty", "billdate");
        List<String> shown = runner.run(Templates.step("set", "currenttemplatenum", "value", sale.toString()));
        // The switch only warns; the sale rows are shown, and none of the purchase mappings appear
        // in them.
        assertTrue(shown.contains("tip: 【采购合同】模板中存在未配置识别字段的空行，请关联配置或删除该行。"), shown.toString());
        assertTrue(shown.contains("value recfiled[0] = 合同编号") && !shown.contains("value businessfiled[0] = billno"), shown.toString());
    }

    @Test
    void saveRefusesWhatTheRulesForbid() {
        choose(purchase);
        // A template with no business field mapped at all is refused on save.
        assertTrue(runner.run("{item:'saveplan'}").contains("tip: 【采购合同】模板未配置任何业务字段，请关联配置。"));
        map("billno");
        // Mapping billno again at row index 1 is tipped at once, with the row shown counting from
        // one as 【2】.
        List<String> duplicate = runner.run(Templates.step("set", "businessfiled", "value", "billno", "row", 1));
        assertTrue(duplicate.contains("tip: 检测到【采购合同】模板中第【2】行，不允许配置多个识别字段映射到相同的业务字段，请重新修改。"), duplicate.toString());
        duplicate = runner.run("{item:'saveplan'}");
        // Save checks the whole template again and names the repeated business field by its
        // caption.
        assertTrue(duplicate.contains("tip: 检测到模板中存在业务字段【单据编号】对应多条识别字段，请进行修改后保存。"), duplicate.toString());
        // Remapping rows 0 and 1 removes the duplicate.
        map("billno", "payer");
        // Blanking the recognised field of row 2 is tipped at once and then also blocks the save.
        assertTrue(runner.run(Templates.step("set", "recfiled", "value", "", "row", 2)).contains("tip: 字段映射中，识别字段不允许为空，请填写后再试。"));
        assertTrue(runner.run("{item:'saveplan'}").contains("tip: 【采购合同】模板中存在未配置识别字段的空行，请关联配置或删除该行。"));
        runner.run(Templates.step("set", "recfiled", "value", "明细.品名", "row", 2));
        // A blank number is refused, and OCRPLAN-1 is then accepted as an unused number.
        runner.run("{set:'number',value:''}");
        assertTrue(runner.run("{item:'saveplan'}").contains("tip: 编码不能为空,请输入。"));
        runner.run("{set:'number',value:'OCRPLAN-1'}");
        assertTrue(runner.run("{item:'saveplan'}").contains("success: 保存成功"));
        runner.run("{open:'cvp_plan'}");
        runner.run("{set:'businessobject',value:'cvp_sample_bill'}");
        choose(sale);
        map("billno");
        // A second plan for the same business object is refused.
        assertTrue(runner.run("{item:'saveplan'}").contains("tip: 该业务对象【样例单据】已被其他方案使用，请重新选择。"));
        runner.run("{set:'number',value:'OCRPLAN-1'}");
        // With a number already taken, the number tip is shown instead of the business object tip,
        // so the number is checked first.
        assertTrue(runner.run("{item:'saveplan'}").contains("tip: OCRPLAN-1编码已经存在,请重新输入。"));
    }
}
