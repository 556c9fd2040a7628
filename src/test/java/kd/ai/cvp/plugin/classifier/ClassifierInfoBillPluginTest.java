/*
 * Tests the classifier bill: it opens behind the licence prompt with its model combos and a
 * generated number, shows extra fields for LLM methods, picks a plan per row through the plan
 * selector, and handles save validation, duplicate filtering, publishing and the test page. Each
 * test starts from a reset store and a new classifier named 票据分类. The template and pickPreset
 * helpers are shared with other classifier tests.
 */
package kd.ai.cvp.plugin.classifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import runner.Runner;

public class ClassifierInfoBillPluginTest {
    private final Runner runner = new Runner();
    /**
     * Holds the output of opening the bill, kept for the checks on its first lines.
     */
    private List<String> opened;

    @BeforeEach
    void newClassifier() {
        DataStore.reset();
        opened = runner.run("{open:'cvp_cls_info'}");
        runner.run("{set:'name',value:'票据分类'}");
    }

    /**
     * Returns the primary key of the template with the given number; get(0) throws when no
     * template has it.
     */
    static Object template(String number) {
        return DataStore.query("cvp_template", new QFilter[]{new QFilter("number", "=", number)}).get(0).getPkValue();
    }

    /** Picks a plan for a row through the plan selector: its preset tab, then a row of the embedded list. */
    public static List<String> pickPreset(Runner runner, int row, int presetIndex) {
        // The row is focused first, so the selector's choice is written to that row.
        runner.run("{row:'template_infos',index:" + row + "}");
        runner.run("{op:'selectplan'}");
        runner.run("{child:true}");
        // The preset tab holds an embedded list, which is reached as a further child view.
        runner.run("{tab:'tabap',page:'tabpageap'}");
        runner.run("{child:true}");
        runner.run("{select:[" + presetIndex + "]}");
        return runner.run("{pick:true}");
    }

    @Test
    void classifierOpensBehindTheLicencePromptWithTheAiccModels() {
        // The second line is the licence confirm; the third holds the number, made of CLS-, six
        // digits and a hex tail.
        assertEquals("confirm (OK): 未获得视觉识别服务许可，请先购买。", opened.get(1));
        assertTrue(opened.contains("combo llm: [DOUBAO_PRO=默认文本大模型, LLM_TEXT=文本大模型, LLM_VISION=视觉大模型]"), opened.toString());
        assertTrue(opened.contains("combo multi_llm: [kingdee_multi_llm=默认多模态大模型, LLM_VISION=视觉大模型]"), opened.toString());
        assertTrue(opened.get(2).matches("value number = CLS-\\d{6}[0-9a-f]+"), opened.get(2));
        // Method 3 shows the text model and LLM fields; choosing the multimodal type then shows
        // supportmix.
        List<String> llm = runner.run("{set:'classifier_method',value:'3'}");
        assertTrue(llm.contains("visible true: text_extract_model, llm"), llm.toString());
        assertTrue(runner.run("{set:'classifier_llmtype',value:'multimodal_model'}").contains("visible true: supportmix"));
        // OK on the licence prompt closes the bill.
        assertEquals("close cvp_cls_info", runner.run("{confirm:'OK'}").get(0));
    }

    @Test
    void planPickedInTheSelectorFillsTheRow() {
        runner.run("{set:'classifier_method',value:'3'}");
        runner.run("{set:'doctypename',row:0,value:'身份证'}");
        // Preset row 6 is the ID card front template; its name and key fill row 0.
        List<String> shown = pickPreset(runner, 0, 6);
        assertTrue(shown.contains("value temptypename[0] = 预置模板-身份证正面"), shown.toString());
        assertTrue(shown.contains("value tempid[0] = " + template("OPM-IDCardFront")), shown.toString());
    }

    @Test
    void saveFiltersDuplicateTemplatesAndPublishAndTestFollow() {
        // Row 2 repeats row 0's invoice template, so save filters it out with a tip and keeps two
        // rows.
        runner.run("{set:'included_template',row:0,value:" + template("OPM-Invoice") + "}");
        runner.run("{set:'included_template',row:1,value:" + template("OPM-BankCard") + "}");
        runner.run("{set:'included_template',row:2,value:" + template("OPM-Invoice") + "}");
        List<String> save = runner.run("{item:'bar_save'}");
        assertTrue(save.contains("tip: 组合识别器配置存在重复模版:[增值税发票]，已过滤。") && save.contains("op save: done"), save.toString());
        DynamicObject saved = DataStore.query("cvp_cls_info", null).get(0);
        assertEquals(2, saved.getDynamicObjectCollection("template_infos").size());
        // Completing sets status C and pushes one record per kept template.
        runner.run("{item:'bar_complete'}");
        assertEquals("C", DataStore.query("cvp_cls_info", null).get(0).getString("status"));
        assertEquals(2, DataStore.query("cvp_cls_push_template", new QFilter[]{new QFilter("classifyid", "=", saved.getPkValue())}).size());
        List<String> test = runner.run("{item:'bar_test'}");
        assertTrue(test.contains("open cvp_cls_operate {\"bill_classifier_id\":\"" + saved.getPkValue() + "\",\"operate_key\":\"operate_test\",\"isTest\":\"true\"}"), test.toString());
    }

    @Test
    void saveRefusesAMissingNameTooFewTemplatesAndBadKeywords() {
        // An empty name and a single template are both reported on one save, in that order.
        runner.run("{set:'name',value:''}");
        runner.run("{set:'included_template',row:0,value:" + template("OPM-Invoice") + "}");
        List<String> save = runner.run("{item:'bar_save'}");
        assertEquals("tip: 组合识别器名称不能为空。", save.get(0));
        assertEquals("tip: 组合识别配置至少两个模版，请重新选择。", save.get(1));
        // Two rows of the same template give a different tip from a single row.
        runner.run("{set:'included_template',row:1,value:" + template("OPM-Invoice") + "}");
        runner.run("{set:'name',value:'票据分类'}");
        assertEquals("tip: 保存失败。存在重复模板，请重新选择至少两个不同的模板。", runner.run("{item:'bar_save'}").get(0));
        // '发票,,税' has an empty keyword between the commas; the tip is the second line the set
        // produces.
        assertEquals("tip: 关键字格式不正确，多个关键字以逗号分隔，每个关键字不超过20个字符且不能重复。",
                runner.run("{set:'keyoword',row:0,value:'发票,,税'}").get(1));
        // Saving with the bad keyword still in place gives no output and stores nothing.
        assertEquals(0, runner.run("{item:'bar_save'}").size());
        assertEquals(0, DataStore.query("cvp_cls_info", null).size());
    }

    @Test
    void mixedDocumentPromptSavesOnOk() {
        runner.run("{set:'classifier_method',value:'3'}");
        runner.run("{set:'classifier_llmtype',value:'multimodal_model'}");
        runner.run("{set:'supportmix',value:true}");
        runner.run("{set:'doctypename',row:0,value:'身份证'}");
        runner.run("{set:'clsdesc',row:0,value:'居民身份证'}");
        pickPreset(runner, 0, 6);
        // With supportmix on and a preset pick, saving asks for confirmation first, and nothing is
        // stored until Yes.
        List<String> save = runner.run("{op:'save'}");
        assertTrue(save.get(0).startsWith("confirm (OKCancel): “自定义模板”和“预置票证结构化提取”暂不支持"), save.toString());
        assertEquals(0, DataStore.query("cvp_cls_info", null).size());
        assertTrue(runner.run("{confirm:'Yes'}").contains("op save: done"));
        assertEquals(1, DataStore.query("cvp_cls_info", null).size());
    }
}
