/*
 * Checks the document extraction web API. All five calls answer the 40012 refusal, and two bodies
 * fail earlier checks with 40002. A direct createTieTask4OpenAPI call with an unknown plan number
 * answers an error description naming that number. A contract PDF is saved to attachment storage
 * before each test.
 */
package kd.ai.cvp.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.mservice.OcrServiceImpl;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.bos.orm.DataStore;
import runner.Runner;

class OcrExtractDocInfoControllerTest {
    private static final String REFUSED = "{\"errorCode\":\"40012\",\"message\":\"用户没有接口调用权限，请检查权限配置。\",\"status\":false}";
    private final Runner runner = new Runner();
    private final OcrServiceImpl service = new OcrServiceImpl();
    private String contract;

    @BeforeEach
    void aContract() throws Exception {
        DataStore.reset();
        contract = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "contract.pdf",
                TestFiles.pdf(new String[]{"合同编号：HT-2026-01", "甲方：星河科技"}, new String[]{"合同金额：12000元"}));
    }

    @Test
    void everyCallAnswersTheLicenceRefusalAfterTheEmptyBodyCheck() {
        for (String call : new String[]{"{api:'POST /docExtract/complexDocExtract',body:{fileUrl:'a.pdf'}}",
                "{api:'GET /docExtract/queryExtractResult',params:{taskId:'1'}}",
                "{api:'POST /docExtract/createTieTask',body:{fileUrl:'a.pdf',planNumber:'x'}}",
                "{api:'GET /docExtract/queryTieTaskResult',params:{taskId:'1'}}",
                "{api:'POST /docExtract/createTieTaskWithPlanInfo',body:{fileUrl:'a.pdf',planInfo:{}}}"}) {
            // The call text is the failure message, so a failing entry names itself.
            assertEquals(Arrays.asList("api " + REFUSED), runner.run(call), call);
        }
        assertTrue(runner.run("{api:'POST /docExtract/complexDocExtract'}").get(0).contains("\"errorCode\":\"40002\",\"message\":\"请求数据为空，请检查调用信息是否正常。\""));
        // A body without planInfo fails its own 40002 check. The same path with planInfo:{} in the
        // loop reaches the refusal, so an empty object passes that check.
        assertTrue(runner.run("{api:'POST /docExtract/createTieTaskWithPlanInfo',body:{fileUrl:'a.pdf'}}").get(0).contains("\"errorCode\":\"40002\",\"message\":\"提取方案为空，请检查调用信息是否正常。\""));
    }

    @Test
    void behindTheLicenceAnUnknownPlanIsRefused() {
        // The second argument is null and the plan number is unknown. The answer is JSON whose
        // description names the number.
        assertEquals("信息提取方案【IE-NONE】不存在，请核实后再试。", JSON.parseObject(service.createTieTask4OpenAPI(contract, null, "IE-NONE")).getString("description"));
    }
}
