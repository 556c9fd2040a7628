/*
 * Tests the OCR upload dialog cvp_ocr_upload through the Runner, which replays step strings and
 * returns the lines the view showed. Each test starts from a reset DataStore, seeds a plan whose
 * templateconfig maps template ids to fields, opens the dialog for that business object, and then
 * drives uploads and clicks. The assertions check the template combo, which tip or close line
 * comes last, and what is left in the store and the file service.
 */
package kd.ai.cvp.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.entity.OcrPlanTemplateField;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import runner.Runner;

class OcrUploadPluginTest {
    private final Runner runner = new Runner();

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    /**
     * Looks a template up by number; get(0) throws when none matches, so the preset numbers used
     * here must already be in the store right after reset.
     */
    static Object templateId(String number) {
        return DataStore.query("cvp_template", new QFilter[]{new QFilter("number", "=", number)}).get(0).getPkValue();
    }

    /** A plan of the business object with these templates, as the plan bill saves it. */
    static void seedPlan(String businessObject, String... templateNumbers) {
        DynamicObject plan = ORM.create().newDynamicObject("cvp_plan");
        plan.set("number", "OCRPLAN-1");
        plan.set("businessobject", businessObject);
        // Passing true makes the JSONObject keep insertion order, so templates appear in the
        // config in the order given.
        JSONObject config = new JSONObject(true);
        for (String number : templateNumbers) {
            OcrPlanTemplateField field = new OcrPlanTemplateField();
            // templateId runs its query twice per template, once for the name and once for the
            // key, and both runs must return the same row.
            field.setName(DataStore.get("cvp_template", templateId(number)).getString("name"));
            // Keys are template primary keys as strings and values the field objects, which
            // toJSONString then serialises.
            config.put(templateId(number).toString(), field);
        }
        plan.set("templateconfig", config.toJSONString());
        DataStore.save(plan);
    }

    @Test
    void licenceRefusesRecognition() throws Exception {
        seedPlan("cvp_cls_info", "OPM-IDCardFront", "OPM-BankReceipt");
        List<String> shown = runner.run("{open:'cvp_ocr_upload',params:{businessobject:'cvp_cls_info'}}");
        // Index 0 is the open line; index 1 is the template combo, listing id=name pairs for each
        // template of the plan.
        String combo = shown.get(1);
        assertTrue(combo.startsWith("combo ocrtemplate: [") && combo.contains(templateId("OPM-IDCardFront") + "=身份证正面")
                && combo.contains(templateId("OPM-BankReceipt") + "=银行回单"), combo);
        runner.run("{upload:'" + TestFiles.file("id.png", TestFiles.png("姓名：张三")) + "',into:'attachmentfield'}");
        List<String> ok = runner.run("{click:'btnok'}");
        // Only the last shown line is checked; the refusal must also leave no invocation record in
        // cvp_api_invoke_info.
        assertEquals("tip: 您没有相关视觉识别服务许可，无法使用本功能。", ok.get(ok.size() - 1));
        assertEquals(0, DataStore.query("cvp_api_invoke_info", null).size());
    }

    @Test
    void cancelClosesWithoutDataAndRemovesTheCopy() throws Exception {
        seedPlan("cvp_cls_info", "OPM-IDCardFront");
        runner.run("{open:'cvp_ocr_upload',params:{businessobject:'cvp_cls_info'}}");
        runner.run("{upload:'" + TestFiles.file("id.png", TestFiles.png("姓名：张三")) + "',into:'attachmentfield'}");
        runner.run("{click:'btnok'}");
        // The confirm click keeps a copy of the upload under imagepath even though recognition is
        // refused, and cancel must delete that copy.
        String copy = (String) runner.current().getModel().getValue("imagepath");
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(copy));
        // Cancel shows exactly the close of the dialog and the close operation, with no data
        // passed back.
        assertEquals(Arrays.asList("close cvp_ocr_upload", "op close: done"), runner.run("{click:'btncancel'}"));
        assertTrue(!FileServiceFactory.getAttachmentFileService().exists(copy));
    }

    @Test
    void missingPlanAndMissingFileAreTipped() {
        // With no plan saved yet the tip is among the opening lines; the test then seeds a plan
        // and reopens.
        assertTrue(runner.run("{open:'cvp_ocr_upload',params:{businessobject:'cvp_cls_info'}}")
                .contains("tip: 该业务对象,未配置方案,请先配置"));
        seedPlan("cvp_cls_info", "OPM-IDCardFront");
        runner.run("{open:'cvp_ocr_upload',params:{businessobject:'cvp_cls_info'}}");
        // Confirming before any upload shows only the missing-image tip.
        assertEquals(Arrays.asList("tip: 未上传识别图片,请先上传图片。"), runner.run("{click:'btnok'}"));
    }

    @Test
    void bankReceiptShowsItsRules() {
        seedPlan("cvp_cls_info", "OPM-IDCardFront", "OPM-BankReceipt");
        runner.run("{open:'cvp_ocr_upload',params:{businessobject:'cvp_cls_info'}}");
        // Choosing the ID card first makes the bank template below a real change, which is what
        // shows its rule panel.
        runner.run("{set:'ocrtemplate',value:'" + templateId("OPM-IDCardFront") + "'}");
        assertTrue(runner.run("{set:'ocrtemplate',value:'" + templateId("OPM-BankReceipt") + "'}").contains("visible true: flexpanelap5"));
        // Rule value 1 shows the account name and account number fields.
        assertTrue(runner.run("{set:'banckrule',value:'1'}").contains("visible true: accountnames, bankaccounts"));
        runner.run("{set:'bankaccounts',value:'6222'}");
        // Switching back to rule 0 clears the account number typed under rule 1, shown as an empty
        // value.
        assertTrue(runner.run("{set:'banckrule',value:'0'}").contains("value bankaccounts = "));
    }
}
