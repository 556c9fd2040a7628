/*
 * Checks the classifier web API and the services behind it. Each test starts with a classifier
 * made through the new-classifier page of ClassifierOperateBillPluginTest, then saved with status
 * C. Calls through the runner's api step all answer the 40012 refusal, except that singleClassify
 * with no body fails the empty-body check first with 40002. The other tests call
 * ClassifierOperateMService and OcrClassifierServiceImpl directly to reach what lies behind the
 * refusal.
 */
package kd.ai.cvp.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.op.ClassifierOperateMService;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.mservice.OcrClassifierServiceImpl;
import kd.ai.cvp.plugin.classifier.ClassifierOperateBillPluginTest;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import runner.Runner;

class OcrClassifierWebApiPluginTest {
    /**
     * Compared as exact text, so the key order errorCode, message, status matters.
     */
    private static final String REFUSED = "{\"errorCode\":\"40012\",\"message\":\"用户没有接口调用权限，请检查权限配置。\",\"status\":false}";
    private final Runner runner = new Runner();
    private DynamicObject classifier;

    @BeforeEach
    void aPublishedClassifier() {
        DataStore.reset();
        ClassifierOperateBillPluginTest.testPageOfANewClassifier(runner);
        classifier = DataStore.query("cvp_cls_info", null).get(0);
        // The status is set on the stored row directly rather than through a page operation.
        classifier.set("status", "C");
        DataStore.save(classifier);
    }

    @Test
    void everyCallAnswersTheLicenceRefusal() {
        assertEquals(Arrays.asList("api " + REFUSED), runner.run("{api:'GET /classifier/queryAllClassifier'}"));
        assertEquals(Arrays.asList("api " + REFUSED), runner.run("{api:'POST /classifier/singleClassify',body:{fileUrl:'a.png',classifierNumber:'x'}}"));
        assertEquals(Arrays.asList("api " + REFUSED), runner.run("{api:'POST /classifier/createClsTask',body:{classifierNumber:'x',fileUrls:['a.png']}}"));
        assertEquals(Arrays.asList("api " + REFUSED), runner.run("{api:'GET /classifier/queryClassifyResult',params:{taskId:'1'}}"));
        // A call with no body answers 40002, while the same path with a body answers 40012. So the
        // empty-body check comes before the refusal.
        assertTrue(runner.run("{api:'POST /classifier/singleClassify'}").get(0).contains("\"errorCode\":\"40002\",\"message\":\"请求数据为空，请检查调用信息是否正常。\""));
    }

    @Test
    void behindTheLicenceOneFileIsClassifiedAndRecognised() throws Exception {
        // The image is first saved to attachment storage, and the returned path is what
        // ClsTargetFile carries.
        String path = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "card.png", TestFiles.png("银行名称：工商银行", "卡号：6222020200112233"));
        ClsMServiceSingleData result = ClassifierOperateMService.instance.operate(
                new ClsTargetFile(path, "1", "card.png", "png", "100", StorageTypeEnum.ATTACHMENT), (long) classifier.getPkValue());
        assertEquals("银行卡", result.getCategory());
        assertEquals("OPM-BankCard", result.getTemplateNumber());
        assertEquals("工商银行", result.getFields().get("银行名称"));
    }

    @Test
    void behindTheLicenceAnUnknownClassifierOrTaskIsRefused() throws Exception {
        OcrClassifierServiceImpl service = new OcrClassifierServiceImpl();
        String path = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "id.png", TestFiles.png("公民身份号码：110101199003071234"));
        // An unknown classifier number comes back as JSON text with errorCode 40002, not as an
        // exception.
        assertEquals(40002, JSON.parseObject(service.classifyFilesForOpenApi("CLS-NONE", Collections.singletonList(path))).getIntValue("errorCode"));
        // queryClassifyResult answers a map, and an unknown task id puts its message under
        // errorMsg.
        assertEquals("任务不存在，请核实后再试。", service.queryClassifyResult("abc").get("errorMsg"));
    }
}
