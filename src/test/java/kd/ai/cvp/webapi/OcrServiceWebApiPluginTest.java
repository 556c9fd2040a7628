/*
 * Checks OCR through the cvp_template web API and through OcrServiceImpl.ocrImage. The webapi
 * calls answer the 40012 refusal, here with a success key instead of status. Direct calls
 * recognise a base64 PNG against preset templates, record the call in cvp_api_invoke_info, and
 * report an unknown template as error 40004.
 */
package kd.ai.cvp.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.mservice.OcrServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import runner.Runner;

class OcrServiceWebApiPluginTest {
    private final Runner runner = new Runner();

    @BeforeEach
    void reset() {
        DataStore.reset();
    }

    @Test
    void webApisAnswerTheLicenceRefusal() {
        // Exact text again, so the key order errorCode, message, success matters.
        assertEquals(Arrays.asList("api {\"errorCode\":\"40012\",\"message\":\"用户没有接口调用权限，请检查权限配置。\",\"success\":false}"),
                runner.run("{webapi:'cvp_template',api:'ocrImage',params:{businessObject:'cvp_cls_info',templateNumber:'OPM-BankCard',imageData:'AA=='}}"));
        assertEquals(Arrays.asList("api {\"errorCode\":\"40012\",\"message\":\"用户没有接口调用权限，请检查权限配置。\",\"success\":false}"),
                runner.run("{webapi:'cvp_template',api:'queryTemplate'}"));
    }

    @Test
    void behindTheLicenceAnImageIsRecognisedAndRecorded() throws Exception {
        // The image is passed as plain base64 of a PNG rendered from the two lines.
        String image = Base64.getEncoder().encodeToString(TestFiles.png("卡号：6222020200112233", "银行名称：工商银行"));
        AlgoResultData result = JSON.parseObject(new OcrServiceImpl().ocrImage("cvp_cls_info", "OPM-BankCard", image, "C", null), AlgoResultData.class);
        assertEquals(0, result.getErrorCode(), result.getDescription());
        // JSON objects compare by entries, so key order is free. A template field with nothing
        // found still appears, as an empty string.
        assertEquals(JSON.parseObject("{'卡号':'6222020200112233','银行名称':'工商银行','有效期':''}"), result.getData());
        DynamicObject record = DataStore.query("cvp_api_invoke_info", null).get(0);
        assertEquals("C", record.getString("status"));
        assertEquals("组合识别器", record.getString("callobjectname"));
    }

    @Test
    void behindTheLicenceGeneralTextAndTableAnswerTheirContent() throws Exception {
        String image = Base64.getEncoder().encodeToString(TestFiles.png("Quarterly report", "Sales grew strongly"));
        AlgoResultData text = JSON.parseObject(new OcrServiceImpl().ocrImage("cvp_cls_info", "OPM-GeneralSpotting", image, "C", null), AlgoResultData.class);
        // General text joins the recognised lines with a newline.
        assertEquals("Quarterly report\nSales grew strongly", ((Map<?, ?>) text.getData()).get("文字内容"));
        image = Base64.getEncoder().encodeToString(TestFiles.png("Item          Count", "Apple          3"));
        AlgoResultData table = JSON.parseObject(new OcrServiceImpl().ocrImage("cvp_cls_info", "OPM-GeneralTablePreset", image, "C", null), AlgoResultData.class);
        // For the table template, the space-separated columns come back tab-separated, and rows
        // are joined by a newline.
        assertEquals("Item\tCount\nApple\t3", ((Map<?, ?>) table.getData()).get("表格内容"));
    }

    @Test
    void anUnknownTemplateIsAnError() {
        AlgoResultData result = JSON.parseObject(new OcrServiceImpl().ocrImage("cvp_cls_info", "OPM-None", "AA==", "C", null), AlgoResultData.class);
        // An unknown template number is answered as errorCode 40004 in the JSON, not as an
        // exception.
        assertEquals(40004, result.getErrorCode());
        assertEquals("模板【OPM-None】不存在，请核实后再试。", result.getDescription());
    }
}
